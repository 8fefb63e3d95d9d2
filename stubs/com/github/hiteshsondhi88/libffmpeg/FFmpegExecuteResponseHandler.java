// Stand-in for FFmpegAndroid's execute response handler
// (com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler), written from its callers. Every
// method is called on the main thread by FFmpeg.execute(String[], FFmpegExecuteResponseHandler).
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {

    /** Called with the whole output when ffmpeg exits with 0. */
    void onSuccess(String output);

    /** Called before ffmpeg starts. */
    void onStart();

    /** Called with each output line (stderr merged into stdout). */
    void onProgress(String line);

    /** Called last, after onSuccess(String) or onFailure(String). */
    void onFinish();

    /** Called with the whole output when ffmpeg cannot start or exits with another code. */
    void onFailure(String output);
}
