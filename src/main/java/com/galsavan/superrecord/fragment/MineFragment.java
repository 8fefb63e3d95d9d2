/*
 * Shows the user's page: a label with the logged-in user's phone number, or the app name when
 * logged out, plus entries that open settings, login or a help page. initData attaches this
 * fragment as the click listener and subscribes to Integer events on the app EventBus, so a login
 * event refreshes the label. The subscription is released in onDestroyView. The view fields must
 * be bound before initData touches them.
 */
package com.galsavan.superrecord.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.activity.H5WebActivity;
import com.galsavan.superrecord.activity.LoginActivity;
import com.galsavan.superrecord.activity.SettingActivity;
import com.galsavan.superrecord.base.BaseFragment;
import com.galsavan.superrecord.bean.User;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.RecordState;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import rx.Subscription;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.rl_set_focus)
    RelativeLayout rlSetting;
    @BindView(R.id.rl_help_feed)
    RelativeLayout helpLayout;
    @BindView(R.id.setting_switch)
    ImageView settingSwitch;
    @BindView(R.id.ic_header)
    ImageView headImage;
    @BindView(R.id.user_phone)
    TextView userPhone;

    /**
     * Holds the bus subscription made in initData; it stays null until then.
     */
    private Subscription subscription;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void initData(Bundle bundle) {
        rlSetting.setOnClickListener(this);
        settingSwitch.setOnClickListener(this);
        headImage.setOnClickListener(this);
        helpLayout.setOnClickListener(this);

        // Every Integer posted on the bus reaches handleEvent, which does the filtering.
        subscription = EventBus.getInstance().toObservable(Integer.class).subscribe(event -> handleEvent(event));
        refreshPhone();
    }

    private void handleEvent(Integer event) {
        // Only the login event refreshes the label. Other integer events on the bus are ignored.
        if (event == RecordState.LOGIN_SUCCESS) refreshPhone();
    }

    private void refreshPhone() {
        User user = UserPrefs.getUser(getContext());
        // A stored user with an empty token counts as logged out, so the label falls back to the
        // app name string.
        if (user == null || TextUtils.isEmpty(user.token)) {
            userPhone.setText(this.getActivity().getResources().getString(R.string.app_name));
        } else {
            userPhone.setText(user.getHandledPhone());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_set_focus:
            // The settings row and the switch both open the same settings screen.
            case R.id.setting_switch:
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.ic_header:
                // When already logged in, tapping the avatar does nothing; otherwise login is
                // started with request code 104.
                if (!UserPrefs.isLoggedIn(getActivity())) {
                    LoginActivity.startForResult(getActivity(), 104);
                }
                break;
            case R.id.rl_help_feed:
                // When offline, a toast is shown first; the help page is opened whether or not the
                // device is online.
                if (!NetworkLess.$online()) {
                    ToastLess.$("请检查网络状态！");
                }
                H5WebActivity.start(getActivity(), "帮助与反馈", "http://screen.recorder.example/html/using.html");
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null if initData never ran.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The soft keyboard is asked to stay hidden each time this page resumes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates to the base class.
        super.setUserVisibleHint(isVisibleToUser);
    }

}
