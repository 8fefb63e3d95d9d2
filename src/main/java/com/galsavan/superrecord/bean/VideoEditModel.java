package com.galsavan.superrecord.bean;

/**
 * One frame image extracted by ClipThread: the jpg path and its position in the video (ms).
 */
public class VideoEditModel {
    public String path;
    public long time;
}
