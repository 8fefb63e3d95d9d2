/*
 * Shows a launch image chosen by the app_name resource, then opens MainActivity at most once. On a
 * first launch, as recorded in UserPrefs, a non-cancelable privacy dialog must be answered first.
 * Agreeing clears the first-launch flag and moves on after 1000 ms, while declining kills the
 * process. Later launches move on after 2000 ms. All delays run on one main-thread Handler created
 * on first use, its pending work is dropped in onDestroy, and hasNavigated stops goToMain from
 * acting twice.
 */
package com.galsavan.superrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.dialog.PrivacyAgreementDialog;
import com.galsavan.superrecord.util.TimeUtils;
import com.gyf.barlibrary.ImmersionBar;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

public class SplashActivity extends AppCompatActivity {
    /**
     * Created on the first postDelayed call. It stays null if nothing was ever scheduled, which
     * onDestroy checks.
     */
    private Handler handler;
    private ImageView splashImage;
    /**
     * Set by goToMain before it starts MainActivity; once it is true, later calls do nothing.
     */
    public boolean hasNavigated = false;

    private void onAgreeClick(PrivacyAgreementDialog dialog, View v) {
        // Quick repeated taps on the agree button are ignored.
        if (TimeUtils.isFastClick()) {
            return;
        }
        dialog.dismiss();
        // Clearing the flag before moving on means the dialog is not shown on the next launch.
        UserPrefs.saveFirstLaunch(this, false);
        postDelayed(this::onSplashDelayDone, 1000);
    }

    private static void onDisagreeClick(PrivacyAgreementDialog dialog, View v) {
        dialog.dismiss();
        // Declining ends the whole app process, not just this activity.
        Process.killProcess(Process.myPid());
    }

    private void showPrivacyDialog() {
        PrivacyAgreementDialog dialog = new PrivacyAgreementDialog(SplashActivity.this);
        dialog.setTitleText("温馨提示");
        // Neither back nor a tap outside closes the dialog, so one of its two buttons has to be
        // pressed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
        contentBuilder.append(String.format("欢迎使用%1$s！\n为了保障客户端的正常运行及能够向您提供更全面的功能服务，在使用前，请认真阅读以下内容!", getString(R.string.app_name)));
        contentBuilder.append(String.format("为了保障%1$s能开始截取您的屏幕上显示的所有内容，我们将可能向系统申请以下权限：", getString(R.string.app_name)));
        contentBuilder.append("读写存储权限，用于存储应用数据；");
        contentBuilder.append("手机摄像头功能，用于视频直播模式；");
        contentBuilder.append("悬浮窗功能，用于更便捷的使用客户端；");
        contentBuilder.append("麦克风功能，用于录制声音；");
        contentBuilder.append("录屏功能，用于录制手机视频；");
        contentBuilder.append("以上权限都是系统公开权限。您可参考");
        // Each link's span range is the builder length read just before and just after appending
        // its title. The six-character title appended at length N covers N to N+6.
        int startServicePosi = contentBuilder.length();
        String serveStr = "《服务协议》";
        contentBuilder.append(serveStr);
        int endServePosi = contentBuilder.length();
        // EXCLUSIVE_EXCLUSIVE keeps text appended right next to a title out of its click and color
        // spans, such as the joining character that follows it.
        contentBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // When offline, a toast is shown and the page is opened anyway. The address is
                // chosen by the app_name resource, and any name other than the two known ones gets
                // the third path.
                if (!NetworkLess.$online()) {
                    ToastLess.$("请检查网络状态！");
                }
                String urlStrAgree = "";
                if (getString(R.string.app_name).equals("录屏大师")) {
                    urlStrAgree = "http://docs.example/html/lpds/conceal.html";
                } else if (getString(R.string.app_name).equals("极速录屏大师")) {
                    urlStrAgree = "http://docs.example/html/conceal.html";
                } else {
                    urlStrAgree = "http://docs.example/html/jslp/conceal.html";
                }
                H5WebActivity.start(SplashActivity.this, "服务协议", urlStrAgree);
            }
        }, startServicePosi, endServePosi, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue)), startServicePosi, endServePosi, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.append("和");
        int startPrivacyPosi = contentBuilder.length();
        String privacyStr = "《隐私政策》";
        contentBuilder.append(privacyStr);
        int endPrivacyPosi = contentBuilder.length();
        contentBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Same offline notice and app_name choice as the agreement link, here for the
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
                H5WebActivity.start(SplashActivity.this, "隐私政策", urlStrPa);
            }
        }, startPrivacyPosi, endPrivacyPosi, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue)), startPrivacyPosi, endPrivacyPosi, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.append("。您需要同意并接受全部条款后再开始我们的服务。");
        dialog.setContent(contentBuilder);
        dialog.setBottomButton("暂不同意", (view -> onDisagreeClick(dialog, view)));
        dialog.setTopButton("我同意", (view -> onAgreeClick(dialog, view)));
        dialog.show();
    }

    private void onSplashTimeout() {
        goToMain();
    }

    private void onSplashDelayDone() {
        goToMain();
    }

    public void postDelayed(@NonNull Runnable task, long delayMillis) {
        // The Handler is bound to the main looper, so delayed tasks run on the UI thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Negative delays are clamped to zero; for example -500 becomes 0, and the task runs on
        // the next pass of the loop.
        handler.postDelayed(task, delayMillis < 0 ? 0 : delayMillis);
    }

    public void goToMain() {
        // Both the timer and the delay after agreeing lead here, so the flag turns any later call
        // into a no-op.
        if (hasNavigated) {
            return;
        }
        hasNavigated = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        // The transition is set right after finish and applies the slide animations to this switch
        // of screens.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app's task already has a root activity, the splash closes at once without
        // scheduling anything.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        splashImage = findViewById(R.id.splash_image);
        if(getString(R.string.app_name).equals("录屏大师")){
            splashImage.setImageResource(R.mipmap.ic_record_splash1);
        }else if(getString(R.string.app_name).equals("极速录屏大师")){
            splashImage.setImageResource(R.mipmap.ic_record_splash);
        }else{
            splashImage.setImageResource(R.mipmap.ic_record_splash2);
        }

        ImmersionBar.with(this).fullScreen(true).transparentNavigationBar().init();
        // The first-launch flag decides between waiting for the dialog and the plain 2000 ms
        // timer.
        if (UserPrefs.isFirstLaunch(this)) {
            showPrivacyDialog();
        } else {
            postDelayed(this::onSplashTimeout, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks and messages stops a pending goToMain from opening MainActivity
        // after the splash is gone.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key events that reach the activity are consumed, so the back key does not
        // close the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
