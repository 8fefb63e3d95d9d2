/*
 * A centered dialog with a title, a message and up to two buttons. The setters only store their
 * values, and onCreate applies them to the inflated layout once. Setters must therefore run before
 * the dialog is first shown: a later call changes the field but not the views already built. Any
 * label left null or empty hides its view, so passing only a right label gives a single-button
 * dialog. The window is two thirds of DisplayUtil.screenWidth wide, and its height fits the
 * content.
 */
package com.galsavan.superrecord.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.util.DisplayUtil;

public class DeleteDubConfirmDialog extends Dialog {

    private TextView titleView;
    private TextView contentView;
    /**
     * Protected so subclasses can reach the button views. They are assigned only in onCreate, so
     * they stay null until the dialog has been created.
     */
    protected TextView leftButton;
    protected TextView rightButton;

    /**
     * Null by default. onCreate treats null and an empty string alike and hides the matching view.
     */
    private CharSequence titleText = null;
    private CharSequence contentText = null;
    private boolean showTopMargin = true;
    private boolean useOverlay = false;

    private CharSequence leftText = null;
    private CharSequence rightText = null;

    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;

    public void setTitleText(CharSequence text) {
        titleText = text;
    }

    /**
     * Stores the label and the listener together. A null listener leaves the button with no click
     * handler, and an empty label hides it even if a listener is given.
     */
    public void setLeftButton(CharSequence text, View.OnClickListener listener) {
        leftText = text;
        leftClickListener = listener;
    }

    public void setContentText(CharSequence text) {
        contentText = text;
    }

    public void setRightButton(CharSequence text, View.OnClickListener listener) {
        rightText = text;
        rightClickListener = listener;
    }

    /**
     * Applies the MaterialDesignDialog theme. Content is only built in onCreate.
     */
    public DeleteDubConfirmDialog(Context context) {
        super(context, R.style.MaterialDesignDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_dub);

        if (!showTopMargin) {
            LinearLayout topLayout = findViewById(R.id.top);
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            topLayout.setLayoutParams(layoutParams);
        }

        titleView = findViewById(R.id.title);
        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
        }

        contentView = findViewById(R.id.content);
        if (TextUtils.isEmpty(contentText)) {
            contentView.setVisibility(View.GONE);
        } else {
            // LinkMovementMethod makes clickable spans inside contentText respond to taps. Plain
            // strings display unchanged.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setText(contentText);
        }

        leftButton = findViewById(R.id.left_btn);
        if (TextUtils.isEmpty(leftText)) {
            leftButton.setVisibility(View.GONE);
        } else {
            // Visibility is set explicitly rather than relying on the layout's default.
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(leftText);
        }
        // The listener is attached whether or not the button is visible, so a hidden button can
        // still hold one.
        if (leftClickListener != null) {
            leftButton.setOnClickListener(leftClickListener);
        }

        rightButton = findViewById(R.id.right_btn);
        if (TextUtils.isEmpty(rightText)) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(rightText);
        }
        if (rightClickListener != null) {
            rightButton.setOnClickListener(rightClickListener);
        }


        Window window = getWindow();
        // The attributes are changed in place and only take effect when written back by
        // setAttributes at the end.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        // Multiplying before dividing keeps precision. A 1001px screen gives 2002/3 = 667, while
        // dividing first would give 333*2 = 666.
        layoutParams.width = DisplayUtil.screenWidth * 2 / 3;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Show above other apps when requested and the overlay permission is granted
        if (useOverlay && FloatPermissionHelper.hasFloatPermission(getContext())) {
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Applies gravity, size and any overlay type in one call.
        window.setAttributes(layoutParams);
    }
}
