/*
 * An abstract DialogFragment base that supplies a shared frame with a title, a message, two
 * buttons and a container for subclass content. onCreateView inflates the frame and binds its
 * views through ButterKnife. It then inflates the layout from getContentLayoutId into the
 * container unless that returns -1, passes the container to initContent and sizes the window. The
 * left button dismisses the dialog and then calls onLeftClick. The right button only calls
 * onRightClick, so a subclass must dismiss the dialog itself there. The text setters write
 * straight to the bound views, so they only work once onCreateView has run.
 */
package com.galsavan.superrecord.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsavan.superrecord.R;

public abstract class RecordFragmentDialog extends DialogFragment {

    @BindView(R.id.left_btn)
    TextView mLeftBtn;

    @BindView(R.id.right_btn)
    TextView mRightBtn;

    @BindView(R.id.title)
    TextView mTitleView;

    @BindView(R.id.content)
    TextView mContentView;

    @BindView(R.id.container)
    FrameLayout mContainer;

    /**
     * Bound to both buttons. Only these two ids reach this method, so the switch needs no default
     * case.
     */
    @OnClick({R.id.left_btn, R.id.right_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
            // Dismiss runs before the hook, so onLeftClick runs while the dialog is already
            // closing.
            dismiss();
            onLeftClick();
            break;

            case R.id.right_btn:
            onRightClick();
            break;
        }
    }

    /**
     * Return -1 to add no inflated layout. The container is then still passed to initContent
     * empty.
     */
    protected abstract int getContentLayoutId();

    /**
     * The views are bound in onCreateView, so calling this earlier finds mTitleView null.
     */
    protected void setTitleText(String title) {
        mTitleView.setText(title);
    }

    protected void setContentVisibility(int visibility) {
        mContentView.setVisibility(visibility);
    }

    protected void onLeftClick() {

    }

    protected void setLeftText(String text) {
        mLeftBtn.setText(text);
    }

    protected void onRightClick() {

    }

    protected void setRightText(String text) {
        mRightBtn.setText(text);
    }

    /**
     * Receives the container, not the inflated content view. Subclasses find their own views
     * inside it.
     */
    protected abstract void initContent(View content);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the Dialog is built, which is why it is called in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.ImportVideoDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_super_record, container, false);
        // Fills the annotated fields and wires both buttons to onClick. Every later step relies on
        // these bindings.
        ButterKnife.bind(this, view);

        int layoutId = getContentLayoutId();
        if (layoutId != -1) {
            View content = inflater.inflate(layoutId, container, false);
            mContainer.addView(content);
        }
        // Called after the content is added, so initContent can look up views in the subclass
        // layout.
        initContent(mContainer);
        // Relies on getDialog() already returning the dialog during onCreateView, since
        // setupWindow reads its window.
        setupWindow();
        return view;
    }

    private void setupWindow() {
        Window window = getDialog().getWindow();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        View decorView = window.getDecorView();
        // Zeroing the decor padding makes params.width the real visible width of the dialog.
        decorView.setPadding(0, 0, 0, 0);
        window.setBackgroundDrawableResource(android.R.color.black);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Screen width minus a 32dp margin on each side
        params.width = metrics.widthPixels
                - (int) (2 * TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32,
                metrics
        ));
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}
