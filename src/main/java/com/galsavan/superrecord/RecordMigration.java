/*
 * Upgrades stored RecordVideoModel rows when the Realm schema version changes. migrate adds the
 * new columns for one version pair and then runs a per-row transform that fills them. The 12 to 13
 * step marks each row as a recording and reads its duration and frame size from the row's video
 * file. The 13 to 14 step sets a record type of 0.
 */
package com.galsavan.superrecord;

import android.media.MediaPlayer;

import io.realm.RealmSchema;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;

import java.io.IOException;

/**
 * SuperRecord 实现realm数据库字段更迭
 */

public class RecordMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Only these two exact version pairs change the schema; any other pair of versions leaves
        // it as it is.
        if (oldVersion == 12 && newVersion == 13) {
            schema.get("RecordVideoModel")
                    .addField("width", int.class)
                    .addField("duration", long.class)
                    .addField("height", int.class)
                    .addField("isRecord", boolean.class)
                    .transform((realmObject) -> {
                        addVideoMetadataFields(realmObject);
                    });

        } else if (oldVersion == 13 && newVersion == 14) {
            schema.get("RecordVideoModel")
                    .addField("recordType", int.class)
                    .transform((realmObject) -> {
                        addRecordTypeField(realmObject);
                    });

        }
    }

    /**
     * 标记为录制视频，并从视频文件读取时长和宽高
     */
    private static void addVideoMetadataFields(DynamicRealmObject realmObject) {
        // isRecord is set before the file is opened, so it stays true even when reading the video
        // fails. In that case duration, width and height keep the values they got when their
        // columns were added.
        realmObject.setBoolean("isRecord", true);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(realmObject.getString("filePath"));
            mp.prepare();
            realmObject.setLong("duration", (long) mp.getDuration());
            realmObject.setInt("width", mp.getVideoWidth());
            realmObject.setInt("height", mp.getVideoHeight());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mp.release();
        }
    }

    private static void addRecordTypeField(DynamicRealmObject realmObject) {
        realmObject.setInt("recordType",0);
    }
}
