/*
 * Hosts the app's three-page main screen and acts as the hub for recording control. A bottom radio
 * group switches a swipe-disabled ViewPager. Integer events from EventBus are dispatched in
 * handleEvent to start, stop, pause or resume recording through the RecordHelper singleton, to
 * show permission, storage and saving dialogs, and to drive the floating windows of
 * RecordWindowService. The service is bound in initialize and is also published through a static
 * field on SuperRecordApplication. Permission results arrive through RxPermissions callbacks,
 * which post event 1542 to re-check whether the permission dialog can close, or through
 * onActivityResult, which forwards projection request codes to RecordHelper.
 */
package com.galsavan.superrecord.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.jayfeng.lesscode.core.ToastLess;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.galsavan.superrecord.R;
import com.galsavan.superrecord.SuperRecordApplication;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.dialog.BottomDialog;
import com.galsavan.superrecord.dialog.PermissionDialog;
import com.galsavan.superrecord.fragment.MainFragment;
import com.galsavan.superrecord.fragment.MineFragment;
import com.galsavan.superrecord.fragment.VideoFragment;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.importer.RecordHelper;
import com.galsavan.superrecord.service.RecordWindowService;
import com.galsavan.superrecord.util.ActivityStack;
import com.galsavan.superrecord.util.AppLifecycle;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.PermissionUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.view.SlideViewPager;
import com.gyf.barlibrary.ImmersionBar;

import rx.Subscription;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    @BindView(R.id.vp_viePager)
    SlideViewPager vpViewPager;
    @BindView(R.id.rl_main)
    RelativeLayout rlMain;
    @BindView(R.id.rl_content)
    RelativeLayout rlContent;
    @BindView(R.id.rb_home)
    RadioButton rbHome;
    @BindView(R.id.rb_video)
    RadioButton rbVideo;
    @BindView(R.id.rg_bottom)
    RadioGroup rgBottom;
    @BindView(R.id.rb_my)
    RadioButton rbMy;
    private SparseArray<Fragment> fragments;
    private MainFragment mainFragment;
    private PermissionDialog permissionDialog;
    private RecordWindowService recordService;
    private RecordHelper recordManager;
    private RxPermissions permissionRequester;
    private Subscription subscription;
    /**
     * Set by request code 424 in onActivityResult. The delayed task in onResume clears it only
     * once the record window could actually be shown, so it retries on later resumes until overlay
     * permission and the bound service are both present.
     */
    private boolean pendingResume = false;
    private boolean resumed = false;
    private VideoFragment videoFragment;
    private MineFragment mineFragment;
    /**
     * Stores the bound service both here and in the static SuperRecordApplication.recordService,
     * which event 274 reads while the app is in the background. The record window is shown on
     * connect only if overlay permission is already granted.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recordService = ((RecordWindowService.RecordWindowBinder) service).getService();
            SuperRecordApplication.recordService = recordService;
            if (FloatPermissionHelper.hasFloatPermission(MainActivity.this))
                recordService.showRecordWindow();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
     * always show the hint.
     */
    private long lastBackPressTime = 0;
    private SweetAlertDialog savingDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public void initialize() {
        ImmersionBar.with(this)
                .statusBarColor(R.color.colorPrimary)
                .statusBarDarkFont(false).transparentNavigationBar().navigationBarColor(R.color.black).init();

        // The recorder and permission requester are created before the event subscription is made,
        // because handleEvent uses both as soon as events arrive.
        recordManager = RecordHelper.getInstance(this);
        permissionRequester = new RxPermissions(this);
        // BIND_AUTO_CREATE starts the service if needed. recordService stays null until
        // onServiceConnected runs, which is why several event cases check it.
        bindService(new Intent(this, RecordWindowService.class), serviceConnection, BIND_AUTO_CREATE);
        setupViewPager();
        //页面事件监听
        subscription = EventBus.getInstance().toObservable(Integer.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .unsubscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(integer -> handleEvent(integer));
    }

    /**
     * 初始化VIewPager
     */
    private void setupViewPager() {
        // Keys 0 to 2 are contiguous from zero, so a page's key, its SparseArray index and its
        // ViewPager position are all equal. onClick relies on indexOfValue returning that
        // position.
        int vpIndex = 0;
        fragments = new SparseArray<>();
        mainFragment = new MainFragment();
        videoFragment = new VideoFragment();
        mineFragment = new MineFragment();
        fragments.put(vpIndex++, mainFragment);
        fragments.put(vpIndex++, videoFragment);
        fragments.put(vpIndex, mineFragment);
        // The fragments must be filled before the adapter is set, because getCount reads their
        // size and reports 0 while the array is null.
        vpViewPager.setAdapter(pagerAdapter);
        // A limit of 3 covers all three pages, so each fragment stays created once it has been
        // loaded.
        vpViewPager.setOffscreenPageLimit(3);
        vpViewPager.addOnPageChangeListener(this);
        // Swiping is off, so pages change only through onClick. onPageSelected then keeps the
        // radio group and RecordState.currentPage in step.
        vpViewPager.setPagingEnabled(false);
    }

    FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        // Left empty, which skips the base class's detach of a fragment when its page leaves the
        // offscreen range.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    };

    /**
     * Dispatches the Integer events posted on EventBus; codes not listed are ignored. Several
     * cases work in pairs: 102 may open the saving dialog and 400 closes it. 1543 and the
     * permission callbacks post 1542, which closes the permission dialog once all three
     * permissions hold.
     */
    private void handleEvent(Integer event) {
        switch (event) {
            case 100:

                // The flag is cleared first, so that bringing the app forward and calling
                // onReturnToApp happen only once per request.
                if (RecordState.pendingReturn) {
                    RecordState.pendingReturn = false;
                    if (AppLifecycle.getInstance().isBackground()) {
                        DisplayUtil.bringAppToFront(this);
                    }
                    TimeUtils.onReturnToApp(MainActivity.this, 0);
                }
                // Recording starts, after the countdown, only when screen projection, storage and
                // audio permissions are all present. If any one is missing, the permission dialog
                // opens instead.
                if (RecordState.hasProjectionPermission && !PermissionUtils.lacksPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && !PermissionUtils.lacksPermission(this, Manifest.permission.RECORD_AUDIO)) {

                    showCountdown();

                } else {
                    showPermissionDialog();
                }
                break;

            case 102:

                // The saving dialog is shown only for a recording long enough to keep, and only
                // while this activity is resumed. stopRecord runs in every case.
                if (recordManager.isDurationEnough()) {
                    if (resumed) {
                        showSavingDialog();
                    }
                }
                recordManager.stopRecord();
                break;

            case 306:
                recordManager.resumeRecord();
                break;

            case 307:
                recordManager.pauseRecord();
                break;

            case 336:
                recordManager.requestRecordStart();
                break;

            case 278:
                // Cases 278 and 279 both show a toast and then, if the service is bound, re-show
                // the record window. An unbound service returns early.
                ToastLess.$("当前设备不支持截图");
                if (recordService == null)
                    return;
                recordService.showRecordWindow();
                break;

            case 279:
                ToastLess.$("截图功能准备中，请稍后");
                if (recordService == null)
                    return;
                recordService.showRecordWindow();
                break;

            case 275:
                // The dialog is shown on whichever activity is on top of ActivityStack, provided
                // it is a BaseActivity; otherwise nothing happens.
                Activity topActivity = ActivityStack.currentActivity();
                if (topActivity != null && topActivity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) topActivity;
                    baseActivity.showStorageTipDialog();
                }
                break;

            case 274:
                // In the background a toast is shown through the static service reference. In the
                // foreground, or when that reference is null, the top BaseActivity shows a dialog
                // instead.
                if (!AppLifecycle.getInstance().isForeground() && SuperRecordApplication.recordService != null) {
                    SuperRecordApplication.recordService.showToast("存储空间不足");
                } else {
                    Activity activity = ActivityStack.currentActivity();
                    if (activity != null && activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        baseActivity.showStorageLackDialog();
                    }
                }
                break;

            case 368:
                toggleCamera();
                break;

            case 352:
                resetRecordSettings();
                break;

            case 400:
                if (savingDialog != null) {
                    savingDialog.dismiss();
                }
                break;

            case 265:
                showPermissionDialog();
                break;

            case 1542:
                // Re-checks the same three permissions as event 100 and closes the dialog only
                // when none is missing.
                if (RecordState.hasProjectionPermission && !PermissionUtils.lacksPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && !PermissionUtils.lacksPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    permissionDialog.dismiss();
                }
                break;

            case 1543:
                // Marks the projection row as enabled and re-posts 1542 so that the
                // all-permissions check runs.
                if (RecordState.hasProjectionPermission && permissionDialog != null) {
                    permissionDialog.setRecordText("已开启");
                    EventBus.getInstance().post(1542);
                }
                break;
        }
    }

    /**
     * 保存视频
     */
    public void showSavingDialog() {
        // Each call replaces the previous reference with a new dialog. Event 400 dismisses
        // whichever one is current, and the user may also cancel it.
        savingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        savingDialog.getProgressHelper().setBarColor(Color.parseColor("#FF2062D3"));
        savingDialog.setTitleText("保存视频中,请稍后...");
        savingDialog.setCancelable(true);
        savingDialog.show();
    }


    /**
     * 显示倒计时
     */
    public void showCountdown() {
        BottomDialog.BottomDialogBuilder builder = new BottomDialog.BottomDialogBuilder(this);
        builder.setLayoutId(R.layout.layout_bottom_countdown);
        final BottomDialog dialog = builder.build();
        dialog.setDismissible(false);
        dialog.showDialog();
        final TextView countdownText = dialog.getContentView().findViewById(R.id.countdownTimer);
        // Counts down 4000 ms in 1000 ms steps. Each tick shows the rounded remaining seconds
        // minus one, so a tick with 3990 ms left shows round(3.99) - 1 = 3, and the digits run
        // down from 3.
        new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText((int) Math.round((double) millisUntilFinished / 1000) - 1 + "");
            }

            @Override
            public void onFinish() {
                // The dialog closes at once. 500 ms later the task moves behind other apps, and
                // only then does recording start.
                postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveTaskToBack(true);
                        recordManager.startRecord();
                    }
                }, 500L);
                dialog.dismissDialog();
            }
        }.start();
    }

    /**
     * Builds a new dialog on every call. Each row whose permission is already granted is labelled
     * as enabled, the camera row is hidden, and the other rows request their permission when
     * tapped.
     */
    private void showPermissionDialog() {
        permissionDialog = new PermissionDialog(this);
        permissionDialog.setTitleText("超级录屏大师需要的权限");
        permissionDialog.setContentText("录屏需要的权限（拒绝将无法工作）");
        permissionDialog.setCameraHidden(true);
        if (!PermissionUtils.lacksPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionDialog.setStrongText("已开启");
        if (!PermissionUtils.lacksPermission(this, Manifest.permission.RECORD_AUDIO))
            permissionDialog.setVoiceText("已开启");
        if (RecordState.hasProjectionPermission)
            permissionDialog.setRecordText("已开启");
        permissionDialog.setStrongClickListener(view -> requestStoragePermission(view));
        permissionDialog.setVoiceClickListener(view -> requestAudioPermission(view));
        permissionDialog.setRecordClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 701 brings the consent result back through onActivityResult to
                // recordManager.
                recordManager.requestProjection(701);
            }
        });
        // Closing only dismisses the dialog and shows a warning; no permission is requested.
        permissionDialog.setCloseClickListener(view -> onRecordPermissionDenied(view));
        permissionDialog.show();
    }

    private void onRecordPermissionDenied(View view) {
        permissionDialog.dismiss();
        ToastLess.$("录屏所需权限已禁止，录屏功能无法正常运作");
    }

    /**
     * A granted microphone marks its row and posts 1542 to check whether the dialog can close. A
     * denial warns and posts event 260.
     */
    private void onMicPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            permissionDialog.setVoiceText("已开启");
            EventBus.getInstance().post(1542);
        } else {
            ToastLess.$("麦克风权限已禁止，录音功能无法正常运作");
            EventBus.getInstance().post(260);
        }
    }

    private void requestAudioPermission(View view) {
        permissionRequester.request(new String[]{Manifest.permission.RECORD_AUDIO})
                .subscribe((Boolean granted) -> onMicPermissionResult(granted));
    }

    /**
     * Follows the same flow as the microphone result, except that a denial only warns and posts no
     * event.
     */
    private void onStoragePermissionResult(Boolean granted) throws Exception {
        if (granted) {
            permissionDialog.setStrongText("已开启");
            EventBus.getInstance().post(1542);
        } else {
            ToastLess.$("存储权限已禁止，录屏功能无法正常运作");
        }
    }

    private void requestStoragePermission(View view) {
        permissionRequester.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .subscribe((Boolean granted) -> onStoragePermissionResult(granted));
    }

    /**
     * Reached only after overlay permission was confirmed, because toggleCamera requests CAMERA
     * only when the overlay permission exists.
     */
    private void onCameraPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            recordService.showCameraWindow();
        } else {
            ToastLess.$("摄像头权限已禁止，无法打开摄像头");
            EventBus.getInstance().post(260);
        }
    }

    /**
     * Hides both floating control windows and clears RecordState.windowShowing, so the shared flag
     * matches what is on screen.
     */
    private void resetRecordSettings() {
        FloatWindowManager.hideStartRecordWindow(this);
        FloatWindowManager.hidePauseRecordWindow(this);
        RecordState.windowShowing = false;
    }

    /**
     * Turning the camera on needs the overlay permission first and then CAMERA. Turning it off
     * removes the camera window.
     */
    private void toggleCamera() {
        if (RecordState.anchorEnabled) {
            if (FloatPermissionHelper.hasFloatPermission(this)) {
                permissionRequester.request(new String[]{Manifest.permission.CAMERA})
                        .subscribe((Boolean granted) -> onCameraPermissionResult(granted));
            } else {
                FloatPermissionHelper.showPermissionPrompt(this, null, null);
            }
        } else {
            recordService.removeCameraWindow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Codes 700 to 702 are projection requests, handed to RecordHelper together with their
        // result. Code 424 defers work to the next onResume, and other codes are ignored.
        switch (requestCode) {
            case 700:
            case 701:
            case 702:
                recordManager.onActivityResult(requestCode, resultCode, intent);
                break;

            case 424:
                pendingResume = true;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On the video page the fragment may consume the press first. The exit logic runs only if
        // handleBackPress returns false.
        int currentItem = rgBottom.getCheckedRadioButtonId();
        if (currentItem == R.id.rb_video) {
            if (videoFragment.handleBackPress()) {
                return;
            }

        }

        // Two presses within 2000 ms send the user to the home screen. Presses at 10000 and 11500
        // ms go home, while a second press at 12500 ms only shows the hint again. The activity is
        // not finished; the launcher just covers it.
        if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
            lastBackPressTime = System.currentTimeMillis();
            ToastLess.$(getResources().getString(R.string.press_again));
        } else {
            Intent backHome = new Intent();
            backHome.setAction(Intent.ACTION_MAIN);
            backHome.addCategory(Intent.CATEGORY_HOME);
            startActivity(backHome);
        }
    }

    @OnClick({R.id.rb_home, R.id.rb_video, R.id.rb_my})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rb_home:
                vpViewPager.setCurrentItem(fragments.indexOfValue(mainFragment), false);
                break;
            case R.id.rb_video:
                vpViewPager.setCurrentItem(fragments.indexOfValue(videoFragment), false);
                break;
            case R.id.rb_my:
                vpViewPager.setCurrentItem(fragments.indexOfValue(mineFragment), false);
                break;
            default:
                break;
        }
    }

    /**
     * Unbinds the service, stops event delivery and releases the recorder before calling super.
     * System.exit(0) then ends the whole process.
     */
    @Override
    protected void onDestroy() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (recordManager != null) {
            recordManager.release();
        }
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Maps the selected fragment to its radio button and to a RecordState.currentPage value of
        // 0, 7 or 3.
        if (fragments.get(position) == mainFragment) {
            rgBottom.check(R.id.rb_home);
            RecordState.currentPage = 0;
        } else if (fragments.get(position) == mineFragment) {
            rgBottom.check(R.id.rb_my);
            RecordState.currentPage = 7;
        } else if (fragments.get(position) == videoFragment) {
            rgBottom.check(R.id.rb_video);
            RecordState.currentPage = 3;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed is true only between onResume and onStop. It gates the saving dialog.
        resumed = true;
        // After request 424, the camera window is replaced by the record window 500 ms later, but
        // only once overlay permission is granted and the service is bound.
        if (pendingResume) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FloatPermissionHelper.hasFloatPermission(MainActivity.this) && recordService != null) {
                        recordService.removeCameraWindow();
                        recordService.showRecordWindow();
                        pendingResume = false;
                    }
                }
            }, 500L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

}
