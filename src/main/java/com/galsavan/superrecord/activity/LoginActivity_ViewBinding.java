/*
 * Binds LoginActivity's eight view fields to the views with matching ids in its layout, and clears
 * them again in unbind(). No click handling is set up here; LoginActivity.initialize attaches its
 * own listener to each clickable view.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
	protected T target;

	@UiThread
	public LoginActivity_ViewBinding(T target, View source) {
		this.target = target;

		// Views
		target.phoneNumber = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'phoneNumber'", EditText.class);
		target.verifyCode = Utils.findRequiredViewAsType(source, R.id.verify_code, "field 'verifyCode'", EditText.class);
		target.getCode = Utils.findRequiredViewAsType(source, R.id.get_code, "field 'getCode'", TextView.class);
		target.loginBtn = Utils.findRequiredViewAsType(source, R.id.login, "field 'loginBtn'", Button.class);
		target.userAgree = Utils.findRequiredViewAsType(source, R.id.user_agree, "field 'userAgree'", TextView.class);
		target.pravacy = Utils.findRequiredViewAsType(source, R.id.pravacy, "field 'pravacy'", TextView.class);
		target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
		target.closeBtn = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'closeBtn'", ImageView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.phoneNumber = null;
		target.verifyCode = null;
		target.getCode = null;
		target.loginBtn = null;
		target.userAgree = null;
		target.pravacy = null;
		target.title = null;
		target.closeBtn = null;

		this.target = null;
	}
}
