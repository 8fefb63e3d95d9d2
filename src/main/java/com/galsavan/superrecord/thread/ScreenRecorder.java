/*
 * Records the screen and the microphone into one MP4 file on its own thread. run builds an H.264
 * encoder whose input Surface receives a virtual display of the MediaProjection. It also builds an
 * AAC encoder fed from a mono 44.1 kHz AudioRecord, and a MediaMuxer at outputPath. recordLoop
 * drains video and feeds mic PCM on this thread, while AudioDrainThread drains encoded audio. Both
 * go through the synchronized addTrack and writeSample, which share the track indices,
 * muxerStarted and the last timestamps. requestStop sets a flag that both loops poll; run then
 * joins the audio thread, releases everything and saves a cover frame.
 */
package com.galsavan.superrecord.thread;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.util.BitmapUtil;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.RecordState;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(16)
public class ScreenRecorder extends Thread{
    /**
     * Bits per second for the AAC encoder; the field is shared by every instance and read in
     * prepareEncoders.
     */
    private static int audioBitrate = 64000;
    private int width;
    private int height;
    private int bitrate;
    private int densityDpi;
    private String outputPath;
    /**
     * -1 means the track has not been added to the muxer yet; addTrack and writeSample test both
     * indices against -1.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    private MediaProjection mediaProjection;

    private MediaCodec videoEncoder;
    private AudioRecord audioRecord;
    private MediaCodec audioEncoder;
    private MediaMuxer muxer;

    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Set only in addTrack, when the second track is added; releaseResources calls muxer.stop only
     * when it is true.
     */
    private boolean muxerStarted = false;
    /**
     * Highest presentation times already written for each track, in microseconds; reset to 0 in
     * run and compared in acceptTimestamp.
     */
    private long lastVideoPts = 0;
    private long lastAudioPts = 0;

    private Thread audioThread;
    private VirtualDisplay virtualDisplay;
    /**
     * Buffer arrays from the older getInputBuffers/getOutputBuffers calls; audioInputBuffers is
     * used on every API level, while the two output arrays are read only below Lollipop.
     */
    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    private ByteBuffer[] videoOutputBuffers;
    /**
     * Created by the video encoder in prepareEncoders and handed to createVirtualDisplay in run,
     * so the display draws straight into the encoder.
     */
    private Surface inputSurface;

    /**
     * Polled by both drain loops on different threads; requestStop and run's finally block set it.
     */
    private AtomicBoolean stopRequested = new AtomicBoolean(false);

     /**
      * Only stores the settings; the encoders, muxer and display are created later, in run on the
      * new thread.
      */
     public ScreenRecorder(int width,int height,int bitrate,int dpi,MediaProjection mp,String outputPath){
         super("ContentValues");
         this.width = width;
         this.height = height;
         this.bitrate = bitrate;
         this.densityDpi = dpi;
         this.mediaProjection = mp;
         this.outputPath = outputPath;
     }




    //添加track,音视频track都添加后才开始合并
    private synchronized void addTrack(MediaFormat format, boolean isVideo) {
        // Both drain threads call this once, on their encoder's format change, and a third call
        // throws. The muxer starts only when the second of the two tracks is added, in whichever
        // order they arrive. It and writeSample hold this object's lock, so the two threads never
        // use the muxer at once.
        if (audioTrackIndex != -1 && videoTrackIndex != -1) {
            throw new RuntimeException("already add all tracks");
        }
        int track = muxer.addTrack(format);
        if (isVideo) {
            // The output format reported by the encoder overwrites the one built in
            // prepareEncoders, and that reported format is what the muxer receives for the track.
            videoFormat = format;
            videoTrackIndex = track;
            if (audioTrackIndex == -1) {
                return;
            }
        } else {
            audioFormat = format;
            audioTrackIndex = track;
            if (videoTrackIndex == -1) {
                return;
            }
        }
        //开始合并
        muxer.start();
        muxerStarted = true;
    }
    //写入编码数据,缓存区有数据立马写入文件
    private synchronized void writeSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        // Until both tracks exist, every sample is dropped rather than queued, so the file begins
        // only once the video and audio formats have both arrived.
        if (audioTrackIndex != -1 && videoTrackIndex != -1) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                //对于配置信息，AddTrack时已设置, do nothing
            } else if (bufferInfo.size != 0) {
                if (!muxerStarted) {
                    return;
                }
                // A sample earlier than the last one written on its track is skipped: after audio
                // at 1000 us, audio at 900 is dropped, but another at 1000 is kept.
                if (!acceptTimestamp(bufferInfo.presentationTimeUs, isVideo)) {
                    return;
                }
                // Narrows the buffer to this sample's bytes; offset 0 and size 512 give position 0
                // and limit 512.
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData((isVideo) ? videoTrackIndex : audioTrackIndex, encodedData, bufferInfo);
            }
        }
    }

    /**
     * Returns true and records pts when it is not below the track's last accepted value; it is
     * called only under writeSample's lock, so the two threads never update these fields at once.
     */
    private boolean acceptTimestamp(long pts, boolean video) {
        if (video) {
            if (pts < lastVideoPts) {
                return false;
            }
            lastVideoPts = pts;
        } else {
            if (pts < lastAudioPts) {
                return false;
            }
            lastAudioPts = pts;
        }
        return true;
    }


    /**
     * 使用分帧剪辑来得到录屏截图
     */
    private void updateCover() {
        // Runs after the muxer is released, so the file is complete when the retriever reads it.
        // It reads RecordState.currentVideoPath, not outputPath, and does nothing unless that file
        // exists and has a saved record. A failure is printed, and the record keeps its old cover.
        MediaMetadataRetriever mmr = null;
        try {
            String localPath = RecordState.currentVideoPath;
            if (localPath == null) {
                return;
            }
            if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                SavedRecording savedRecording = VideoRecordUtils.findByFilePath(localPath);
                if (savedRecording == null) {
                    return;
                }
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(localPath);
                // A negative time lets the retriever pick a representative frame; the bitmap is
                // then saved as a JPEG in the image directory, named by the current milliseconds.
                Bitmap bitmap = mmr.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST);
                String thumbPath = BitmapUtil.saveBitmap(bitmap, FileUtils.getImageDir(), System.currentTimeMillis() + ".jpeg");
                savedRecording.setThumbImg(thumbPath);
                Log.d("ContentValues", "Record end-updateRecordCover:" + savedRecording.toString());
                // The record is saved again with its new thumbnail path.
                VideoRecordUtils.saveRecord(savedRecording);
            }
        }catch(Throwable th){
            th.printStackTrace();
        }finally {
            try {
                if (mmr != null) {
                    mmr.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始录屏和音频录制
     */
    private void recordLoop() {

        // Fetched once here for API levels below Lollipop, and refreshed whenever the encoder
        // reports INFO_OUTPUT_BUFFERS_CHANGED.
        videoOutputBuffers = videoEncoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = -1;
        // The audio drain thread starts before the microphone does, and audioInputBuffers is
        // fetched before the loop first uses it.
        audioThread = new AudioDrainThread();
        audioThread.start();
        audioRecord.startRecording();
        audioInputBuffers = audioEncoder.getInputBuffers();


        // Each pass waits up to 10 ms for encoded video and then up to 1 ms for a free audio input
        // buffer, so video draining and mic feeding alternate on this thread; the stop flag is
        // read only at the end of a pass.
        while (true) {
            //获取可用的输出MediaCodec#BufferInfo
            index = videoEncoder.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                //do nothing
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                videoOutputBuffers = videoEncoder.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Registers the video track with the format the encoder reports; the muxer starts
                // once audio has done the same.
                addTrack(videoEncoder.getOutputFormat(), true);
            } else if (index >= 0) {
                //取出可用的输出缓存中的数据
                ByteBuffer data;
                // From Lollipop on, the buffer is fetched per index; older levels use the array
                // kept in videoOutputBuffers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    data = videoEncoder.getOutputBuffer(index);
                } else {
                    data = videoOutputBuffers[index];
                }
                //缓冲区中数据的偏移
                data.position(info.offset);
                data.limit(info.offset + info.size);

                // writeSample may discard the sample, but the output buffer is released either way
                // so the encoder can reuse it.
                writeSample(data, info, true);
                //释放
                videoEncoder.releaseOutputBuffer(index, false);

            }
            //对音频数据进行编码操作
            int audioInputBufferIndex = audioEncoder.dequeueInputBuffer(1000);
            if (audioInputBufferIndex >= 0) {
                //索引有效,将麦克风数据读入编码器输入缓存中
                audioInputBuffers[audioInputBufferIndex].clear();
                // Reads at most 1024 bytes of 16-bit mono PCM, which is 512 samples, or about 11.6
                // ms of sound at 44.1 kHz.
                int inputLength = audioRecord.read(audioInputBuffers[audioInputBufferIndex], 1024);
                // System.nanoTime divided by 1000 gives the microseconds that queueInputBuffer
                // takes; the time is taken after the read returns.
                long pts = (System.nanoTime()) / 1000;
                // On an error code an empty buffer is still queued, so the dequeued index goes
                // back to the encoder.
                if (inputLength < 0) {
                    audioEncoder.queueInputBuffer(audioInputBufferIndex, 0, 0, pts, 0);
                } else {
                    audioEncoder.queueInputBuffer(audioInputBufferIndex, 0, inputLength, pts, 0);
                }
            }
            if (stopRequested.get()) {
                break;
            }

        }

    }

    /**
     * Configures and starts the H.264 encoder, then builds the AudioRecord and the AAC encoder;
     * the input Surface is created between configure and start, which is the order MediaCodec
     * needs for surface input.
     */
    private void prepareEncoders() throws IOException {
        videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        //设置颜色格式
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        //设置比特率,越大画质越好文件大
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        //帧率
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // A one-second key frame interval at 25 frames per second gives roughly one sync frame
        // every 25 frames.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        //1s
        videoEncoder = MediaCodec.createEncoderByType("video/avc");
        //获取到编码器,进行配置.不需要CryptoObject，传入Flags为MediaCodec#CONFIGURE_FLAG_ENCODE表明用作编码
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        //请求创建输入Surface,就是视频传到编码器中显示
        inputSurface = videoEncoder.createInputSurface();
        //视频编码器开始工作
        videoEncoder.start();
        Bundle parameters = new Bundle();
        //请求同步帧
        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        videoEncoder.setParameters(parameters);
        //音频编码器配置
        //获取音频最小缓冲区大小
        final int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Uses 25600 bytes unless the minimum is larger; a minimum of 30000 gives (29 + 1) × 1024
        // × 2 = 61440 bytes.
        final int bufferSize = 25 * 1024 < minBufferSize ? ((minBufferSize / 1024) + 1) * 1024 * 2 : 25 * 1024;
        //麦克风
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        //根据类型创建编码器
        audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
//        音频格式
        audioFormat = new MediaFormat();
        //编码为AAC_LC
        audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
//        比特率为64kb
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
//        采样率为44.1K
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
//        声道数为 单声道
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
//        配置编码器
        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The audio encoder runs from here, but the microphone starts only in recordLoop.
        audioEncoder.start();
    }

    /**
     * Each resource is released only if it was created, so a failure partway through
     * prepareEncoders still cleans up. The muxer is stopped only if it started, as stop throws
     * otherwise; other muxer errors are swallowed.
     */
    private void releaseResources() {
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        try {
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
                muxer = null;
            }
        }catch (Exception e){
            //略过
        }

    }

    /**
     * Drains encoded AAC on a second thread while recordLoop feeds the encoder's input; it adds
     * the audio track on the format change and passes other output to writeSample. run joins it
     * before releaseResources.
     */
    private class AudioDrainThread extends Thread {
        @Override
        public void run() {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Below Lollipop, the output array is fetched up front and refreshed on
            // INFO_OUTPUT_BUFFERS_CHANGED.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                audioOutputBuffers = audioEncoder.getOutputBuffers();
            }
            int outputBufferIndex = -1;
            while (true) {
                outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    audioOutputBuffers = audioEncoder.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    //Subsequent data will conform to new format.
                    addTrack(audioEncoder.getOutputFormat(), false);
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    //do nothing
                } else if (outputBufferIndex >= 0) {
                    // A buffer whose flags are exactly codec-config is released unwritten; any
                    // other flags go through writeSample, which also skips codec-config data.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        //配置,不用处理
                        audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    } else {
                        ByteBuffer data;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            data = audioEncoder.getOutputBuffer(outputBufferIndex);
                        } else {
                            data = audioOutputBuffers[outputBufferIndex];
                        }
                        writeSample(data, bufferInfo, false);
                        audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }
                // The stop flag is read once per pass, after a wait of at most 10 ms for output.
                if (stopRequested.get()) {
                    break;
                }
            }
        }
    }

    /**
     * Only sets the flag; both loops leave at the end of their current pass, and run's finally
     * block then releases everything and saves the cover. A caller that must wait for the finished
     * file can join this thread.
     */
    public final void requestStop() {
        stopRequested.set(true);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        try {
            // The IOException is rethrown unchecked so that the outer catch handles it, and
            // finally still releases whatever prepareEncoders created before failing.
            try {

                //准备编码器
                    prepareEncoders();
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }catch (IOException e){
                throw new RuntimeException(e);
            }
            lastAudioPts = 0;
            lastVideoPts = 0;
            //openGL Surface 是MediaCodec的一个输入Surface
            virtualDisplay = this.mediaProjection.createVirtualDisplay("ContentValues-display", this.width, this.height, this.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, inputSurface, null, null);
            recordLoop();
        } catch (Exception e) {
            //录制异常时直接进入释放流程
            e.printStackTrace();
        } finally {
            // The audio thread is stopped and waited for, so the encoder and muxer are not
            // released under it. Release must come before updateCover, so that the muxer has
            // finished writing the MP4.
            requestStop();
            // audioThread is still null when setup failed before recordLoop, so then there is
            // nothing to join.
            if (audioThread != null) {
                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            releaseResources();
            updateCover();
        }
    }
}
