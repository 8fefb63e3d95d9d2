// Stand-in for Realm Java's io.realm.RealmConfiguration: the served Realm AAR needs Android's native
// librealm, which can't load on the JVM host.
package io.realm;

import java.io.File;

/** A store's file under the app's files dir, its schema version and its migration. */
public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(File file, long schemaVersion, RealmMigration migration) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    public static class Builder {
        private String name;
        private long schemaVersion;
        private RealmMigration migration;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        /** The file is the name in the files dir of the context given to Realm.init(Context). */
        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.context.getFilesDir(), name), schemaVersion, migration);
        }
    }
}
