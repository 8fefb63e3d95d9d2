/*
 * Keeps the screen-recording state in one static volatile int: setState writes it, while getState
 * and the three is-checks read it. Volatile makes each write visible to reads on other threads.
 * setState does not check its value.
 */
package com.galsavan.superrecord.util;

/**
 * 录屏状态：0 空闲，1 录制中，2 暂停。
 * Only RecordVideoService moves the state; everything else reads it.
 */
public class RecordStatus {

    public static final int IDLE = 0;
    public static final int RECORDING = 1;
    public static final int PAUSED = 2;

    private static volatile int state = IDLE;

    public static void setState(int newState) {
        state = newState;
    }

    public static int getState() {
        return state;
    }

    public static boolean isIdle() {
        return state == IDLE;
    }

    public static boolean isRecording() {
        return state == RECORDING;
    }

    public static boolean isPaused() {
        return state == PAUSED;
    }
}
