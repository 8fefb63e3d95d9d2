/*
 * Maps a touch on either thumb to a value and clamps it, then redraws the shaded selection.
 * ACTION_DOWN picks the thumb with evalPressedThumb and stores it in pressedThumb, which later
 * MOVE, UP and CANCEL events read. trackTouchEvent turns x into a value with screenToValue and
 * clamps it against the other thumb and minCutTime. onDraw turns the selected values back into x
 * with valueToScreen. The listener hears of each change through notifyListener.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a range [selectedMin, selectedMax] inside [absoluteMin, absoluteMax] with two thumbs. The
 * thumbs stay at least minCutTime apart. The listener hears of DOWN, UP and CANCEL, and of MOVE
 * too while notifyWhileDragging is set.
 */
public class RangeSeekBar extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener {
        /**
         * action is the MotionEvent action that caused the call, and isMin is true only when the
         * MIN thumb is pressed.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, Thumb pressedThumb);
    }

    private final long absoluteMin;
    private final long absoluteMax;
    private long selectedMin;
    private long selectedMax;
    /**
     * Starts at 0, so the thumbs may meet until setMin_cut_time is called; the setSelected*Value
     * setters do not apply it.
     */
    private long minCutTime;
    private boolean notifyWhileDragging = false;
    /**
     * Set on ACTION_DOWN and cleared after UP or CANCEL; a MOVE while it is null changes nothing.
     */
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener listener;

    /**
     * A margin of one thumb width is kept at each end, so the min thumb drawn left of its value
     * and the max thumb drawn right of it both fit inside the view.
     */
    private final float thumbWidth;
    private final float defaultHeight;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint linePaint = new Paint();

    public RangeSeekBar(Context context, long absoluteMin, long absoluteMax) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        // The selection starts as the whole range.
        this.selectedMin = absoluteMin;
        this.selectedMax = absoluteMax;
        float density = context.getResources().getDisplayMetrics().density;
        thumbWidth = 12 * density;
        defaultHeight = 56 * density;
        thumbPaint.setColor(Color.WHITE);
        shadePaint.setColor(Color.parseColor("#99000000"));
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * density);
        setFocusable(true);
    }

    public void setSelectedMinValue(long value) {
        // Clamped to [absoluteMin, selectedMax] with no minCutTime gap and no listener call; with
        // selectedMax 8000, a value of 9000 gives 8000.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin));
        invalidate();
    }

    /**
     * The smallest distance between the thumbs, in the bar's units (ms).
     */
    public void setMin_cut_time(long minCutTime) {
        this.minCutTime = minCutTime;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full given width unless the parent leaves it unspecified.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        // Uses 56dp unless the parent's spec fixes or caps the height.
        int height = resolveSize(Math.round(defaultHeight), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float valueToScreen(long value) {
        // With width 1000, thumbWidth 24 and a range of 0..10000, usable is 952, and value 5000
        // maps to 24 + 0.5 × 952 = 500.
        float usable = getWidth() - 2 * thumbWidth;
        long range = absoluteMax - absoluteMin;
        // An empty range puts every value at the left edge rather than dividing by zero.
        float ratio = range > 0 ? (value - absoluteMin) / (float) range : 0f;
        return thumbWidth + ratio * usable;
    }

    private long screenToValue(float x) {
        float usable = getWidth() - 2 * thumbWidth;
        // Before layout the width is 0, so usable is negative and any x gives absoluteMin.
        if (usable <= 0) {
            return absoluteMin;
        }
        // The ratio is clamped to 0..1, so a finger past either edge gives the end value; x 500 in
        // the example above gives 5000.
        float ratio = Math.min(1f, Math.max(0f, (x - thumbWidth) / usable));
        return absoluteMin + Math.round(ratio * (absoluteMax - absoluteMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = valueToScreen(selectedMin);
        float maxX = valueToScreen(selectedMax);
        float height = getHeight();
        // Shade outside the selection, lines along its top and bottom, a thumb at each end.
        canvas.drawRect(thumbWidth, 0, minX, height, shadePaint);
        canvas.drawRect(maxX, 0, getWidth() - thumbWidth, height, shadePaint);
        canvas.drawLine(minX, 0, maxX, 0, linePaint);
        canvas.drawLine(minX, height, maxX, height, linePaint);
        // The min thumb sits left of minX and the max thumb right of maxX, so neither thumb covers
        // the selection.
        canvas.drawRect(minX - thumbWidth, 0, minX, height, thumbPaint);
        canvas.drawRect(maxX, 0, maxX + thumbWidth, height, thumbPaint);
    }

    /**
     * The thumb under x (the nearer one when both are), or null when x is on neither.
     */
    private Thumb evalPressedThumb(float x) {
        // These are the centres of the two thumbs. A touch hits a thumb within 1.5 thumb widths of
        // its centre: with thumbWidth 24, that is 36 px on each side.
        float minX = valueToScreen(selectedMin) - thumbWidth / 2;
        float maxX = valueToScreen(selectedMax) + thumbWidth / 2;
        boolean onMin = Math.abs(x - minX) <= thumbWidth * 1.5f;
        boolean onMax = Math.abs(x - maxX) <= thumbWidth * 1.5f;
        if (onMin && onMax) {
            // When both zones hold x, the nearer centre wins, and a tie goes to MIN.
            return Math.abs(x - minX) <= Math.abs(x - maxX) ? Thumb.MIN : Thumb.MAX;
        }
        return onMin ? Thumb.MIN : onMax ? Thumb.MAX : null;
    }

    private void trackTouchEvent(float x) {
        // Shifting x by half a thumb maps the thumb's centre to its inner edge, where its value
        // lies, so the thumb does not jump when touched.
        long value = screenToValue(pressedThumb == Thumb.MIN ? x + thumbWidth / 2 : x - thumbWidth / 2);
        if (pressedThumb == Thumb.MIN) {
            // Keeps the gap. With selectedMax 8000 and minCutTime 3000, dragging the min to 6000
            // gives 5000; absoluteMin is applied last, so it wins if the gap cannot fit.
            selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax - minCutTime));
        } else {
            selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin + minCutTime));
        }
        invalidate();
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax, action, pressedThumb == Thumb.MIN, pressedThumb);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false and takes no part in the gesture.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                if (pressedThumb == null) {
                    // No thumb is under the finger, so View's default handling takes the touch and
                    // pressedThumb stays null for the rest of the gesture.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                notifyListener(MotionEvent.ACTION_DOWN);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event.getX());
                    if (notifyWhileDragging) {
                        notifyListener(MotionEvent.ACTION_MOVE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // A CANCEL keeps the last tracked values instead of moving to the cancelled
                    // event's x.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTouchEvent(event.getX());
                    }
                    setPressed(false);
                    notifyListener(event.getActionMasked());
                    // Cleared only after notifying, so the listener still sees which thumb was
                    // released.
                    pressedThumb = null;
                }
                break;
        }
        // Returning true keeps MOVE and UP events coming to this view.
        return true;
    }
}
