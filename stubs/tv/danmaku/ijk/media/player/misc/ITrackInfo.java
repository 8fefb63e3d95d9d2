// Stand-in for ijkplayer's ITrackInfo (tv.danmaku.ijk.media.player.misc): one track of a media file.
// The type values are those of android.media.MediaPlayer.TrackInfo.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {

    int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;

    int getTrackType();

    /** A one-line description of the track. */
    String getInfoInline();
}
