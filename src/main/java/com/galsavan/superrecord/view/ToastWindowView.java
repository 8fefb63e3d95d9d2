/*
 * Floating toast that shows one line of text and removes itself from the window manager two
 * seconds after the latest setContent call. isCreated mirrors whether the view is attached, so
 * callers can tell whether it must be added again.
 */
package com.galsavan.superrecord.view;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsavan.superrecord.R;

public class ToastWindowView extends LinearLayout {

    private final View rootView;
    private final TextView tvContent;
    private boolean isCreated = false;

    private final WindowManager windowManager;
    /**
     * Handler bound to the looper of the thread that builds the view; message 1 removes this view
     * from its window.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                windowManager.removeView(ToastWindowView.this);
            }
        }

    };

    /**
     * 描述:消息toast
     */
    public ToastWindowView(Context context) {
        super(context);
        windowManager=(WindowManager)context.getSystemService(Service.WINDOW_SERVICE);
        rootView = LayoutInflater.from(context).inflate(R.layout.toast_float, this);
        tvContent = rootView.findViewById(R.id.tv_content);
    }

    public boolean isCreated() {
        return isCreated;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isCreated = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isCreated = false;
    }

    public void setContent(String content) {
        // Null only if the layout lacks tv_content, in which case both the text and the timer are
        // skipped.
        if (tvContent != null) {
            tvContent.setText(content);

            // Dropping any pending removal first restarts the two-second timer, so back-to-back
            // messages keep the toast up until 2000 ms after the last one.
            mHandler.removeMessages(1);
            Message msg = mHandler.obtainMessage(1);
            mHandler.sendMessageDelayed(msg, 2000);
        }

    }
}
