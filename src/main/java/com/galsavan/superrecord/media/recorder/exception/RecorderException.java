/*
 * Unchecked base exception for recorder failures, carrying only a message.
 */
package com.galsavan.superrecord.media.recorder.exception;

public class RecorderException extends RuntimeException {
    public RecorderException(String msg) {
        super(msg);
    }
}
