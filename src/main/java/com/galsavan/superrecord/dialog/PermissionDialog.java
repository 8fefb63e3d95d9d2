/*
 * A permission prompt with a title, a message, a close image and four rows (record, strong, voice,
 * camera), each with its own button. A row's text also serves as its granted state. Empty text
 * leaves the button clickable so its listener can start the request. Non-empty text replaces the
 * label, switches the background to permission_opened_back and turns clicking off. The record,
 * strong and voice text setters apply this at once if the views already exist, and otherwise store
 * it for onCreate. Hide flags and listeners are read only in onCreate.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.util.DisplayUtil;

public class PermissionDialog extends Dialog {

    private TextView titleView;
    private TextView contentView;

    private CharSequence titleText = null;
    private CharSequence contentText = null;
    /**
     * Null or empty means "not yet granted" for that row. Any other value is shown as the button
     * label.
     */
    private CharSequence recordText = null;
    private CharSequence cameraText = null;
    private CharSequence strongText = null;
    private CharSequence voiceText = null;
    private boolean showTopMargin = true;
    private boolean useOverlay = false;

    /**
     * Read only in onCreate, so changing one after the dialog is created has no visible effect.
     */
    private boolean hideRecord = false;
    private boolean hideStrong = false;
    private boolean hideVoice = false;
    private boolean hideCamera = false;

    private RelativeLayout recordLayout;
    private RelativeLayout strongLayout;
    private RelativeLayout voiceLayout;
    private RelativeLayout cameraLayout;

    /**
     * Null until onCreate runs. The text setters check for this to decide between storing the text
     * and updating the view.
     */
    private TextView recordButton;
    private TextView strongButton;
    private TextView voiceButton;
    private TextView cameraButton;

    private ImageView closeImage;

    /**
     * Stored only. onCreate attaches each listener to its button, or to the close image for
     * closeClickListener.
     */
    private View.OnClickListener recordClickListener;
    private View.OnClickListener strongClickListener;
    private View.OnClickListener voiceClickListener;
    private View.OnClickListener cameraClickListener;
    private View.OnClickListener closeClickListener;

    /**
     * Must be set before the dialog is created to take effect. onCreate reads this field once.
     */
    public void setRecordClickListener(View.OnClickListener listener) {
        recordClickListener = listener;
    }

    public void setTitleText(CharSequence text) {
        titleText = text;
    }

    /**
     * Only takes effect if called before onCreate. A row hidden this way still gets its listener
     * attached later.
     */
    public void setRecordHidden(boolean hidden) {
        hideRecord = hidden;
    }

    public void setStrongClickListener(View.OnClickListener listener) {
        strongClickListener = listener;
    }

    public void setContentText(CharSequence text) {
        contentText = text;
    }

    public void setStrongHidden(boolean hidden) {
        hideStrong = hidden;
    }

    public void setVoiceClickListener(View.OnClickListener listener) {
        voiceClickListener = listener;
    }

    /**
     * Before onCreate this only stores the text. After onCreate it also marks the voice button as
     * granted right away, which lets the caller update an open dialog once permission comes back.
     */
    public void setVoiceText(CharSequence text) {
        voiceText = text;
        // setClickable(false) runs after any listener onCreate attached, so taps on the button no
        // longer trigger that listener.
        if (voiceButton != null) {
            voiceButton.setText(text);
            voiceButton.setBackgroundResource(R.drawable.permission_opened_back);
            voiceButton.setClickable(false);
        }
    }

    public void setVoiceHidden(boolean hidden) {
        hideVoice = hidden;
    }

    public void setCameraClickListener(View.OnClickListener listener) {
        cameraClickListener = listener;
    }

    /**
     * Same flow as setVoiceText, for the record row. The text is stored before creation and
     * applied to the live button after it.
     */
    public void setRecordText(CharSequence text) {
        recordText = text;
        if (recordButton != null) {
            recordButton.setText(text);
            recordButton.setBackgroundResource(R.drawable.permission_opened_back);
            recordButton.setClickable(false);
        }
    }

    public void setCameraHidden(boolean hidden) {
        hideCamera = hidden;
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        closeClickListener = listener;
    }

    /**
     * Same flow as setVoiceText, for the strong row.
     */
    public void setStrongText(CharSequence text) {
        strongText = text;
        if (strongButton != null) {
            strongButton.setText(text);
            strongButton.setBackgroundResource(R.drawable.permission_opened_back);
            strongButton.setClickable(false);
        }
    }

    /**
     * Applies the MaterialDesignDialog theme. Views are looked up only in onCreate.
     */
    public PermissionDialog(Context context) {
        super(context, R.style.MaterialDesignDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission_layout);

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
            // Lets clickable spans in the message respond to taps.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setText(contentText);
        }

        // A non-empty text marks the permission as already granted
        recordLayout = findViewById(R.id.record_rl);
        recordButton = findViewById(R.id.go_open_record);
        if (TextUtils.isEmpty(recordText)) {
            // Clickable is set explicitly so an ungranted button responds to taps whatever the
            // layout declares.
            recordButton.setClickable(true);
        } else {
            recordButton.setText(recordText);
            recordButton.setBackgroundResource(R.drawable.permission_opened_back);
            recordButton.setClickable(false);
        }

        // Same granted or ungranted handling as the record row.
        strongLayout = findViewById(R.id.strong_rl);
        strongButton = findViewById(R.id.go_open_strong);
        if (TextUtils.isEmpty(strongText)) {
            strongButton.setClickable(true);
        } else {
            strongButton.setText(strongText);
            strongButton.setBackgroundResource(R.drawable.permission_opened_back);
            strongButton.setClickable(false);
        }

        // Same granted or ungranted handling as the record row.
        voiceLayout = findViewById(R.id.voice_rl);
        voiceButton = findViewById(R.id.go_open_voice);
        if (TextUtils.isEmpty(voiceText)) {
            voiceButton.setClickable(true);
        } else {
            voiceButton.setText(voiceText);
            voiceButton.setBackgroundResource(R.drawable.permission_opened_back);
            voiceButton.setClickable(false);
        }

        // cameraText has no setter here, so this row depends on the field's null default at
        // creation.
        cameraLayout = findViewById(R.id.camera_rl);
        cameraButton = findViewById(R.id.go_open_camera);
        if (TextUtils.isEmpty(cameraText)) {
            cameraButton.setClickable(true);
        } else {
            cameraButton.setText(cameraText);
            cameraButton.setBackgroundResource(R.drawable.permission_opened_back);
            cameraButton.setClickable(false);
        }

        // Hiding removes the whole row. The row's listener is still attached below, just out of
        // reach. A granted row gets no listener, since setting one makes a view clickable again.
        if (hideRecord) {
            recordLayout.setVisibility(View.GONE);
        }

        if (hideStrong) {
            strongLayout.setVisibility(View.GONE);
        }

        if (hideVoice) {
            voiceLayout.setVisibility(View.GONE);
        }

        if (hideCamera) {
            cameraLayout.setVisibility(View.GONE);
        }

        // Looked up after the rows, then wired below alongside the row listeners.
        closeImage = findViewById(R.id.close_image);


        // The check uses the text as it was at creation. A row granted later through setRecordText
        // keeps this listener but stops being clickable.
        if (recordClickListener != null && TextUtils.isEmpty(recordText)) {
            recordButton.setOnClickListener(recordClickListener);
        }

        if (strongClickListener != null && TextUtils.isEmpty(strongText)) {
            strongButton.setOnClickListener(strongClickListener);
        }

        if (voiceClickListener != null && TextUtils.isEmpty(voiceText)) {
            voiceButton.setOnClickListener(voiceClickListener);
        }

        if (cameraClickListener != null) {
            cameraButton.setOnClickListener(cameraClickListener);
        }

        // The close image only gets the supplied listener. This class adds no dismiss of its own,
        // so closing depends on closeClickListener.
        if (closeClickListener != null) {
            closeImage.setOnClickListener(closeClickListener);
        }

        Window window = getWindow();
        // The attributes are changed in place and only applied by setAttributes at the end.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        // The width leaves a 60dp total margin. For example, if dpToPx(60.0F) returns 180, a
        // 1080px screen gives a 900px wide dialog.
        layoutParams.width = DisplayUtil.screenWidth - DisplayUtil.dpToPx(60.0F);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Show above other apps when requested and the overlay permission is granted
        if (useOverlay && FloatPermissionHelper.hasFloatPermission(getContext())) {
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Applies gravity, size and any overlay type together.
        window.setAttributes(layoutParams);
    }
}
