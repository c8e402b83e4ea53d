// Stand-in for Realm (its Java library needs native Android libraries, none served for the JVM):
// an in-memory store per configuration name, one table per model class, rows keyed by the class's
// @PrimaryKey field. The store lives as long as the process, as a Realm file outlives its instances.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    /** Configuration name -> model class -> primary key -> row, rows in insertion order. */
    private static final Map<String, Map<Class<?>, Map<Object, RealmObject>>> sStores = new HashMap<>();
    private static RealmConfiguration sDefaultConfiguration;

    private final String mName;

    private Realm(RealmConfiguration configuration) {
        mName = configuration.getName();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (sDefaultConfiguration == null) {
            throw new IllegalStateException("No default RealmConfiguration: call setDefaultConfiguration() first");
        }
        return new Realm(sDefaultConfiguration);
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /**
     * Stores a copy of the object, built with its no-argument constructor, in place of any row with
     * the same primary key (which keeps its position). Returns the stored copy.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Object[] key = new Object[1];
        E copy = copy(object, key);
        synchronized (sStores) {
            table(object.getClass()).put(key[0], copy);
        }
        return copy;
    }

    /** Copies of the rows, which stay valid after the instance is closed. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> rows) {
        List<E> copies = new ArrayList<>();
        for (E row : rows) {
            copies.add(copy(row, new Object[1]));
        }
        return copies;
    }

    /** A copy built with the no-argument constructor; the primary key's value goes into key[0]. */
    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object, Object[] key) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : object.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                field.set(copy, field.get(object));
                if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                    key[0] = field.get(object);
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A query over the rows of the class as they are now, in insertion order. */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> rows = new ArrayList<>();
        synchronized (sStores) {
            for (RealmObject row : table(clazz).values()) {
                rows.add(clazz.cast(row));
            }
        }
        return new RealmQuery<>(rows);
    }

    /** Nothing to release: the rows stay in the store for the next instance. */
    public void close() {
    }

    private Map<Object, RealmObject> table(Class<?> clazz) {
        return sStores.computeIfAbsent(mName, name -> new HashMap<>())
                .computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
