// Stand-in for FFmpegAndroid's load-binary response handler
// (com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler), written from its callers: callers
// override only what they need.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    /** Called when an ffmpeg executable was found. */
    public void onSuccess() {
    }

    /** Called when no ffmpeg executable was found. */
    public void onFailure() {
    }
}
