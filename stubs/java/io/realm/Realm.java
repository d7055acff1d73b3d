/*
 * Stand-in for Realm (io.realm): the real library needs a native library that does not load on
 * the JVM. In-memory store for the calls this app makes: one shared store per default
 * configuration, objects kept by class and primary key, write transactions (a failed one puts back
 * which objects are stored, not field values already set on them), and change listeners told after
 * each commit. Query results are snapshots of the stored objects, not live lists.
 * Realm.init and Realm.setDefaultConfiguration each start a fresh, empty store (the app calls both
 * from AlvoNorApp.onCreate, so every test's application starts clean).
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Realm {

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    private static final Object LOCK = new Object();
    private static RealmConfiguration defaultConfiguration;
    private static Realm defaultInstance;

    private final RealmConfiguration configuration;
    // class -> (primary key -> stored object), in insertion order
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Unlike Realm, where init leaves stored data in place, this replaces the default instance
     * with a new, empty store, so everything stored before is dropped.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        synchronized (LOCK) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
            defaultInstance = new Realm(defaultConfiguration);
        }
    }

    /**
     * Also starts a new, empty store, whereas Realm only switches the configuration and keeps
     * whatever data that configuration already holds.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (LOCK) {
            defaultConfiguration = configuration;
            defaultInstance = new Realm(configuration);
        }
    }

    /**
     * Hands every caller and every thread the same shared instance, which needs no close, unlike
     * Realm, which gives each thread its own reference-counted instance that must be closed.
     */
    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            if (defaultInstance == null) {
                throw new IllegalStateException("Call Realm.init(Context) before Realm.getDefaultInstance().");
            }
            return defaultInstance;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores a new object of the class with the given primary key and returns it (managed).
     */
    public synchronized <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field keyField = primaryKeyField(clazz);
        Object key = keyOf(primaryKeyValue);
        LinkedHashMap<Object, RealmObject> table = table(clazz);
        if (table.containsKey(key)) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue
                    + " (" + clazz.getSimpleName() + ")");
        }
        E object = newInstance(clazz);
        setField(keyField, object, convertKey(primaryKeyValue, keyField.getType()));
        object.realm = this;
        table.put(key, object);
        return object;
    }

    /**
     * Inserts a copy of the object, or updates the stored object with the same primary key.
     * Returns the stored (managed) object.
     */
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        Object key = keyOf(getField(primaryKeyField(clazz), object));
        LinkedHashMap<Object, RealmObject> table = table(clazz);
        @SuppressWarnings("unchecked")
        E stored = (E) table.get(key);
        if (stored == object) {
            return stored;
        }
        if (stored == null) {
            stored = newInstance(clazz);
            stored.realm = this;
            table.put(key, stored);
        }
        // Field values are copied by reference, so a linked model object or list is not itself
        // stored, unlike Realm, which copies linked objects into the store as well.
        copyFields(object, stored);
        return stored;
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        if (objects == null) {
            return stored;
        }
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    /**
     * Returns a detached copy: a new instance with the same field values, not stored.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        // Accepts an unmanaged object too and copies only one level, so linked objects are shared
        // with the source; Realm throws for an unmanaged object and detaches the whole linked
        // graph.
        E copy = newInstance(clazz);
        copyFields(object, copy);
        return copy;
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        if (objects == null) {
            return copies;
        }
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    /**
     * Runs the transaction (on the calling thread, at once), then posts OnSuccess and the change
     * listeners, in that order, on the calling thread's Looper. If the transaction throws, it is
     * rolled back, the error is logged and OnSuccess is not called.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("executeTransactionAsync needs a thread with a Looper.");
        }
        try {
            // Here the transaction runs on the calling thread and finishes before this method
            // returns, whereas Realm runs it on a background thread.
            runTransaction(transaction);
        } catch (RuntimeException e) {
            android.util.Log.e("Realm", "Async transaction failed", e);
            return;
        }
        new Handler(looper).post(() -> {
            if (onSuccess != null) {
                onSuccess.onSuccess();
            }
            notifyListeners();
        });
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
    }

    // ---- package-private parts used by RealmQuery, RealmResults and RealmObject ----

    synchronized <E extends RealmObject> List<E> stored(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        if (table != null) {
            for (RealmObject object : table.values()) {
                objects.add(clazz.cast(object));
            }
        }
        return objects;
    }

    synchronized void delete(RealmObject object) {
        checkInTransaction();
        LinkedHashMap<Object, RealmObject> table = tables.get(object.getClass());
        Object key = keyOf(getField(primaryKeyField(object.getClass()), object));
        if (table == null || table.get(key) != object) {
            throw new IllegalStateException("This object is no longer stored in the Realm.");
        }
        table.remove(key);
        object.realm = null;
    }

    /** The declared fields of the model class and its superclasses up to RealmObject. */
    static List<Field> modelFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Field modelField(Class<?> clazz, String name) {
        for (Field field : modelFields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    static Object getField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- private ----

    private void runTransaction(Transaction transaction) {
        Map<Class<?>, LinkedHashMap<Object, RealmObject>> before;
        synchronized (this) {
            if (inTransaction) {
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            inTransaction = true;
            before = new HashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : tables.entrySet()) {
                before.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            }
        }
        boolean committed = false;
        try {
            transaction.execute(this);
            committed = true;
        } finally {
            synchronized (this) {
                if (!committed) {
                    for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                        for (RealmObject object : table.values()) {
                            object.realm = null;
                        }
                    }
                    tables.clear();
                    for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : before.entrySet()) {
                        tables.put(entry.getKey(), entry.getValue());
                        for (RealmObject object : entry.getValue().values()) {
                            object.realm = this;
                        }
                    }
                }
                inTransaction = false;
            }
        }
    }

    private void notifyListeners() {
        for (RealmChangeListener<Realm> listener : listeners) {
            listener.onChange(this);
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : modelFields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field.");
    }

    /** Map key for a primary key value: whole numbers as Long, so Integer 5 and Long 5 match. */
    private static Object keyOf(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Primary key value must not be null.");
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Object convertKey(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == short.class || type == Short.class) {
                return number.shortValue();
            }
        }
        return value;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a constructor without arguments.", e);
        }
    }

    private static void setField(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : modelFields(from.getClass())) {
            setField(field, to, getField(field, from));
        }
    }
}
