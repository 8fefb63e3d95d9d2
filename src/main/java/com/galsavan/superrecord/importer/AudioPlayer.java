/*
 * Plays one audio file at a time through a single MediaPlayer, remembering the last path started
 * so that playing the same path again toggles between stop and restart. Each new start releases
 * the old player and builds a fresh one, then loads, prepares synchronously, rewinds and starts
 * it; release drops the player and clears the remembered path.
 */
package com.galsavan.superrecord.importer;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {

    private MediaPlayer mediaPlayer;
    private float leftVolume;
    private float rightVolume;
    private boolean playing;
    private Context context;
    private String currentPath;

    public AudioPlayer(final Context context) {
        this.context = context;
        this.reset();
    }

    private void reset() {
        this.leftVolume = 1.0F;
        this.rightVolume = 1.0F;
        this.mediaPlayer = null;
        this.playing = false;
        this.currentPath = null;
    }

    public void stop() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            playing = false;
        }
    }

    /**
     * For the same path, a running player is stopped, and a stopped one restarts from zero without
     * touching currentPath. A new path, or no remembered path, falls through to the shared start
     * steps below and is then remembered.
     */
    public void play(String path,boolean isPlayer) throws IOException {
        if (currentPath==null){
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
        }else {
            if (currentPath.equals(path)){
                if (isPlaying()){
                    stop();
                }else {
                    // 每次播放时都创建新的MediaPlayer
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }
                return;
            }
            // 每次播放时都创建新的MediaPlayer
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
        }
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            // Set only after start succeeds; if setDataSource or prepare throws, currentPath keeps
            // the earlier path while mediaPlayer already holds the new player.
            currentPath=path;
    }

    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }
    public void release(){
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        reset();
    }
}
