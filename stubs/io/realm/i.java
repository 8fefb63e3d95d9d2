// Stand-in for Realm Java's io.realm.RealmConfiguration (named i in the app's calls): the served Realm
// AAR needs Android's native librealm, which can't load on the JVM host.
package io.realm;

import java.io.File;

/** A store's file under the app's files dir, its schema version and its migration. */
public class i {
    final File file;
    final long schemaVersion;
    final k migration;

    private i(File file, long schemaVersion, k migration) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    /** RealmConfiguration.Builder. */
    public static class a {
        private String name;
        private long schemaVersion;
        private k migration;

        /** name */
        public a a(String name) {
            this.name = name;
            return this;
        }

        /** schemaVersion */
        public a a(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** migration */
        public a a(k migration) {
            this.migration = migration;
            return this;
        }

        /** build: the file is the name in the files dir of the context given to g.a(Context). */
        public i a() {
            return new i(new File(g.context.getFilesDir(), name), schemaVersion, migration);
        }
    }
}
