/*
 * Shows the expanded recording control panel as a floating window. On attach it places its big
 * circle over the small quad described by the FloatQuad model, with the same center, scaled to the
 * quad's size and faded, then animates it out to the screen center at full size. Buttons post
 * numeric events on the app's EventBus or change shared RecordState, and most then run the reverse
 * animation, whose end swaps this window for the mini control window through FloatWindowManager.
 * The timer is seeded from RecordState and RecordStatus only when the record service is running.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.FloatQuad;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.service.RecordVideoService;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.PermissionUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;
import com.galsavan.superrecord.util.SystemUtil;
import com.galsavan.superrecord.util.TimeUtils;
import com.jayfeng.lesscode.core.ToastLess;

import java.lang.reflect.Field;

//暂停录屏
public class PauseRecordFloatWindow extends LinearLayout implements View.OnClickListener {
    /**
     * Duration in milliseconds shared by the grow animation in onAttachedToWindow and the shrink
     * animation in jumpToSmall.
     */
    private static final long ANIM_TIME = 200;

    /**
     * Ratio of the quad's size to the big circle's layout size, computed on attach and reused by
     * jumpToSmall so the shrink ends at the size the grow started from.
     */
    private float mScaleX;
    private float mScaleY;
    /**
     * Screen-pixel center of the quad from the model; the circle is translated by (origin -
     * target) to sit over it.
     */
    private int mOriginCenterX;
    private int mOriginCenterY;
    private Context mContext;
    private FloatQuad model;
    private WindowManager.LayoutParams mParams;
    /**
     * Static, so they hold the layout-param size of the ll_float view from the most recently
     * constructed instance.
     */
    public static float viewWidth;
    public static float viewHeight;
    private WindowManager windowManager;
    private boolean showCancel = false;
    private Chronometer viewTimer;
    private View bigCircle;
    /**
     * Screen center computed on attach; the code treats the circle's untranslated position as
     * centered here, so translation 0 means fully expanded.
     */
    private float targetCenterX, targetCenterY;
    private final TextView tvCapture;
    private final TextView tvMain;
    private final TextView tvAnchor;
    private final TextView tvAnchorOff;
    private final TextView tvStop;
    private final TextView tvPause;
    private final TextView tvResume;
    private TextView tv_hint;
    /**
     * Process-wide cache; 0 means not yet found, so a failed lookup is retried on the next call.
     */
    private static int statusBarHeight = 0;


    public PauseRecordFloatWindow(Context context, FloatQuad model) {
        super(context);
        mContext = context;
        this.model = model;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.float_pause_window_layout, this);

        View view = findViewById(R.id.ll_float);
        bigCircle = view.findViewById(R.id.rl_bigCircle);
        tvPause = findViewById(R.id.tv_pause);
        tvResume = findViewById(R.id.tv_resume);
        viewTimer = findViewById(R.id.view_timer);
        tvCapture = findViewById(R.id.tv_capture);
        tvMain = findViewById(R.id.tv_home);
        tvAnchor = findViewById(R.id.tv_anchor);
        tvAnchorOff = findViewById(R.id.tv_anchor_off);
        tvStop = findViewById(R.id.tv_stop);
        tv_hint = findViewById(R.id.tv_hint);
        tv_hint.setOnClickListener(this);
        tvCapture.setOnClickListener(this);
        tvMain.setOnClickListener(this);
        tvAnchor.setOnClickListener(this);
        tvAnchorOff.setOnClickListener(this);
        tvStop.setOnClickListener(this);
        tvPause.setOnClickListener(this);
        tvResume.setOnClickListener(this);
        // Each button shows the action it will take: anchor on shows the "off" button, paused
        // shows the resume button.
        changeAnchorStatus(RecordState.anchorEnabled);
        changeRecordStatus(RecordStatus.isPaused());

        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            showCancel = true;
        }
        boolean serviceRunning = SystemUtil.isServiceRunning(mContext, RecordVideoService.class.getName());
        if (serviceRunning && RecordStatus.isRecording()) {
            // Chronometer shows elapsedRealtime minus base; if recordStartTime is an
            // elapsedRealtime stamp, start=10000, recorded=5000 and now=12000 give base 4800 and
            // 7200 ms shown, i.e. current segment plus earlier segments plus 200 ms.
            viewTimer.setBase(RecordState.recordStartTime - RecordState.recordedDuration - 200);
            viewTimer.start();
        } else if (serviceRunning && RecordStatus.isPaused()) {
            // Paused: the base makes the display equal recordedDuration exactly, and stop freezes
            // it; 65000 ms shows 01:05.
            viewTimer.setBase(SystemClock.elapsedRealtime() - RecordState.recordedDuration);
            viewTimer.stop();
        } else {
            // Service running but neither recording nor paused shows a stopped zero; with no
            // service running the timer is left as inflated.
            if (serviceRunning) {
                viewTimer.setBase(SystemClock.elapsedRealtime());
                viewTimer.stop();
            }
        }
    }

    /**
     * anchorOn true shows only tv_anchor_off, so a tap there turns the anchor off.
     */
    private void changeAnchorStatus(boolean anchorOn) {
        tvAnchor.setVisibility(anchorOn ? GONE : VISIBLE);
        tvAnchorOff.setVisibility(anchorOn ? VISIBLE : GONE);
    }


    private void changeRecordStatus(boolean pause) {
        if (pause) {
            tvPause.setVisibility(GONE);
            tvResume.setVisibility(VISIBLE);
        } else {
            tvPause.setVisibility(VISIBLE);
            tvResume.setVisibility(GONE);
        }
    }

    /**
     * Reads the platform's internal status_bar_height dimen by reflection and caches the pixel
     * size; any exception is printed and 0 is returned, so the center Y then uses the full display
     * height.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimens = dimenClass.newInstance();
                Field field = dimenClass.getField("status_bar_height");
                int resourceId = (Integer) field.get(dimens);
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * 跳变回小坐标
     */
    public void jumpToSmall() {
        // Reverses the attach animation toward the quad's scale, position and low alpha; the
        // window is hidden and the mini window shown only in the end action, after 200 ms. If the
        // model was null the fields are still 0, so the circle shrinks to nothing in place before
        // the swap.
        bigCircle
                .animate()
                .setDuration(ANIM_TIME)
                .alpha(0.3f)
                .scaleX(mScaleX)
                .scaleY(mScaleY)
                .translationX(mOriginCenterX - targetCenterX)
                .translationY(mOriginCenterY - targetCenterY)
                .withEndAction(() -> {
                    FloatWindowManager.hidePauseRecordWindow(mContext);
                    FloatWindowManager.showMiniControlWindow(mContext);
                })
                .start();
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Without a model there is no quad to grow from, so the circle stays as laid out with no
        // entry animation.
        if (model == null) {
            return;
        }

        // Example: a 1080x1920 display with a 72 px status bar gives a center of (540, 924).
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int centerX = dm.widthPixels / 2;
        int centerY = (dm.heightPixels - getStatusBarHeight()) / 2;
        // Example: a quad at x=900, y=300, 120x120 gives an origin center of (960, 360).
        mOriginCenterX = (int) (model.getX() + model.getWidth() / 2f);
        mOriginCenterY = (int) (model.getY() + model.getHeight() / 2f);
        int childWidth = bigCircle.getLayoutParams().width;
        int childHeight = bigCircle.getLayoutParams().height;
        // The circle's layout params must be fixed pixel sizes; MATCH_PARENT or WRAP_CONTENT are
        // negative constants and would flip the scale's sign.
        mScaleX = model.getWidth() / childWidth;
        mScaleY = model.getHeight() / childHeight;
        targetCenterX = centerX;
        targetCenterY = centerY;
        //初始状态位移
        bigCircle.setTranslationX(mOriginCenterX - targetCenterX);
        bigCircle.setTranslationY(mOriginCenterY - targetCenterY);
        bigCircle.setScaleX(mScaleX);
        bigCircle.setScaleY(mScaleY);
        bigCircle.setAlpha(0.4f);
        //接着执行复位动画
        bigCircle
                .animate()
                .setDuration(ANIM_TIME)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .start();
    }

    @Override
    public void onClick(View view) {
        // A debounced click returns before the switch, so it neither acts nor shrinks the panel.
        if (TimeUtils.isFastClick()) return;
        // 截图和提示之外的点击都缩回小窗
        boolean reset = true;
        switch (view.getId()) {
            case R.id.tv_pause:
                //暂停录屏
                EventBus.getInstance().post(307);
                break;
            case R.id.tv_resume:
                //恢复录屏
                EventBus.getInstance().post(306);
                break;
            case R.id.tv_stop:
                // Posts the stop event, then falls through to the shrink below.
                EventBus.getInstance().post(102);
                break;
            case R.id.tv_hint:
                // Posts two events and leaves the panel open.
                EventBus.getInstance().post(352);
                EventBus.getInstance().post(288);
                reset = false;
                break;
            case R.id.tv_capture:
                // Hides this window at once with no animation and without showing the mini window;
                // reset stays false so jumpToSmall does not run on a hidden window.
                FloatWindowManager.hidePauseRecordWindow(mContext);
                EventBus.getInstance().post(336);
                reset = false;
                break;
            case R.id.tv_home:
                // While a GIF conversion runs, a toast is shown and the method returns, so the
                // panel stays open.
                if (RecordState.isConvertingGif) {
                    ToastLess.$("转gif中,请稍后!");
                    return;
                }
                DisplayUtil.bringAppToFront(mContext);
                TimeUtils.onReturnToApp(mContext, 0);
                EventBus.getInstance().post(384);
                break;
            case R.id.tv_anchor:
                // Without camera permission the toast is shown and the panel stays open; otherwise
                // the flag is stored before the post, since the on and off cases post the same
                // event and differ only in RecordState.anchorEnabled.
                if (!PermissionUtils.hasCameraPermission()) {
                    TimeUtils.showToast(getContext(), "您已禁止摄像头权限，请前往设置打开");
                    return;
                }
                RecordState.anchorEnabled = true;
                changeAnchorStatus(RecordState.anchorEnabled);
                EventBus.getInstance().post(368);
                break;
            case R.id.tv_anchor_off:
                RecordState.anchorEnabled = false;
                changeAnchorStatus(RecordState.anchorEnabled);
                EventBus.getInstance().post(368);
                break;
            default:
                break;
        }
        if (reset) {
            jumpToSmall();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not taken by a button land here; returning true claims the whole gesture so its
        // ACTION_UP arrives and shrinks the panel.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            jumpToSmall();
        }
        return true;
    }
}
