// Stand-in for Realm Java's io.realm.RealmObjectSchema: the served Realm AAR needs Android's native
// librealm, which can't load on the JVM host.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;

/** One table of the store, seen during a migration. */
public class RealmObjectSchema {
    private final Realm.Store store;
    private final String className;

    RealmObjectSchema(Realm.Store store, String className) {
        this.store = store;
        this.className = className;
    }

    /** RealmObjectSchema.Function */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    /**
     * Rows that lack the field get its default, zero or false for a primitive type and null for
     * any other.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        JsonElement initial = fieldType.isPrimitive()
                ? Realm.Store.GSON.toJsonTree(Array.get(Array.newInstance(fieldType, 1), 0))
                : JsonNull.INSTANCE;
        for (JsonObject row : store.table(className)) {
            if (!row.has(fieldName)) {
                row.add(fieldName, initial);
            }
        }
        return this;
    }

    /** Runs the function on each row of the table. */
    public RealmObjectSchema transform(Function function) {
        for (JsonObject row : store.table(className)) {
            function.apply(new DynamicRealmObject(row));
        }
        return this;
    }
}
