package com.galsavan.superrecord.callback;

/**
 * Recording callbacks; elapsed, segment and range values all arrive as longs.
 */
public interface RecordListener {
    void onStart();
    void onElapsed(long l);
    void onSegment(long l, long l2);
    void onSegmentWithFlag(long l, long l2, int i);
    void onRange(long l, long l2);
}
