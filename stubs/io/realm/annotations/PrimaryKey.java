// Stand-in for Realm Java's io.realm.annotations.PrimaryKey: the served Realm AAR needs Android's
// native librealm, which can't load on the JVM host.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The field whose value picks the row that Realm.copyToRealmOrUpdate(object) replaces. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
