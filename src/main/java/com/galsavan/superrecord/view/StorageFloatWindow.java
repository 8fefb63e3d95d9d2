/*
 * Shows a floating storage-space prompt with cancel and confirm buttons. Both buttons hide this
 * window and show the mini control window; confirm also posts event code 102 and, after 100 ms,
 * returns to the app.
 */
package com.galsavan.superrecord.view;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.TimeUtils;

/**
 * 描述:存储空间提示
 */

public class StorageFloatWindow extends LinearLayout {

    private WindowManager.LayoutParams mParams;

    private WindowManager windowManager;
    private Context mContext;

    public StorageFloatWindow(Context context) {
        super(context);
        mContext = context;
        windowManager=(WindowManager)context.getSystemService(Service.WINDOW_SERVICE);
        View view = LayoutInflater.from(context).inflate(R.layout.float_storage_window_layout, this);
        view.findViewById(R.id.bt_cancel).setOnClickListener(v -> {
            FloatWindowManager.hideStorageWindow(mContext);
            FloatWindowManager.showMiniControlWindow(mContext);
        });
        view.findViewById(R.id.bt_sure).setOnClickListener(v -> {
            // The return is posted through a Handler on the current thread's looper, so it runs
            // after the window swap and the event post below.
            new Handler().postDelayed(() -> TimeUtils.onReturnToApp(mContext, 0),100);
            FloatWindowManager.hideStorageWindow(mContext);
            FloatWindowManager.showMiniControlWindow(mContext);

            EventBus.getInstance().post(102);
        });
    }
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

}
