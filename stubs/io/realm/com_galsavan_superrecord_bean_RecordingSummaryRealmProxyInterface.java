// Stand-in for the proxy interface Realm Java generates for the app's RecordingSummary: the served
// Realm AAR needs Android's native librealm, which can't load on the JVM host, and no annotation
// processor runs here. The store reads and writes the fields directly.
package io.realm;

/** Accessors of RecordingSummary's stored fields. */
public interface com_galsavan_superrecord_bean_RecordingSummaryRealmProxyInterface {
    String realmGet$id();

    String realmGet$saveTime();

    String realmGet$title();

    String realmGet$filePath();

    long realmGet$duration();

    boolean realmGet$favorite();

    boolean realmGet$selected();

    boolean realmGet$pinned();

    String realmGet$fileSize();

    void realmSet$id(String id);

    void realmSet$saveTime(String saveTime);

    void realmSet$title(String title);

    void realmSet$filePath(String filePath);

    void realmSet$fileSize(String fileSize);

    void realmSet$duration(long duration);

    void realmSet$favorite(boolean favorite);

    void realmSet$selected(boolean selected);

    void realmSet$pinned(boolean pinned);
}
