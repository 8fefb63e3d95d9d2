package com.galsavan.superrecord;

import android.media.MediaPlayer;

import io.realm.RealmSchema;
import io.realm.c;
import io.realm.d;
import io.realm.k;

import java.io.IOException;

/**
 * SuperRecord 实现realm数据库字段更迭
 */

public class RecordMigration implements k {
    @Override
    public void a(c realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.k();

        // Only these exact one-step pairs are handled; any other pair of versions, such as 12 to
        // 14 in a single call, leaves the schema as it is.
        if (oldVersion == 12 && newVersion == 13) {
            schema.a("RecordVideoModel")
                    .a("width", int.class)
                    .a("duration", long.class)
                    .a("height", int.class)
                    .a("isRecord", boolean.class)
                    .a((realmObject) -> {
                        addVideoMetadataFields(realmObject);
                    });

        } else if (oldVersion == 13 && newVersion == 14) {
            schema.a("RecordVideoModel")
                    .a("recordType", int.class)
                    .a((realmObject) -> {
                        addRecordTypeField(realmObject);
                    });

        }
    }

    /**
     * 标记为录制视频，并从视频文件读取时长和宽高
     */
    private static void addVideoMetadataFields(d realmObject) {
        // Set before the file is probed so it stays true even when the file cannot be opened;
        // duration, width and height then keep their defaults.
        realmObject.a("isRecord", true);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(realmObject.a("filePath"));
            mp.prepare();
            // MediaPlayer reports the duration in milliseconds; it is widened to long to match the
            // new field.
            realmObject.a("duration", (long) mp.getDuration());
            realmObject.a("width", mp.getVideoWidth());
            realmObject.a("height", mp.getVideoHeight());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mp.release();
        }
    }

    private static void addRecordTypeField(d realmObject) {
        realmObject.a("recordType",0);
    }
}
