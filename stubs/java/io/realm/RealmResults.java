/*
 * Stand-in for Realm (io.realm): the real library needs a native library that does not load on
 * the JVM. The result of RealmQuery.findAll(): a list of the stored (managed) objects that matched,
 * taken when the query ran.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Realm realm;

    RealmResults(Realm realm, List<E> objects) {
        super(objects);
        this.realm = realm;
    }

    /**
     * Deletes every object of these results from the Realm and empties the list. Must run inside
     * a write transaction. Returns true if anything was deleted.
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = false;
        for (E object : this) {
            if (object.realm == realm) {
                realm.delete(object);
                deleted = true;
            }
        }
        clear();
        return deleted;
    }
}
