// Stand-in for FFmpegAndroid's FFmpegCommandAlreadyRunningException (com.github.hiteshsondhi88.libffmpeg):
// thrown by FFmpeg.execute(String[], FFmpegExecuteResponseHandler) while another command is still running.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
