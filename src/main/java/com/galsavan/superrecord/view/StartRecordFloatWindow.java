/*
 * Shows the expanded recording menu as a floating window that grows out of the mini control window
 * and shrinks back into it. On attach it reads the mini window's position and size from the
 * FloatQuad and places the circle at that spot, scale and offset from the screen center. It then
 * animates the circle to full size at the center. Each button either handles its action and calls
 * jumpToSmall, which runs the reverse animation and swaps this window for the mini one, or skips
 * the shrink. Shared state lives in RecordState and RecordStatus, and actions reach other code as
 * EventBus codes.
 */
package com.galsavan.superrecord.view;

import android.app.Service;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.animation.OvershootInterpolator;
import com.galsavan.superrecord.bean.FloatQuad;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.PermissionUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;
import com.galsavan.superrecord.util.TimeUtils;
import com.jayfeng.lesscode.core.ToastLess;

import java.lang.reflect.Field;

/**
 * 描述:录制选项
 */

public class StartRecordFloatWindow extends LinearLayout implements View.OnClickListener {
    /**
     * Position and size of the mini window, used as the start and end point of the grow and shrink
     * animations; when null, onAttachedToWindow returns early and no entry animation runs.
     */
    private FloatQuad model;

    private final static long ANIM_TIME = 300;
    /**
     * Center of the mini window in screen pixels, filled in onAttachedToWindow and reused by
     * jumpToSmall as the return point.
     */
    private int mOriginCenterX;
    private int mOriginCenterY;
    /**
     * Ratio of the mini window's size to the circle's layout size; the circle starts and ends at
     * this scale.
     */
    private float mScaleX;
    private float mScaleY;
    /**
     * Middle of the screen below the status bar, where the circle rests, so every translation is
     * an offset from it.
     */
    private float targetCenterX;
    private float targetCenterY;
    private WindowManager.LayoutParams mParams;
    private WindowManager windowManager;

    /**
     * Cached across all instances; zero means it has not been read or the lookup failed, and
     * either way the lookup runs again on the next call.
     */
    private static int statusBarHeight = 0;
    private View bigCircle;
    /**
     * Declared layout size of the menu panel, written by each constructor and readable by other
     * classes without an instance.
     */
    public static float viewWidth;
    public static float viewHeight;
    private Context mContext;

    public StartRecordFloatWindow(Context context, FloatQuad model) {
        super(context);
        mContext = context;
        this.model = model;
        windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
        View view = LayoutInflater.from(context).inflate(R.layout.float_start_window_layout, this);

        View ll_float = view.findViewById(R.id.ll_float);
        bigCircle=ll_float.findViewById(R.id.rl_bigCircle);
        tvCapture = view.findViewById(R.id.tv_capture);
        tvMain = view.findViewById(R.id.tv_home);
        tvAnchor = view.findViewById(R.id.tv_anchor);
        tvAnchorOff = view.findViewById(R.id.tv_anchor_off);
        // Must run after tvAnchor and tvAnchorOff are assigned, because it changes their visibility.
        changeAnchorStatus(RecordState.anchorEnabled);
        tvStart = view.findViewById(R.id.tv_record);
        tvStop = view.findViewById(R.id.tv_stop);
        tvOnPause = view.findViewById(R.id.tv_pause);
        tv_hint=view.findViewById(R.id.tv_hint);
        tvCapture.setOnClickListener(this);
        tvMain.setOnClickListener(this);
        tvAnchor.setOnClickListener(this);
        tvAnchorOff.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvStop.setOnClickListener(this);
        tvOnPause.setOnClickListener(this);
        tv_hint.setOnClickListener(this);

        viewWidth=ll_float.getLayoutParams().width;
        viewHeight=ll_float.getLayoutParams().height;

        // Visibility follows the recording state only when the window is built; it is not updated
        // while the window is shown.
        if (RecordStatus.isRecording()){
            tvCapture.setVisibility(GONE);
            tvStart.setVisibility(GONE);
            tvStop.setVisibility(VISIBLE);
        }else {
            tvCapture.setVisibility(VISIBLE);
            tvStart.setVisibility(VISIBLE);
            tvStop.setVisibility(GONE);
        }
    }

    /**
     * When the anchor is on, only the off button shows, and the reverse when it is off, so one of
     * the two is visible at a time.
     */
    private void changeAnchorStatus(boolean enabled) {
        if (enabled) {
            tvAnchor.setVisibility(View.GONE);
            tvAnchorOff.setVisibility(View.VISIBLE);
        } else {
            tvAnchor.setVisibility(View.VISIBLE);
            tvAnchorOff.setVisibility(View.GONE);
        }
    }

    private int getStatusBarHeight() {
        /**
         * 通过反射Android系统资源获取状态栏高度
         */
        if (statusBarHeight == 0) {
            try {
                // Reads the platform's internal status_bar_height resource id by reflection, then
                // turns it into pixels with this view's resources.
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimens = dimenClass.newInstance();
                Field field = dimenClass.getField("status_bar_height");
                int resourceId = (Integer) field.get(dimens);
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                // On any failure the height stays zero, so targetY is taken from the full screen
                // height.
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    private TextView tvMain, tvAnchor,tvOnPause,tvAnchorOff;
    private TextView tvStart,tvStop;
    private TextView tvCapture,tv_hint;

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /**
     * Reverses the entry animation by fading to 0.2 alpha and moving and scaling the circle back
     * onto the mini window. Only when it ends is this window hidden and the mini window shown, so
     * the swap comes after the motion.
     */
    public void jumpToSmall() {
        bigCircle.animate()
                .setDuration(ANIM_TIME)
                .alpha(0.2f)
                .scaleX(mScaleX)
                .scaleY(mScaleY)
                .translationX(mOriginCenterX - targetCenterX)
                .translationY(mOriginCenterY - targetCenterY)
                .withEndAction(() -> {
                    FloatWindowManager.hideStartRecordWindow(mContext);
                    FloatWindowManager.showMiniControlWindow(mContext);
                })
                .start();
    }

    /**
     * 这个时候 自身的view已经创建好
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (model == null) {
            return;
        }
        //获取屏幕宽度及高度
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int targetX = outMetrics.widthPixels / 2;
        // Integer division drops half pixels: a 2339 px height with a 60 px bar gives 2279 / 2 =
        // 1139.
        int targetY = (outMetrics.heightPixels - getStatusBarHeight()) / 2;

        // Example: a mini window at x 900, y 300, 120 wide and 120 high has its center at
        // (960, 360). On a 1080x2340 screen with a 60 px status bar, the target is
        // (540, 1140), so the start offset is (420, -780).
        mOriginCenterX = (int) (model.getX() + model.getWidth() / 2f);
        mOriginCenterY = (int) (model.getY() + model.getHeight() / 2f);

        int originWidth = bigCircle.getLayoutParams().width;
        int originHeight = bigCircle.getLayoutParams().height;

        mScaleX = model.getWidth() / originWidth;
        mScaleY = model.getHeight() / originHeight;

        targetCenterX = targetX;
        targetCenterY = targetY;

        // The start pose is set directly before animate(), so the first frame already shows the
        // circle over the mini window.
        bigCircle.setTranslationX(mOriginCenterX - targetCenterX);
        bigCircle.setTranslationY(mOriginCenterY - targetCenterY);
        bigCircle.setScaleX(mScaleX);
        bigCircle.setScaleY(mScaleY);
        bigCircle.setAlpha(0.4f);
        // Animates from the start pose to the resting pose at the screen center, using the
        // overshoot interpolator.
        bigCircle.animate()
                .setDuration(ANIM_TIME)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any action runs.
        if (TimeUtils.isFastClick()) {
            return;
        }
        // skipShrink 为 false 时收起为小窗
        boolean skipShrink = true;
        switch (v.getId()) {
            case R.id.tv_home:
                // Home is refused while a GIF conversion runs; the early return also skips the
                // shrink.
                if (RecordState.isConvertingGif) {
                    ToastLess.$("转gif中请稍后");
                    return;
                }

                DisplayUtil.bringAppToFront(mContext);

                TimeUtils.onReturnToApp(mContext, 0);
                EventBus.getInstance().post(384); //  回到主页面;
                skipShrink = false;

                break;
            case R.id.tv_anchor:
                // Without camera permission the anchor stays off and the menu stays open.
                if (!PermissionUtils.hasCameraPermission()) {
                    ToastLess.$("您已禁止摄像头权限，请前往设置打开");
                    return;
                }
                // Both anchor buttons post the same code 368, so listeners can only tell on from
                // off by reading anchorEnabled, which is why it is written before the post.
                RecordState.anchorEnabled = true;
                changeAnchorStatus(RecordState.anchorEnabled);
                EventBus.getInstance().post(368); // 开启
                skipShrink = false;

                break;
            case R.id.tv_anchor_off:
                RecordState.anchorEnabled = false;
                changeAnchorStatus(RecordState.anchorEnabled);
                EventBus.getInstance().post(368); // 关闭
                skipShrink = false;

                break;
            // Pause only shows a toast saying recording has not started, then shrinks the menu.
            case R.id.tv_pause:
                ToastLess.$("您还未开始录制视频!");
                skipShrink = false;
                break;
            case R.id.tv_record:
                // The pending-return flag is set before 100 is posted.
                RecordState.pendingReturn = true;
                EventBus.getInstance().post(100);

                skipShrink = false;
                break;
            case R.id.tv_capture:
                // Capture hides this window without the shrink animation and without showing the
                // mini window, because skipShrink stays true.
                FloatWindowManager.hideStartRecordWindow(mContext);

                EventBus.getInstance().post(336);
                break;
            case R.id.tv_hint:
                // Hint posts two codes in this order and leaves the window as it is.
                EventBus.getInstance().post(352);
                EventBus.getInstance().post(288);
                break;
            // Any other id shrinks the menu.
            default:
                skipShrink = false;
                break;
        }

        if (!skipShrink) {
            jumpToSmall();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting a finger anywhere outside the buttons closes the menu. Returning true for every
        // event keeps the up event coming after the down.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            jumpToSmall();
        }
        return true;
    }
}
