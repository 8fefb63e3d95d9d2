/*
 * Recorder exception for a buffer size failure, with the size appended to its message.
 */
package com.galsavan.superrecord.media.recorder.exception;

public class RecorderGetBufferSizeException extends RecorderException {
    public RecorderGetBufferSizeException(int bufferSize) {
        super("recorder get buffer size error " + bufferSize);
    }
}
