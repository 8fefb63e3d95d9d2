package com.galsavan.superrecord.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.q;

// 录制完成后保存的录音文件对应的实体类
public class SavedRecording extends RealmObject implements MultiItemEntity, q, Parcelable {
    /**
     * Realm primary key, so it must be unique among stored recordings.
     */
    @PrimaryKey
    private String id; // 文件的唯一id
    private String title; // 文件名称
    private String filePath;
    private String fileName;
    private String saveTime; // 保存的时间
    private String recordTime; // 录制的时间
    private String fileSize; // 文件大小
    private String thumbImg; // 缩略图
    private long duration; // 录音的时长
    private boolean pinned; // 是否置顶
    private boolean favorite; // 是否收藏
    private boolean selected; // 是否被选择
    private int sortIndex; // 排序的序号
    private int trackIndex; // 曲目下标
    /**
     * Realm does not store this field, yet it is written to and read from the parcel. It survives
     * a Parcel round trip but not a reload from the database.
     */
    @Ignore
    private long playPosition; // 播放位置，不存入数据库
    private boolean locked; // 是否处于锁定状态
    private int repeatCount; // 单曲循环播放重复的次数

    public SavedRecording() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both places together. Booleans travel as bytes, and any nonzero byte means
     * true.
     */
    protected SavedRecording(Parcel in) {
        i(in.readString());
        j(in.readString());
        k(in.readString());
        l(in.readString());
        m(in.readString());
        n(in.readString());
        // These boolean overloads set favorite, selected and pinned, matching the u, v, w order
        // written out.
        e(in.readByte() != 0);
        f(in.readByte() != 0);
        g(in.readByte() != 0);
        o(in.readString());
        p(in.readString());
        c(in.readLong());
        playPosition = in.readLong();
        // e(int) and f(int) set trackIndex and repeatCount. The boolean overloads with the same
        // names set other fields, so the argument type decides the target.
        d(in.readInt());
        e(in.readInt());
        h(in.readByte() != 0);
        f(in.readInt());
    }

    public static final Creator<SavedRecording> CREATOR = new Creator<SavedRecording>() {
        @Override
        public SavedRecording createFromParcel(Parcel in) {
            return new SavedRecording(in);
        }

        @Override
        public SavedRecording[] newArray(int size) {
            return new SavedRecording[size];
        }
    };

    public int getVideoWidth() {
        return A();
    }

    public void setVideoWidth(int width) {
        d(width);
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public void setThumbImg(String thumbImg) {
        p(thumbImg);
    }

    public void setLocked(boolean locked) {
        h(locked);
    }


    public int getVideoHeight() {
        return B();
    }

    public void setVideoHeight(int height) {
        e(height);
    }

    public void setDuration(long duration) {
        c(duration);
    }

    public void setFileSize(String fileSize) {
        o(fileSize);
    }

    @Override
    public int getItemType() {
        return 0;
    }

    public void setSelected(boolean selected) {
        f(selected);
    }

    /**
     * o() returns id, while o(String) below sets fileSize; p() and p(String) likewise touch
     * saveTime and thumbImg.
     */
    @Override
    public String o() {
        return id;
    }

    public long getDuration() {
        return z();
    }

    public void setRepeatCount(int repeatCount) {
        f(repeatCount);
    }

    public String getThumbImg() {
        return y();
    }

    public void setSaveTime(String saveTime) {
        j(saveTime);
    }

    public void setPinned(boolean pinned) {
        g(pinned);
    }

    public String getFileSize() {
        return x();
    }

    public void setRecordTime(String recordTime) {
        m(recordTime);
    }

    public void setFilePath(String filePath) {
        n(filePath);
    }

    public void setFavorite(boolean favorite) {
        e(favorite);
    }

    public String getFilePath() {
        return t();
    }

    public void setId(String id) {
        i(id);
    }

    public String getSaveTime() {
        return p();
    }

    public void setTitle(String title) {
        k(title);
    }

    public void setFileName(String fileName) {
        l(fileName);
    }

    public String getRecordTime() {
        return s();
    }

    public boolean isSelected() {
        return v();
    }

    public boolean isFavorite() {
        return u();
    }

    public String getId() {
        return o();
    }

    public String getTitle() {
        return q();
    }


    @Override
    public void i(String id) {
        this.id = id;
    }

    @Override
    public void j(String saveTime) {
        this.saveTime = saveTime;
    }

    @Override
    public void k(String title) {
        this.title = title;
    }

    @Override
    public void l(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void m(String recordTime) {
        this.recordTime = recordTime;
    }

    @Override
    public void n(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void o(String fileSize) {
        this.fileSize = fileSize;
    }


    @Override
    public String p() {
        return saveTime;
    }

    @Override
    public void p(String thumbImg) {
        this.thumbImg = thumbImg;
    }

    @Override
    public String q() {
        return title;
    }

    @Override
    public String r() {
        return fileName;
    }

    @Override
    public String s() {
        return recordTime;
    }


    @Override
    public String t() {
        return filePath;
    }

    @Override
    public String toString() {
        return "[" + "id=" + o() + "," + "title=" + q() + "," + "saveTime=" + p() + "," + "filePath=" + t() + "," + "recordTime=" + s() + "," + "fileSize=" + x() + "," + "thumbImg=" + y() + "]";
    }

    @Override
    public boolean u() {
        return favorite;
    }

    @Override
    public boolean v() {
        return selected;
    }

    @Override
    public boolean w() {
        return pinned;
    }

    @Override
    public String x() {
        return fileSize;
    }

    @Override
    public String y() {
        return thumbImg;
    }

    @Override
    public long z() {
        return duration;
    }


    @Override
    public void c(long duration) {
        this.duration = duration;
    }

    @Override
    public void g(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public void e(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public void f(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int A() {
        return sortIndex;
    }

    @Override
    public void d(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public int B() {
        return trackIndex;
    }

    @Override
    public void e(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    @Override
    public boolean C() {
        return locked;
    }

    @Override
    public void h(boolean locked) {
        this.locked = locked;
    }

    @Override
    public int D() {
        return repeatCount;
    }

    @Override
    public void f(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * A stored 0 means unset and plays once. Other values, including negatives, are returned as
     * stored, e.g. 3 stays 3.
     */
    public int getEffectiveRepeatCount() {
        return D() == 0 ? 1 : D(); // 未设置重复次数时按1次计算
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor field for field; playPosition is included even
     * though Realm does not store it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(o());
        dest.writeString(p());
        dest.writeString(q());
        dest.writeString(r());
        dest.writeString(s());
        dest.writeString(t());
        dest.writeByte((byte) (u() ? 1 : 0));
        dest.writeByte((byte) (v() ? 1 : 0));
        dest.writeByte((byte) (w() ? 1 : 0));
        dest.writeString(x());
        dest.writeString(y());
        dest.writeLong(z());
        dest.writeLong(playPosition);
        dest.writeInt(A());
        dest.writeInt(B());
        dest.writeByte((byte) (C() ? 1 : 0));
        dest.writeInt(D());
    }
}
