package com.galsavan.superrecord.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限工具类。
 * Not the overlay check, which is permission.PermissionUtils.
 */
public class PermissionUtils {

    private static final int SAMPLE_RATE = 44100;

    /**
     * True when the permission is not granted.
     */
    public static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 是否已获取摄像头权限，使用全局 Context。
     */
    public static boolean hasCameraPermission() {
        return hasPermission(AppContextHolder.getAppContext(), Manifest.permission.CAMERA);
    }

    /**
     * True when the permission is not granted.
     */
    public static boolean isPermissionDenied(Context context, String permission) {
        return lacksPermission(context, permission);
    }

    /**
     * 麦克风是否可用。
     * Starts a 44.1 kHz mono 16-bit AudioRecord and reads one buffer. Fails when the microphone
     * is held by another app or recording is not allowed. The recorder is always released.
     */
    public static boolean isAudioAvailable() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            return false;
        }
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return false;
            }
            byte[] buffer = new byte[bufferSize];
            int read = audioRecord.read(buffer, 0, bufferSize);
            return read > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        }
    }
}
