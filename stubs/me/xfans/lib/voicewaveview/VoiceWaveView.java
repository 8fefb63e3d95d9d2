// Stand-in for VoiceWaveView (me.xfans.lib.voicewaveview.VoiceWaveView), written from the app's
// callers: a row of rounded vertical bars (header, body, footer; heights in percent of the view's
// height) that moves while started, one step per duration.
package me.xfans.lib.voicewaveview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceWaveView extends View {

    private final List<Integer> header = new ArrayList<>();
    private final List<Integer> body = new ArrayList<>();
    private final List<Integer> footer = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long duration = 200;
    private float lineWidth = 10;
    private WaveMode waveMode = WaveMode.UP_DOWN;
    private boolean running;
    private int step;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step++;
            if (waveMode == WaveMode.LEFT_RIGHT && !body.isEmpty()) {
                Collections.rotate(body, 1);
            }
            invalidate();
            postDelayed(this, duration);
        }
    };

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        paint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Time of one animation step in ms. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Width of each bar in px; bars are one width apart. */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public void setWaveMode(WaveMode waveMode) {
        this.waveMode = waveMode;
    }

    /** Adds a header bar, 0..100 percent of the height. */
    public void addHeader(int value) {
        header.add(checked(value));
        invalidate();
    }

    /** Adds a body bar (the moving part), 0..100 percent of the height. */
    public void addBody(int value) {
        body.add(checked(value));
        invalidate();
    }

    /** Adds a footer bar, 0..100 percent of the height. */
    public void addFooter(int value) {
        footer.add(checked(value));
        invalidate();
    }

    private static int checked(int value) {
        if (value < 0 || value > 100) {
            throw new IllegalArgumentException("value must be 0..100: " + value);
        }
        return value;
    }

    /** Starts moving the bars. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        postDelayed(tick, duration);
    }

    /** Stops moving the bars. */
    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = header.size() + body.size() + footer.size();
        if (count == 0) {
            return;
        }
        paint.setStrokeWidth(lineWidth);
        float contentWidth = lineWidth * (2 * count - 1);
        float x = (getWidth() - contentWidth) / 2 + lineWidth / 2;
        float centerY = getHeight() / 2f;
        float maxHeight = getHeight() - getPaddingTop() - getPaddingBottom() - lineWidth;
        // In UP_DOWN mode every other step shrinks the bars to half height.
        float scale = running && waveMode == WaveMode.UP_DOWN && step % 2 == 1 ? 0.5f : 1f;
        List<Integer> bars = new ArrayList<>(count);
        bars.addAll(header);
        bars.addAll(body);
        bars.addAll(footer);
        for (int value : bars) {
            float half = Math.max(0, maxHeight * value / 100f * scale) / 2;
            canvas.drawLine(x, centerY - half, x, centerY + half, paint);
            x += lineWidth * 2;
        }
    }
}
