package com.galsavan.superrecord.view.thumbnail;

/**
 * One cell of the preview strip. Type 2 is a blank head or tail placeholder; other cells show the
 * frame of path at position (ms), drawn width x height pixels.
 */
public class ThumbnailModel {

    private int type;
    private int width;
    private int height;
    private String path;
    private long position;

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public long getPosition() {
        return position;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
