/*
 * Recorder exception for a read failure, with the error code appended to its message.
 */
package com.galsavan.superrecord.media.recorder.exception;

public class RecorderReadException extends RecorderException {
    public RecorderReadException(int errorCode) {
        super("recorder read error " + errorCode);
    }
}
