/*
 * Shows the title of a just-saved recording. One second after opening, it brings the app to the
 * front and reports the return to TimeUtils with 1, where MainActivity passes 0.
 */
package com.galsavan.superrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.TimeUtils;

public class RecordFinishActivity extends BaseActivity {


    @BindView(R.id.linear)
    LinearLayout linear;
    @BindView(R.id.record_name)
    TextView recordName;

    private SavedRecording record;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers that are not activities, such as a service, start this
     * screen. The recording travels as the parcelable extra "model".
     */
    public static void start(Context context, SavedRecording savedRecording) {

        Intent intent = new Intent(context, RecordFinishActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("model", savedRecording);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_record_finish;
    }

    @Override
    public void initialize() {
        record = getIntent().getParcelableExtra("model");
        recordName.setText("名称："+record.getTitle());
        postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayUtil.bringAppToFront(RecordFinishActivity.this);
                TimeUtils.onReturnToApp(RecordFinishActivity.this, 1);
            }
        }, 1000L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 123 finishes the screen; any other code or result
        // leaves it open.
        if(resultCode != RESULT_OK) return;
        switch (requestCode){
            case 123:
                finish();
        }

    }

}
