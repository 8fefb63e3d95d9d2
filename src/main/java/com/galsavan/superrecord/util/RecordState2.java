package com.galsavan.superrecord.util;

/**
 * 录屏状态：0 空闲，1 录制中，2 暂停。
 * Only RecordVideoService moves the state; everything else reads it.
 */
public class RecordState2 {

    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PAUSED = 2;

    private static volatile int state = STATE_IDLE;

    public static void setState(int newState) {
        state = newState;
    }

    public static int getState() {
        return state;
    }

    public static boolean isIdle() {
        return state == STATE_IDLE;
    }

    public static boolean isRecording() {
        return state == STATE_RECORDING;
    }

    public static boolean isPaused() {
        return state == STATE_PAUSED;
    }
}
