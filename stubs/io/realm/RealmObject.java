// Stand-in for Realm Java's io.realm.RealmObject: the served Realm AAR needs Android's native
// librealm, which can't load on the JVM host.
package io.realm;

/** Base of the stored classes; the store keeps each subclass's fields in a table named after it. */
public abstract class RealmObject {
}
