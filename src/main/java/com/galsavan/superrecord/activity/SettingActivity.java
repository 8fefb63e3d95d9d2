/*
 * Runs the settings screen: a switch for the floating record controls, rows that open fixed pages,
 * and a button that logs in or out. The switch state comes from the float-window permission and
 * the shared RecordState.floatWindowEnabled flag. Each toggle updates both that flag and the
 * windows managed by FloatWindowManager. Login state is read from UserPrefs. Any Integer posted on
 * the shared EventBus reaches this screen, including the logout posted here, and LOGIN_SUCCESS
 * refreshes the label. The bus subscription is made in initialize and ended in onDestroy.
 */
package com.galsavan.superrecord.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.User;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.TimeUtils;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import rx.Subscription;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.back_img)
    ImageView backImage;
    @BindView(R.id.cb_float)
    ImageView floatSwitch;
    @BindView(R.id.set_upgrade)
    RelativeLayout rlUpgrade;
    @BindView(R.id.set_about_us)
    RelativeLayout rlAboutUs;
    @BindView(R.id.set_user_agree)
    RelativeLayout rlUserAgree;
    @BindView(R.id.set_pravacy)
    RelativeLayout rlPravacy;
    @BindView(R.id.login_out)
    TextView loginOut;

    /**
     * Held only so onDestroy can unsubscribe from the bus.
     */
    private Subscription subscription;

    private void onFloatSwitchClick(View v) {
        // Repeated taps inside the TimeUtils fast-click window are ignored.
        if (TimeUtils.isFastClick()) {
            return;
        }
        // Without the float-window permission the switch is left unchanged, and a permission
        // prompt is shown instead.
        if(!FloatPermissionHelper.hasFloatPermission(SettingActivity.this)){
            FloatPermissionHelper.showPermissionPrompt(SettingActivity.this, null, null);
            return;
        }
        if (floatSwitch.isSelected()) {
            // Turning the switch off hides all three floating windows before clearing the flag.
            // Turning it on sets the flag first and then shows only the mini control window.
            floatSwitch.setSelected(false);
            FloatWindowManager.hideStartRecordWindow(SettingActivity.this);
            FloatWindowManager.hidePauseRecordWindow(SettingActivity.this);
            FloatWindowManager.hideMiniControlWindow(SettingActivity.this);
            RecordState.floatWindowEnabled = false;
        } else {
            floatSwitch.setSelected(true);
            RecordState.floatWindowEnabled = true;
            FloatWindowManager.showMiniControlWindow(SettingActivity.this);
        }
    }

    /**
     * The bus delivers every posted Integer, and only LOGIN_SUCCESS refreshes the label.
     */
    private void onLoginStateChanged(Integer eventType) {
        if (eventType == RecordState.LOGIN_SUCCESS) {
            refreshLoginText();
        }
    }

    private void refreshLoginText() {
        User user = UserPrefs.getUser(this);
        // A missing user counts as logged out, just like an empty token. Any other user gets the
        // log-out label.
        if (user == null || TextUtils.isEmpty(user.token)) {//没有token 显示登录
            loginOut.setText("立即登陆");
        } else {
            loginOut.setText("退出登陆");
        }
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initialize() {
        backImage.setOnClickListener(this);
        rlUpgrade.setOnClickListener(this);
        rlAboutUs.setOnClickListener(this);
        rlUserAgree.setOnClickListener(this);
        rlPravacy.setOnClickListener(this);
        loginOut.setOnClickListener(this);
        // The subscription exists from here until onDestroy, so a LOGIN_SUCCESS posted by this
        // screen or elsewhere refreshes the label while the screen is alive.
        subscription = EventBus.getInstance().toObservable(Integer.class).subscribe((integer -> onLoginStateChanged(integer)));
        // The switch shows as on only when the permission is held and the flag is set, so the flag
        // alone does not turn it on once the permission is gone.
        if(FloatPermissionHelper.hasFloatPermission(SettingActivity.this) && RecordState.floatWindowEnabled){
            floatSwitch.setSelected(true);
        }else{
            floatSwitch.setSelected(false);
        }
        floatSwitch.setOnClickListener((view -> onFloatSwitchClick(view)));
        refreshLoginText();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.set_upgrade:
                ToastLess.$("当前已是最新版本！");
                break;
            case R.id.set_about_us:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.set_user_agree:
                // When offline, a toast is shown and the agreement page is still opened.
                if (!NetworkLess.$online()) {
                    ToastLess.$("请检查网络状态！");
                }
                String urlStrAgree = "";
                // The page address depends on the app_name string resource: two known names each
                // have their own path, and any other name uses the third.
                if (getString(R.string.app_name).equals("录屏大师")) {
                    urlStrAgree = "http://docs.example/html/lpds/conceal.html";
                } else if (getString(R.string.app_name).equals("极速录屏大师")) {
                    urlStrAgree = "http://docs.example/html/conceal.html";
                } else {
                    urlStrAgree = "http://docs.example/html/jslp/conceal.html";
                }
                H5WebActivity.start(SettingActivity.this, "服务协议", urlStrAgree);
                break;
            case R.id.set_pravacy:
                // Same offline notice and app_name choice as the agreement row, here for the
                // privacy page.
                if (!NetworkLess.$online()) {
                    ToastLess.$("请检查网络状态！");
                }
                String urlStrPa = "";
                if (getString(R.string.app_name).equals("录屏大师")) {
                    urlStrPa = "http://docs.example/html/lpds/agreement.html";
                } else if (getString(R.string.app_name).equals("极速录屏大师")) {
                    urlStrPa = "http://docs.example/html/agreement.html";
                } else {
                    urlStrPa = "http://docs.example/html/jslp/agreement.html";
                }
                H5WebActivity.start(SettingActivity.this, "隐私政策", urlStrPa);
                break;
            case R.id.login_out:
                // Logging out posts LOGIN_SUCCESS so subscribers, including this screen, refresh.
                // Logging in is started for result with request code 104.
                if (UserPrefs.isLoggedIn(this)) {
                    UserPrefs.logout(this);
                    EventBus.getInstance().post(RecordState.LOGIN_SUCCESS);
                } else {
                    LoginActivity.startForResult(this, 104);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before initialize subscribed.
        if (subscription != null) subscription.unsubscribe();
    }

}
