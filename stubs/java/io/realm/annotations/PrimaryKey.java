/*
 * Stand-in for Realm (io.realm): the real library needs a native library that does not load on
 * the JVM. Marks the primary-key field of a model class; the in-memory store finds it at run time.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
