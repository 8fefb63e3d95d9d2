/*
 * Binds the five views of a MineFragment layout to its fields and clears them on unbind. No click
 * listeners are set here, because MineFragment attaches itself as listener in initData. unbind
 * throws if called a second time.
 */
package com.galsavan.superrecord.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;

public class MineFragment_ViewBinding<T extends MineFragment> implements Unbinder {
  protected T target;

  @UiThread
  public MineFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or the view is not of the stated class.
    target.rlSetting = Utils.findRequiredViewAsType(source, R.id.rl_set_focus, "field 'rlSetting'", RelativeLayout.class);
    target.helpLayout = Utils.findRequiredViewAsType(source, R.id.rl_help_feed, "field 'helpLayout'", RelativeLayout.class);
    target.settingSwitch = Utils.findRequiredViewAsType(source, R.id.setting_switch, "field 'settingSwitch'", ImageView.class);
    target.headImage = Utils.findRequiredViewAsType(source, R.id.ic_header, "field 'headImage'", ImageView.class);
    target.userPhone = Utils.findRequiredViewAsType(source, R.id.user_phone, "field 'userPhone'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.rlSetting = null;
    target.helpLayout = null;
    target.settingSwitch = null;
    target.headImage = null;
    target.userPhone = null;

    // Cleared after the fields, so any later call fails the guard above.
    this.target = null;
  }
}
