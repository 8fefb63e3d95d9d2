/*
 * Wraps one android.media.MediaPlayer at a time: setVideoPath frees the old player and prepares a
 * new one asynchronously, and onPrepared then applies the queued seek and start. The drawing
 * surface and the player can appear in either order, so both the surface callbacks and openVideo
 * go through bindSurface. A main-thread Handler runs mStartTask and then the repeating
 * mProgressTask. Pause, completion, error and release cancel both tasks. The control layout
 * reports play clicks, seek-bar drags and time updates back through PlayOptionListener, so the
 * same start/pause/seekTo paths serve the UI and outside callers.
 */
package com.galsavan.superrecord.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.galsavan.superrecord.view.PlayVideoControlLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Video player view: an android.media.MediaPlayer drawing on a SurfaceView or TextureView, with a
 * PlayVideoControlLayout on top. start() before the player is prepared plays once it is. While
 * playing, progress is reported every PROGRESS_INTERVAL ms, and playback pauses at the end of the
 * interval given to setPlayInterval.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl,
        PlayVideoControlLayout.PlayOptionListener {

    /**
     * Values accepted by setRender; the default is the SurfaceView.
     */
    public static final int RENDER_SURFACE_VIEW = 1;
    public static final int RENDER_TEXTURE_VIEW = 2;

    /**
     * Delay in ms between progress reports. An interval end can be overshot by up to about this
     * much, e.g. an end of 5000 may pause near 5300, unless the control layout's time update
     * catches it first.
     */
    private static final int PROGRESS_INTERVAL = 300;

    private MediaPlayer mMediaPlayer;
    private String mVideoPath;
    /**
     * True from onPrepared until release or an error. Every MediaPlayer query is gated on it, so
     * none runs on a player that is still preparing or already freed.
     */
    private boolean isPrepared = false;
    /**
     * Set by start() and cleared by pause(), so a start asked for while preparing is not lost.
     */
    private boolean mTargetPlaying = false;
    /**
     * Position to seek to once prepared. 0 means none, which matches a fresh start at 0 anyway.
     */
    private int mSeekWhenPrepared = 0;
    private int mBufferPercentage = 0;
    /**
     * Kept so that each new player made by openVideo gets the same volume.
     */
    private float mVolume = 1f;
    /**
     * -1/-1 means no interval. Any check treats the interval as set only when end > start.
     */
    private long mIntervalStart = -1;
    private long mIntervalEnd = -1;
    /**
     * Remembers whether playback was running when a seek-bar drag began. It is needed because
     * pause() clears mTargetPlaying.
     */
    private boolean mResumeAfterSeek = false;

    private int mRender = RENDER_SURFACE_VIEW;
    /**
     * Every player type plays through android.media.MediaPlayer here; the type is only kept.
     */
    private int mPlayerType;
    private View mRenderView;
    /**
     * Only one of mSurfaceHolder (SurfaceView) and mSurface (TextureView) is set at a time,
     * because initRenderView clears both before creating the new view.
     */
    private SurfaceHolder mSurfaceHolder;
    private Surface mSurface;
    private int mVideoWidth;
    private int mVideoHeight;

    private PlayVideoControlLayout mControlLayout;
    private VideoStateListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted by start(), so onVideoStart arrives after the caller of start() has gone on, as with
     * a player that reports its start asynchronously.
     */
    private final Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
            // The player may have paused between the post and this run; then nothing is reported
            // and no progress loop starts.
            if (!isPlaying()) {
                return;
            }
            if (mListener != null) {
                mListener.onVideoStart();
            }
            // Starts the progress loop at once, without waiting one interval.
            mHandler.post(mProgressTask);
        }
    };

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }
            long position = getCurrentPosition();
            long duration = getDuration();
            // The interval end is checked before reporting. If it pauses here, pause() has already
            // sent onVideoPause, and the loop stops.
            if (checkPlayInterval(position)) {
                return;
            }
            if (mListener != null) {
                // Percent is integer arithmetic on longs, e.g. 1500 ms of 6000 ms gives 25. A
                // duration of 0 gives 0 instead of dividing by zero.
                mListener.onVideoProgress(position, duration, duration > 0 ? (int) (position * 100 / duration) : 0);
            }
            // The loop reschedules itself and ends only when playback stops or cancelPlaybackTasks
            // removes it.
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public interface VideoStateListener {
        void onVideoPrepared();

        void onVideoStart();

        void onVideoPause();

        void onVideoComplete();

        void onVideoProgress(long position, long duration, int percent);

        /**
         * Default no-ops, so listeners need to implement only the four core events.
         */
        default void onVideoStopped() {
        }

        default void onVideoError() {
        }
    }

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The render view is added first, then the control layout is appended, so the controls
        // draw on top.
        initRenderView();
        mControlLayout = new PlayVideoControlLayout(context);
        mControlLayout.setMediaPlayerCallback(this);
        mControlLayout.setPlayOptionListener(this);
        addView(mControlLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 1 draws on a SurfaceView, 2 on a TextureView; other values keep the current view.
     */
    public void setRender(int render) {
        // && binds tighter than ||, so this returns for a value other than 1 or 2, or for the type
        // already in use.
        if (render != RENDER_SURFACE_VIEW && render != RENDER_TEXTURE_VIEW || render == mRender) {
            return;
        }
        mRender = render;
        if (mRenderView != null) {
            removeView(mRenderView);
        }
        initRenderView();
    }

    public void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    private void initRenderView() {
        // Clearing both and calling bindSurface detaches the player from the old surface. It has
        // no display until the new view's surface callback binds one.
        mSurfaceHolder = null;
        mSurface = null;
        bindSurface();
        if (mRender == RENDER_TEXTURE_VIEW) {
            TextureView textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                // Each TextureView listener owns the Surface it made, so it can release that
                // Surface when its texture goes away.
                private Surface surface;

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    surface = new Surface(surfaceTexture);
                    mSurface = surface;
                    bindSurface();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // The identity check stops a late callback from a replaced render view from
                    // unbinding the current view's surface.
                    if (mSurface == surface) {
                        mSurface = null;
                        bindSurface();
                    }
                    if (surface != null) {
                        surface.release();
                    }
                    // Returning true lets TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }
            });
            mRenderView = textureView;
        } else {
            SurfaceView surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mSurfaceHolder = holder;
                    bindSurface();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Same guard as for the TextureView: only the holder currently in use is
                    // cleared.
                    if (mSurfaceHolder == holder) {
                        mSurfaceHolder = null;
                        bindSurface();
                    }
                }
            });
            mRenderView = surfaceView;
        }
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // Index 0 keeps the render view under the control layout.
        addView(mRenderView, 0, lp);
        fitRenderView();
    }

    private void bindSurface() {
        // Without a player this does nothing; openVideo calls it again once a player exists.
        if (mMediaPlayer == null) {
            return;
        }
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        } else {
            // With neither a holder nor a surface, this passes null and detaches the player from
            // any display.
            mMediaPlayer.setSurface(mSurface);
        }
    }

    /**
     * Sizes the render view to the largest box of the video's aspect ratio that fits this view.
     */
    private void fitRenderView() {
        // Does nothing until both the video size and this view's size are known. onPrepared, the
        // size-change listener and onSizeChanged each try again.
        if (mRenderView == null || mVideoWidth <= 0 || mVideoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Example: view 1080x1920, video 1920x1080 gives scale min(0.5625, 1.78) = 0.5625, so
        // 1080x608, centred with bands above and below.
        float scale = Math.min(getWidth() / (float) mVideoWidth, getHeight() / (float) mVideoHeight);
        LayoutParams lp = (LayoutParams) mRenderView.getLayoutParams();
        lp.width = Math.round(mVideoWidth * scale);
        lp.height = Math.round(mVideoHeight * scale);
        mRenderView.setLayoutParams(lp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted, so the new layout params are applied after the current layout pass instead of
        // during it.
        post(this::fitRenderView);
    }

    /**
     * Opens path; a play interval set for the previous video no longer applies.
     */
    public void setVideoPath(String path) {
        mVideoPath = path;
        // A seek queued for the previous video must not land on the new one.
        mSeekWhenPrepared = 0;
        mIntervalStart = -1;
        mIntervalEnd = -1;
        openVideo();
    }

    private void openVideo() {
        // release(false) keeps mTargetPlaying, so a video that was playing, or was asked to play,
        // makes the new one start once it is prepared.
        release(false);
        // An empty path leaves no player. Later calls then only record requests or return 0.
        if (TextUtils.isEmpty(mVideoPath)) {
            return;
        }
        mMediaPlayer = new MediaPlayer();
        // All listeners are set before prepareAsync, so no early callback is missed.
        mMediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mMediaPlayer.setOnCompletionListener(mp -> onCompletion());
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> onError());
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> mBufferPercentage = percent);
        mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            fitRenderView();
        });
        try {
            mMediaPlayer.setDataSource(mVideoPath);
            // Binds a surface that already exists. If none exists yet, the surface callback binds
            // it later.
            bindSurface();
            mMediaPlayer.setVolume(mVolume, mVolume);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            // A synchronous failure goes through the same onError path as an asynchronous one, so
            // the listener sees both alike.
            onError();
        }
    }

    private void onPrepared() {
        isPrepared = true;
        // The size is read here as well as in the size-change listener, so the view can be fitted
        // as soon as the player is ready.
        mVideoWidth = mMediaPlayer.getVideoWidth();
        mVideoHeight = mMediaPlayer.getVideoHeight();
        fitRenderView();
        mControlLayout.setVideoInfo(0, getDuration());
        if (mListener != null) {
            mListener.onVideoPrepared();
        }
        // Seek before start, so playback begins at the queued position.
        if (mSeekWhenPrepared != 0) {
            seekTo(mSeekWhenPrepared);
        }
        // start() runs again, and this time passes its isPrepared check.
        if (mTargetPlaying) {
            start();
        }
    }

    private void onCompletion() {
        // Clears the start request, so the finished video is not restarted by a later prepare.
        mTargetPlaying = false;
        cancelPlaybackTasks();
        mControlLayout.onVideoComplete();
        if (mListener != null) {
            mListener.onVideoComplete();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private boolean onError() {
        // After an error the view counts as unprepared: queries return 0 and start only records a
        // request until setVideoPath opens the file again.
        isPrepared = false;
        mTargetPlaying = false;
        cancelPlaybackTasks();
        mControlLayout.onVideoPause();
        if (mListener != null) {
            mListener.onVideoError();
        }
        return true;
    }

    /**
     * Pauses once position reaches the end of the play interval; returns true if it did.
     */
    private boolean checkPlayInterval(long position) {
        // Example: interval 2000 to 5000, position 5100 while playing leads to pause and true.
        // With end <= start, including -1/-1, it never pauses.
        if (mIntervalEnd > mIntervalStart && position >= mIntervalEnd && isPlaying()) {
            pause();
            return true;
        }
        return false;
    }

    /**
     * Keeps playback inside [startMs, endMs]: a start outside it begins at startMs, and playback
     * pauses at endMs.
     */
    public void setPlayInterval(long startMs, long endMs) {
        mIntervalStart = startMs;
        mIntervalEnd = endMs;
    }

    public void setVideoStateListener(VideoStateListener listener) {
        mListener = listener;
    }

    public void setShowPlayBtn(boolean show) {
        mControlLayout.setShowPlayBtn(show);
    }

    public void setShowPlayOption(boolean show) {
        mControlLayout.setShowPlayOption(show);
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void start() {
        mTargetPlaying = true;
        // When not yet prepared, the request stays in mTargetPlaying and onPrepared calls start
        // again. When already playing, nothing changes.
        if (!isPrepared || mMediaPlayer.isPlaying()) {
            return;
        }
        if (mIntervalEnd > mIntervalStart) {
            int position = mMediaPlayer.getCurrentPosition();
            // Example: interval 2000 to 5000, paused at its end, 5000: play seeks back to 2000 and
            // replays the interval. At 3000 it simply continues.
            if (position < mIntervalStart || position >= mIntervalEnd) {
                mMediaPlayer.seekTo((int) mIntervalStart);
            }
        }
        mMediaPlayer.start();
        mControlLayout.onVideoStart();
        // Cancelled before posting, so repeated starts leave only one task chain running.
        cancelPlaybackTasks();
        mHandler.post(mStartTask);
    }

    private void cancelPlaybackTasks() {
        mHandler.removeCallbacks(mStartTask);
        mHandler.removeCallbacks(mProgressTask);
    }

    /**
     * Reports onVideoPause only when playback really stops here, so a listener that pauses again
     * from onVideoPause gets no second call.
     */
    @Override
    public void pause() {
        // Cleared even when not playing, so pausing during preparation cancels a pending start.
        mTargetPlaying = false;
        if (!isPlaying()) {
            return;
        }
        mMediaPlayer.pause();
        cancelPlaybackTasks();
        mControlLayout.onVideoPause();
        if (mListener != null) {
            mListener.onVideoPause();
        }
    }

    @Override
    public void seekTo(int position) {
        if (isPrepared) {
            mMediaPlayer.seekTo(position);
            // The queued position is cleared once used, so a later onPrepared does not seek again.
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = position;
        }
    }

    @Override
    public boolean isPlaying() {
        // isPrepared is false whenever mMediaPlayer is null, so this never touches a freed player.
        return isPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return isPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return isPrepared ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // 0 when no player exists.
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    public void stopPlayback() {
        if (mMediaPlayer == null) {
            return;
        }
        // Only a prepared player is stopped. release frees it in every case and clears the start
        // request.
        if (isPrepared) {
            mMediaPlayer.stop();
        }
        release(true);
        if (mListener != null) {
            mListener.onVideoStopped();
        }
    }

    /**
     * Frees the player. The path stays, so setVideoPath is needed to play again.
     */
    public void release(boolean clearTargetState) {
        cancelPlaybackTasks();
        if (clearTargetState) {
            mTargetPlaying = false;
        }
        if (mMediaPlayer != null) {
            // reset comes before release; mMediaPlayer is nulled so later calls see no player.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The control layout is put in its paused state, whatever the player was doing.
        isPrepared = false;
        mBufferPercentage = 0;
        mControlLayout.onVideoPause();
    }

    /**
     * One video track (if the file has one) and one audio track, whose info is "none" when the
     * file has no sound. An unreadable file gives an empty array.
     */
    public ITrackInfo[] getTrackInfo() {
        // Video track first, then audio. Example video info: the container mime type followed by
        // ", 1920x1080". Both entries carry the same container mime type.
        List<ITrackInfo> tracks = new ArrayList<>();
        if (TextUtils.isEmpty(mVideoPath)) {
            return new ITrackInfo[0];
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mVideoPath);
            String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                tracks.add(new TrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO,
                        width != null && height != null ? mimeType + ", " + width + "x" + height : mimeType));
            }
            boolean hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            tracks.add(new TrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, hasAudio ? mimeType : "none"));
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // release declares IOException; it is caught here so it cannot replace the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tracks.toArray(new ITrackInfo[0]);
    }

    @Override
    public void onProgressChanged(long currentPosition) {
        // A seek-bar drag maps straight to seekTo. Before preparation, the position is queued.
        seekTo((int) currentPosition);
    }

    @Override
    public void onClickFullscreen(boolean isFullscreen) {
        // No screen of the app switches to full screen; the button only changes its own state.
    }

    @Override
    public void onClickPlay(boolean isPlay) {
        if (isPlay) {
            start();
        } else {
            pause();
        }
    }

    @Override
    public void onVideoTimeUpdate(long currentPosition, long totalDuration, int seekProgress) {
        // A second interval check, driven by the control layout's own time updates.
        checkPlayInterval(currentPosition);
    }

    @Override
    public void onStartTrackingTouch() {
        // Playback is paused while the bar is dragged; onStopTrackingTouch resumes only if it was
        // playing before the drag.
        mResumeAfterSeek = isPlaying();
        pause();
    }

    @Override
    public void onStopTrackingTouch() {
        if (mResumeAfterSeek) {
            start();
        }
    }

    /**
     * Carries only a track type and an inline description; nothing else is read from the file.
     */
    private static class TrackInfo implements ITrackInfo {
        private final int trackType;
        private final String infoInline;

        TrackInfo(int trackType, String infoInline) {
            this.trackType = trackType;
            this.infoInline = infoInline;
        }

        @Override
        public int getTrackType() {
            return trackType;
        }

        @Override
        public String getInfoInline() {
            return infoInline;
        }
    }
}
