package com.galsavan.superrecord.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.util.FileUtils;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Copies an edited video out of the editing work dirs into the output dir, then closes the
 * screen with RESULT_OK and the copy's path under "path".
 */
public class CopyFileTask extends AsyncTask<Void, Void, String> {
    private final WeakReference<BaseActivity> activityRef;
    private final String videoPath;

    public CopyFileTask(BaseActivity activity, String videoPath) {
        this.activityRef = new WeakReference<>(activity);
        this.videoPath = videoPath;
    }

    @Override
    protected void onPreExecute() {
        BaseActivity activity = activityRef.get();
        if (activity != null) {
            activity.showLoading("正在保存视频...");
        }
    }

    /**
     * Returns the copy's path, or null when the source is missing or the copy fails.
     */
    @Override
    protected String doInBackground(Void... voids) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        // copyFile refuses a missing source and creates the output dir.
        File dest = new File(FileUtils.getOutputDir(), "edit-" + System.currentTimeMillis() + ".mp4");
        return FileUtils.copyFile(new File(videoPath), dest) ? dest.getAbsolutePath() : null;
    }

    @Override
    protected void onPostExecute(String path) {
        BaseActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.dismissLoading();
        if (TextUtils.isEmpty(path)) {
            ToastLess.$("保存视频失败，请重试");
            return;
        }
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("path", path));
        activity.finish();
    }
}
