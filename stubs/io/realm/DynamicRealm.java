// Stand-in for Realm Java's io.realm.DynamicRealm: the served Realm AAR needs Android's native
// librealm, which can't load on the JVM host.
package io.realm;

/** The store as the migration sees it: tables by class name, including classes the app no longer has. */
public class DynamicRealm {
    private final Realm.Store store;

    DynamicRealm(Realm.Store store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
