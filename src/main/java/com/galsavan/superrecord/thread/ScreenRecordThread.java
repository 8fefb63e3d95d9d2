package com.galsavan.superrecord.thread;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;

import com.galsavan.superrecord.util.RecordState;

/**
 * Records the screen into an MP4 at outputPath with a MediaRecorder: H.264 at the given size and
 * bit rate, 25 fps, drawn by a virtual display of the projection into the recorder's surface. The
 * microphone is recorded only while the voice switch (RecordState.voiceSetting) is on.
 */
public class ScreenRecordThread extends Thread {
    private int width;
    private int height;
    private int bitRate;
    private int dpi;
    private MediaProjection mediaProjection;
    private String outputPath;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private boolean stopped = false;

    public ScreenRecordThread(int width, int height, int bitRate, int dpi, MediaProjection mp, String outputPath) {
        super("ScreenRecordThread");
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.dpi = dpi;
        this.mediaProjection = mp;
        this.outputPath = outputPath;
    }

    @Override
    public synchronized void run() {
        // A stop that came before this thread ran leaves nothing to record.
        if (stopped) {
            return;
        }
        boolean withVoice = RecordState.voiceSetting;
        try {
            mediaRecorder = new MediaRecorder();
            if (withVoice) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (withVoice) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            mediaRecorder.setVideoFrameRate(25);
            mediaRecorder.prepare();
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecordThread-display", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
        } catch (Exception e) {
            //录制异常时直接释放
            e.printStackTrace();
            release();
        }
    }

    /**
     * Stops the recorder, which finishes the MP4, and releases it and the virtual display.
     */
    public synchronized void stopRecording() {
        stopped = true;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no frame was recorded; the file is then unusable.
                e.printStackTrace();
            }
        }
        release();
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }
}
