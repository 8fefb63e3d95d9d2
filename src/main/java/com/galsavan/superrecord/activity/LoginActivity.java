/*
 * Signs a user in with a phone number and a six-digit SMS code. A tap on the code button checks
 * the number and the network, asks ApiClient to send a code, and after a 200 reply starts a
 * 60-second countdown that disables the button. A tap on login checks the number and the code,
 * calls ApiClient.login on an io thread and handles the reply on the main thread, saving the
 * returned User to UserPrefs on success. A successful login posts LOGIN_SUCCESS on EventBus,
 * returns RESULT_OK and closes the page. The two links open agreement pages in H5WebActivity.
 */
package com.galsavan.superrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.Result;
import com.galsavan.superrecord.bean.User;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.api.ApiClient;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.TimeUtils;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import rx.android.schedulers.AndroidSchedulers;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.phone_number)
    EditText phoneNumber;
    @BindView(R.id.verify_code)
    EditText verifyCode;
    @BindView(R.id.get_code)
    TextView getCode;
    @BindView(R.id.login)
    Button loginBtn;
    @BindView(R.id.user_agree)
    TextView userAgree;
    @BindView(R.id.pravacy)
    TextView pravacy;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.iv_back)
    ImageView closeBtn;
    /**
     * codeSent is true only after a 200 reply to the last code request and gates the countdown;
     * loggedIn gates closing the page.
     */
    private boolean codeSent;
    private boolean loggedIn;

    /**
     * The caller gets RESULT_OK with requestCode only after a successful login; closing with the
     * back icon leaves the result at RESULT_CANCELED.
     */
    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initialize() {
        // All five clickable views share onClick, which switches on the view id.
        getCode.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        pravacy.setOnClickListener(this);
        userAgree.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        title.setText("欢迎来到"+getString(R.string.app_name));

        pravacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        userAgree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
    }


    @Override
    public void onClick(View v) {
        String phone;
        switch (v.getId()) {
            case R.id.get_code:
                // 获取验证码

                phone = phoneNumber.getText().toString().trim();
                // The number is trimmed first, so spaces around it do not fail the
                // TimeUtils.isPhoneNumber check.
                if (TimeUtils.isPhoneNumber(phone)) {

                        if (NetworkLess.$online()) {
                            requestCode(phone);
                        } else {
                            ToastLess.$("当前网络不可以，请检查您的网络连接！");
                        }
                } else {
                    ToastLess.$("请输入正确的手机号码！");
                }
                break;
            case R.id.login:
                phone = phoneNumber.getText().toString().trim();
                // The checks run in this order: phone number, non-empty code, exactly six
                // characters, network. The first one that fails shows its toast and no request is
                // sent; for example, the code 12345 fails the length check.
                if (TimeUtils.isPhoneNumber(phone)) {
                    String code = verifyCode.getText().toString().trim();
                    if (!TextUtils.isEmpty(code)) {
                        if (code.length() == 6) {
                            if (NetworkLess.$online()) {
                                login(phone, code);
                            } else {
                                ToastLess.$("当前网络不可以，请检查您的网络连接！");
                            }

                        } else {
                            ToastLess.$("请输入正确的验证码！");
                        }

                    } else {
                        ToastLess.$("验证码不能为空！");
                    }
                } else {
                    ToastLess.$("请输入正确的手机号码！");
                }
                break;
            case R.id.user_agree:

                String agreementUrl;
                if (!NetworkLess.$online()){
                    ToastLess.$("请检查网络状态！");
                }
                // The page is chosen by comparing app_name with two fixed names; any other name
                // gets the third page.
                if (getString(R.string.app_name).equals("录屏大师")){
                    agreementUrl ="http://pages.example/html/lpds/conceal.html";
                }else if (getString(R.string.app_name).equals("极速录屏大师")){
                    agreementUrl = "http://pages.example/html/conceal.html";
                }else {
                    agreementUrl = "http://pages.example/html/jslp/conceal.html";
                }
                H5WebActivity.start(this,"服务协议",agreementUrl);
                break;
            case R.id.pravacy:
                String privacyUrl;
                if (!NetworkLess.$online()){
                    ToastLess.$("请检查网络状态！");
                }
                // The same three-way choice on app_name as for the agreement link, here picking
                // the privacy page.
                if (getString(R.string.app_name).equals("录屏大师")){
                    privacyUrl = "http://pages.example/html/lpds/agreement.html";
                }else if (getString(R.string.app_name).equals("极速录屏大师")){
                    privacyUrl="http://pages.example/html/agreement.html";
                }else {
                    privacyUrl = "http://pages.example/html/jslp/agreement.html";
                }
                H5WebActivity.start(this,"隐私政策",privacyUrl);
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void login(String phone, String code) {

        // The request runs on an io thread. showLoggingIn runs when subscribe is called, then
        // handleLoginResult and onLoginFinished run on the main thread with the reply.
        ApiClient.create().login(phone, code)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showLoggingIn)
                .map(this::handleLoginResult)
                .subscribe(this::onLoginFinished, this::onLoginError);
    }

    /**
     * Dismisses the loading view on any reply. Only code 200 sets loggedIn and stores result.data,
     * cast to User, through UserPrefs, and the result is passed on unchanged to onLoginFinished.
     */
    private Object handleLoginResult(Result result) {
        dismissLoading();
        if (result.code == 200) {
            loggedIn = true;
            ToastLess.$("登陆成功!");
            Log.e("-main-", ((User) result.data).toString());
            UserPrefs.saveUser(this, (User) result.data);

        } else {
            ToastLess.$("登陆失败!");
        }
        return result;
    }

    private void showLoggingIn() {
        showLoading("正在登陆中。。。");
    }

    /**
     * A failed request skips handleLoginResult, so the loading view is dismissed here as well
     * before the throwable's message is shown.
     */
    private void onLoginError(Throwable error) {
        dismissLoading();
        ToastLess.$(error.getMessage());
    }

    /**
     * Acts on loggedIn, not on result, so a failed reply leaves the page open.
     */
    private void onLoginFinished(Object result) {
        if (loggedIn) {
            // Listeners on EventBus get LOGIN_SUCCESS in addition to the RESULT_OK returned to the
            // caller.
            EventBus.getInstance().post(RecordState.LOGIN_SUCCESS);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void requestCode(String phone) {
        // Same threading as login but without a loading view; handleCodeResult sets codeSent
        // before startCountdown reads it.
        ApiClient.create().requestCode(phone)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::handleCodeResult)
                .subscribe(this::startCountdown, LoginActivity::onCodeError);
    }

    /**
     * Static because it touches no instance state; a failure leaves codeSent unchanged and starts
     * no countdown.
     */
    private static void onCodeError(Throwable error) {
        ToastLess.$(error.getMessage());
    }

    private Object handleCodeResult(Result result) {
        String hint;
        // codeSent is reset on a non-200 reply so a flag left over from an earlier success cannot
        // start a countdown.
        if (result.code == 200) {
            codeSent = true;
            hint = "验证码发送成功！";
        } else {
            codeSent = false;
            hint = "验证码发送失败！";
        }
        ToastLess.$(hint);
        return result;
    }

    private void startCountdown(Object result) {
        if (codeSent) {
            // The button stays unclickable until resetCodeButton runs, so no new code can be
            // requested during the 60 s.
            getCode.setClickable(false);
            CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // getCode is null once the binding's unbind() has run, so a timer that
                    // outlives the views changes nothing.
                    if (getCode != null) {
                        getCode.setTextColor(getResources().getColor(R.color.codecolor));
                        // Shows whole seconds minus one: the first tick at about 60000 ms reads
                        // 59s, and 30400 ms rounds to 30 and reads 29s.
                        getCode.setText((Math.round((double) millisUntilFinished / 1000) - 1) + "s");
                    }
                }

                @Override
                public void onFinish() {
                    // The button is restored 300 ms after the countdown ends, through the base
                    // class's delayed main-thread post.
                    postToMainDelayed(this::resetCodeButton, 300);
                }

                private void resetCodeButton() {
                    if (getCode != null) {
                        getCode.setClickable(true);
                        getCode.setTextColor(getResources().getColor(R.color.sendcordcolor));
                        getCode.setText("获取验证码");
                    }
                }
            };
            countDownTimer.start();
        }
    }
}
