// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player): plain stand-in for a native
// player; the app plays through android.media.MediaPlayer, so there is no native profiler to end.
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {

    public static void native_profileEnd() {
    }
}
