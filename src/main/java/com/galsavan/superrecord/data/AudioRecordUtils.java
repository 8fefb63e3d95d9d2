/*
 * Builds audio recording entries and stores them in the default Realm. createAudioRecord fills a
 * new RecordingSummary from a file path and passes it to saveAudioRecord, which upserts it by
 * primary key in one transaction, closes the instance and then posts event code 407.
 */
package com.galsavan.superrecord.data;

import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.util.EventBus;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.UUID;

public class AudioRecordUtils {

    //保存修改
    public static void saveAudioRecord(RecordingSummary audio) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(bgRealm -> upsertAudio(audio, bgRealm));
        realm.close();
        EventBus.getInstance().post(407);
    }

    private static void upsertAudio(RecordingSummary audio, Realm realm) {
        realm.copyToRealmOrUpdate(audio);
    }

    public static void createAudioRecord(String audioPath) {
        RecordingSummary audio = new RecordingSummary();
        audio.setId(UUID.randomUUID().toString()); //设置id
        audio.setFilePath(audioPath); //设置导出地址
        audio.setFavorite(false);
        long curTime = System.currentTimeMillis();
        audio.setDuration(curTime);
        audio.setSaveTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(curTime)); //设置保存时间
        // The title is the file name without its extension, so /sdcard/rec/a.m4a gives a; a path
        // with no dot makes substring throw.
        audio.setTitle(audioPath.substring(audioPath.lastIndexOf("/") + 1, audioPath.lastIndexOf(".")));//设置标题
        audio.setPinned(false);
        audio.setSelected(false);
        saveAudioRecord(audio);
    }
}
