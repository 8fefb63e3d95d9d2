/*
 * Stores a recording's summary as a Realm database object keyed by id, with title, save time, file
 * path, duration, file size and favorite, pinned and selected flags. The public getters and
 * setters call the matching realmGet$ or realmSet$ accessor instead of touching the field, and
 * those accessors are the only code reading or writing the fields, so the app and Realm reach each
 * value by the same route. It also acts as a list item with a single view type and prints its text
 * fields in toString.
 */
package com.galsavan.superrecord.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_galsavan_superrecord_bean_RecordingSummaryRealmProxyInterface;

public class RecordingSummary extends RealmObject implements MultiItemEntity, com_galsavan_superrecord_bean_RecordingSummaryRealmProxyInterface {
    /**
     * Realm primary key, so no two stored summaries may share an id.
     */
    @PrimaryKey
    private String id; // 文件的唯一id
    private String title; // 文件名称
    private String saveTime; // 保存时间
    private String filePath; // 文件保存路径
    private long duration; // 录音的时长
    private boolean favorite; // 是否收藏
    private boolean pinned; // 是否置顶
    private boolean selected; // 是否被选择
    private String fileSize; // 文件大小

    /**
     * Reads through realmGet$duration so the accessor used by Realm is the one that supplies the
     * value.
     */
    public long getDuration() {
        return realmGet$duration();
    }

    public void setDuration(long duration) {
        realmSet$duration(duration);
    }

    public void setFilePath(String filePath) {
        realmSet$filePath(filePath);
    }

    public void setPinned(boolean pinned) {
        realmSet$pinned(pinned);
    }

    public String getFilePath() {
        return realmGet$filePath();
    }

    public void setSaveTime(String saveTime) {
        realmSet$saveTime(saveTime);
    }

    public void setSelected(boolean selected) {
        realmSet$selected(selected);
    }

    /**
     * These realm-prefixed methods implement the Realm proxy interface and here are plain field
     * reads and writes.
     */
    @Override
    public void realmSet$duration(long duration) {
        this.duration = duration;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setFavorite(boolean favorite) {
        realmSet$favorite(favorite);
    }

    @Override
    public String realmGet$saveTime() {
        return saveTime;
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    @Override
    public void realmSet$favorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$selected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String realmGet$filePath() {
        return filePath;
    }

    @Override
    public void realmSet$saveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    @Override
    public void realmSet$pinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public long realmGet$duration() {
        return duration;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$filePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean realmGet$favorite() {
        return favorite;
    }

    @Override
    public void realmSet$fileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public boolean realmGet$selected() {
        return selected;
    }

    @Override
    public boolean realmGet$pinned() {
        return pinned;
    }

    @Override
    public String realmGet$fileSize() {
        return fileSize;
    }

    /**
     * Every summary reports type 0, so a multi-item adapter shows all of them with the same
     * layout.
     */
    @Override
    public int getItemType() {
        return 0;
    }


    /**
     * Lists id, title, save time, file path and file size; duration and the three flags are left
     * out.
     */
    @Override
    public String toString() {
        return "[" + "id=" + realmGet$id() + "," + "title=" + realmGet$title() + "," + "saveTime=" + realmGet$saveTime() + "," + "filePath=" + realmGet$filePath() + "," + "fileSize=" + realmGet$fileSize() + "]";
    }
}
