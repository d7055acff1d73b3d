/*
 * Stand-in for Realm (io.realm): the real library needs a native library that does not load on
 * the JVM. Listener told after each committed write transaction (see Realm.addChangeListener).
 */
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
