/*
 * Shows a scrollable thumbnail strip with a dubbing timeline laid over it and a fixed indicator
 * line at the centre, and keeps all three in step with video playback. Touching the strip pauses
 * the video. Dragging or tapping moves the strip and asks the listener to seek to the time under
 * the indicator. While the video plays, a linear ValueAnimator scrolls the strip at the rate of
 * the video. Every strip scroll is copied to the timeline and, during dubbing, forward scrolls
 * lengthen the recording clip until the timeline reports its end. Pixel and time conversions all
 * come from the shared VideoPreviewImageHelper, which this view's adapter is registered with.
 */
package com.galsavan.superrecord.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.view.thumbnail.VideoPreviewAdapter;

import java.util.List;

public class VideoPreviewImageView extends FrameLayout {

    private RecyclerView mThumbnailsView;
    private VideoPreviewAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private VoiceTimelineView mTimelineView;
    private View mIndicatorView;
    private VideoPreviewImageHelper mVPHelper;
    /**
     * Set by any non-zero scroll, so onTouchUp can tell a drag from a tap.
     */
    private boolean isScroll = false;
    /**
     * Indicator centre in this view's coordinates, filled after the first layout. Until then both
     * are 0, so lookups read the left edge.
     */
    private float mIndicatorCenterX;
    private float mIndicatorCenterY;
    private ValueAnimator mThumbnailsAnimator;
    /**
     * Holds the animator's previous value between updates, so each frame scrolls by only the new
     * pixels.
     */
    private int mTotalDifference;
    private int mLastTimePosition;
    private OnVideoPreviewListener mListener;
    private boolean isDubbing = false;
    /**
     * Set when dubbing is requested while paused. The recording then begins as the next playback
     * animation starts.
     */
    private boolean needDubbingAfterTimeCorrecting = false;
    private boolean canThumbnailScroll = true;
    /**
     * True from a finger down on the strip until the scroll settles or a tap is handled. Only then
     * do scrolls seek the video, so animator-driven scrolls don't.
     */
    private boolean isTouchingThumbnails = false;
    private RecyclerViewItemTouchListener mThumbnailsViewTouchListener;

    public VideoPreviewImageView(Context context) {
        this(context, null);
    }

    public VideoPreviewImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mThumbnailsView = new RecyclerView(context);
        mThumbnailsView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mAdapter = new VideoPreviewAdapter(context);
        mThumbnailsView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mThumbnailsView.setLayoutManager(mLayoutManager);
        mVPHelper = VideoPreviewImageHelper.get();
        mVPHelper.setVideoPreviewAdapter(mAdapter);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DisplayUtil.dpToPx(8f), 0, DisplayUtil.dpToPx(8f));
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(mThumbnailsView, lp);

        mTimelineView = new VoiceTimelineView(context);
        lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(44f));
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(mTimelineView, lp);

        mTimelineView.setListener(new VoiceTimelineView.OnTimelineListener() {

            @Override
            public void onSelectedDubbing(DubbingAudioModel model) {
                if (mListener != null) {
                    mListener.onSelectedDubbing(model);
                }
            }

            @Override
            public void onSelectedCanceled() {
                if (mListener != null) {
                    mListener.onSelectedCanceled();
                }
            }
        });
        // Returning true makes the timeline consume every touch, so the strip beneath can't be
        // dragged. Returning false lets the timeline's own touch handling run.
        mTimelineView.setOnTouchListener((v, event) -> !canThumbnailScroll);
        mThumbnailsViewTouchListener = new RecyclerViewItemTouchListener(mThumbnailsView) {

            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
                super.onItemClick(viewHolder, position);
                isTouchingThumbnails = false;
            }

            @Override
            public void onItemDoubleClick(RecyclerView.ViewHolder viewHolder, int position) {
                super.onItemDoubleClick(viewHolder, position);
                isTouchingThumbnails = false;
            }

            // Any touch stops the playback animation and pauses the video, so the finger alone
            // drives the strip. The highlighted clip is cleared unless a recording is in progress.
            @Override
            public void onTouchDown() {
                isScroll = false;
                stopThumbnailsAnimation();
                if (!isDubbing) {
                    mTimelineView.cancelHighLightDubbing();
                }
                isTouchingThumbnails = true;
                if (mListener != null) {
                    mListener.needPauseVideo();
                }
            }

            @Override
            public void onTouchUp(MotionEvent e, RecyclerView.ViewHolder viewHolder, int position) {
                // A drag already seeked during onScrolled, so only taps fall through to the jump
                // below.
                if (isScroll) {
                    isScroll = false;
                    return;
                }
                float currentX = e.getX();
                // This is the distance from the tapped point to the indicator. Scrolling by it
                // brings the tapped spot under the indicator before the time there is read; the
                // scroll reaches onScrolled, which also lengthens a dubbing being recorded.
                int offset = (int) (currentX - mIndicatorCenterX);
                mThumbnailsView.scrollBy(offset, 0);
                long timePosition = mVPHelper.location2TimePosition(mThumbnailsView,
                        mIndicatorCenterX, mIndicatorCenterY);
                if (timePosition != -1) {
                    if (mListener != null) {
                        mListener.needSeekVideo(timePosition);
                    }
                }
                // As when a scroll settles, the take being recorded must stay the current one.
                if (!isDubbing) {
                    mTimelineView.hasDubbingAt(timePosition);
                }
                isScroll = false;
            }
        };
        mThumbnailsView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once a user scroll settles, the timeline is told the indicator's time, unless a
                // recording is running. The touch flag is cleared here even when the scroll came
                // from the animator.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!isDubbing && isTouchingThumbnails) {
                        long timePosition = mVPHelper.location2TimePosition(mThumbnailsView,
                                mIndicatorCenterX, mIndicatorCenterY);
                        mTimelineView.hasDubbingAt(timePosition);
                    }
                    isTouchingThumbnails = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Layout passes can report a zero scroll. Returning early keeps isScroll from
                // marking a tap as a drag.
                if (dx == 0 && dy == 0) {
                    return;
                }
                isScroll = true;
                // The timeline scrolls by the same amount, so both stay aligned under the
                // indicator.
                mTimelineView.scrollBy(dx, dy);
                updateDubbingIfNeed(dx);
                if (!isTouchingThumbnails) {
                    return;
                }
                long timePosition = mVPHelper.location2TimePosition(recyclerView,
                        mIndicatorCenterX, mIndicatorCenterY);
                // 跳转视频的位置
                if (timePosition != -1) {
                    if (mListener != null) {
                        mListener.needSeekVideo(timePosition);
                    }
                }
            }
        });

        mIndicatorView = new View(context);
        mIndicatorView.setBackground(getResources().getDrawable(R.drawable.bg_video_preview_indicator));
        lp = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(2f),
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        addView(mIndicatorView, lp);
        // 要想获取View的位置的话，一定要等到View显示才会有
        mIndicatorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the centre is measured once, from the first
                // layout in which the indicator has real bounds.
                mIndicatorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int left = mIndicatorView.getLeft();
                int right = mIndicatorView.getRight();
                int top = mIndicatorView.getTop();
                int bottom = mIndicatorView.getBottom();
                mIndicatorCenterX = left + (right - left) / 2f;
                mIndicatorCenterY = top + (bottom - top) / 2f;
            }
        });
    }

    private void startThumbnailsAnimation(int currentPosition) {
        stopThumbnailsAnimation();

        // 判断滑动到的位置和当前的位置的差距
        int previous = (int) mVPHelper.location2TimePosition(mThumbnailsView,
                mIndicatorCenterX, mIndicatorCenterY);
        // Time under the indicator versus the actual playback position. For example, 5000ms shown
        // against 5200ms at 0.05px per ms gives a 10px catch-up scroll.
        int diff = mVPHelper.timePosition2Location(currentPosition - previous);
        // 到达当前的位置的滑动动画
        mThumbnailsView.smoothScrollBy(diff, 0);

        // 计算剩余时长需要滑动的距离
        int total = (int) mVPHelper.getDuration();
        int due = total - currentPosition;
        if (due <= 0) {
            return;
        }
        // The remaining width is proportional to the remaining time. For example, 1000px for
        // 20000ms with 15000ms left gives 750px, animated over 15000ms.
        int distance = Math.round((float) mVPHelper.getTotalWidth() * due / (float) total);
        int startLocation = mLastTimePosition = mVPHelper.timePosition2Location(currentPosition);
        mTotalDifference = 0;
        // 创建动画，由0走到distance
        mThumbnailsAnimator = ValueAnimator.ofInt(0, distance);
        // The duration is in milliseconds, and with the linear interpolator the strip moves at the
        // video's pixels-per-millisecond rate.
        mThumbnailsAnimator.setDuration(due);
        // 设置动画为匀速动画
        mThumbnailsAnimator.setInterpolator(new LinearInterpolator());
        // 动画状态改变之后的监听
        mThumbnailsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取当前动画值
                int currentValue = (int) animation.getAnimatedValue();
                // 其中mTotalDifference为上一次的值，currentValue为最新已滚到距离
                mTotalDifference = currentValue - mTotalDifference;
                // Only forward steps scroll, so an update whose value did not grow moves nothing.
                if (mTotalDifference > 0) {
                    mLastTimePosition += mTotalDifference;
                    mThumbnailsView.scrollBy(mTotalDifference, 0);
                }
                mTotalDifference = currentValue;
            }
        });
        mThumbnailsAnimator.start();
        // A recording requested while paused starts at the strip location of the playback
        // position, shifted by the head placeholder's width.
        if (needDubbingAfterTimeCorrecting) {
            needDubbingAfterTimeCorrecting = false;
            mTimelineView.startDubbing(mVPHelper.getDefaultOffset() + startLocation,
                    currentPosition);
        }
    }

    private void stopThumbnailsAnimation() {
        mThumbnailsView.clearAnimation();
        // Cancelling the running animator ends the playback-driven scroll. The catch-up
        // smoothScrollBy already issued is not stopped here.
        if (mThumbnailsAnimator != null && mThumbnailsAnimator.isRunning()) {
            mThumbnailsAnimator.cancel();
        }
    }

    public void cancelHighLightDubbing() {
        mTimelineView.cancelHighLightDubbing();
    }

    public DubbingAudioModel deleteCurrentDubbing() {
        return mTimelineView.deleteCurrentDubbing();
    }

    public void enableThumbnailScroll(boolean enable) {
        canThumbnailScroll = enable;
    }

    public DubbingAudioModel getCurrentDubbing() {
        return mTimelineView.getCurrentDubbing();
    }

    public float getCurrentLocation() {
        // 返回指示器在缩略图条中的位置
        return mVPHelper.getCurrentLocation(mThumbnailsView,
                mIndicatorCenterX, mIndicatorCenterY);
    }

    public List<DubbingAudioModel> getDubbings() {
        return mTimelineView.getDubbings();
    }

    public boolean hasDubbing() {
        return mTimelineView.hasDubbing();
    }

    public boolean isTouchingThumbnails() {
        return isTouchingThumbnails;
    }

    public void onVideoComplete() {
    }

    /**
     * Pausing freezes the strip where it is by stopping the playback animation.
     */
    public void onVideoPause(long currentTimePoint) {
        stopThumbnailsAnimation();
    }

    public void onVideoProgressUpdate(long current, long duration, int percentage) {
    }

    public void onVideoStart(int currentPosition) {
        startThumbnailsAnimation(currentPosition);
    }

    public void scrollThumbnail2StartPos() {
        if (mThumbnailsView != null) {
            mThumbnailsView.smoothScrollToPosition(0);
        }
    }

    public void setVideoPreviewListener(OnVideoPreviewListener listener) {
        mListener = listener;
    }

    /**
     * If the video is already playing, recording starts at the given location and time. Otherwise
     * it waits for onVideoStart's animation to supply both.
     */
    public void startDubbing(boolean isPlaying, float videoLocation, long videoTimePosition) {
        isDubbing = true;
        if (isPlaying) {
            needDubbingAfterTimeCorrecting = false;
            mTimelineView.startDubbing(videoLocation, videoTimePosition);
        } else {
            needDubbingAfterTimeCorrecting = true;
        }
    }

    public void stopDubbingIfNeed(boolean isPlaying, long duration, String output) {
        if (isDubbing) {
            isDubbing = false;
            if (isPlaying) {
                // A take shorter than one second is passed to stopDubbing with isPlaying false, as
                // a stop while paused would be.
                if (duration < 1000L) {
                    Toast.makeText(getContext(), "录音时长不能小于1秒", Toast.LENGTH_LONG).show();
                    isPlaying = false;
                } else {
                    Toast.makeText(getContext(), "录音完成", Toast.LENGTH_SHORT).show();
                }
            }
            mTimelineView.stopDubbing(isPlaying, duration, output);
            // Strip scrolling is enabled again after every stop, whatever it was set to before.
            enableThumbnailScroll(true);
        }
    }

    public void updateDubbingIfNeed(int dx) {
        if (isDubbing && dx > 0) {
            // Pixels are converted to milliseconds at the strip's scale. For example, 1000px for
            // 20000ms makes a 5px scroll 100ms. Backward scrolls never shorten the take.
            mTimelineView.updateDubbing(dx, (float) dx * mVPHelper.getDuration() / mVPHelper.getTotalWidth());
            // The recording stops at the next clip or at the end of the strip.
            if (mListener != null && mTimelineView.reachedDubbingEnd(mVPHelper.getDuration())) {
                mListener.onStopDubbing();
            }
        }
    }

    public interface OnVideoPreviewListener {

        void needSeekVideo(long timePoint);

        void needPauseVideo();

        void onStopDubbing();

        void onSelectedDubbing(DubbingAudioModel model);

        void onSelectedCanceled();
    }

}
