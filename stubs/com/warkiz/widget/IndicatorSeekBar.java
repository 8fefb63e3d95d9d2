// Stand-in for IndicatorSeekBar (com.warkiz.widget.IndicatorSeekBar), written from the app's
// callers: a horizontal bar with evenly spaced ticks and a text under each (app:isb_ticks_count,
// app:isb_tick_texts_array, start position app:isb_progress in percent). A tap or drag moves the
// thumb to the nearest tick and reports that tick's text.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class IndicatorSeekBar extends View {

    private final CharSequence[] tickTexts;
    private final int ticksCount;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float tickRadius;
    private int selected;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are declared in stubs/res and so belong to the app's package.
        String pkg = context.getPackageName();
        int countAttr = getResources().getIdentifier("isb_ticks_count", "attr", pkg);
        int textsAttr = getResources().getIdentifier("isb_tick_texts_array", "attr", pkg);
        int progressAttr = getResources().getIdentifier("isb_progress", "attr", pkg);
        int[] ids = {countAttr, textsAttr, progressAttr};
        Arrays.sort(ids);
        TypedArray a = context.obtainStyledAttributes(attrs, ids);
        CharSequence[] texts = a.getTextArray(Arrays.binarySearch(ids, textsAttr));
        tickTexts = texts != null ? texts : new CharSequence[0];
        ticksCount = Math.max(1, a.getInt(Arrays.binarySearch(ids, countAttr), tickTexts.length));
        float progress = a.getFloat(Arrays.binarySearch(ids, progressAttr), 0);
        a.recycle();
        // This stub reads isb_progress as a percent and ignores isb_min and isb_max, while the
        // library reads it within the isb_min to isb_max range (0 to 100 by default), so the two
        // agree only for that default range.
        selected = Math.round(Math.max(0, Math.min(100, progress)) / 100f * (ticksCount - 1));

        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 9 * density;
        tickRadius = 4 * density;
        TypedArray theme = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int accent = theme.getColor(0, Color.rgb(0xFF, 0x40, 0x81));
        theme.recycle();
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        activePaint.setColor(accent);
        activePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                getResources().getDisplayMetrics()));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (getPaddingTop() + thumbRadius * 2 + thumbRadius + textPaint.getTextSize()
                + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    private float trackStart() {
        return getPaddingLeft() + Math.max(thumbRadius, widestText() / 2);
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - Math.max(thumbRadius, widestText() / 2);
    }

    private float widestText() {
        float widest = 0;
        for (CharSequence text : tickTexts) {
            widest = Math.max(widest, textPaint.measureText(text.toString()));
        }
        return widest;
    }

    private float tickX(int index) {
        return ticksCount == 1 ? trackStart()
                : trackStart() + (trackEnd() - trackStart()) * index / (ticksCount - 1);
    }

    /**
     * No indicator bubble is ever drawn here, whatever the attributes, while the library can show
     * one above the thumb.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + thumbRadius;
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        canvas.drawLine(trackStart(), y, tickX(selected), y, activePaint);
        float textY = y + thumbRadius * 2 + textPaint.getTextSize() / 2;
        for (int n = 0; n < ticksCount; n++) {
            float x = tickX(n);
            canvas.drawCircle(x, y, tickRadius, n <= selected ? activePaint : trackPaint);
            if (n < tickTexts.length) {
                textPaint.setColor(n == selected ? activePaint.getColor() : Color.GRAY);
                canvas.drawText(tickTexts[n].toString(), x, textY, textPaint);
            }
        }
        canvas.drawCircle(tickX(selected), y, thumbRadius, activePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                select(nearestTick(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                select(nearestTick(event.getX()), false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return true;
        }
    }

    private int nearestTick(float x) {
        if (ticksCount == 1 || trackEnd() <= trackStart()) {
            return 0;
        }
        float fraction = (x - trackStart()) / (trackEnd() - trackStart());
        return Math.round(Math.max(0, Math.min(1, fraction)) * (ticksCount - 1));
    }

    /** Moves the thumb to the tick and reports it when it changed (or always, on touch down). */
    private void select(int index, boolean report) {
        if (index == selected && !report) {
            return;
        }
        selected = index;
        invalidate();
        if (listener != null) {
            SeekParams params = new SeekParams();
            // Only tickText is filled in; the library's SeekParams also carries the progress,
            // thumb position and fromUser, which this stub leaves unset.
            params.tickText = index < tickTexts.length ? tickTexts[index].toString() : "";
            listener.onSeeking(params);
        }
    }
}
