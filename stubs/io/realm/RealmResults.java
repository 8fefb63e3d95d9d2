// Stand-in for Realm Java's io.realm.RealmResults: the served Realm AAR needs Android's native
// librealm, which can't load on the JVM host.
package io.realm;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** The rows a query found; iterating gives a detached copy of each row. */
public class RealmResults<E extends RealmObject> implements Iterable<E> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<JsonObject> rows;

    RealmResults(Realm.Store store, Class<E> clazz, List<JsonObject> rows) {
        this.store = store;
        this.clazz = clazz;
        this.rows = rows;
    }

    /** Sorts by one field, strings as strings and numbers by value. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<JsonObject> order = (x, y) -> Realm.Store.compare(x.get(fieldName), y.get(fieldName));
        if (sortOrder == Sort.DESCENDING) {
            order = order.reversed();
        }
        List<JsonObject> sorted = new ArrayList<>(rows);
        synchronized (store) {
            sorted.sort(order);
        }
        return new RealmResults<>(store, clazz, sorted);
    }

    /** Removes these rows from their table. */
    public void deleteAllFromRealm() {
        Set<JsonObject> found = Collections.newSetFromMap(new IdentityHashMap<>());
        found.addAll(rows);
        synchronized (store) {
            store.table(clazz.getSimpleName()).removeIf(found::contains);
        }
        rows.clear();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        List<E> objects = new ArrayList<>();
        synchronized (store) {
            for (JsonObject row : rows) {
                objects.add(store.toObject(row, clazz));
            }
        }
        return objects.iterator();
    }
}
