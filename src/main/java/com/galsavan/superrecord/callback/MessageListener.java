package com.galsavan.superrecord.callback;

/**
 * Receives coded messages, plain text messages and error text as separate calls.
 */
public interface MessageListener {
    void onMessageCode(int code, String str);
    void onMessage(String s);
    void onError(String s);
}
