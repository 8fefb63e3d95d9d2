/*
 * Holds one audio block of a dubbing track: its file path, on-screen width and x offset, start and
 * end positions, volume and running duration. Blocks sort by start position through compareTo, and
 * the duration can be set outright or built up in steps with addDuration.
 */
package com.galsavan.superrecord.bean;

import android.support.annotation.NonNull;

public class DubbingAudioModel implements Comparable<DubbingAudioModel> {

    private String path;
    private int width; // 音频块的宽度
    private long startPosition; // 音块的起始位置
    private long endPosition; // 音块的结束位置
    /**
     * Starts at full scale 1.0 until setVolume changes it.
     */
    private float volume = 1.f; // 音量大小
    // 音频块的时长
    private float duration;
    private float startX;


    /**
     * Adds to the running total rather than replacing it, so 1.5 then 2.0 gives 3.5; setDuration
     * replaces the total.
     */
    public void addDuration(float duration) {
        this.duration += duration; // 累积时长
    }

    /**
     * Orders by startPosition alone, so blocks starting at 500 and 200 sort as 200 then 500, and
     * two blocks with the same start compare equal whatever their other fields hold.
     */
    @Override
    public int compareTo(@NonNull DubbingAudioModel model) {
        // 根据起始位置排序
        if (model.getStartPosition() == startPosition) {
            return 0;
        }
        return startPosition > model.getStartPosition() ? 1 : -1;
    }


    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public float getVolume() {
        return volume;
    }

    public float getDuration() {
        return duration;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
}
