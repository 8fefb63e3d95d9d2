// Stand-in for FFmpegAndroid's load-binary response handler (com.github.hiteshsondhi88.libffmpeg.i),
// written from its callers: callers override only what they need.
package com.github.hiteshsondhi88.libffmpeg;

public class i {

    /** Called when an ffmpeg executable was found. */
    public void b() {
    }

    /** Called when no ffmpeg executable was found. */
    public void c() {
    }
}
