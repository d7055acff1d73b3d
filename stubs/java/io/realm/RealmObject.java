/*
 * Stand-in for Realm (io.realm): the real library needs a native library that does not load on
 * the JVM. Base class of the app's model classes (Article, Chapter, Highlight). An object is
 * "managed" while it is the stored instance of the in-memory store; copies made by
 * copyFromRealm, Gson or `new` are not.
 */
package io.realm;

public abstract class RealmObject {

    // The store this object is stored in, or null when the object is not managed.
    // Transient so that Gson and Java serialization of the models leave it out.
    transient Realm realm;

    /**
     * Deletes this stored object from its Realm. Must run inside a write transaction.
     */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("This object is not stored in a Realm (it is an unmanaged copy).");
        }
        realm.delete(this);
    }
}
