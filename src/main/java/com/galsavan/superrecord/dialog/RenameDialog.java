/*
 * Shows a rename prompt built on the RecordFragmentDialog hooks. newInstance stores the starting
 * name in the fragment arguments, and initContent copies it into the edit field. The right button
 * checks the trimmed name and, if it passes, dismisses the dialog and passes the name to the
 * listener. The left button only reports the cancel to the listener and does not dismiss the
 * dialog here.
 */
package com.galsavan.superrecord.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.util.SystemUtil;
import com.jayfeng.lesscode.core.ToastLess;

public class RenameDialog extends RecordFragmentDialog {

    public interface OnRenameListener {
        void onConfirm(String input);
        void onCancel();
    }

    private OnRenameListener listener;
    private EditText nameEditText;

    /**
     * The name goes into the arguments under "input" because initContent reads it back from there,
     * so the argument has to be set before the view is built.
     */
    public static RenameDialog newInstance(String input) {
        RenameDialog dialog = new RenameDialog();

        Bundle bundle = new Bundle();
        bundle.putString("input", input);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.dialog_rename;
    }

    @Override
    protected void initContent(View view) {
        setTitleText("设置文件名称");
        setContentVisibility(View.GONE);

        setLeftText("取消保存");
        setRightText("保存视频");

        nameEditText = view.findViewById(R.id.et_name);
        nameEditText.setText(getArguments().getString("input"));
        // Puts the cursor after the last character so the user can edit from the end of the preset
        // name.
        nameEditText.setSelection(nameEditText.getText().length());
        SystemUtil.limitInput(nameEditText);
    }

    public void setListener(OnRenameListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLeftClick() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    protected void onRightClick() {
        String input = nameEditText.getText().toString().trim();
        // The length check runs on the trimmed text. For example, "  clip_01  " becomes "clip_01",
        // 7 characters, which passes.
        if (TextUtils.isEmpty(input) || input.length() > 14) {
            ToastLess.$("文件名不能为空且不超过14个字符");
            return;
        }

        if (!isValidName(input)) {
            ToastLess.$("文件名不能包含特殊字符！");
            return;
        }
        // The dialog is dismissed before the listener runs, so onConfirm sees it already closed.
        // On any validation failure the dialog stays open with a toast.
        dismiss();

        if (listener != null) {
            listener.onConfirm(input);
        }
    }

    @Override
    public void dismiss() {
        //隐藏软键盘
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This needs nameEditText, so dismiss must not be called before initContent has run.
        inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        super.dismiss();
    }

    /**
     * The regex is anchored and needs one or more characters, so spaces and dots also fail.
     */
    private boolean isValidName(String name) {
        /**
         *
         * 由数字、英文字母、汉字、下划线或破折号组成的字符串
         */
        String regex = "^[a-z0-9A-Z\u4e00-\u9fa5\\-_]+$";
        return name.matches(regex);
    }
}
