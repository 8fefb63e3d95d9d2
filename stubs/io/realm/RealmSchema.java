// Stand-in for Realm Java's io.realm.RealmSchema: the served Realm AAR needs Android's native
// librealm, which can't load on the JVM host.
package io.realm;

public class RealmSchema {
    private final Realm.Store store;

    RealmSchema(Realm.Store store) {
        this.store = store;
    }

    /** The schema of the table with this class name; a class with no table gets an empty one. */
    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema(store, className);
    }
}
