// Stand-in for Realm Java's io.realm.DynamicRealm (named c in the app's calls): the served Realm AAR
// needs Android's native librealm, which can't load on the JVM host.
package io.realm;

/** The store as the migration sees it: tables by class name, including classes the app no longer has. */
public class c {
    private final g.Store store;

    c(g.Store store) {
        this.store = store;
    }

    /** getSchema */
    public RealmSchema k() {
        return new RealmSchema(store);
    }
}
