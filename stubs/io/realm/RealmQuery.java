// Stand-in for Realm Java's io.realm.RealmQuery: the served Realm AAR needs Android's native librealm,
// which can't load on the JVM host.
package io.realm;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** A query over one class's table. */
public class RealmQuery<E extends RealmObject> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private Predicate<JsonObject> condition = row -> true;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    /** Rows whose field holds exactly this string. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        condition = condition.and(row -> Objects.equals(Realm.Store.string(row.get(fieldName)), value));
        return this;
    }

    public RealmResults<E> findAll() {
        List<JsonObject> rows = new ArrayList<>();
        synchronized (store) {
            for (JsonObject row : store.table(clazz.getSimpleName())) {
                if (condition.test(row)) {
                    rows.add(row);
                }
            }
        }
        return new RealmResults<>(store, clazz, rows);
    }
}
