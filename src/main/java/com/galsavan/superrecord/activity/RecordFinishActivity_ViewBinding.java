/*
 * Fills RecordFinishActivity's two bound views from its layout by id, failing if either is missing
 * or has the wrong type. unbind clears both fields and the target, so a second unbind throws.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;

public class RecordFinishActivity_ViewBinding<T extends RecordFinishActivity> implements Unbinder {
  protected T target;

  @UiThread
  public RecordFinishActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.linear = Utils.findRequiredViewAsType(source, R.id.linear, "field 'linear'", LinearLayout.class);
    target.recordName = Utils.findRequiredViewAsType(source, R.id.record_name, "field 'recordName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.linear = null;
    target.recordName = null;

    this.target = null;
  }
}
