/*
 * Floating window that shows a finished recording's bitmap and offers cancel, save and share
 * buttons. Cancel deletes the recorded file and slides the top and bottom bars off screen; save
 * and share first store the summary through AudioRecordUtils and MediaStoreUtil, then slide the
 * whole panel away. Each of these paths ends, once its animation finishes, by hiding this capture
 * window and showing the mini control window again; share also marks the summary as the selected
 * record and opens the main activity. The bitmap is sized for the current orientation and recycled
 * when the view detaches.
 */
package com.galsavan.superrecord.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.data.AudioRecordUtils;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.MediaStoreUtil;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.SystemUtil;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;

public class CaptureFloatWindow extends LinearLayout implements View.OnClickListener {

    private WindowManager.LayoutParams mParams;

    private View mContainer, mTopContainer, mBottomContainer;
    private ImageView ivCapture;
    private Bitmap fileBitmap;
    private RecordingSummary model;
    private final View rootView;

    public CaptureFloatWindow(final Context context, Bitmap fileBitmap, RecordingSummary model) {
        super(context);
        this.model = model;
        this.fileBitmap = fileBitmap;
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.float_capture_window_layout, this);
        int orientation = context.getResources().getConfiguration().orientation;
        // This must run after inflation because it looks up the image view inside rootView.
        adjustCaptureView(orientation, fileBitmap);

        mContainer = rootView.findViewById(R.id.capture_container);
        mTopContainer = rootView.findViewById(R.id.capture_top_container);
        mBottomContainer = rootView.findViewById(R.id.capture_bottom_container);

        rootView.findViewById(R.id.bt_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.bt_sure).setOnClickListener(this);
        rootView.findViewById(R.id.bt_share).setOnClickListener(this);

    }

    /**
     * The bitmap counts as landscape when height divided by width is below 1, and as portrait
     * otherwise, so a square bitmap counts as portrait. If that matches the screen orientation,
     * the view takes the bitmap's own pixel size; otherwise one side is scaled to 85 percent and
     * the other keeps the bitmap's aspect ratio.
     */
    private void adjustCaptureView(int currentOrientation, Bitmap fileBitmap) {
        int targetOrientation;
        int width = fileBitmap.getWidth();
        // height is a float so the ratio below is worked out in floating point, not with integer
        // division.
        float height = fileBitmap.getHeight();
        if (height / width < 1f) {
            targetOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            targetOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        ivCapture = rootView.findViewById(R.id.iv_capture);
        ViewGroup.LayoutParams layoutParams = ivCapture.getLayoutParams();
        if (targetOrientation == currentOrientation) {
            layoutParams.height = Math.round(height);
            layoutParams.width = Math.round(width);

        } else if (targetOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait bitmap on a landscape screen: the height is 85 percent of the bitmap width
            // less 10 dp; for example, a 720x1280 bitmap, with 10 dp equal to 30 px, gives a
            // height of 587 and a width of about 330.
            layoutParams.height = Math.round((width - DisplayUtil.dpToPx(10)) * .85F);
            layoutParams.width = Math.round((layoutParams.height * width / height));
        } else {
            // Landscape bitmap on a portrait screen: the width is 85 percent of the bitmap height;
            // for example, 1280x720 gives a width of 612 and a height of about 344.
            layoutParams.width = Math.round(height * .85F);
            layoutParams.height = Math.round((layoutParams.width * height / width));
        }

        ivCapture.setLayoutParams(layoutParams);
        ivCapture.setImageBitmap(fileBitmap);
    }

    private Context mContext;

    /**
     * The new-task flag is needed to start an activity from a non-activity Context; a cancelled
     * PendingIntent is only logged.
     */
    private void jumpToMain() {
        Intent intent = new Intent(mContext, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is saved on this path; the file is removed before the bars animate out.
     */
    private void onClickCancel() {
        File file = new File(model.getFilePath());
        if (file.exists()) {
            file.delete();
        }
        Toast.makeText(mContext, mContext.getString(R.string.save_cancel), Toast.LENGTH_SHORT).show();

        mTopContainer.clearAnimation();
        // The top bar slides up by its measured height and fades by half; only this animation's
        // end listener swaps the windows, and the bottom bar animation runs alongside it for the
        // same 200 duration.
        mTopContainer.animate()
                .translationYBy(-mTopContainer.getMeasuredHeight())
                .alphaBy(-0.5f)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        FloatWindowManager.hideCaptureWindow(mContext);
                        FloatWindowManager.showMiniControlWindow(mContext);
                    }
                })
                .start();

        mBottomContainer.clearAnimation();
        mBottomContainer.animate()
                .translationYBy(+mBottomContainer.getMeasuredHeight())
                .alphaBy(-0.5f)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    /**
     * Saves before animating; when the slide-down ends, it clears the pending record, selects this
     * summary, opens the main activity and posts event 265.
     */
    private void onClickShare() {
        saveScreenToDb();
        mContainer.clearAnimation();
        mContainer.animate()
                .setDuration(200)
                .alphaBy(-0.5f)
                .translationYBy(mContainer.getMeasuredHeight())
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        RecordState.pendingRecord = null;
                        RecordState.selectedRecord = model;

                        jumpToMain();
                        EventBus.getInstance().post(265);

                        FloatWindowManager.hideCaptureWindow(mContext);
                        FloatWindowManager.showMiniControlWindow(mContext);

                    }
                })
                .start();


    }

    private void onClickSure() {
        saveScreenToDb();
        Toast.makeText(mContext, mContext.getString(R.string.save_success), Toast.LENGTH_SHORT).show();

        mContainer.clearAnimation();
        mContainer.animate()
                .setDuration(200)
                .alphaBy(-0.5f)
                .translationYBy(mContainer.getMeasuredHeight())
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        FloatWindowManager.hideCaptureWindow(mContext);
                        FloatWindowManager.showMiniControlWindow(mContext);
                    }
                })
                .start();

    }

    /**
     * Does nothing when no summary was given. Otherwise it saves the record, inserts the file into
     * the media store with its duration, and posts event 262 on the main thread 20 ms later.
     */
    private void saveScreenToDb() {
        if (this.model != null) {
            AudioRecordUtils.saveAudioRecord(this.model);
            MediaStoreUtil.insertImage(mContext, model.getFilePath(), model.getDuration());
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                            EventBus.getInstance().post(262)
                    , 20);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                onClickCancel();
                break;
            case R.id.bt_share:
                // With no network, share is refused with a toast; the window stays open and
                // nothing is saved.
                if (!SystemUtil.isNetworkConnected(mContext)) {
                    ToastLess.$("当前网络不可用！");
                    return;
                }
                onClickShare();
                break;
            case R.id.bt_sure:
                onClickSure();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the image view for the new orientation, using the same bitmap.
        adjustCaptureView(newConfig.orientation, fileBitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        }
        // Every touch is consumed without any action being taken.
        return true;
    }


    public void setParams(WindowManager.LayoutParams mWindowParams) {
        mParams = mWindowParams;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is recycled and the reference dropped, so its pixels cannot be drawn after
        // detach.
        if (fileBitmap != null) {
            fileBitmap.recycle();
            fileBitmap = null;
        }
    }
}
