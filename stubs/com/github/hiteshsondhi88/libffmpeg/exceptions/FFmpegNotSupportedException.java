// Stand-in for FFmpegAndroid's FFmpegNotSupportedException (com.github.hiteshsondhi88.libffmpeg):
// thrown by FFmpeg.loadBinary(LoadBinaryResponseHandler) when ffmpeg cannot be run on this machine.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
