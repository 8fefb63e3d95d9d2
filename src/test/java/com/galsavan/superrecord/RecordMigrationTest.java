package com.galsavan.superrecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.g;
import io.realm.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 15: a store written at schema 12 is brought to 14 by RecordMigration when it is opened. */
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
    public void version12RowsGetRecordFlagFileDataAndRecordType() throws Exception {
        File video = Host.video(new File(tmp.getRoot(), "rec.mp4"), 2, false);
        File missing = new File(tmp.getRoot(), "gone.mp4");
        // What the device's player does with a path that has no file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getPath()), new FileNotFoundException());

        g.b(new i.a().a("old.realm").a(12L).a(new RecordMigration()).a());
        g realm = g.l();
        realm.a(r -> {
            r.b(v12("a", video.getPath()));
            r.b(v12("b", missing.getPath()));
        });
        realm.close();

        g.b(new i.a().a("old.realm").a(14L).a(new RecordMigration()).a());
        realm = g.l();
        List<V14.RecordVideoModel> rows = realm.a(realm.a(V14.RecordVideoModel.class).a());
        realm.close();

        assertEquals(2, rows.size());
        V14.RecordVideoModel real = rows.get(0).id.equals("a") ? rows.get(0) : rows.get(1);
        V14.RecordVideoModel gone = real == rows.get(0) ? rows.get(1) : rows.get(0);
        assertTrue(real.isRecord);
        assertEquals(Host.durationMs(video), real.duration);
        // Robolectric's player reports no frame size, so 0 is what the device part gives here.
        assertEquals(0, real.width);
        assertEquals(0, real.height);
        assertEquals(0, real.recordType);
        assertTrue(gone.isRecord);
        assertEquals(0, gone.duration);
        assertEquals(0, gone.width);
        assertEquals(0, gone.height);
        assertEquals(0, gone.recordType);
    }

    private static V12.RecordVideoModel v12(String id, String path) {
        V12.RecordVideoModel row = new V12.RecordVideoModel();
        row.id = id;
        row.filePath = path;
        return row;
    }
}
