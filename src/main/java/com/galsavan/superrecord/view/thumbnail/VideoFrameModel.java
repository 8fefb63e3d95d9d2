package com.galsavan.superrecord.view.thumbnail;

/**
 * One frame image extracted by ExtractThumbThread: the jpg path and its position in the video (ms).
 */
public class VideoFrameModel {
    public String path;
    public long time;
}
