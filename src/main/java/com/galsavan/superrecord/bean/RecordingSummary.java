package com.galsavan.superrecord.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.s;

/**
 * Every field here is stored by Realm, including selected, and getItemType always returns 0.
 */
public class RecordingSummary extends RealmObject implements MultiItemEntity, s {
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

    public long getDuration() {
        return g();
    }

    public void setDuration(long duration) {
        b(duration);
    }

    public void setFilePath(String filePath) {
        h(filePath);
    }

    public void setPinned(boolean pinned) {
        f(pinned);
    }

    public String getFilePath() {
        return f();
    }

    public void setSaveTime(String saveTime) {
        // f(String) sets saveTime, while f() returns filePath and f(boolean) sets pinned; these
        // overloads differ only by argument type.
        f(saveTime);
    }

    public void setSelected(boolean selected) {
        e(selected);
    }

    @Override
    public void b(long duration) {
        this.duration = duration;
    }

    /**
     * c() returns id; e(String) is the matching setter.
     */
    @Override
    public String c() {
        return id;
    }

    public void setId(String id) {
        e(id);
    }

    public void setFavorite(boolean favorite) {
        d(favorite);
    }

    @Override
    public String d() {
        return saveTime;
    }

    public void setTitle(String title) {
        g(title);
    }

    @Override
    public void d(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String e() {
        return title;
    }

    /**
     * e(String) sets id and e(boolean) sets selected, but e() returns title.
     */
    @Override
    public void e(String id) {
        this.id = id;
    }

    @Override
    public void e(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String f() {
        return filePath;
    }

    @Override
    public void f(String saveTime) {
        this.saveTime = saveTime;
    }

    @Override
    public void f(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public long g() {
        return duration;
    }

    @Override
    public void g(String title) {
        this.title = title;
    }

    @Override
    public void h(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean h() {
        return favorite;
    }

    /**
     * i(String) sets fileSize, while i() returns selected.
     */
    @Override
    public void i(String fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public boolean i() {
        return selected;
    }

    @Override
    public boolean j() {
        return pinned;
    }

    @Override
    public String k() {
        return fileSize;
    }

    @Override
    public int getItemType() {
        return 0;
    }


    @Override
    public String toString() {
        return "[" + "id=" + c() + "," + "title=" + e() + "," + "saveTime=" + d() + "," + "filePath=" + f() + "," + "fileSize=" + k() + "]";
    }
}
