/*
 * Hosts the system screen-capture consent dialog on behalf of RecordHelper. start can be called
 * from any context because it launches through the application context as a new task. onCreate
 * makes the window invisible and immediately asks MediaProjectionManager for consent with the
 * caller's request code. onActivityResult hands the outcome to the RecordHelper singleton and
 * closes.
 */
package com.galsavan.superrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.galsavan.superrecord.importer.RecordHelper;
import com.jayfeng.lesscode.core.ToastLess;

public class RecordPermissionActivity extends AppCompatActivity {

    public static void start(Context context, int requestCode) {
        if (context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, RecordPermissionActivity.class);
        intent.putExtra("request", requestCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including a refusal, is forwarded before finishing, so RecordHelper
        // handles the cancelled case itself.
        RecordHelper.getInstance(this)
                .onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0f);

        Intent intent = getIntent();
        // A missing intent or extra falls back to request code 702.
        int requestCode = intent != null ? intent.getIntExtra("request", 702) : 702;
        // Screen capture through MediaProjection exists only from API 21, so older devices get a
        // toast and the activity closes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
        } else {
            ToastLess.$("暂不支持该手机录屏！");
            finish();
        }
    }

}
