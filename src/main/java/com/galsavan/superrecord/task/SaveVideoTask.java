package com.galsavan.superrecord.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.util.FileUtils;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Saves a copy of a video under fileName in the save dir and records it. The source file is left
 * in place, so it may be a recording that is still listed.
 */
public class SaveVideoTask extends AsyncTask<Void, Void, String> {
    private final WeakReference<BaseActivity> activityRef;
    private final String videoPath;
    private final String fileName;
    private final int repeatCount;

    public SaveVideoTask(BaseActivity activity, String videoPath, String fileName, int repeatCount) {
        this.activityRef = new WeakReference<>(activity);
        this.videoPath = videoPath;
        this.fileName = fileName;
        this.repeatCount = repeatCount;
    }

    /**
     * Returns the copy's path, or null when a path or name is empty, the source is missing or
     * the copy fails.
     */
    @Override
    protected String doInBackground(Void... voids) {
        if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(fileName)) {
            return null;
        }
        // copyFile refuses a missing source and creates the save dir.
        File dest = new File(FileUtils.getSaveDir(), fileName);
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
        VideoRecordUtils.createRecord(path, false, repeatCount);
        ToastLess.$("制作成功");
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
