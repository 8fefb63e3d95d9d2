/*
 * Plays dubbing audio clips alongside an IjkVideoView preview, choosing the clip whose time range
 * covers the current video position. Video callbacks drive one shared MediaPlayer: a progress tick
 * starts a clip only when none is playing, while pause and complete stop the clip and restore full
 * video volume. No clip plays while recording is flagged or when no dubbings are set. The owner
 * must call release when finished, after which the player can no longer be used.
 */
package com.galsavan.superrecord.view;

import android.media.MediaPlayer;

import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.media.IjkVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPreviewCenter implements MediaPlayer.OnCompletionListener {

    private MediaPlayer mAudioPlayer;
    private List<DubbingAudioModel> mDubbings = new ArrayList<>();
    private boolean isPlayingAudio = false;
    private IjkVideoView mVideoView;
    private boolean hasDubbing = false;
    private boolean isRecording = false;


    public AudioPreviewCenter(IjkVideoView videoView) {
        mVideoView = videoView;
        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnCompletionListener(this);

    }


    /**
     * Pauses any current clip, then scans the dubbings in list order for the first whose range
     * strictly contains the position, so a position exactly on a start or end matches nothing. If
     * a clip is found, the player is reset and loaded, the volume is split between clip and video,
     * and playback starts asynchronously at the offset into the clip. isPlayingAudio is set first
     * so that progress ticks arriving in the meantime do not start a second search.
     */
    private synchronized void findSuitableAudioAndPlay(long currentPosition) {
        isPlayingAudio = true;
        pauseAudio();

        DubbingAudioModel result = null;
        for (DubbingAudioModel audio : mDubbings) {
            if (currentPosition > audio.getStartPosition() && currentPosition < audio.getEndPosition()) {
                result = audio;
                break;
            }
        }
        if (result == null) {
            isPlayingAudio = false;
            return;
        }

        try {
            mAudioPlayer.reset();
            mAudioPlayer.setDataSource(result.getPath());
            // The clip volume is halved and the video gets the rest; for example, a volume of 0.8
            // gives the clip 0.4 and the video 0.6.
            float maxVolume = result.getVolume() / 2F;
            mAudioPlayer.setVolume(maxVolume, maxVolume);
            mVideoView.setVolume(1f - maxVolume);
            mAudioPlayer.prepareAsync();
            // Offset into the clip: a position of 12000 with a clip that starts at 10000 seeks to
            // 2000 once the player is prepared.
            final int seekPosition = (int) (currentPosition - result.getStartPosition());
            mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mAudioPlayer.seekTo(seekPosition);
                    mAudioPlayer.start();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            isPlayingAudio = false;
        }
    }

    private void pauseAudio() {
        mVideoView.setVolume(1f);
        if (mAudioPlayer.isPlaying())
            mAudioPlayer.pause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isPlayingAudio = false;
        mVideoView.setVolume(1f);
    }


    public void onVideoComplete() {
        pauseAudio();
    }

    public void onVideoPause() {
        pauseAudio();
    }

    public void onVideoProgressUpdate(long currentPosition, long duration, int percentage) {
        // A clip that ends clears isPlayingAudio in onCompletion, so the next tick can pick up the
        // following clip.
        if (!isRecording && hasDubbing) {
            if (!isPlayingAudio)
                findSuitableAudioAndPlay(currentPosition);
        }
    }

    public void onVideoStart() {
        if (!isRecording && hasDubbing) {
            findSuitableAudioAndPlay(mVideoView.getCurrentPosition());
        }
    }

    /**
     * An empty or null list turns dubbing off; the list is copied, so later changes to the
     * caller's list have no effect here.
     */
    public void setDubbings(List<DubbingAudioModel> dubbings) {
        mDubbings.clear();
        if (dubbings != null && !dubbings.isEmpty()) {
            hasDubbing = true;
            mDubbings.addAll(dubbings);
        } else
            hasDubbing = false;
    }

    public void startRecording() {
        isRecording = true;
    }

    public void stopRecording() {
        isRecording = false;
    }

    /**
     * Frees the clip player; the screen calls this when it is destroyed.
     */
    public void release() {
        mAudioPlayer.release();
    }
}
