package com.galsavan.superrecord.bean;

/**
 * A music file of the device as FileUtils.getMusicList reads it: duration in ms, size in bytes.
 */
public class MusicModel {

    private String name;
    private String path;
    private long duration;
    private long size;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
