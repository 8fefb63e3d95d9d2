// Stand-in for Realm Java's io.realm.Sort: the served Realm AAR needs Android's native librealm,
// which can't load on the JVM host.
package io.realm;

public enum Sort {
    DESCENDING
}
