/*
 * Describes a saved recording both as a Realm database object keyed by id and as a Parcelable, so
 * one class is stored and also passed between Android components. The public getters and setters
 * all call the realmGet$ and realmSet$ accessors, which are the only code reading or writing the
 * persisted fields. The Parcel constructor and writeToParcel carry the same seventeen values in
 * one fixed order, including playPosition, which Realm ignores and which therefore lives only in
 * memory and in parcels. The video width and height accessors reuse the sortIndex and trackIndex
 * columns, and getEffectiveRepeatCount turns an unset repeat count into one play.
 */
package com.galsavan.superrecord.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_galsavan_superrecord_bean_SavedRecordingRealmProxyInterface;

// 录制完成后保存的录音文件对应的实体类
public class SavedRecording extends RealmObject implements MultiItemEntity, com_galsavan_superrecord_bean_SavedRecordingRealmProxyInterface, Parcelable {
    /**
     * Realm primary key, so each stored recording needs its own id.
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
     * The Ignore annotation keeps this out of the database, so it exists only in memory and in
     * parcels and is never saved.
     */
    @Ignore
    private long playPosition; // 播放位置，不存入数据库
    private boolean locked; // 是否处于锁定状态
    /**
     * Zero means unset; getEffectiveRepeatCount reads it as one play.
     */
    private int repeatCount; // 单曲循环播放重复的次数

    public SavedRecording() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving, adding or removing one
     * read shifts every later value into the wrong field. Booleans come back from single bytes,
     * with any nonzero byte meaning true.
     */
    protected SavedRecording(Parcel in) {
        realmSet$id(in.readString());
        realmSet$saveTime(in.readString());
        realmSet$title(in.readString());
        realmSet$fileName(in.readString());
        realmSet$recordTime(in.readString());
        realmSet$filePath(in.readString());
        realmSet$favorite(in.readByte() != 0);
        realmSet$selected(in.readByte() != 0);
        realmSet$pinned(in.readByte() != 0);
        realmSet$fileSize(in.readString());
        realmSet$thumbImg(in.readString());
        realmSet$duration(in.readLong());
        // Assigned directly because playPosition has no Realm accessor.
        playPosition = in.readLong();
        realmSet$sortIndex(in.readInt());
        realmSet$trackIndex(in.readInt());
        realmSet$locked(in.readByte() != 0);
        realmSet$repeatCount(in.readInt());
    }

    /**
     * Parcelable needs this static CREATOR; createFromParcel hands off to the protected Parcel
     * constructor and newArray builds typed arrays of the given size.
     */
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

    /**
     * Width shares the sortIndex column, so setVideoWidth(1080) also makes the sort index 1080,
     * and changing the sort index changes the width.
     */
    public int getVideoWidth() {
        return realmGet$sortIndex();
    }

    public void setVideoWidth(int width) {
        realmSet$sortIndex(width);
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public void setThumbImg(String thumbImg) {
        realmSet$thumbImg(thumbImg);
    }

    public void setLocked(boolean locked) {
        realmSet$locked(locked);
    }


    /**
     * Height likewise shares the trackIndex column; writing either one overwrites the other.
     */
    public int getVideoHeight() {
        return realmGet$trackIndex();
    }

    public void setVideoHeight(int height) {
        realmSet$trackIndex(height);
    }

    public void setDuration(long duration) {
        realmSet$duration(duration);
    }

    public void setFileSize(String fileSize) {
        realmSet$fileSize(fileSize);
    }

    /**
     * Every recording reports item type 0, so a multi-item adapter gives them all one layout.
     */
    @Override
    public int getItemType() {
        return 0;
    }

    public void setSelected(boolean selected) {
        realmSet$selected(selected);
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    public long getDuration() {
        return realmGet$duration();
    }

    public void setRepeatCount(int repeatCount) {
        realmSet$repeatCount(repeatCount);
    }

    public String getThumbImg() {
        return realmGet$thumbImg();
    }

    public void setSaveTime(String saveTime) {
        realmSet$saveTime(saveTime);
    }

    public void setPinned(boolean pinned) {
        realmSet$pinned(pinned);
    }

    public String getFileSize() {
        return realmGet$fileSize();
    }

    public void setRecordTime(String recordTime) {
        realmSet$recordTime(recordTime);
    }

    public void setFilePath(String filePath) {
        realmSet$filePath(filePath);
    }

    public void setFavorite(boolean favorite) {
        realmSet$favorite(favorite);
    }

    public String getFilePath() {
        return realmGet$filePath();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getSaveTime() {
        return realmGet$saveTime();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setFileName(String fileName) {
        realmSet$fileName(fileName);
    }

    public String getRecordTime() {
        return realmGet$recordTime();
    }

    public boolean isSelected() {
        return realmGet$selected();
    }

    public boolean isFavorite() {
        return realmGet$favorite();
    }

    public String getId() {
        return realmGet$id();
    }

    public String getTitle() {
        return realmGet$title();
    }


    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$saveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void realmSet$recordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    @Override
    public void realmSet$filePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void realmSet$fileSize(String fileSize) {
        this.fileSize = fileSize;
    }


    @Override
    public String realmGet$saveTime() {
        return saveTime;
    }

    @Override
    public void realmSet$thumbImg(String thumbImg) {
        this.thumbImg = thumbImg;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public String realmGet$recordTime() {
        return recordTime;
    }


    @Override
    public String realmGet$filePath() {
        return filePath;
    }

    /**
     * Lists only the text fields; duration, flags, indexes and repeat count are left out.
     */
    @Override
    public String toString() {
        return "[" + "id=" + realmGet$id() + "," + "title=" + realmGet$title() + "," + "saveTime=" + realmGet$saveTime() + "," + "filePath=" + realmGet$filePath() + "," + "recordTime=" + realmGet$recordTime() + "," + "fileSize=" + realmGet$fileSize() + "," + "thumbImg=" + realmGet$thumbImg() + "]";
    }

    @Override
    public boolean realmGet$favorite() {
        return favorite;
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

    @Override
    public String realmGet$thumbImg() {
        return thumbImg;
    }

    @Override
    public long realmGet$duration() {
        return duration;
    }


    @Override
    public void realmSet$duration(long duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$pinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public void realmSet$favorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public void realmSet$selected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The sortIndex and trackIndex accessors also back the video width and height getters and
     * setters.
     */
    @Override
    public int realmGet$sortIndex() {
        return sortIndex;
    }

    @Override
    public void realmSet$sortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public int realmGet$trackIndex() {
        return trackIndex;
    }

    @Override
    public void realmSet$trackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    @Override
    public boolean realmGet$locked() {
        return locked;
    }

    @Override
    public void realmSet$locked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public int realmGet$repeatCount() {
        return repeatCount;
    }

    @Override
    public void realmSet$repeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Maps the unset value 0 to 1 and passes anything else through, so 0 gives 1 and 3 gives 3,
     * while a negative count comes back unchanged.
     */
    public int getEffectiveRepeatCount() {
        return realmGet$repeatCount() == 0 ? 1 : realmGet$repeatCount(); // 未设置重复次数时按1次计算
    }


    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field for field, since a parcel stores values
     * without names. Booleans go out as one byte, 1 for true and 0 for false, and null strings are
     * allowed because writeString accepts null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$id());
        dest.writeString(realmGet$saveTime());
        dest.writeString(realmGet$title());
        dest.writeString(realmGet$fileName());
        dest.writeString(realmGet$recordTime());
        dest.writeString(realmGet$filePath());
        dest.writeByte((byte) (realmGet$favorite() ? 1 : 0));
        dest.writeByte((byte) (realmGet$selected() ? 1 : 0));
        dest.writeByte((byte) (realmGet$pinned() ? 1 : 0));
        dest.writeString(realmGet$fileSize());
        dest.writeString(realmGet$thumbImg());
        dest.writeLong(realmGet$duration());
        // Written even though Realm does not store it, so a playback position survives being
        // passed in a parcel.
        dest.writeLong(playPosition);
        dest.writeInt(realmGet$sortIndex());
        dest.writeInt(realmGet$trackIndex());
        dest.writeByte((byte) (realmGet$locked() ? 1 : 0));
        dest.writeInt(realmGet$repeatCount());
    }
}
