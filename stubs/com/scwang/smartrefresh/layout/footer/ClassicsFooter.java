// Stand-in for SmartRefreshLayout's classic footer view
// (com.scwang.smartrefresh.layout.footer.ClassicsFooter), written from the app's callers: a spinner
// of a set size and a line of text, shown when the list is pulled up past its end.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;

public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    /** Text the footer shows when pulled up at the end of the list. */
    public static String REFRESH_FOOTER_NOTHING = "没有更多了";

    private final ProgressBar progress;
    private final TextView text;

    public ClassicsFooter(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        addView(progress, new LayoutParams(dp(20), dp(20)));
        text = new TextView(context);
        text.setText(REFRESH_FOOTER_NOTHING);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(8);
        addView(text, params);
        text.setVisibility(REFRESH_FOOTER_NOTHING == null || REFRESH_FOOTER_NOTHING.isEmpty() ? GONE : VISIBLE);
    }

    /** Sets the spinner's size in dp; returns this footer. */
    public ClassicsFooter setDrawableSize(float sizeDp) {
        LayoutParams params = (LayoutParams) progress.getLayoutParams();
        params.width = dp(sizeDp);
        params.height = dp(sizeDp);
        progress.setLayoutParams(params);
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) {
            setBackgroundColor(colors[0]);
        }
        if (colors.length > 1) {
            text.setTextColor(colors[1]);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
