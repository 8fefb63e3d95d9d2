/*
 * Fills SettingActivity's seven view fields from the views with matching ids under a root view,
 * and sets them back to null on unbind. Each lookup carries a description naming its target field,
 * so a failed lookup reports which field had no matching view.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;

public class SettingActivity_ViewBinding<T extends SettingActivity> implements Unbinder {
    protected T target;

    @UiThread
    public SettingActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Every lookup is required and typed, so a missing view or one of another class fails here
        // rather than later as a null field.
        target.backImage = Utils.findRequiredViewAsType(source, R.id.back_img, "field 'backImage'", ImageView.class);
        target.floatSwitch = Utils.findRequiredViewAsType(source, R.id.cb_float, "field 'floatSwitch'", ImageView.class);
        target.rlUpgrade = Utils.findRequiredViewAsType(source, R.id.set_upgrade, "field 'rlUpgrade'", RelativeLayout.class);
        target.rlAboutUs = Utils.findRequiredViewAsType(source, R.id.set_about_us, "field 'rlAboutUs'", RelativeLayout.class);
        target.rlUserAgree = Utils.findRequiredViewAsType(source, R.id.set_user_agree, "field 'rlUserAgree'", RelativeLayout.class);
        target.rlPravacy = Utils.findRequiredViewAsType(source, R.id.set_pravacy, "field 'rlPravacy'", RelativeLayout.class);
        target.loginOut = Utils.findRequiredViewAsType(source, R.id.login_out, "field 'loginOut'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // The target reference is cleared last, so calling unbind a second time throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");


        target.backImage = null;
        target.floatSwitch = null;
        target.rlUpgrade = null;
        target.rlAboutUs = null;
        target.rlUserAgree = null;
        target.rlPravacy = null;
        target.loginOut = null;

        this.target = null;
    }
}
