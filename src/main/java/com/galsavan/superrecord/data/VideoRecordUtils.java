/*
 * Keeps SavedRecording entries in the default Realm in step with video files on disk.
 * createRecordFull probes a new file with MediaPlayer for its duration and frame size and stores
 * the entry. renameRecord moves the file and updates both the entry and the MediaStore row, and
 * deleteRecord removes the files, the media entry and the Realm row. Each method opens its own
 * Realm instance and closes it before returning, so lookups hand back detached copies made with
 * copyFromRealm. Callers can change those copies and write them back with saveRecord, which also
 * posts event code 407.
 */
package com.galsavan.superrecord.data;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.galsavan.superrecord.SuperRecordApplication;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.bean.WorkModel;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.MediaStoreUtil;
import com.jayfeng.lesscode.core.ToastLess;

import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/* 域数据操作工具类 */
public class VideoRecordUtils {

    //根据文件路径获取视频数据
    public static SavedRecording findByFilePath(String filePath) {
        // Gives a detached copy of the first entry with exactly this path, or null; a detached
        // copy stays usable after the instance is closed.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<SavedRecording> list = realm.where(SavedRecording.class).equalTo("filePath", filePath).findAll();
        List<SavedRecording> savedRecordings = realm.copyFromRealm(list);
        SavedRecording model = null;
        if (savedRecordings != null && savedRecordings.size() > 0) {
            model = savedRecordings.get(0);
        } //销毁realm
        realm.close();
        return model;
    }

    /* 将录制视频文件的 path 存入数据库 */
    public static SavedRecording createRecord(String filePath, boolean isRecord, int repeatCount) {
        return VideoRecordUtils.createRecordFull(filePath, isRecord, false, repeatCount);
    }

    // 创建一条录制记录并存入数据库
    public static SavedRecording createRecordFull(String filePath, boolean isRecord, boolean isSelect, int repeatCount) {
        SavedRecording savedRecording = new SavedRecording();
        savedRecording.setId(UUID.randomUUID().toString()); //设置id
        savedRecording.setFilePath(filePath); //设置导出地址
        savedRecording.setSaveTime(MediaUtils.formatDateTime(System.currentTimeMillis())); //设置保存时间
        // A path without a dot makes substring throw StringIndexOutOfBoundsException.
        savedRecording.setTitle(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")));//设置标题

        File file = new File(filePath);
        // File.length returns 0 for a missing file, which is formatted as 0B.
        savedRecording.setFileSize(MediaUtils.formatFileSize(file.length())); //设置文件大小
        savedRecording.setLocked(isRecord);

        // If the file can't be opened, the duration and frame size keep the entry's initial values
        // and the record is still saved; the finally block frees the player either way.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
            savedRecording.setDuration(player.getDuration());
            savedRecording.setVideoWidth(player.getVideoWidth());
            savedRecording.setVideoHeight(player.getVideoHeight());
            // The duration in milliseconds is shown as HH:mm:ss, so 90000 gives 00:01:30.
            savedRecording.setRecordTime(MediaUtils.formatTime(player.getDuration()));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            player.release();
        }
        savedRecording.setSelected(false);
        savedRecording.setFavorite(false);
        // Marked as pinned when the video is taller than it is wide: 720x1280 gives true and
        // 1280x720 gives false.
        savedRecording.setPinned(savedRecording.getVideoHeight() > savedRecording.getVideoWidth());
        savedRecording.setRepeatCount(repeatCount);

        //插入数据库
        saveRecord(savedRecording);

        return savedRecording;
    }

    //查询全部视频数据
    public static List<SavedRecording> queryAll() {
        Realm realm = Realm.getDefaultInstance();
        //query
        RealmResults<SavedRecording> results = realm.where(SavedRecording.class).findAll().sort("saveTime", Sort.DESCENDING);
        // The query sorts newest first. The saveTime strings use yyyy-MM-dd HH:mm:ss, which sorts
        // the same way as the times they hold, so a string sort is in time order.
        List<SavedRecording> allSavedRecording = realm.copyFromRealm(results);
        realm.close();
        return allSavedRecording;
    }

    /* 通过 id 从数据库中删除 */
    public static void deleteRecord(ContentResolver contentResolver, SavedRecording savedRecording, boolean delFile) {
        // 删除封面图文件和视频文件
        if (delFile) {
            // Files are deleted before the Realm row is removed; a failed delete() is ignored, and
            // the row is removed anyway.
            if (!TextUtils.isEmpty(savedRecording.getThumbImg())) {
                File imgFile = new File(savedRecording.getThumbImg());
                if (imgFile.exists()) {
                    imgFile.delete();
                }
            }

            if (!TextUtils.isEmpty(savedRecording.getFilePath())) {
                File videoFile = new File(savedRecording.getFilePath());
                if (videoFile.exists()) {
                    videoFile.delete();

                    // The MediaStore entry is removed only when the video file existed, looked up
                    // by its path with type 0.
                    WorkModel workModel = new WorkModel();
                    workModel.setType(0);
                    workModel.setPath(savedRecording.getFilePath());
                    MediaStoreUtil.deleteModel(SuperRecordApplication.getInstance(), workModel);
                }
            }
        }
        Realm realm = Realm.getDefaultInstance();
        // The results are queried on the outer instance and deleted inside the transaction; an id
        // that matches nothing deletes nothing.
        final RealmResults<SavedRecording> savedRecordings = realm.where(SavedRecording.class).equalTo("id", savedRecording.getId())
                .findAll();
        realm.executeTransaction(bgRealm -> deleteResults(savedRecordings, bgRealm));
        realm.close();
    }

    //保存修改
    public static void saveRecord(SavedRecording savedRecording) {
        Realm realm = Realm.getDefaultInstance();
        // copyToRealmOrUpdate matches on the model's primary key and overwrites every stored field
        // with the passed object's values; the event is posted only after the instance is closed.
        realm.executeTransaction(bgRealm -> insertOrUpdate(savedRecording, bgRealm));

        realm.close();
        EventBus.getInstance().post(407);
    }

    private static void insertOrUpdate(SavedRecording savedRecording, Realm realm) {
        realm.copyToRealmOrUpdate(savedRecording);
    }

    private static void deleteResults(RealmResults<SavedRecording> result, Realm realm) {
        result.deleteAllFromRealm();
    }

    /**
     * 重命名录制的视频
     */
    public static boolean renameRecord(Context context, SavedRecording savedRecording, String newName) {
        String filePath = savedRecording.getFilePath();

        // The new path keeps the directory and the extension, so /a/b/old.mp4 renamed to clip
        // becomes /a/b/clip.mp4.
        int slashIndex = filePath.lastIndexOf(File.separator);
        int dotIndex = filePath.lastIndexOf(".");
        String newPath = filePath.substring(0, slashIndex + 1) + newName
                + filePath.substring(dotIndex);

        File oldFile = new File(savedRecording.getFilePath());
        File newFile = new File(newPath);
        // A rename is refused when the target file exists or another entry already has that title;
        // each refusal shows the same toast and returns false. If renameTo fails, the method
        // returns false without a toast.
        if (newFile.exists()) { //若在该目录下已经有一个文件和新文件名相同，则不允许重命名
            ToastLess.$("文件名已存在，请重命名！");
        } else if (VideoRecordUtils.findByTitle(newName) != null) {
            ToastLess.$("文件名已存在，请重命名！");
        } else if (oldFile.renameTo(newFile)) { //重命名
            savedRecording.setTitle(newName);
            savedRecording.setFilePath(newPath);
            // The MediaStore update acts only for ids made of digits, so for UUID-keyed entries
            // only the Realm row changes.
            MediaUtils.updateMediaTitle(context.getContentResolver(), savedRecording);
            VideoRecordUtils.saveRecord(savedRecording);
            return true;
        }

        return false;
    }

    /**
     * 根据标题获取视频数据
     */
    public static SavedRecording findByTitle(String title) {

        Realm realm = Realm.getDefaultInstance();
        // The title must match exactly, with case counted; when several entries share it, the
        // first is returned.
        RealmResults<SavedRecording> list = realm.where(SavedRecording.class).equalTo("title", title).findAll();
        //query
        List<SavedRecording> results = realm.copyFromRealm(list);

        SavedRecording model = null;
        if (results != null && results.size() > 0) {
            model = results.get(0);
        }
        //销毁realm
        realm.close();
        return model;
    }

    /**
     * Runs the same query as findByFilePath, but checks for emptiness while the instance is still
     * open, without copying anything.
     */
    public static boolean existsByFilePath(String filePath) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<SavedRecording> list = realm.where(SavedRecording.class).equalTo("filePath", filePath).findAll();
        boolean isExist;
        if (list.isEmpty()) {
            isExist = false;
        } else {
            isExist = true;
        }
        realm.close();
        return isExist;
    }

}
