// Stand-in for FFmpegAndroid's execute response handler (com.github.hiteshsondhi88.libffmpeg.e),
// written from its callers. Every method is called on the main thread by c.a(String[], e).
package com.github.hiteshsondhi88.libffmpeg;

public interface e {

    /** Called with the whole output when ffmpeg exits with 0. */
    void a(String output);

    /** Called before ffmpeg starts. */
    void a();

    /** Called with each output line (stderr merged into stdout). */
    void b(String line);

    /** Called last, after a(String) or c(String). */
    void b();

    /** Called with the whole output when ffmpeg cannot start or exits with another code. */
    void c(String output);
}
