// Stand-in for Realm Java's io.realm.DynamicRealmObject: the served Realm AAR needs Android's native
// librealm, which can't load on the JVM host.
package io.realm;

import com.google.gson.JsonObject;

/** One stored row, read and written by field name. */
public class DynamicRealmObject {
    private final JsonObject row;

    DynamicRealmObject(JsonObject row) {
        this.row = row;
    }

    public String getString(String fieldName) {
        return Realm.Store.string(row.get(fieldName));
    }

    public void setBoolean(String fieldName, boolean value) {
        row.addProperty(fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        row.addProperty(fieldName, value);
    }

    public void setLong(String fieldName, long value) {
        row.addProperty(fieldName, value);
    }
}
