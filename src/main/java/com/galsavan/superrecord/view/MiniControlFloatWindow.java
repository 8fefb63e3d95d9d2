/*
 * Floating mini control for screen recording, placed in a WindowManager overlay. It shows either a
 * control button or a running/paused timer, depending on whether RecordVideoService is running and
 * on RecordStatus. The constructor picks the initial look and then subscribes to EventBus codes,
 * which flip between the button and the timer until the view is detached. Dragging moves the
 * overlay through the layout params handed in by setParams, which must be called before any touch
 * and before the delayed hint check fires. A tap hides this window and opens the start or pause
 * window through FloatWindowManager.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.FloatQuad;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;
import com.galsavan.superrecord.util.SystemUtil;
import com.galsavan.superrecord.service.RecordVideoService;

import java.lang.reflect.Field;

import rx.Subscription;

public class MiniControlFloatWindow extends LinearLayout {

    /**
     * Cached in pixels and shared by every instance; 0 means it is not resolved yet, so a failed
     * lookup is retried on the next call.
     */
    private static int statusBarHeight;
    private final View rootView;
    private final Chronometer viewTimer;
    private final View llFloat;
    private final RelativeLayout rlTimer;
    private final ImageView llControl;
    /**
     * Public and static, so the last instance to be constructed or attached sets them; they are
     * read from the layout params of ll_small, not from a measured size.
     */
    public static float viewWidth;
    public static float viewHeight;
    /**
     * Only set in onAttachedToWindow; ACTION_UP uses them to size the quad passed to the next
     * window.
     */
    private float controlWidth;
    private float controlHeight;
    private boolean isCreated = false;
    /**
     * Becomes true on the first finger lift; the delayed hint check reads it to tell whether the
     * user has already tapped.
     */
    private boolean hasTouched = false;
    private WindowManager windowManager;
    private WindowManager.LayoutParams mParams;
    /**
     * Finger offset inside this view at ACTION_DOWN, subtracted while dragging so the view does
     * not jump under the finger.
     */
    private float xInView;
    private float yInView;
    private float xInScreen;
    private float yInScreen;
    /**
     * Screen position at ACTION_DOWN, compared with the last position at ACTION_UP to tell a tap
     * from a drag.
     */
    private float xDownInScreen;
    private float yDownInScreen;
    /**
     * Window position captured in setParams; the delayed hint check compares it with mParams to
     * see whether the window was moved.
     */
    private int initialX;
    private int initialY;
    private Context mContext;
    private Subscription busSubscription;

    public MiniControlFloatWindow(Context context) {
        super(context);
        mContext = context;
        isCreated = true;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = LayoutInflater.from(context).inflate(R.layout.float_mini_window_layout, this);
        llFloat = rootView.findViewById(R.id.ll_small);
        llControl = rootView.findViewById(R.id.ll_control);
        rlTimer = rootView.findViewById(R.id.rl_timer);
        viewWidth = llFloat.getLayoutParams().width;
        viewHeight = llFloat.getLayoutParams().height;
        viewTimer = rootView.findViewById(R.id.view_timer);
        // Chronometer text takes the form MM:SS below an hour and H:MM:SS after, so three parts
        // (for example "1:02:03") mean a longer string, and the text shrinks to 7sp to fit.
        viewTimer.setOnChronometerTickListener(chronometer -> {
            String[] timeParts = viewTimer.getText().toString().split(":");
            if (timeParts.length > 2) {
                viewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
            }
        });
        boolean serviceRunning = SystemUtil.isServiceRunning(mContext, RecordVideoService.class.getName());

        // The hint runs at most once, because the flag is cleared before the delayed check is
        // posted, and only when the service is running but not recording.
        if (RecordState.showMiniControlHint && serviceRunning && !RecordStatus.isRecording()) {
            RecordState.showMiniControlHint = false;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // After 3 s, a moved window has its x set to the last finger x and is hidden only
                // if still attached; an unmoved window is hidden outright.
                if (initialX != mParams.x || initialY != mParams.y) {
                    //需要判断view是不是attach的
                    mParams.x = (int) xInScreen;
                    if (isCreated) {
                        FloatWindowManager.hideMiniControlWindow(mContext);
                    }
                } else {
                    FloatWindowManager.hideMiniControlWindow(mContext);
                }
                // If recording is still idle and no finger was lifted on the view, the
                // start-record window opens with no quad.
                if (RecordStatus.isIdle() && !hasTouched) {
                    FloatWindowManager.hideMiniControlWindow(mContext);
                    FloatWindowManager.showStartRecordWindow(mContext, null);
                    hasTouched = false;
                }
            }, 3000);

            // Shakes the control button during the hint period.
            Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
            llControl.startAnimation(shakeAnimation);
        }
        if (serviceRunning && RecordStatus.isRecording()) {
            llControl.setVisibility(GONE);
            rlTimer.setVisibility(VISIBLE);
            viewTimer.setVisibility(VISIBLE);
            // The base is moved back by the time already recorded plus 200 ms, so the timer
            // continues from the earlier total instead of restarting at zero.
            viewTimer.setBase(RecordState.recordStartTime - RecordState.recordedDuration - 200);
            viewTimer.start();
        } else if (serviceRunning && RecordStatus.isPaused()) {
            llControl.setVisibility(GONE);
            viewTimer.setVisibility(VISIBLE);
            rlTimer.setVisibility(VISIBLE);
            // With the base set to now minus the recorded duration, the stopped timer shows that
            // duration; for example, 65000 ms shows 01:05.
            viewTimer.setBase(SystemClock.elapsedRealtime() - RecordState.recordedDuration);
            viewTimer.stop();
            String[] timeParts = viewTimer.getText().toString().split(":");
            if (timeParts.length > 2) {
                viewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
            }
        } else if (serviceRunning) {
            llControl.setVisibility(VISIBLE);
            viewTimer.setVisibility(INVISIBLE);
            viewTimer.setVisibility(INVISIBLE);
            viewTimer.setBase(SystemClock.elapsedRealtime());
            viewTimer.stop();
        }
        // Each instance subscribes here and unsubscribes when it is detached. Codes: 101 started,
        // 304 resumed, 305 paused, 103 stopped; other codes are ignored.
        busSubscription = EventBus.getInstance().toObservable(Integer.class).subscribe(code -> {
            switch (code) {
                // recording started
                case 101: {
                    // A new recording resets the text size to 9sp, undoing the 7sp set for
                    // hour-long times.
                    viewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                    viewTimer.setVisibility(VISIBLE);
                    llControl.setVisibility(GONE);
                    rlTimer.setVisibility(VISIBLE);
                    viewTimer.setBase(SystemClock.elapsedRealtime());
                    viewTimer.start();
                    break;
                }
                // recording resumed
                case 304: {
                    llControl.setVisibility(GONE);
                    rlTimer.setVisibility(VISIBLE);
                    viewTimer.setBase(SystemClock.elapsedRealtime() - RecordState.recordedDuration - 200);
                    viewTimer.start();
                    break;
                }
                // recording paused
                case 305: {
                    viewTimer.setBase(SystemClock.elapsedRealtime() - RecordState.recordedDuration);
                    llControl.setVisibility(GONE);
                    rlTimer.setVisibility(VISIBLE);
                    viewTimer.stop();
                    String[] timeParts = viewTimer.getText().toString().split(":");
                    if (timeParts.length > 2) {
                        viewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
                    }
                    break;
                }
                // recording stopped
                case 103: {
                    viewTimer.setVisibility(GONE);
                    llControl.setVisibility(VISIBLE);
                    rlTimer.setVisibility(GONE);
                    viewTimer.setVisibility(INVISIBLE);
                    viewTimer.setBase(SystemClock.elapsedRealtime());
                    viewTimer.stop();

                    break;
                }
            }
        });
    }


    /**
     * Reads the platform's internal status_bar_height resource id by reflection and converts it to
     * pixels; any exception is printed and leaves the value at 0.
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
     * Places the window so the touch point keeps its offset; for example, a finger 30 px into the
     * view at screen x 200 puts the window at x 170.
     */
    private void updateViewPosition() {
        // Requires setParams to have been called first, since mParams is dereferenced here.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sizes are read again on attach, in case another instance overwrote the shared static
        // values.
        viewWidth = llFloat.getLayoutParams().width;
        viewHeight = llFloat.getLayoutParams().height;
        controlWidth = llControl.getLayoutParams().width;
        controlHeight = llControl.getLayoutParams().height;

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isCreated = false;
        // A detached window is never shown again; the next show creates a new one.
        busSubscription.unsubscribe();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Raw Y is reduced by the status bar height so that it matches the coordinate
                // space of mParams.y.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 手指移动时更新悬浮窗的位置
                updateViewPosition();
                break;
            }
            case MotionEvent.ACTION_UP: {
                hasTouched = true;
                //防抖動
                FloatQuad floatQuad = new FloatQuad();
                // The quad is 15dp smaller than the control in each dimension.
                floatQuad.setWidth(controlWidth - DisplayUtil.dpToPx(15.0F));
                floatQuad.setHeight(controlHeight - DisplayUtil.dpToPx(15.0F));
                // The quad origin is the control's offset inside this view added to the window
                // position, and mParams keeps this shifted value.
                mParams.x += llControl.getX();
                floatQuad.setX(mParams.x);
                mParams.y += llControl.getY();
                floatQuad.setY(mParams.y);
                // Movement of more than 20 px on either axis counts as a drag and opens nothing;
                // for example, a press at x 100 released at x 115 is a tap, while one released at
                // x 125 is a drag.
                if (xDownInScreen - xInScreen > 20 || xDownInScreen - xInScreen < -20 || yDownInScreen - yInScreen > 20 || yDownInScreen - yInScreen < -20) {

                } else {
                    if (RecordStatus.isIdle()) {
                        //开始录制
                        FloatWindowManager.hideMiniControlWindow(mContext);
                        FloatWindowManager.showStartRecordWindow(mContext, floatQuad);
                    } else {
                        //暂停录制
                        FloatWindowManager.hideMiniControlWindow(mContext);
                        FloatWindowManager.showPauseRecordWindow(mContext, floatQuad);
                    }
                }

                break;
            }
            default:
                break;
        }
        // Every event is consumed, so this view keeps receiving MOVE and UP after DOWN.
        return true;
    }

    /**
     * Stores the overlay params that this view updates in place, and records the starting position
     * used by the hint check.
     */
    public void setParams(WindowManager.LayoutParams mParams) {
        this.mParams = mParams;
        initialX = this.mParams.x;
        initialY = this.mParams.y;
    }

}
