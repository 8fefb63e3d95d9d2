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
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.util.DisplayUtil;

/**
 * Two-button dialog, with a top and a bottom button. Every field is read into views only once, in
 * onCreate, so set them before the dialog is shown.
 */
public class PrivacyAgreementDialog extends Dialog {

    /**
     * The title view.
     */
    private TextView titleView;

    /**
     * The content view.
     */
    private TextView contentView;
    /**
     * The button of the bottom side.
     */
    protected TextView bottomButton;
    /**
     * The button of the top side.
     */
    protected TextView topButton;
    private CharSequence title = null;
    private CharSequence content = null;


    private boolean floatingWindow = false;

    private View.OnClickListener bottomClickListener;
    private CharSequence bottomText = null;

    private View.OnClickListener topClickListener;
    private CharSequence topText = null;

    public PrivacyAgreementDialog(Context context) {
        super(context, R.style.MaterialDesignDialog);
    }

    /**
     * Sets the title of this dialog.
     *
     * @param title The title to set.
     */
    public void setTitleText(CharSequence title) {
        this.title = title;
    }

    /**
     * Sets the content text of this dialog.
     *
     * @param content The content to set.
     */
    public void setContent(CharSequence content) {
        this.content = content;
    }

    /**
     * Sets the bottom button of this dialog.
     *
     * @param text     The text of the button.
     * @param listener The click Listener of the button.
     */
    public void setBottomButton(CharSequence text, View.OnClickListener listener) {
        this.bottomText = text;
        this.bottomClickListener = listener;
    }

    /**
     * Sets the top button of this dialog.
     *
     * @param text     The text of the button.
     * @param listener The click Listener of the button.
     */
    public void setTopButton(CharSequence text, View.OnClickListener listener) {
        this.topText = text;
        this.topClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_agree_pracacy);
        // A transparent window background lets the layout's own background show instead of the
        // theme's.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        titleView = findViewById(R.id.title);
        // An empty or null title hides the title view.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        contentView = findViewById(R.id.content);
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            // Lets link spans in the agreement text be clicked.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setText(content);
        }

        bottomButton = findViewById(R.id.bottom_btn);
        if (!TextUtils.isEmpty(bottomText)) {
            bottomButton.setVisibility(View.VISIBLE);
            bottomButton.setText(bottomText);
        } else {
            bottomButton.setVisibility(View.GONE);
        }
        // With no listener the button has no click handler, so clicking it does not dismiss the
        // dialog.
        if (bottomClickListener != null) {
            bottomButton.setOnClickListener(bottomClickListener);
        }

        topButton = findViewById(R.id.top_btn);
        if (!TextUtils.isEmpty(topText)) {
            topButton.setVisibility(View.VISIBLE);
            topButton.setText(topText);
        } else {
            topButton.setVisibility(View.GONE);
        }
        if (topClickListener != null) {
            topButton.setOnClickListener(topClickListener);
        }

        // Sets the dialog window's position and size.
        final Window window = getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Leaves 32dp on each side of the screen, the same as BaseMaterialDialog.
        lp.width = DisplayUtil.screenWidth - DisplayUtil.dpToPx(64.0f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The overlay type needs both floatingWindow and the permission. From Android O,
        // TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT.
        if (floatingWindow && FloatPermissionHelper.hasFloatPermission(getContext())) {
            lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        window.setAttributes(lp);
    }

}
