// Stand-in for the proxy interface Realm Java generates for the app's RecordingSummary (named s in the
// app's code): the served Realm AAR needs Android's native librealm, which can't load on the JVM
// host, and no annotation processor runs here. The store reads and writes the fields directly.
package io.realm;

/** Accessors of RecordingSummary's stored fields. */
public interface s {
    String c(); // id

    String d(); // saveTime

    String e(); // title

    String f(); // filePath

    long g(); // duration

    boolean h(); // favorite

    boolean i(); // selected

    boolean j(); // pinned

    String k(); // fileSize

    void e(String id);

    void f(String saveTime);

    void g(String title);

    void h(String filePath);

    void i(String fileSize);

    void b(long duration);

    void d(boolean favorite);

    void e(boolean selected);

    void f(boolean pinned);
}
