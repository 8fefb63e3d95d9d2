/*
 * Floating camera preview that the user can drag around the screen. The constructor inflates the
 * layout, fixes the preview container at 80 by 120 dp, publishes that pixel size in static fields,
 * and starts a PreviewController preview on the SurfaceView right away. Touch events move the
 * window by changing its WindowManager layout params, and these must be supplied through setParams
 * before any drag, because the move step writes into them. Orientation changes are passed to the
 * preview controller as a portrait flag.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.FloatQuad;
import com.galsavan.superrecord.camera.PreviewController;
import com.galsavan.superrecord.util.DisplayUtil;

import java.lang.reflect.Field;

public class CameraFloatWindow extends LinearLayout {

    private final PreviewController mPreviewController;
    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 系统状态栏的高度
     */
    private static int statusBarHeight;


    private Context mContext;
    private RelativeLayout mContainer;
    private SurfaceView surfaceView;
    /**
     * These are shared by all instances; each new window overwrites them with its own container
     * size in pixels.
     */
    public static float viewWidth;
    public static float viewHeight;
    /**
     * 记录小悬浮窗的宽度
     */
    private float controlWidth;
    /**
     * 记录小悬浮窗的高度
     */
    private float controlHeight;

    private int initialX, initialY;

    public CameraFloatWindow(Context context) {
        super(context);
        mContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.camerasuface_portrit, this);

        mContainer = view.findViewById(R.id.rl_layout);
        surfaceView = mContainer.findViewById(R.id.surfaceView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();
        // 80 by 120 dp gives a 2:3 portrait-shaped preview, converted to pixels by dpToPx.
        layoutParams.width = DisplayUtil.dpToPx(80);
        layoutParams.height = DisplayUtil.dpToPx(120);
        viewWidth = layoutParams.width;
        viewHeight = layoutParams.height;
        mContainer.setLayoutParams(layoutParams);

        mPreviewController = new PreviewController();

        // The preview starts as soon as the view is built, before it is attached to any window.
        mPreviewController.startPreview(mContext, surfaceView);

    }

    /**
     * 用于获取状态栏的高度，使用Resource对象获取
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // The height is looked up once and cached in a static field shared by all instances; if
        // reflection fails, the value stays 0 and the lookup is tried again on the next call.
        if (statusBarHeight == 0) {
            try {
                // Reads the status_bar_height resource id by reflection from the platform's
                // internal dimen class, then converts it to pixels through this view's resources.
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
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // Places the window so the finger keeps the offset within the view that it had at
        // touch-down; for example, a press 20 px into the view with the finger now at raw x 300
        // puts the window at x 280.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPreviewController == null) {
            return;
        }
        // The orientation is read from the current resources rather than from newConfig; any value
        // other than portrait counts as not portrait.
        boolean isPortrait = false;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }
        mPreviewController.setPortrait(isPortrait);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时，记录必要数据,纵坐标的值都需要减去状态栏高度
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Raw y has the status bar height subtracted on both down and move, so the drag
                // offset stays consistent between the two.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 手指移动的时候更新小悬浮窗的位置
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                FloatQuad floatQuad = new FloatQuad();
                floatQuad.setWidth(controlWidth - DisplayUtil.dpToPx(15));
                floatQuad.setHeight(controlHeight - DisplayUtil.dpToPx(15));
                break;
        }
        // Every event is consumed, so the later move and up events of the gesture keep arriving
        // here.
        return true;
    }

    /**
     * Keeps the params object the window was added with; each move changes this same object and
     * applies it again.
     */
    public void setParams(WindowManager.LayoutParams mWindowParams) {
        mParams = mWindowParams;
        initialX = mParams.x;
        initialY = mParams.y;
    }

}
