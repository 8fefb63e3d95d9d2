/*
 * Overlay of play/pause and fullscreen buttons plus a bottom bar with current and total time,
 * driven by a host that supplies a MediaPlayerControl for reading playback and a
 * PlayOptionListener for user actions. The host calls onVideoStart, onVideoPause and
 * onVideoComplete as playback changes. While playing, a java.util.Timer polls every 300 ms on its
 * own thread and posts label updates to the main thread, and a 5 s CountDownTimer hides the
 * controls; tapping the overlay toggles them. It also acts as a SeekBar listener mapping 0–100
 * progress to milliseconds, but registers itself on no seek bar, so the host must pass it to one.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.data.MediaUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PlayVideoControlLayout extends RelativeLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private ImageView mBtnPlay;
    private ImageView mBtnFullscreen;
    private TextView mStartTimeView;
    private TextView mEndTimeView;
    /**
     * Set only between start and stop of a user drag, so progress set by the host from
     * onVideoTimeUpdate is not echoed back as a seek.
     */
    private boolean isTouchingSeekBar = false;
    private Timer mUpdateProgressTimer;
    private PlayOptionListener mListener;
    private MediaController.MediaPlayerControl mMediaPlayerCallback;
    private CountDownTimer mDismissOptionsCountDownTimer;
    private RelativeLayout mBottomContainer;
    /**
     * When false, taps on the overlay no longer toggle the controls.
     */
    private boolean mShowPlayOption = true;
    private ProgressTimerTask mProgressTimerTask;
    private Handler handler = new Handler();

    /**
     * Host-side callbacks, all invoked on the main thread: clicks and SeekBar callbacks arrive
     * there, and time updates are posted to it.
     */
    public interface PlayOptionListener {
        /**
         * 滑动进度条时被调用
         *
         * @param currentPosition 进度条进度
         */
        void onProgressChanged(long currentPosition);

        /**
         * 切换全屏时被调用
         *
         * @param isFullscreen 是否需要全屏，true：非全屏状态调用，false：全屏状态调用
         */
        void onClickFullscreen(boolean isFullscreen);

        /**
         * 点击播放或暂停时被调用
         *
         * @param isPlay true：点击播放的时调用 false：点击暂停时调用
         */
        void onClickPlay(boolean isPlay);

        /**
         * Play Progress update
         */
        void onVideoTimeUpdate(long currentPosition, long totalDuration, int seekProgress);


        /**
         * As Override SeekBar onStartTrackingTouch
         */
        void onStartTrackingTouch();

        /**
         * As Override SeekBar onStopTrackingTouch
         */
        void onStopTrackingTouch();
    }

    public PlayVideoControlLayout(Context context) {
        this(context, null);
    }

    public PlayVideoControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayVideoControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_play_option, this);
        initView();
    }


    private void initView() {
        mBtnPlay = findViewById(R.id.btn_play);
        // Play button selected means playing; changePlayBtnState keeps this in step with playback.
        mBtnPlay.setSelected(false);
        mBottomContainer = findViewById(R.id.bottom_option_container);
        mStartTimeView = findViewById(R.id.start_time);
        mEndTimeView = findViewById(R.id.end_time);
        mBtnFullscreen = findViewById(R.id.btn_fullscreen);
        mBtnFullscreen.setSelected(false);
        mBtnPlay.setOnClickListener(this);
        mBtnFullscreen.setOnClickListener(this);
        // Listening on itself lets taps on empty overlay area toggle the controls.
        setOnClickListener(this);
    }

    public void setMediaPlayerCallback(MediaController.MediaPlayerControl mediaPlayerCallback) {
        mMediaPlayerCallback = mediaPlayerCallback;
    }

    public void setPlayOptionListener(PlayOptionListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        //点击自身切换控制栏显示，按钮切换全屏和非全屏，播放和暂停
        if (v == this) {
            // Ignored while the options are switched off or before a player is set, since
            // isPlaying below needs the player.
            if (!mShowPlayOption || mMediaPlayerCallback == null) {
                return;
            }
            boolean isBottomVisible = mBottomContainer.getVisibility() == VISIBLE;
            boolean changeTo = !isBottomVisible;
            mBtnPlay.setVisibility(changeTo ? VISIBLE : GONE);
            mBottomContainer.setVisibility(changeTo ? VISIBLE : GONE);
            // Shown while playing schedules auto-hide after 5 s; shown while paused stays visible;
            // hiding cancels any pending hide.
            if (changeTo) {
                if (mMediaPlayerCallback.isPlaying()) {
                    startDismissOptionsTimer();
                }
            } else {
                cancelDismissOptionsTimer();
            }
            return;
        }
        switch (v.getId()) {
            case R.id.btn_play:
                if (mListener == null) {
                    return;
                }
                // Selected means playing, so a tap while playing reports onClickPlay(false) and
                // shows the play icon. With no listener the tap changes nothing.
                if (mBtnPlay.isSelected()) {
                    mListener.onClickPlay(false);
                    changePlayBtnState(false);
                } else {
                    mListener.onClickPlay(true);
                    changePlayBtnState(true);
                }
                break;
            case R.id.btn_fullscreen:
                if (mListener == null) {
                    return;
                }
                // The listener gets the new state, true when entering fullscreen, before the
                // button flips.
                boolean changeTo = !mBtnFullscreen.isSelected();
                mListener.onClickFullscreen(changeTo);
                mBtnFullscreen.setSelected(changeTo);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isTouchingSeekBar) {
            if (mListener == null) return;
            long duration = mMediaPlayerCallback != null ? mMediaPlayerCallback.getDuration()
                    : 0;
            // Maps percent to milliseconds: progress 25 with a 200000 ms duration gives 50000;
            // with no player the duration is 0 and every position is 0.
            long newPosition = Math.round(progress * duration / 100f);
            mStartTimeView.setText(MediaUtils.formatTime(newPosition) + " ");
            mListener.onProgressChanged(newPosition);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTouchingSeekBar = true;
        // Shows the paused icon for the drag; the progress timer itself keeps running.
        changePlayBtnState(false);
        if (mListener != null) {
            mListener.onStartTrackingTouch();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isTouchingSeekBar = false;
        if (mListener != null) {
            mListener.onStopTrackingTouch();
        }
    }

    /**
     * Restarts polling and auto-hide and shows the playing icon.
     */
    public void onVideoStart() {
        startProgressTimer();
        startDismissOptionsTimer();
        changePlayBtnState(true);
    }


    public void onVideoComplete() {
        cancelProgressTimer();
        cancelDismissOptionsTimer();
        // Resets the current time label to zero and refreshes the total from the player, or zero
        // without one.
        mStartTimeView.setText(MediaUtils.formatTime(0) + " ");
        mEndTimeView.setText("/ " + MediaUtils.formatTime(
                mMediaPlayerCallback != null ? mMediaPlayerCallback.getDuration() : 0));
        changePlayBtnState(false);
    }

    public void onVideoPause() {
        cancelProgressTimer();
        cancelDismissOptionsTimer();
        changePlayBtnState(false);
    }

    public void setVideoInfo(long currentPosition, long totalDuration) {
        mStartTimeView.setText(MediaUtils.formatTime(currentPosition) + " ");
        mEndTimeView.setText("/ " + MediaUtils.formatTime(totalDuration));
        // Always shows the paused icon, whatever the player is doing.
        changePlayBtnState(false);
    }

    private void changePlayBtnState(boolean isPlay) {
        // No-op when the state is already current.
        if (mBtnPlay.isSelected() == isPlay) {
            return;
        }
        mBtnPlay.setSelected(isPlay);
    }

    /**
     * Syncs the button from the host without calling the listener.
     */
    public void updateFullScreenState(boolean isFullScreen) {
        mBtnFullscreen.setSelected(isFullScreen);
    }

    private void cancelDismissOptionsTimer() {
        if (mDismissOptionsCountDownTimer != null) {
            mDismissOptionsCountDownTimer.cancel();
            mDismissOptionsCountDownTimer = null;
        }
    }

    /**
     * Cancel nulls the field, so a fresh timer is built on every call; interval equals length, so
     * onTick does nothing useful and only onFinish hides the controls after 5000 ms.
     */
    private void startDismissOptionsTimer() {
        cancelDismissOptionsTimer();
        if (mDismissOptionsCountDownTimer == null) {
            mDismissOptionsCountDownTimer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    //5秒后隐藏控制按钮
                    mBtnPlay.setVisibility(GONE);
                    mBottomContainer.setVisibility(GONE);
                }
            };
        }
        mDismissOptionsCountDownTimer.start();
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, which is why startProgressTimer always
     * builds a new one.
     */
    private void cancelProgressTimer() {
        if (mUpdateProgressTimer != null) {
            mUpdateProgressTimer.cancel();
        }
        if (mProgressTimerTask != null) {
            mProgressTimerTask.cancel();
        }
    }

    private void startProgressTimer() {
        cancelProgressTimer();
        // Delay 0 makes the first update run at once, then every 300 ms.
        mUpdateProgressTimer = new Timer();
        mProgressTimerTask = new ProgressTimerTask();
        //每300ms更新当前播放时间
        mUpdateProgressTimer.schedule(mProgressTimerTask,
                0, 300);
    }


    /**
     * Shows or hides both the play button and the bottom bar together.
     */
    public void setShowPlayOption(boolean showPlayBtn) {
        mShowPlayOption = showPlayBtn;
        if (mBtnPlay != null) {
            mBtnPlay.setVisibility(mShowPlayOption ? VISIBLE : GONE);
        }
        if (mBottomContainer != null) {
            mBottomContainer.setVisibility(mShowPlayOption ? VISIBLE : GONE);
        }
    }

    /**
     * Unlike setShowPlayOption, the bottom bar is always hidden here; only the play button follows
     * the flag.
     */
    public void setShowPlayBtn(boolean show) {
        mShowPlayOption = show;
        if (mBtnPlay != null) {
            mBtnPlay.setVisibility(mShowPlayOption ? VISIBLE : GONE);
        }
        if (mBottomContainer != null) {
            mBottomContainer.setVisibility(GONE);
        }
    }

    /**
     * run() executes on the Timer's background thread; it only checks isPlaying there, and any
     * exception from the player skips that tick.
     */
    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (mMediaPlayerCallback == null || !mMediaPlayerCallback.isPlaying()) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            PlayVideoControlLayout.this.post(new Runnable() {
                @Override
                public void run() {
                    // Read again on the main thread, as playback may have changed since the check.
                    long currentPosition = mMediaPlayerCallback.getCurrentPosition();
                    //获取视频总时长
                    long totalDuration = mMediaPlayerCallback.getDuration();
                    // Percent played: 45000 ms of 180000 gives 25; a zero duration divides by 1
                    // instead.
                    int seekProgress = (int) ((currentPosition * 100) /
                            (totalDuration == 0 ? 1 : totalDuration));
                    //更新时间
                    mStartTimeView.setText(MediaUtils.formatTime(currentPosition) + " ");
                    mEndTimeView.setText("/ " + MediaUtils.formatTime(totalDuration));
                    if (mListener != null) {

                        mListener.onVideoTimeUpdate(currentPosition, totalDuration, seekProgress);
                    }
                }
            });
        }
    }
}
