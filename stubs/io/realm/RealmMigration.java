// Stand-in for Realm Java's io.realm.RealmMigration: the served Realm AAR needs Android's native
// librealm, which can't load on the JVM host.
package io.realm;

/** Called by the store with its rows when the stored version is older than the configured one. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
