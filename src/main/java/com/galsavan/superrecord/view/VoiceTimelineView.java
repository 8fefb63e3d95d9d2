/*
 * Shows recorded voice clips as child views laid over a timeline, with one DubbingAudioModel per
 * clip kept in mDubbingInfos sorted by start position. Recording runs startDubbing, then repeated
 * updateDubbing calls with reachedDubbingEnd checks, then stopDubbing, which either inserts the
 * clip in order or drops its view. hasDubbingAt selects the clip covering a position, highlights
 * its view and tells the listener; cancelHighLightDubbing and deleteCurrentDubbing then act on
 * that selection. The recording path and the selection path share mCurDubbingInfo and
 * mCurDubbingView, so only one clip is current at a time.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class VoiceTimelineView extends FrameLayout {

    private OnTimelineListener mListener;
    /**
     * The clip being recorded, or the clip picked by hasDubbingAt; null when neither.
     */
    private DubbingAudioModel mCurDubbingInfo;
    /**
     * View of the current clip; its tag is the clip's start position, which is how hasDubbingAt
     * finds it again.
     */
    private View mCurDubbingView;
    private Resources mResources;
    private Drawable mHighLightDrawable;
    private Drawable mNormalDrawable;
    /**
     * Saved clips in ascending start position, an order kept by the insertion index that
     * stopDubbing computes.
     */
    private ArrayList<DubbingAudioModel> mDubbingInfos = new ArrayList<>();
    /**
     * Start of the first saved clip at or after the clip being recorded, or -1 if there is none;
     * set by startDubbing and read by reachedDubbingEnd.
     */
    private long mNextDubbingStartPosition = -1;

    public VoiceTimelineView(Context context) {
        this(context, null);
    }

    public VoiceTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mResources = context.getResources();
        mNormalDrawable = mResources.getDrawable(R.drawable.normal_thumbnail_shade);
        mHighLightDrawable = mResources.getDrawable(R.drawable.highlight_thumbnail_shade);
    }

    public interface OnTimelineListener {

        void onSelectedDubbing(DubbingAudioModel dubbingModel);

        void onSelectedCanceled();
    }

    /**
     * Takes the first clip whose inclusive range holds curPos, so a clip spanning 1000 to 3000
     * matches at both 1000 and 3000. The listener is called on every hit, even when that clip was
     * already selected.
     */
    public boolean hasDubbingAt(long curPos) {
        boolean res = false;
        for (DubbingAudioModel dubbingInfo : mDubbingInfos) {
            if (curPos >= dubbingInfo.getStartPosition() && curPos <= dubbingInfo.getEndPosition()) {
                mCurDubbingInfo = dubbingInfo;
                // startDubbing stores the tag as a boxed Long, and findViewWithTag compares with
                // equals, so the start position must stay a long for the lookup to match.
                mCurDubbingView = findViewWithTag(mCurDubbingInfo.getStartPosition());
                if (mCurDubbingView != null) {
                    mCurDubbingView.setBackground(mHighLightDrawable);
                }
                if (mListener != null) {
                    mListener.onSelectedDubbing(mCurDubbingInfo);
                }
                res = true;
                break;
            }
        }
        // With no hit, a highlighted view gets its normal background back and the selection
        // fields are cleared without calling onSelectedCanceled.
        if (!res) {
            if (mCurDubbingView != null) {
                mCurDubbingView.setBackground(mNormalDrawable);
            }
            mCurDubbingView = null;
            mCurDubbingInfo = null;
        }
        return res;
    }

    public boolean hasDubbing() {
        return mDubbingInfos.size() > 0;
    }

    public void setListener(OnTimelineListener listener) {
        mListener = listener;
    }

    /**
     * onSelectedCanceled fires only when a view was highlighted; with just a model selected, the
     * selection is cleared silently.
     */
    public void cancelHighLightDubbing() {
        if (mCurDubbingInfo != null) {
            mCurDubbingInfo = null;
        }
        if (mCurDubbingView != null) {
            if (mListener != null) {
                mListener.onSelectedCanceled();
            }
            mCurDubbingView.setBackground(mNormalDrawable);
            mCurDubbingView = null;
        }
    }

    /**
     * Removes the selected clip from the list and its view from the layout, and returns the
     * removed model, or null if nothing was selected.
     */
    public DubbingAudioModel deleteCurrentDubbing() {
        DubbingAudioModel deletedInfo = null;
        if (mCurDubbingInfo != null) {
            deletedInfo = mCurDubbingInfo;
            mDubbingInfos.remove(mCurDubbingInfo);
            mCurDubbingInfo = null;
        }
        if (mCurDubbingView != null) {
            removeView(mCurDubbingView);
            mCurDubbingView = null;
        }
        return deletedInfo;
    }

    public DubbingAudioModel getCurrentDubbing() {
        return mCurDubbingInfo;
    }

    /**
     * Starts the new clip as a 1dp-wide strip at startX. Because the list is sorted, the first
     * saved start at or after startPosition is the nearest one ahead: with saved clips at 0 and
     * 5000 and a start at 2000, mNextDubbingStartPosition becomes 5000.
     */
    public void startDubbing(float startX, long startPosition) {
        mCurDubbingInfo = new DubbingAudioModel();
        mCurDubbingInfo.setStartPosition(startPosition);
        mCurDubbingInfo.setStartX(startX);
        mCurDubbingInfo.setWidth(DisplayUtil.dpToPx(1.0f));
        mNextDubbingStartPosition = -1;
        for (DubbingAudioModel dubbingInfo : mDubbingInfos) {
            if (dubbingInfo.getStartPosition() >= startPosition) {
                mNextDubbingStartPosition = dubbingInfo.getStartPosition();
                break;
            }
        }
        mCurDubbingView = new View(getContext());
        mCurDubbingView.setBackground(mNormalDrawable);
        LayoutParams params = new LayoutParams(DisplayUtil.dpToPx(1.0f), LayoutParams.MATCH_PARENT);
        mCurDubbingView.setX(startX);
        mCurDubbingView.setTag(startPosition);
        addView(mCurDubbingView, params);
    }

    /**
     * Widens the strip by dragX pixels, or narrows it when dragX is negative, and adds duration to
     * the model's running total, which reachedDubbingEnd reads.
     */
    public void updateDubbing(int dragX, float duration) {
        if (mCurDubbingView == null || mCurDubbingInfo == null) {
            return;
        }
        LayoutParams layoutParams = (LayoutParams) mCurDubbingView.getLayoutParams();
        layoutParams.width = layoutParams.width + dragX;
        mCurDubbingInfo.setWidth(layoutParams.width);
        mCurDubbingInfo.addDuration(duration);
        mCurDubbingView.setLayoutParams(layoutParams);
    }

    /**
     * True once the clip being recorded reaches the next saved clip or endPosition.
     */
    public boolean reachedDubbingEnd(long endPosition) {
        if (mCurDubbingInfo == null) {
            return false;
        }
        // End is start plus the duration built up so far: a start of 2000 with 3000 recorded gives
        // 5000, which meets a next clip at 5000 and returns true.
        long end = mCurDubbingInfo.getStartPosition() + (long) mCurDubbingInfo.getDuration();
        return end >= endPosition || (mNextDubbingStartPosition != -1 && end >= mNextDubbingStartPosition);
    }

    /**
     * With saving on, the clip goes in before the first saved clip whose start is at or after its
     * own, so starts [0, 5000] with a new start of 2000 give index 1. Its view stays in the layout
     * and only the reference is dropped. In every other case the view is removed. The model is
     * returned and cleared even when it was not saved.
     */
    public DubbingAudioModel stopDubbing(boolean saveCurrentDubbing, long duration, String path) {
        if (saveCurrentDubbing) {
            if (mCurDubbingInfo != null) {
                mCurDubbingInfo.setDuration(duration);
                mCurDubbingInfo.setEndPosition(mCurDubbingInfo.getStartPosition() + duration);
                mCurDubbingInfo.setPath(path);
                int index = 0;
                for (DubbingAudioModel dubbingInfo : mDubbingInfos) {
                    if (dubbingInfo.getStartPosition() >= mCurDubbingInfo.getStartPosition()) {
                        break;
                    }
                    index++;
                }
                mDubbingInfos.add(index, mCurDubbingInfo);
                mCurDubbingView = null;
            } else if (mCurDubbingView != null) {
                removeView(mCurDubbingView);
                mCurDubbingView = null;
            }
        } else if (mCurDubbingView != null) {
            removeView(mCurDubbingView);
            mCurDubbingView = null;
        }
        DubbingAudioModel dubbingInfo = mCurDubbingInfo;
        mCurDubbingInfo = null;
        return dubbingInfo;
    }

    /**
     * Returns the internal list itself, so callers that change it also change what hasDubbingAt
     * and startDubbing search.
     */
    public List<DubbingAudioModel> getDubbings() {
        return mDubbingInfos;
    }
}
