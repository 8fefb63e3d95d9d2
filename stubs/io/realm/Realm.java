// Stand-in for Realm Java's io.realm.Realm: the served Realm AAR needs Android's native librealm,
// which can't load on the JVM host. This is a small store kept in a JSON
// file under the app's files dir: {"version":N,"tables":{"ClassName":[{field:value,...}]}}.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A Realm instance. All instances of one configuration share one in-memory store, which is read
 * from its file by the first open instance and dropped when the last one closes.
 */
public final class Realm {
    static Context context;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<File, Store> STORES = new HashMap<>();

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /** Keeps the app's context, whose files dir holds the store files. */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Opens the default configuration's store, migrating it first if it is older. */
    public static Realm getDefaultInstance() {
        synchronized (STORES) {
            Store store = STORES.get(defaultConfiguration.file);
            if (store == null) {
                store = new Store(defaultConfiguration);
                STORES.put(defaultConfiguration.file, store);
            }
            store.openCount++;
            return new Realm(store);
        }
    }

    public void close() {
        synchronized (STORES) {
            if (--store.openCount == 0) {
                STORES.remove(store.file);
            }
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Runs the transaction on the calling thread: the store is saved when the transaction ends; if
     * it throws, the store is read back from its file and the exception goes on.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                store.load();
                throw e;
            }
            store.save();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Inserts the object's row, or replaces the row with the same @PrimaryKey. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            return (E) store.toObject(store.upsert(object), object.getClass());
        }
    }

    /**
     * Every object this store hands out (results included) is already a detached copy of its row,
     * so the copies are collected as they come.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(object);
        }
        return copies;
    }

    /** The rows of one configuration's file, one table per class name. */
    static final class Store {
        static final Gson GSON = new GsonBuilder().serializeNulls().create();

        final File file;
        long version;
        final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
        int openCount;

        /**
         * Reads the file, or creates it at the configured version. A file older than the
         * configuration is handed to the migration once, with its stored and the configured
         * version, as Realm does, and is then stored at the configured version.
         */
        Store(RealmConfiguration configuration) {
            file = configuration.file;
            if (file.exists()) {
                load();
            } else {
                version = configuration.schemaVersion;
                save();
            }
            if (version < configuration.schemaVersion) {
                configuration.migration.migrate(new DynamicRealm(this), version, configuration.schemaVersion);
                version = configuration.schemaVersion;
                save();
            }
        }

        List<JsonObject> table(String className) {
            return tables.computeIfAbsent(className, name -> new ArrayList<>());
        }

        void load() {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                version = root.get("version").getAsLong();
                tables.clear();
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("tables").entrySet()) {
                    List<JsonObject> rows = table(entry.getKey());
                    for (JsonElement row : entry.getValue().getAsJsonArray()) {
                        rows.add(row.getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void save() {
            JsonObject root = new JsonObject();
            root.addProperty("version", version);
            JsonObject tablesJson = new JsonObject();
            for (Map.Entry<String, List<JsonObject>> entry : tables.entrySet()) {
                JsonArray rows = new JsonArray();
                for (JsonObject row : entry.getValue()) {
                    rows.add(row);
                }
                tablesJson.add(entry.getKey(), rows);
            }
            root.add("tables", tablesJson);
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** Stored fields: declared fields of the class and its superclasses below RealmObject, except static, transient and @Ignore ones. */
        static List<Field> fields(Class<?> clazz) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> type = clazz; type != RealmObject.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        }

        JsonObject upsert(RealmObject object) {
            List<JsonObject> table = table(object.getClass().getSimpleName());
            JsonObject values = new JsonObject();
            String key = null;
            try {
                for (Field field : fields(object.getClass())) {
                    values.add(field.getName(), GSON.toJsonTree(field.get(object), field.getGenericType()));
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        key = field.getName();
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (key != null) {
                for (JsonObject row : table) {
                    if (Objects.equals(row.get(key), values.get(key))) {
                        // Updated in place, so results that hold this row see the new values.
                        for (String name : new ArrayList<>(row.keySet())) {
                            row.remove(name);
                        }
                        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                            row.add(entry.getKey(), entry.getValue());
                        }
                        return row;
                    }
                }
            }
            table.add(values);
            return values;
        }

        <E> E toObject(JsonObject row, Class<E> clazz) {
            try {
                Constructor<E> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                E object = constructor.newInstance();
                for (Field field : fields(clazz)) {
                    JsonElement value = row.get(field.getName());
                    if (value != null && !value.isJsonNull()) {
                        field.set(object, GSON.fromJson(value, field.getGenericType()));
                    }
                }
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        static String string(JsonElement value) {
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        /** Nulls first, numbers by value, booleans false before true, anything else as strings. */
        static int compare(JsonElement a, JsonElement b) {
            boolean aNull = a == null || a.isJsonNull();
            boolean bNull = b == null || b.isJsonNull();
            if (aNull || bNull) {
                return Boolean.compare(!aNull, !bNull);
            }
            JsonPrimitive x = a.getAsJsonPrimitive();
            JsonPrimitive y = b.getAsJsonPrimitive();
            if (x.isNumber() && y.isNumber()) {
                return x.getAsBigDecimal().compareTo(y.getAsBigDecimal());
            }
            if (x.isBoolean() && y.isBoolean()) {
                return Boolean.compare(x.getAsBoolean(), y.getAsBoolean());
            }
            return x.getAsString().compareTo(y.getAsString());
        }
    }
}
