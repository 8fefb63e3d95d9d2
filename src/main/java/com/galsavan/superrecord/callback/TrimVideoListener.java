package com.galsavan.superrecord.callback;

/**
 * Callbacks of the video trim panel (VideoCutView); times, positions and ranges arrive as longs.
 */
public interface TrimVideoListener {
    void onCancel();
    void onCoverSelected(long coverTime);
    void onCut(long start, long end);
    void onFullscreen(long start, long duration, int position);
    void onGif(long start, long end);
}
