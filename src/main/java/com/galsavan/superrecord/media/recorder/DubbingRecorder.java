/*
 * start opens the microphone and the file on the calling thread and then hands both to a new
 * thread running writeAudio. That thread loops reading PCM into the file while its Recording flag
 * stays set. stop clears that flag and mRecording, which ends the loop. The worker then rewrites
 * the header with the final byte count, frees the microphone and file, and posts the result.
 * mRecordCallback is read only when the posted task runs, so a callback set after stop still
 * receives it.
 */
package com.galsavan.superrecord.media.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galsavan.superrecord.media.recorder.exception.RecorderException;
import com.galsavan.superrecord.media.recorder.exception.RecorderGetBufferSizeException;
import com.galsavan.superrecord.media.recorder.exception.RecorderReadException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone (44100 Hz, mono, 16-bit PCM) into a WAV file on a worker thread. The
 * header is written empty at start and filled in with the sizes when the recording stops. The
 * callback runs on the main thread with either an error or the result.
 */
public class DubbingRecorder {

    private static final String TAG = "DubbingRecorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * PCM data begins right after the header, at byte 44.
     */
    private static final int HEADER_SIZE = 44;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private RecordCallback mRecordCallback;
    /**
     * The running recording, or null. Each recording has its own flag, so a finishing worker never
     * touches the next one.
     */
    private volatile Recording mRecording;

    public interface RecordCallback {

        /**
         * Exactly one of throwable and result is non-null.
         */
        void onRecordFinished(Throwable throwable, RecordResult result);

        class RecordResult {
            private final String path;
            private final long duration;

            public RecordResult(String path, long duration) {
                this.path = path;
                this.duration = duration;
            }

            /**
             * The WAV file written.
             */
            public String getPath() {
                return path;
            }

            /**
             * Length of the recorded sound in ms.
             */
            public long getDuration() {
                return duration;
            }
        }
    }

    private static class Recording {
        volatile boolean running = true;
    }

    public void setRecordCallback(RecordCallback callback) {
        mRecordCallback = callback;
    }

    public boolean isRecording() {
        Recording recording = mRecording;
        return recording != null && recording.running;
    }

    /**
     * Returns false, writing nothing, when a recording is running, the microphone cannot be
     * opened or the file cannot be created.
     */
    public boolean start(String wavPath) {
        if (isRecording()) {
            return false;
        }
        // Negative error codes from getMinBufferSize are rejected here; the same size is used for
        // the record buffer and for each read.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        if (bufferSize <= 0) {
            Log.e(TAG, "start", new RecorderGetBufferSizeException(bufferSize));
            return false;
        }
        AudioRecord audioRecord = null;
        RandomAccessFile out = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            // A microphone that cannot be opened shows up as an uninitialized state, not as an
            // exception, so it is checked explicitly.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return false;
            }
            File parent = new File(wavPath).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new RandomAccessFile(wavPath, "rw");
            // Truncates any earlier file at this path, so old bytes do not trail the new data.
            out.setLength(0);
            // Reserves the 44 header bytes with sizes of 0, so audio is appended after them.
            writeWavHeader(out, 0);
            audioRecord.startRecording();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start", e);
            if (audioRecord != null) {
                audioRecord.release();
            }
            closeQuietly(out);
            return false;
        }
        // The Recording is created only after setup succeeds. Its flag belongs to this recording
        // alone, so a stop followed by a quick start does not disturb the old worker.
        Recording recording = new Recording();
        mRecording = recording;
        AudioRecord record = audioRecord;
        RandomAccessFile file = out;
        new Thread(() -> writeAudio(recording, record, file, wavPath, bufferSize), TAG).start();
        return true;
    }

    /**
     * Ends the running recording; the callback follows once the file is complete.
     */
    public void stop() {
        Recording recording = mRecording;
        if (recording != null) {
            // The worker ends after its current blocking read. Meanwhile isRecording is already
            // false, so a new start may begin while the old file is still being finished.
            recording.running = false;
            mRecording = null;
        }
    }

    private void writeAudio(Recording recording, AudioRecord audioRecord, RandomAccessFile out, String wavPath, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        long dataSize = 0;
        Throwable error = null;
        try {
            while (recording.running) {
                // Blocks until a buffer of audio is available; a negative return is an error code.
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new RecorderReadException(read);
                }
                out.write(buffer, 0, read);
                dataSize += read;
            }
            // Runs only after a normal stop. After an error the header keeps its sizes of 0.
            writeWavHeader(out, dataSize);
        } catch (IOException | RecorderException e) {
            error = e;
        } finally {
            // Also cleared when the loop ended by an error, so isRecording turns false.
            recording.running = false;
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop", e);
            }
            audioRecord.release();
            closeQuietly(out);
        }
        // Clears mRecording only if it still points to this recording, so a newer recording
        // started after stop is not dropped.
        if (mRecording == recording) {
            mRecording = null;
        }
        // The byte rate is 44100 * 1 * 16 / 8 = 88200 bytes per second, e.g. 441000 bytes give
        // 5000 ms. The multiplication is done in long.
        long duration = dataSize * 1000 / (SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8);
        // An effectively final copy of error, so the posted lambda can capture it.
        Throwable throwable = error;
        RecordCallback.RecordResult result = error == null ? new RecordCallback.RecordResult(wavPath, duration) : null;
        mMainHandler.post(() -> {
            if (mRecordCallback != null) {
                mRecordCallback.onRecordFinished(throwable, result);
            }
        });
    }

    /**
     * Writes the 44-byte PCM WAV header at the start of the file, little-endian.
     */
    private static void writeWavHeader(RandomAccessFile out, long dataSize) throws IOException {
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[HEADER_SIZE];
        putString(header, 0, "RIFF");
        // The RIFF chunk size is the file length minus 8, i.e. 36 header bytes after this field
        // plus the data, e.g. 441000 gives 441036.
        putInt(header, 4, (int) (36 + dataSize));
        putString(header, 8, "WAVE");
        putString(header, 12, "fmt ");
        // The fmt chunk is 16 bytes, and format tag 1 means uncompressed PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, CHANNELS);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        // Block align: 2 bytes per mono 16-bit frame.
        putShort(header, 32, CHANNELS * BITS_PER_SAMPLE / 8);
        putShort(header, 34, BITS_PER_SAMPLE);
        putString(header, 36, "data");
        putInt(header, 40, (int) dataSize);
        // The header goes back at offset 0, overwriting the placeholder without moving the data.
        out.seek(0);
        out.write(header);
    }

    private static void putString(byte[] header, int offset, String value) {
        for (int i = 0; i < value.length(); i++) {
            // Each char is stored as one byte, which fits the ASCII chunk tags written here.
            header[offset + i] = (byte) value.charAt(i);
        }
    }

    private static void putInt(byte[] header, int offset, int value) {
        // Little-endian, low byte first, e.g. 44100 = 0xAC44 is stored as 44 AC 00 00.
        header[offset] = (byte) value;
        header[offset + 1] = (byte) (value >> 8);
        header[offset + 2] = (byte) (value >> 16);
        header[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] header, int offset, int value) {
        header[offset] = (byte) value;
        header[offset + 1] = (byte) (value >> 8);
    }

    private static void closeQuietly(RandomAccessFile file) {
        if (file == null) {
            return;
        }
        try {
            file.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
    }
}
