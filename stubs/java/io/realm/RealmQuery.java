/*
 * Stand-in for Realm (io.realm): the real library needs a native library that does not load on
 * the JVM. A query over the stored objects of one model class. Conditions are joined by AND
 * unless or() stands between them; AND binds tighter than OR, so
 * a.equalTo(x).or().equalTo(y).and().equalTo(z) means x OR (y AND z).
 * Whole numbers (Integer, Long, Short, Byte) compare by value; Boolean and String by equals.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object object);
    }

    private final Realm realm;
    private final Class<E> clazz;
    // OR of groups, each group an AND of conditions
    private final List<List<Condition>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = field(fieldName, String.class);
        return add(object -> value == null ? Realm.getField(field, object) == null
                : value.equals(Realm.getField(field, object)));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equalToNumber(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equalToNumber(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field field = field(fieldName, Boolean.class);
        return add(object -> value == null ? Realm.getField(field, object) == null
                : value.equals(Realm.getField(field, object)));
    }

    public RealmQuery<E> or() {
        if (groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        groups.add(new ArrayList<>());
        return this;
    }

    /** AND is what conditions get anyway; this only reads better in a chain. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, matching());
    }

    /** The first stored object that matches (the stored instance itself), or null. */
    public E findFirst() {
        List<E> objects = matching();
        return objects.isEmpty() ? null : objects.get(0);
    }

    private List<E> matching() {
        if (groups.size() > 1 && groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        }
        List<E> result = new ArrayList<>();
        for (E object : realm.stored(clazz)) {
            if (matches(object)) {
                result.add(object);
            }
        }
        return result;
    }

    private boolean matches(Object object) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                if (!condition.matches(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private RealmQuery<E> equalToNumber(String fieldName, Number value) {
        Field field = field(fieldName, Long.class);
        return add(object -> {
            Object fieldValue = Realm.getField(field, object);
            if (value == null || fieldValue == null) {
                return value == fieldValue;
            }
            return ((Number) fieldValue).longValue() == value.longValue();
        });
    }

    private RealmQuery<E> add(Condition condition) {
        groups.get(groups.size() - 1).add(condition);
        return this;
    }

    /** The model field with that name, checked to hold the kind of value given (String, Boolean or whole number). */
    private Field field(String fieldName, Class<?> kind) {
        Field field = Realm.modelField(clazz, fieldName);
        Class<?> type = field.getType();
        boolean fits;
        if (kind == Long.class) {
            fits = type == int.class || type == long.class || type == short.class || type == byte.class
                    || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class;
        } else if (kind == Boolean.class) {
            fits = type == boolean.class || type == Boolean.class;
        } else {
            fits = type == String.class;
        }
        if (!fits) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName()
                    + " is " + type.getSimpleName() + ", not " + kind.getSimpleName());
        }
        return field;
    }
}
