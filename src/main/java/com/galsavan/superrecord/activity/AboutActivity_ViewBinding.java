/*
 * Binds the about screen's version label: the constructor looks up the required TextView by id in
 * the root view and stores it on the activity, and unbind clears it again.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;

public class AboutActivity_ViewBinding<T extends AboutActivity> implements Unbinder {
  protected T target;

  @UiThread
  public AboutActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.appVersion = Utils.findRequiredViewAsType(source, R.id.app_version, "field 'appVersion'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Because target is nulled at the end of unbind, any second call stops here with this
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.appVersion = null;

    this.target = null;
  }
}
