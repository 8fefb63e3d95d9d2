package com.galsavan.superrecord.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galsavan.superrecord.R;

/**
 * A full-width dialog anchored to the bottom of the screen that shows one inflated layout. Build it
 * with BottomDialogBuilder; the layout's views are reachable through getContentView.
 */
public class BottomDialog extends Dialog {

    private final View contentView;

    private BottomDialog(Context context, int layoutId) {
        super(context, R.style.MaterialDesignDialog);
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(contentView);
        // Set after setContentView, which sizes a floating window to wrap its content.
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * When false, neither the back key nor a tap outside closes the dialog; only dismissDialog
     * does.
     */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
    }

    public void showDialog() {
        show();
    }

    public View getContentView() {
        return contentView;
    }

    public void dismissDialog() {
        dismiss();
    }

    public static class BottomDialogBuilder {
        private final Context context;
        private int layoutId;

        public BottomDialogBuilder(Context context) {
            this.context = context;
        }

        public BottomDialogBuilder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public BottomDialog build() {
            return new BottomDialog(context, layoutId);
        }
    }
}
