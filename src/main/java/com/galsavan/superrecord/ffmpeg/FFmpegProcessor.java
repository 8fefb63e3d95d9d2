/*
 * Builds ffmpeg command lines as strings and runs them through one shared FFmpeg runner from the
 * libffmpeg library. getInstance lazily creates a single instance, and its constructor starts
 * loading the binary. Each public operation checks the load state, assembles the arguments and
 * splits them on single spaces, so paths must contain no spaces. It then passes the pieces with
 * the caller's handler to execute. The boolean result tells only whether a command was started;
 * progress and outcome arrive through the handler. convertToGif chains two commands, and the
 * second starts from the first's finish callback.
 */
package com.galsavan.superrecord.ffmpeg;

import android.text.TextUtils;
import android.util.Log;

import com.galsavan.superrecord.SuperRecordApplication;
import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class FFmpegProcessor {

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile FFmpegProcessor instance;
    private FFmpeg ffmpegRunner = null;
    /**
     * The field is static and starts at 0, and 0 counts as loaded. Only the failure callback (-1)
     * or an unsupported device (-2) changes it, so operations are allowed until a failure has been
     * reported.
     */
    private static int loadStatus;

    private FFmpegProcessor() {
        // The application context is used, so the singleton holds no activity.
        ffmpegRunner = FFmpeg.getInstance(SuperRecordApplication.getInstance());
        try {
            ffmpegRunner.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    loadStatus = -1;
                }
            });
        } catch (FFmpegNotSupportedException e) {
            loadStatus = -2;
            // Handle if FFmpeg is not supported by device
            e.printStackTrace();
        }
    }

    public static FFmpegProcessor getInstance() {
        if (instance == null) {
            synchronized (FFmpegProcessor.class) {
                if (instance == null) {
                    instance = new FFmpegProcessor();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when any audio track's inline description contains "none". A null or empty
     * array counts as not muted.
     */
    private boolean hasMutedAudioTrack(ITrackInfo[] trackInfos) {
        if (trackInfos == null || trackInfos.length == 0) {
            return false;
        }
        for (int i = 0; i < trackInfos.length; i++) {
            ITrackInfo trackInfo = trackInfos[i];
            if (trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                String info = trackInfo.getInfoInline();
                if (!TextUtils.isEmpty(info) && info.contains("none")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isLoaded() {
        return loadStatus == 0;
    }

    /**
     * 配音，支持多个音轨
     *
     * @param video         输入视频文件（含原声）
     * @param output        输出视频文件
     * @param videoVolume   视频原声音量 0 - 2.0
     * @param dubbingAudios 配音的音频文件列表
     */
    public boolean addDubbing(String video, String output, float videoVolume, List<DubbingAudioModel> dubbingAudios, FFmpegExecuteResponseHandler listener) {
        if (!isLoaded())
            return false;
        // Any volume outside 0 to 2 falls back to 1, so -0.5 and 3.0 both mix the original sound
        // at full level.
        float volume = videoVolume;
        if (volume < 0) {
            volume = 1;
        } else if (volume > 2) {
            volume = 1;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("-y");
        sb.append(" -i ");
        sb.append(video);
        // The list is sorted in place, so the caller's list order changes. The order follows
        // DubbingAudioModel's compareTo.
        Collections.sort(dubbingAudios);
        Iterator<DubbingAudioModel> iterator = dubbingAudios.iterator();

        // The input index starts at 1 because input 0 is the video. It only rises for files that
        // exist, so skipped files leave no gaps in the [n:a] labels.
        int inputNumber = 1;
        StringBuilder adelays = new StringBuilder(" -filter_complex [0:a]volume=").append(volume).append("[a0];");
        StringBuilder inputs = new StringBuilder("[a0]");
        while (iterator.hasNext()) {
            DubbingAudioModel dubbingAudioModel = iterator.next();
            if (!new File(dubbingAudioModel.getPath()).exists()) {
                continue;
            }
            sb.append(" -i ");
            sb.append(dubbingAudioModel.getPath());

            // A start position of 0 becomes a delay of 1, since ffmpeg's adelay reads its values
            // as milliseconds.
            long delay = 1;
            if (dubbingAudioModel.getStartPosition() != 0) {
                delay = dubbingAudioModel.getStartPosition();
            }
            String delayString = "delay" + inputNumber;
            // The same delay is given for both channels, and the volume is rounded to one decimal.
            // For example, input 1 with a start of 1500 and volume 0.75 gives
            // "[1:a]adelay=1500|1500,volume=0.8[delay1];" (Java rounds 0.75 half-up).
            adelays.append(String.format(Locale.US, "[%1$d:a]adelay=%2$d|%3$d,volume=%4$.1f[%5$s];", inputNumber, delay, delay, dubbingAudioModel.getVolume(), delayString));
            inputs.append("[").append(delayString).append("]");
            inputNumber++;
        }

        // After the loop inputNumber equals the number of mixed streams: with two existing dubbing
        // files, "[a0][delay1][delay2]amix=inputs=3". duration=first keeps the mix as long as the
        // video's own audio.
        StringBuilder filterComplex = adelays.append(inputs).append("amix=inputs=").append(inputNumber).append(":duration=first[aout]");

        sb.append(filterComplex.toString());
        // The mixed audio is forced to two channels while the first video stream is copied without
        // re-encoding.
        sb.append(" -map [aout] -ac 2 -c:v copy -map 0:v:0 ");
        sb.append(output);

        Log.e("-main-", "dubbing cmd:" + sb.toString());
        String cmd = sb.toString();
        String[] cmds = cmd.split(" ");
        try {
            // If another command is already running, nothing is run and false is returned.
            ffmpegRunner.execute(cmds, listener);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 为视频添加音频：无原声时直接合入，有原声时按音量混音
     *
     * @param input       输入视频
     * @param audio       音频
     * @param output      输出视频
     * @param videoVolume 原声音量
     * @param audioVolume 音频音量
     */
    public boolean addAudioTrack(String input, String audio, String output, float videoVolume, float audioVolume, FFmpegExecuteResponseHandler listener) {
        if (!isLoaded())
            return false;
        //是否有原声轨道
        boolean hasAudioTrack = TimeUtils.hasAudioStream(input);
        StringBuilder sb = new StringBuilder();
        if (!hasAudioTrack) {
            sb.append("-y");
            sb.append(" -i ");
            sb.append(input);
            // These options sit before the audio's -i, so they apply to the audio input and read
            // only as much audio as the video lasts.
            sb.append(" -ss 0 -t ");
            sb.append(TimeUtils.formatDuration(TimeUtils.getDuration(input)));
            sb.append(" -i ");
            sb.append(audio);
            sb.append(" -acodec copy -vcodec copy ");
        } else {
            sb.append("-y");
            sb.append(" -i ");
            sb.append(input);
            sb.append(" -i ");
            sb.append(audio);
            // Unlike addDubbing, this path does not clamp videoVolume or audioVolume.
            sb.append(" -filter_complex [0:a]");
            //统一音频格式后再混音
            sb.append("aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,");
            sb.append("volume=");
            sb.append(videoVolume);
            sb.append("[a0];");
            sb.append("[1:a]");
            sb.append("aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,");
            sb.append("volume=");
            sb.append(audioVolume);
            sb.append("[a1];");
            // duration=first ends the mix with the video's original audio, even if the added audio
            // runs longer.
            sb.append("[a0][a1]amix=inputs=2:duration=first[aout] -map [aout] -ac 2 -c:v copy -map 0:v:0");
            sb.append(" ");
        }
        sb.append(output);
        Log.e("-main-", "addAudio cmd:" + sb.toString());
        String cmd = sb.toString();
        String[] cmds = cmd.split(" ");
        try {
            ffmpegRunner.execute(cmds, listener);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 循环拼接音频，使其总时长超过 duration
     *
     * @param audioDuration 音频时长
     * @param duration      目标时长
     */
    public boolean mergeAudioByDuration(String input, String output, long audioDuration, long duration, FFmpegExecuteResponseHandler listener) {
        if (!isLoaded())
            return false;
        // A zero length on either side, or audio already at least as long as the target, returns
        // false without running anything.
        if (audioDuration != 0 && duration != 0) {
            if (audioDuration >= duration) {
                return false;
            }
            // One more copy than the whole-number ratio is used so the total exceeds the target.
            // For example, 10000 over 3000 gives 3 + 1 = 4 copies, or 12000.
            int times = (int) (duration / audioDuration) + 1;
            StringBuilder sb = new StringBuilder();
            sb.append("-y");
            // The concat: protocol joins the same file several times, separated by '|', and the
            // stream is copied without re-encoding.
            sb.append(" -i concat:");
            for (int i = 0; i < times; i++) {
                sb.append(input);
                if (i != (times - 1)) {
                    sb.append("|");
                }
            }
            sb.append(" -acodec copy ");
            sb.append(output);

            Log.d("-main-", "mergeAudioByDuration cmd:" + sb.toString());
            String cmd = sb.toString();
            String[] cmds = cmd.split(" ");
            try {
                ffmpegRunner.execute(cmds, listener);
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
                Log.d("-main-", e.getMessage());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 添加无声音轨
     */
    public boolean addSilentAudioTrack(String input, String output, FFmpegExecuteResponseHandler listener) {
        if (!isLoaded())
            return false;
        StringBuilder sb = new StringBuilder();
        sb.append("-y");
        // The anullsrc source is input 0 and never ends, so -shortest is what stops the output at
        // the end of the video (input 1).
        sb.append(" -f lavfi -i anullsrc=channel_layout=stereo:sample_rate=44100");
        sb.append(" -i ");
        sb.append(input);
        sb.append(" -shortest -c:v copy -c:a aac ");
        sb.append(output);
        Log.d("-main-", "addSilentAudioTrack cmd:" + sb.toString());
        String cmd = sb.toString();
        String[] cmds = cmd.split(" ");
        try {
            ffmpegRunner.execute(cmds, listener);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 将视频变速为 speed 倍
     *
     * @param input  输入视频
     * @param output 输出视频
     * @param speed  变速倍数
     * @param keepAudio 是否保留声音
     */
    public boolean changeSpeed(String input, String output, float speed, boolean keepAudio, FFmpegExecuteResponseHandler listener) {
        //是否加载完成
        if (!isLoaded())
            return false;

        StringBuilder sb = new StringBuilder();
        sb.append("-y");
        sb.append(" -i ");
        sb.append(input);
        //atempo取值0.5~2.0，超出范围时拼接两个atempo参数
        String atempo = "atempo=" + speed;
        String halfTempoPrefix = "atempo=0.5,atempo=";
        String doubleTempoPrefix = "atempo=2.0,atempo=";
        if (speed < 0.5f) {
            float tem = (speed / 0.5f);
            atempo = halfTempoPrefix + tem;
        } else if (speed > 2.0f) {
            float tem = (speed / 2.0f);
            atempo = doubleTempoPrefix + tem;
        }

        //判断原视频是否有声音轨道
        boolean hasAudioStream = TimeUtils.hasAudioStream(input);
        String option = "";
        if (hasAudioStream && keepAudio) {
            sb.append(" -filter_complex");
            //针对v 设置加速
            sb.append(" [0:v]setpts=");
            // Timestamps are scaled by the inverse of the speed. A speed of 2 gives
            // setpts=0.5*PTS, so the video plays in half the time.
            sb.append(1.0f / speed);
            sb.append("*PTS");
            sb.append("[v];");
            //处理原声
            sb.append("[0:a]");
            sb.append(atempo);
            sb.append("[a]");
            // Audio is dropped with -an when keepAudio is false, and also when the input has no audio
            // stream at all.
            option = " -map [v] -map [a]";
        } else {
            sb.append(" -filter_complex");
            sb.append(" [0:v]setpts=");
            sb.append(1.0f / speed);
            sb.append("*PTS");
            option = " -an";
        }
        sb.append(option);
        // The video is re-encoded by the setpts filter, and superfast favours encoding speed over
        // file size.
        sb.append(" -preset superfast ");
        sb.append(output);

        Log.d("-main-", "changeSpeed cmd:" + sb.toString());
        String cmd = sb.toString();
        String[] cmds = cmd.split(" ");

        try {
            ffmpegRunner.execute(cmds, listener);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 剪切一段视频
     *
     * @param trackInfos 用来判断是否静音
     * @param input      输入视频
     * @param output     输出视频
     * @param startTime  开始时间
     * @param duration   裁剪时长
     */
    public boolean cutVideo(ITrackInfo[] trackInfos, String input, String output, long startTime, long duration, FFmpegExecuteResponseHandler listener) {
        if (!isLoaded())
            return false;
        StringBuilder sb = new StringBuilder();
        sb.append("-y");
        //快速定位（定位到关键帧）
        sb.append(" -ss ");
        sb.append(startTime);
        sb.append(" -t ");
        sb.append(duration);
        //解码时精确seek
        sb.append(" -accurate_seek");
        sb.append(" -i ");
        sb.append(input);
        // Both streams are copied without re-encoding, so the cut can only start on a keyframe of
        // the source.
        sb.append(" -vcodec copy");
        // If a muted audio track is found, audio is dropped with -an instead of being copied.
        if (hasMutedAudioTrack(trackInfos)) {
            sb.append(" -an");
        } else {
            sb.append(" -acodec copy");
        }
        sb.append(" ");
        sb.append(output);


        Log.d("-main-", "cutVideo cmd:" + sb.toString());
        String cmd = sb.toString();
        String[] cmds = cmd.split(" ");
        try {
            ffmpegRunner.execute(cmds, listener);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 视频倒放
     *
     * @param input        输入视频
     * @param output       输出视频
     * @param reverseAudio 是否同时倒放音频
     * @param listener     监听接口
     */
    public boolean reverseVideo(String input, String output, boolean reverseAudio, FFmpegExecuteResponseHandler listener) {
        //是否加载完成
        if (!isLoaded())
            return false;
        boolean hasAudio = TimeUtils.hasAudioStream(input);
        StringBuilder sb = new StringBuilder();
        sb.append("-y");
        sb.append(" -i ");
        sb.append(input);
        sb.append(" -filter_complex ");
        // Three cases: with audio that should be reversed, both streams go through the filter.
        // With audio kept as it is, the original audio 0:a is mapped unchanged. With no audio,
        // only the reversed video is output.
        sb.append(hasAudio && reverseAudio ? "[0:v]reverse[v];[0:a]areverse[a]" : "[0:v]reverse[v]");
        sb.append(hasAudio && reverseAudio ? " -map [v] -map [a]" : hasAudio ? " -map [v] -map 0:a" : " -map [v]");
        sb.append(" -preset ");
        sb.append("superfast ");
        sb.append(output);

        Log.d("-main-", "reverseVideo cmd:" + sb.toString());
        String cmd = sb.toString();
        String[] cmds = cmd.split(" ");

        try {
            ffmpegRunner.execute(cmds, listener);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 转码为 mp3
     *
     * @param input  输入视频
     * @param output 输出MP3
     */
    public boolean transcodeToMp3(String input, String output, FFmpegExecuteResponseHandler listener) {
        if (!isLoaded())
            return false;
        StringBuilder sb = new StringBuilder();
        sb.append("-y");
        sb.append(" -i ");
        sb.append(input);
        // The output is MP3 at 64 kbit/s and 44.1 kHz.
        sb.append(" -f mp3 -acodec libmp3lame -ab 64k -ar 44100 ");
        sb.append(output);
        Log.d("-main-", "transAudio2MP3 cmd:" + sb.toString());
        String cmd = sb.toString();
        String[] cmds = cmd.split(" ");
        try {
            ffmpegRunner.execute(cmds, listener);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 将视频片段转为 GIF：先生成调色板，再用调色板生成 GIF
     *
     * @param input     输入视频
     * @param output    输出 GIF
     * @param startTime 开始时间
     * @param duration  时长
     */
    public boolean convertToGif(final String input, final String output, final long startTime, final long duration, final FFmpegExecuteResponseHandler listener) {
        if (!isLoaded())
            return false;
        // The palette always goes to the same file in the disk cache, so each call overwrites the
        // previous one.
        final String paletteFile = FileUtils.diskCacheDir + "/palette.png";
        //生成调色板
        StringBuilder paletteSb = new StringBuilder();
        paletteSb.append("-v warning");
        paletteSb.append(" -ss ");
        paletteSb.append(startTime);
        paletteSb.append(" -t ");
        paletteSb.append(duration);
        paletteSb.append(" -i ");
        paletteSb.append(input);
        // Both passes use the same fps=10 and scale=320:-1 settings. The -1 keeps the aspect
        // ratio, so the palette matches the frames it later maps.
        paletteSb.append(" -r 10 -vf fps=10,scale=320:-1:flags=lanczos,palettegen");
        paletteSb.append(" -y");
        paletteSb.append(" ");
        paletteSb.append(paletteFile);
        Log.d("-main-", "toGIF Palette cmd:" + paletteSb.toString());
        String paletteCmd = paletteSb.toString();
        String[] paletteCmds = paletteCmd.split(" ");
        try {
            // The GIF pass is started only from onFinish() of this internal listener. The caller's
            // listener receives no events from the palette pass.
            ffmpegRunner.execute(paletteCmds, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onFinish() {
                    StringBuilder sb = new StringBuilder();
                    sb.append("-v warning");
                    sb.append(" -ss ");
                    sb.append(startTime);
                    sb.append(" -t ");
                    sb.append(duration);
                    sb.append(" -i ");
                    sb.append(input);
                    sb.append(" -i ");
                    sb.append(paletteFile);
                    sb.append(" -r 10 -lavfi fps=10,scale=320:-1:flags=lanczos[x];[x][1:v]paletteuse");
                    sb.append(" -y");
                    sb.append(" ");
                    sb.append(output);
                    Log.i("-main-", "toGIF generate cmd:" + sb.toString());
                    String cmd = sb.toString();
                    String[] cmds = cmd.split(" ");
                    try {
                        // If the second pass cannot start, the exception is only printed, and the
                        // caller's listener receives nothing. The method has already returned true
                        // by then.
                        ffmpegRunner.execute(cmds, listener);
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgress(String s) {

                }

                @Override
                public void onFailure(String s) {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            return false;
        }

        // true here means only that the palette pass was started.
        return true;
    }
}
