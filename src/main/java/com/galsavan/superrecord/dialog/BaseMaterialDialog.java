package com.galsavan.superrecord.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.util.DisplayUtil;

/**
 * Title, content, buttons and the custom layout are read into views only once, in onCreate.
 * Setters called after the dialog is created do not change what is shown.
 */
public class BaseMaterialDialog extends Dialog {

    /**
     * The container of the content views.
     */
    protected FrameLayout container;

    /**
     * The button of the left side.
     */
    protected TextView leftButton;

    /**
     * The button of the right side.
     */
    protected TextView rightButton;

    /**
     * The title view.
     */
    private TextView titleView;

    /**
     * The content view.
     */
    private TextView contentView;
    private CharSequence title = null;
    private CharSequence content = null;

    /**
     * -1 means there is no custom layout, so the container is hidden.
     */
    private int layoutId = -1;

    /**
     * When false, onCreate clears the margins of the top view.
     */
    private boolean topMarginEnabled = true;
    private boolean floatingWindow = false;

    private View.OnClickListener leftClickListener;
    private CharSequence leftText = null;

    private View.OnClickListener rightClickListener;
    private CharSequence rightText = null;

    public BaseMaterialDialog(Context context) {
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
     * Sets the title of this dialog.
     *
     * @param resId The resource id of the title string.
     */
    public void setTitleText(int resId) {
        this.title = getContext().getString(resId);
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
     * Sets the content text of this dialog.
     *
     * @param resId The resource id of the content string.
     */
    public void setContent(int resId) {
        this.content = getContext().getString(resId);
    }

    /**
     * Sets the left button of this dialog.
     *
     * @param text     The text of the button.
     * @param listener The click Listener of the button.
     */
    public void setLeftButton(CharSequence text, View.OnClickListener listener) {
        this.leftText = text;
        this.leftClickListener = listener;
    }

    /**
     * Sets the left button of this dialog.
     *
     * @param resId    The resource id of the string displayed on the button.
     * @param listener The click Listener of the button.
     */
    public void setLeftButton(int resId, View.OnClickListener listener) {
        this.leftText = getContext().getString(resId);
        this.leftClickListener = listener;
    }

    /**
     * Sets the right button of this dialog.
     *
     * @param resId    The resource id of the string displayed on the button.
     * @param listener The click Listener of the button.
     */
    public void setRightButton(int resId, View.OnClickListener listener) {
        this.rightText = getContext().getString(resId);
        this.rightClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_super_record);

        if (!topMarginEnabled) {
            LinearLayout topView = findViewById(R.id.top);
            // The top view must sit in a RelativeLayout, or this cast throws ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topView.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            topView.setLayoutParams(lp);
        }

        titleView = findViewById(R.id.title);
        // An empty or null title hides the title view instead of showing a blank line.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        contentView = findViewById(R.id.content);
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            // Lets link spans in the content text be clicked.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setText(content);
        }

        leftButton = findViewById(R.id.left_btn);
        if (!TextUtils.isEmpty(leftText)) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(leftText);
        } else {
            leftButton.setVisibility(View.GONE);
        }
        // With no listener the button has no click handler at all, so clicking it neither runs
        // code nor dismisses the dialog.
        if (leftClickListener != null) {
            leftButton.setOnClickListener(leftClickListener);
        }

        rightButton = findViewById(R.id.right_btn);
        if (!TextUtils.isEmpty(rightText)) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(rightText);
        } else {
            rightButton.setVisibility(View.GONE);
        }
        if (rightClickListener != null) {
            rightButton.setOnClickListener(rightClickListener);
        }

        container = findViewById(R.id.container);
        if (layoutId == -1) {
            container.setVisibility(View.GONE);
        } else {
            // Inflated with a null parent, so any layout params on the root of layoutId are
            // ignored and FrameLayout defaults apply.
            View view = LayoutInflater.from(getContext()).inflate(layoutId, null);
            container.addView(view);
            // Called after the view is added to the container and before the window is sized.
            onContentInflated(view);
        }

        // Sets the dialog window's position and size.
        final Window window = getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Leaves 32dp on each side. For example, on a 1080 px screen where 64dp is 192 px, the
        // width is 888 px.
        lp.width = DisplayUtil.screenWidth - DisplayUtil.dpToPx(64.0f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Overlay window type is used only if floatingWindow is set and the permission is granted.
        // From Android O, TYPE_APPLICATION_OVERLAY is required in place of TYPE_SYSTEM_ALERT.
        if (floatingWindow && FloatPermissionHelper.hasFloatPermission(getContext())) {
            lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        window.setAttributes(lp);
    }

    /**
     * Hook for subclasses to bind views in the custom layout. It is called only when layoutId is
     * not -1.
     */
    public void onContentInflated(View container) {

    }
}
