// Stand-in for Realm Java's io.realm.DynamicRealmObject (named d in the app's calls): the served Realm
// AAR needs Android's native librealm, which can't load on the JVM host.
package io.realm;

import com.google.gson.JsonObject;

/** One stored row, read and written by field name. */
public class d {
    private final JsonObject row;

    d(JsonObject row) {
        this.row = row;
    }

    /** getString */
    public String a(String fieldName) {
        return g.Store.string(row.get(fieldName));
    }

    /** setBoolean */
    public void a(String fieldName, boolean value) {
        row.addProperty(fieldName, value);
    }

    /** setInt */
    public void a(String fieldName, int value) {
        row.addProperty(fieldName, value);
    }

    /** setLong */
    public void a(String fieldName, long value) {
        row.addProperty(fieldName, value);
    }
}
