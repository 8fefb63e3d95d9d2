package com.galsavan.superrecord.callback;

/**
 * Receives progress (percent and text), the output path and error text as separate calls.
 */
public interface MessageListener {
    void onProgress(int percent, String message);
    void onMessage(String outputPath);
    void onError(String error);
}
