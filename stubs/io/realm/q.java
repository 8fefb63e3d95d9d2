// Stand-in for the proxy interface Realm Java generates for the app's SavedRecording (named q in the
// app's code): the served Realm AAR needs Android's native librealm, which can't load on the JVM
// host, and no annotation processor runs here. The store reads and writes the fields directly.
package io.realm;

/** Accessors of SavedRecording's stored fields. */
public interface q {
    String o(); // id

    String p(); // saveTime

    String q(); // title

    String r(); // fileName

    String s(); // recordTime

    String t(); // filePath

    boolean u(); // favorite

    boolean v(); // selected

    boolean w(); // pinned

    String x(); // fileSize

    String y(); // thumbImg

    long z(); // duration

    int A(); // sortIndex

    int B(); // trackIndex

    boolean C(); // locked

    int D(); // repeatCount

    void i(String id);

    void j(String saveTime);

    void k(String title);

    void l(String fileName);

    void m(String recordTime);

    void n(String filePath);

    void o(String fileSize);

    void p(String thumbImg);

    void c(long duration);

    void e(boolean favorite);

    void f(boolean selected);

    void g(boolean pinned);

    void h(boolean locked);

    void d(int sortIndex);

    void e(int trackIndex);

    void f(int repeatCount);
}
