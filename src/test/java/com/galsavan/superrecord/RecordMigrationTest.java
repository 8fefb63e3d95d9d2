package com.galsavan.superrecord;

import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.VideoRecordUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The store is opened at the app's version, and RecordMigration's two steps as Realm calls them. */
@RunWith(RobolectricTestRunner.class)
public class RecordMigrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The stored class as it was at schema 12. */
    static class V12 {
        static class RecordVideoModel extends RealmObject {
            @PrimaryKey
            String id;
            String filePath;
        }
    }

    /** The same table read with the fields 13 and 14 add; the initial values show a field never written. */
    static class V14 {
        static class RecordVideoModel extends RealmObject {
            @PrimaryKey
            String id;
            String filePath;
            boolean isRecord;
            long duration = -1;
            int width = -1;
            int height = -1;
            int recordType = -1;
        }
    }

    @Test
    public void appConfigurationOpensAnOlderFileWithItsRowsAndStoresItAtOne() {
        // A file written at Realm's first schema version, 0.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("superrecord.realm").schemaVersion(0L).migration(new RecordMigration()).build());
        SavedRecording row = new SavedRecording();
        row.setId("a");
        row.setFilePath("/sdcard/rec.mp4");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(row));
        realm.close();

        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "initRealm");
        assertEquals("a", VideoRecordUtils.findByFilePath("/sdcard/rec.mp4").getId());

        // Stored at 1, and the next migration is called once, from there to the new version.
        List<String> calls = new ArrayList<>();
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("superrecord.realm").schemaVersion(3L).migration((r, oldVersion, newVersion) -> calls.add(oldVersion + "-" + newVersion)).build());
        Realm.getDefaultInstance().close();
        assertEquals(List.of("1-3"), calls);
    }

    @Test
    public void step12To13GivesRecordFlagAndFileDataEvenWhenTheFileIsGone() throws Exception {
        File video = Host.video(new File(tmp.getRoot(), "rec.mp4"), 2, false);
        File missing = new File(tmp.getRoot(), "gone.mp4");
        // What the device's player does with a path that has no file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getPath()), new FileNotFoundException());

        List<V14.RecordVideoModel> rows = reopen(12L, 13L, v12("a", video.getPath()), v12("b", missing.getPath()));

        assertEquals(2, rows.size());
        V14.RecordVideoModel real = rows.get(0).id.equals("a") ? rows.get(0) : rows.get(1);
        V14.RecordVideoModel gone = real == rows.get(0) ? rows.get(1) : rows.get(0);
        assertTrue(real.isRecord);
        assertEquals(Host.durationMs(video), real.duration);
        // Robolectric's player reports no frame size, so 0 is what the device part gives here.
        assertEquals(0, real.width);
        assertEquals(0, real.height);
        assertEquals(-1, real.recordType);
        assertTrue(gone.isRecord);
        assertEquals(0, gone.duration);
        assertEquals(0, gone.width);
        assertEquals(0, gone.height);
    }

    @Test
    public void step13To14GivesRecordTypeOnly() {
        V14.RecordVideoModel row = reopen(13L, 14L, v12("a", "/sdcard/rec.mp4")).get(0);

        assertEquals(0, row.recordType);
        assertFalse(row.isRecord);
        assertEquals(-1, row.duration);
    }

    /** Writes the rows to a file at one version and reads them back through a configuration at the next. */
    private static List<V14.RecordVideoModel> reopen(long stored, long opened, V12.RecordVideoModel... rows) {
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("old.realm").schemaVersion(stored).migration(new RecordMigration()).build());
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (V12.RecordVideoModel row : rows) {
                r.copyToRealmOrUpdate(row);
            }
        });
        realm.close();

        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("old.realm").schemaVersion(opened).migration(new RecordMigration()).build());
        realm = Realm.getDefaultInstance();
        List<V14.RecordVideoModel> read = realm.copyFromRealm(realm.where(V14.RecordVideoModel.class).findAll());
        realm.close();
        return read;
    }

    private static V12.RecordVideoModel v12(String id, String path) {
        V12.RecordVideoModel row = new V12.RecordVideoModel();
        row.id = id;
        row.filePath = path;
        return row;
    }
}
