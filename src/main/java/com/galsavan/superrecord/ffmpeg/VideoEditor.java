/*
 * Runs video edits through FFmpegProcessor and reports their outcome to a MessageListener: cutting
 * a span, adding dubbing clips, changing speed, mixing background music and reversing. Each public
 * method checks its inputs, calling onError and returning early on bad ones, then makes the
 * output's parent directory and starts one ffmpeg job or a chain of them. A chained step is
 * started from inside the previous job's onSuccess, so the steps run one after another and can use
 * the previous step's output file. Every progress handler turns an ffmpeg log line into a
 * percentage through parseProcessedTime, and success is reported only through onMessage carrying
 * the output path. The listener may be null, and every callback checks for that before using it.
 */
package com.galsavan.superrecord.ffmpeg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.callback.MessageListener;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;

import java.io.File;
import java.util.List;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * A holder for static methods only, with no fields. Results come through the listener callbacks,
 * not through return values.
 */
public class VideoEditor {

    /**
     * Cuts the span from start to end, in milliseconds, out of video into destDir + fileName.
     * mediaTracks is passed on unchanged to FFmpegProcessor.cutVideo.
     */
    public static void cutVideo(Context context, ITrackInfo[] mediaTracks, String video, String destDir, String fileName,
                                long start, long end, final MessageListener listener) {
        // A span shorter than one second is rejected along with a reversed one. For example, start
        // 2000 and end 2900 gives 900, which is below 1000 and so fails; equal times fail too.
        if (start > end || end - start < 1000) {
            String err = "error duration:" + start + ", " + end;
            if (listener != null) {
                listener.onError(err);
            }
            return;
        }
        if (TextUtils.isEmpty(video) || !new File(video).exists()) {
            String err = "file not exists:" + video;
            if (listener != null) {
                listener.onError(err);
            }
            return;
        }
        if (TextUtils.isEmpty(destDir) || TextUtils.isEmpty(fileName)) {
            String err = "dest empty: parent=" + destDir + ", child=" + fileName;
            if (listener != null) {
                listener.onError(err);
            }
            return;
        }
        // The result of mkdirs is not checked here.
        File parent = new File(destDir);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // The two parts are joined with no separator, so destDir must end with one. For example,
        // "/out/" + "a.mp4" gives "/out/a.mp4", but "/out" would give "/outa.mp4".
        final String dest = destDir + fileName;
        // 目标文件已存在时直接返回
        if (new File(dest).exists()) {
            // A file already at dest is reported through onMessage as if it had just been made,
            // and no cut runs. Delete it first to force a new cut.
            if (null != listener) {
                listener.onMessage(dest);
            }
            return;
        }
        // ffmpeg reads the path returned by FileUtils.copyToSafePath, not video itself.
        String videoPath = FileUtils.copyToSafePath(video);
        // Kept in milliseconds as the denominator for progress.
        final long duration = end - start;
        // Start and length are rounded to whole seconds. For example, start 1500 becomes
        // Math.round(1.5f) = 2 and a duration of 2400 becomes 2, so the cut can differ from the
        // request by up to half a second at each end.
        boolean canExe = FFmpegProcessor.getInstance().cutVideo(mediaTracks, videoPath, dest,
                Math.round(start / 1000f), Math.round(duration / 1000f), new FFmpegExecuteResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        if (null != listener) {
                            listener.onMessage(dest);
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(String s) {
                        if (null == listener) {
                            return;
                        }
                        // A log line with no readable time= field gives 0 and is skipped. The
                        // value is compared with duration, so both must be in the same unit.
                        long time = parseProcessedTime(s);
                        if (time <= 0) {
                            return;
                        }
                        // For example, time 3000 against duration 4000 gives 75.
                        int percent = Math.round(time * 100 / (duration * 1.0f));
                        // Capped at 99 so onProgress never reports 100. The listener learns of
                        // the finished file only through onMessage with dest.
                        if (percent >= 100) {
                            percent = 99;
                        }
                        listener.onProgress(percent, "正在剪辑中，已处理视频长度：" + TimeUtils.formatDuration(time));
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onFailure(String s) {
                        if (null != listener) {
                            listener.onError(s);
                        }
                    }
                });
        // A false return means the command was not started. The listener can therefore get onError
        // either here, at once, or later from onFailure.
        if (!canExe && null != listener) {
            listener.onError("ffmpeg err");
        }
    }

    /**
     * Mixes the clips in list into videoPath and writes the result to outPath, scaling the video's
     * own audio by videoVolumeScale. A video without an audio stream first gets a silent track in
     * a temp file, and the dubbing then runs on that file; progress is split 0–20 for the first
     * step and 20–99 for the second.
     */
    public static void addDubbing(String videoPath, final String outPath, final float videoVolumeScale, final List<DubbingAudioModel> list,
                                  final MessageListener listener) {
        // An empty or null clip list is rejected as well as empty paths.
        if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(outPath) || null == list || list.isEmpty()) {
            if (null != listener) {
                listener.onError("params err");
            }
            return;
        }
        // outPath must have a directory part. For a bare name such as "out.mp4", getParentFile
        // returns null and the exists call throws NullPointerException.
        File outParent = new File(outPath).getParentFile();
        if (!outParent.exists()) {
            outParent.mkdirs();
        }

        // The source duration is the denominator for both steps of either branch.
        final long duration = TimeUtils.getDuration(videoPath);
        // 没有音轨时先补一条静音音轨，再合成配音
        if (!TimeUtils.hasAudioStream(videoPath)) {
            // The current time in milliseconds makes the temp name differ from one call to the
            // next.
            final String dest = FileUtils.TEMP_DIR + "silent-" + System.currentTimeMillis() + ".mp4";
            boolean canExe = FFmpegProcessor.getInstance().addSilentAudioTrack(videoPath, dest, new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String s) {
                    // The dubbing job starts only after the silent-track job succeeds, and it
                    // reads that job's output dest rather than videoPath.
                    boolean canDo = FFmpegProcessor.getInstance().addDubbing(dest, outPath,
                            videoVolumeScale, list, new FFmpegExecuteResponseHandler() {
                                @Override
                                public void onSuccess(String s) {
                                    if (listener != null) {
                                        listener.onMessage(outPath);
                                    }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onProgress(String s) {
                                    if (null == listener) {
                                        return;
                                    }
                                    long time = parseProcessedTime(s);
                                    if (time <= 0) {
                                        return;
                                    }
                                    // The second step maps onto 20–100. For example, time 5000 of
                                    // duration 10000 gives 20 + 40 = 60.
                                    int percent = 20 + Math.round(time * 80.0f / duration);
                                    if (percent >= 100) {
                                        percent = 99;
                                    }
                                    listener.onProgress(percent, "正在合成中，已处理视频长度：" + TimeUtils.formatDuration(time));
                                }

                                @Override
                                public void onFinish() {

                                }

                                @Override
                                public void onFailure(String s) {
                                    if (listener != null) {
                                        listener.onError(s);
                                    }
                                }
                            });
                    // Reported as a start failure of the second step only; the silent-track file
                    // already exists at this point.
                    if (!canDo && null != listener) {
                        listener.onError("ffmpeg start err");
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String s) {
                    if (null == listener) {
                        return;
                    }
                    long time = parseProcessedTime(s);
                    if (time <= 0) {
                        return;
                    }
                    // The first step maps onto 0–20 and has no upper clamp. For example, 5000 of
                    // 10000 gives 10.
                    int percent = Math.round(time * 20.0f / duration);
                    listener.onProgress(percent, "正在合成中...");
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(String s) {
                    if (null != listener) {
                        listener.onError(s);
                    }
                }
            });
            if (!canExe && null != listener) {
                listener.onError("ffmpeg add silent audio track err");
            }
        } else {
            // 合成视频
            boolean canExe = FFmpegProcessor.getInstance().addDubbing(videoPath, outPath, videoVolumeScale, list, new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String s) {
                    if (null != listener) {
                        listener.onMessage(outPath);
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String s) {
                    if (null == listener) {
                        return;
                    }
                    long time = parseProcessedTime(s);
                    if (time <= 0) {
                        return;
                    }
                    // Same mapping as a single-step job: time 2500 of duration 10000 gives 25.
                    int percent = Math.round(time * 100 / (duration * 1.0f));
                    if (percent >= 100) {
                        percent = 99;
                    }
                    listener.onProgress(percent, "正在合成中，已处理视频长度：" + TimeUtils.formatDuration(time));
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(String s) {
                    if (null != listener) {
                        listener.onError(s);
                    }
                }
            });
            if (!canExe && null != listener) {
                listener.onError("ffmpeg start err");
            }
        }
    }

    /**
     * Re-encodes video at the given speed into outPath, keeping its audio when keepAudio is set.
     */
    public static void changeSpeed(final String video, final String outPath, final float speed, final boolean keepAudio, final MessageListener listener) {
        // Only this existence check and the speed range are tested before the job starts.
        if (TextUtils.isEmpty(video) || !new File(video).exists()) {
            String err = "file not exists:" + video;
            if (listener != null) {
                listener.onError(err);
            }
            return;
        }
        // Speeds from 0.25 to 4 are allowed, both ends included. For example, 0.2 or 4.5 is
        // rejected.
        if (speed < 0.25f || speed > 4) {
            String err = "err speed_color:" + speed;
            if (listener != null) {
                listener.onError(err);
            }
            return;
        }
        // As in addDubbing, outPath must have a parent directory part, or getParentFile returns
        // null.
        File parent = new File(outPath).getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        // The expected output length is the source length divided by speed. For example, 10000 ms
        // at speed 2 gives 5000, and at 0.5 gives 20000, so progress is measured on the output's
        // timeline.
        final long duration = Math.round(TimeUtils.getDuration(video) / speed);
        boolean canExe = FFmpegProcessor.getInstance().changeSpeed(video, outPath, speed, keepAudio, new FFmpegExecuteResponseHandler() {
            @Override
            public void onSuccess(String s) {
                if (null != listener) {
                    listener.onMessage(outPath);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(String s) {
                if (null == listener) {
                    return;
                }
                long time = parseProcessedTime(s);
                if (time <= 0) {
                    return;
                }
                // For example, time 2500 against a scaled duration of 5000 gives 50.
                int percent = Math.round(time * 100 / (duration * 1.0f));
                if (percent >= 100) {
                    percent = 99;
                }
                listener.onProgress(percent, "正在转码中，已处理视频长度：" + TimeUtils.formatDuration(time));
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(String s) {
                if (null != listener) {
                    listener.onError(s);
                }
            }
        });
        if (!canExe && null != listener) {
            listener.onError("ffmpeg err");
        }
    }

    /**
     * Mixes audioPath into videoPath as background music, with separate volume scales for each.
     * When the music is shorter than the video, it is first transcoded to MP3 and passed through
     * mergeAudioByDuration before being added.
     */
    public static void mixBackgroundMusic(String videoPath, String audioPath, String outPath, float videoVolumeScale, float audioVolumeScale
            , final MessageListener listener) {
        // Both input files must exist, and all three paths must be non-empty.
        if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(audioPath) || TextUtils.isEmpty(outPath)
                || !new File(videoPath).exists() || !new File(audioPath).exists()) {
            if (listener != null) {
                listener.onError("params err");
            }
            return;
        }

        final long audioDuration = TimeUtils.getDuration(audioPath);
        final long videoDuration = TimeUtils.getDuration(videoPath);
        // A zero duration for either input is rejected before any job starts. This also keeps both
        // progress denominators non-zero.
        if (audioDuration == 0 || videoDuration == 0) {
            String err = "video or music duration err: " + audioDuration + ", " + videoDuration;
            if (listener != null) {
                listener.onError(err);
            }
            return;
        }
        File parent = new File(outPath).getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // Both inputs go through copyToSafePath, and the later steps read only these returned
        // paths.
        final String safeVideoPath = FileUtils.copyToSafePath(videoPath);
        final String safeAudioPath = FileUtils.copyToSafePath(audioPath);
        // For example, music of 60000 ms on a video of 30000 ms takes this single-step branch;
        // 20000 ms of music would take the three-step one.
        if (audioDuration >= videoDuration) {
            final boolean canExe = FFmpegProcessor.getInstance().addAudioTrack(safeVideoPath, safeAudioPath, outPath, videoVolumeScale,
                    audioVolumeScale, new FFmpegExecuteResponseHandler() {
                        @Override
                        public void onSuccess(String s) {
                            if (null != listener) {
                                listener.onMessage(outPath);
                            }
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(String s) {
                            if (null == listener) {
                                return;
                            }
                            long time = parseProcessedTime(s);
                            if (time <= 0) {
                                return;
                            }
                            // Progress is measured against the video's length, not the music's.
                            int percent = Math.round(time * 100 / (videoDuration * 1.0f));
                            if (percent >= 100) {
                                percent = 99;
                            }
                            listener.onProgress(percent, "正在合成中，已处理视频长度：" + TimeUtils.formatDuration(time));
                        }

                        @Override
                        public void onFinish() {

                        }

                        @Override
                        public void onFailure(String s) {
                            // The failure text is logged under the tag FFmpegManager before it is
                            // passed to the listener.
                            Log.e("FFmpegManager", "->" + s);
                            if (null != listener) {
                                listener.onError(s);
                            }
                        }
                    });
            if (!canExe && null != listener) {
                listener.onError("ffmpeg start err");
            }
        } else {
            // 转换成mp3
            final String bgm1Path = FileUtils.MUSIC_DIR + "BGM1.mp3";
            final String bgmPath = FileUtils.MUSIC_DIR + "BGM.mp3";
            // Step one writes the MP3 to bgm1Path. Its own progress is not reported.
            boolean canExe = FFmpegProcessor.getInstance().transcodeToMp3(safeAudioPath, bgm1Path, new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String s) {
                    // Step two reads bgm1Path and writes bgmPath, given both durations in
                    // milliseconds.
                    boolean canDo = FFmpegProcessor.getInstance().mergeAudioByDuration(bgm1Path, bgmPath, audioDuration, videoDuration, new FFmpegExecuteResponseHandler() {
                        @Override
                        public void onSuccess(String s) {
                            // Step three adds bgmPath to the copied video, using the same volume
                            // scales as the direct branch.
                            boolean can = FFmpegProcessor.getInstance().addAudioTrack(safeVideoPath, bgmPath, outPath, videoVolumeScale,
                                    audioVolumeScale, new FFmpegExecuteResponseHandler() {
                                        @Override
                                        public void onSuccess(String s) {
                                            // Only BGM1.mp3 is removed on success; BGM.mp3 stays
                                            // in MUSIC_DIR.
                                            FileUtils.deleteFile(bgm1Path);
                                            if (null != listener) {
                                                listener.onMessage(outPath);
                                            }
                                        }

                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onProgress(String s) {
                                            if (null == listener) {
                                                return;
                                            }
                                            long time = parseProcessedTime(s);
                                            if (time <= 0) {
                                                return;
                                            }
                                            // The last step maps onto 20–100 of the bar. For
                                            // example, 15000 of a 30000 ms video gives 20 + 40 =
                                            // 60.
                                            int percent = 20 + Math.round(time * 80.0f / videoDuration);
                                            if (percent >= 100) {
                                                percent = 99;
                                            }
                                            listener.onProgress(percent, "正在合成中，已处理视频长度：" + TimeUtils.formatDuration(time));
                                        }

                                        @Override
                                        public void onFinish() {

                                        }

                                        @Override
                                        public void onFailure(String s) {
                                            // On failure, both intermediate files are removed. The
                                            // listener gets the fixed text "merge audio err"
                                            // instead of ffmpeg's message.
                                            FileUtils.deleteFile(bgm1Path);
                                            FileUtils.deleteFile(bgmPath);
                                            if (null != listener) {
                                                listener.onError("merge audio err");
                                            }
                                        }
                                    });
                            if (!can && null != listener) {
                                listener.onError("ffmpeg start err");
                            }
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(String s) {
                            if (null == listener) {
                                return;
                            }
                            long time = parseProcessedTime(s);
                            if (time <= 0) {
                                return;
                            }
                            // The merge step maps onto 0–20 and is clamped at 20, so it never
                            // overlaps the last step's range.
                            int percent = Math.round(time * 20.0f / videoDuration);
                            if (percent >= 20) {
                                percent = 20;
                            }
                            listener.onProgress(percent, "正在合成中...");
                        }

                        @Override
                        public void onFinish() {

                        }

                        @Override
                        public void onFailure(String s) {
                            if (null != listener) {
                                listener.onError("merge audio err");
                            }
                        }
                    });
                    if (!canDo && null != listener) {
                        listener.onError("ffmpeg start err");
                    }
                }

                @Override
                public void onStart() {

                }

                // During transcoding the listener gets no progress, so the bar stays at 0 until
                // the merge step reports.
                @Override
                public void onProgress(String s) {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(String s) {
                    // This step's ffmpeg message is dropped too, and the fixed text is reported
                    // instead.
                    if (null != listener) {
                        listener.onError("merge audio err");
                    }
                }
            });
            if (!canExe && null != listener) {
                listener.onError("ffmpeg start err");
            }
        }
    }

    /**
     * Reverses videoPath into outPath. The audio is reversed too only when reverseAudio is set;
     * otherwise it is kept as it was.
     */
    public static void reverseVideo(String videoPath, final String outPath, final boolean reverseAudio, final MessageListener listener) {
        // The file must exist; outPath below must have a parent directory part.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            String err = "file not exists:" + videoPath;
            if (listener != null) {
                listener.onError(err);
            }
            return;
        }
        File outParent = new File(outPath).getParentFile();
        if (!outParent.exists()) {
            outParent.mkdirs();
        }
        // Read before the job starts, and used both as the denominator and as an upper bound.
        final long duration = TimeUtils.getDuration(videoPath);
        // Measures progress against the source duration.
        boolean canExe = FFmpegProcessor.getInstance().reverseVideo(videoPath, outPath, reverseAudio, new FFmpegExecuteResponseHandler() {
            @Override
            public void onSuccess(String s) {
                if (null != listener) {
                    listener.onMessage(outPath);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(String s) {
                if (null == listener) {
                    return;
                }
                long time = parseProcessedTime(s);
                if (time <= 0) {
                    return;
                }
                // Log times past the source duration are dropped rather than reported. For
                // example, with a duration of 8000, a time of 8200 is skipped.
                if (time > duration) {
                    return;
                }
                // For example, 6000 of 8000 gives 75.
                int percent = Math.round(time * 100 / (duration * 1.0f));
                if (percent >= 100) {
                    percent = 99;
                }
                listener.onProgress(percent, "正在转码中，已处理视频长度：" + TimeUtils.formatDuration(time));
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(String s) {
                if (null != listener) {
                    listener.onError(s);
                }
            }
        });
        if (!canExe && null != listener) {
            listener.onError("ffmpeg err");
        }
    }

    /**
     * 从日志解析转换进度信息，取 "time=" 与 "bitrate=" 之间的时间
     */
    private static long parseProcessedTime(String log) {
        // Null or empty input gives 0, which every caller takes as "skip this line".
        if (TextUtils.isEmpty(log)) {
            return 0;
        }
        // Only the first occurrence of each marker is used.
        final int start = log.indexOf("time=");
        final int end = log.indexOf("bitrate=");
        // The result is 0 when either marker is missing or when bitrate= comes before time=.
        if (start < 0 || end <= start) {
            return 0;
        }
        // Skipping the five characters of "time=", "time=00:00:05.12 bitrate=" gives "00:00:05.12
        // ", trailing space included, and that string goes to TimeUtils.parseTime unchanged.
        String time = log.substring(start + 5, end);
        return TimeUtils.parseTime(time);
    }

}
