// Stand-in for the proxy interface Realm Java generates for the app's SavedRecording: the served
// Realm AAR needs Android's native librealm, which can't load on the JVM host, and no annotation
// processor runs here. The store reads and writes the fields directly.
package io.realm;

/** Accessors of SavedRecording's stored fields. */
public interface com_galsavan_superrecord_bean_SavedRecordingRealmProxyInterface {
    String realmGet$id();

    String realmGet$saveTime();

    String realmGet$title();

    String realmGet$fileName();

    String realmGet$recordTime();

    String realmGet$filePath();

    boolean realmGet$favorite();

    boolean realmGet$selected();

    boolean realmGet$pinned();

    String realmGet$fileSize();

    String realmGet$thumbImg();

    long realmGet$duration();

    int realmGet$sortIndex();

    int realmGet$trackIndex();

    boolean realmGet$locked();

    int realmGet$repeatCount();

    void realmSet$id(String id);

    void realmSet$saveTime(String saveTime);

    void realmSet$title(String title);

    void realmSet$fileName(String fileName);

    void realmSet$recordTime(String recordTime);

    void realmSet$filePath(String filePath);

    void realmSet$fileSize(String fileSize);

    void realmSet$thumbImg(String thumbImg);

    void realmSet$duration(long duration);

    void realmSet$favorite(boolean favorite);

    void realmSet$selected(boolean selected);

    void realmSet$pinned(boolean pinned);

    void realmSet$locked(boolean locked);

    void realmSet$sortIndex(int sortIndex);

    void realmSet$trackIndex(int trackIndex);

    void realmSet$repeatCount(int repeatCount);
}
