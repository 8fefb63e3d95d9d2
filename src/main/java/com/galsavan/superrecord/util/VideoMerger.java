/*
 * Joins saved recordings end to end into one MP4 with mp4parser, off the calling thread. merge
 * captures a Handler on the caller's thread and starts a worker. The worker waits one second,
 * loads each existing file, appends all sound tracks in list order into one track and all video
 * tracks into another, and writes the result to outputPath. It posts the callback back to the
 * caller's thread: onSuccess with the path, onError(0) when no file exists, and onError(-1) on any
 * exception.
 */
package com.galsavan.superrecord.util;

import android.os.Handler;
import android.text.TextUtils;

import com.galsavan.superrecord.bean.SavedRecording;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoMerger {

    public interface MergeCallback {
        void onSuccess(String outputPath);

        void onError(int errorCode);
    }

    public static void merge(List<SavedRecording> tracks, String outputPath, MergeCallback callback) {
        //在调用线程创建handler,用于回调
        Handler handler = new Handler();
        new Thread(() -> mergeTracks(tracks, handler, callback, outputPath)).start();
    }

    private static void mergeTracks(List<SavedRecording> recordingList, Handler handler,
                                    MergeCallback callback, String outputPath) {
        try {
            // An interruption during this one-second pause is printed, and the merge continues.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            List<Movie> movies = new ArrayList<>();
            for (SavedRecording rec :
                    recordingList) {
                // Recordings with an empty path or a missing file are skipped, and the rest keep
                // their list order.
                if (!TextUtils.isEmpty(rec.getFilePath()) && new File(rec.getFilePath()).exists()) {
                    movies.add(MovieCreator.build(rec.getFilePath()));
                }
            }

            if (movies.isEmpty()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(0);
                        }
                    }
                });
                return;
            }

            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();

            for (Movie movie : movies) {
                for (Track track : movie.getTracks()) {
                    // Tracks are sorted by MP4 handler type; tracks of any other handler type are
                    // left out of the result.
                    if (track.getHandler().equals("soun")) {
                        audioTracks.add(track);
                    }
                    if (track.getHandler().equals("vide")) {
                        videoTracks.add(track);
                    }
                }
            }

            Movie finalMovie = new Movie();

            // Each kind is added only if at least one track of it exists, so inputs without sound
            // produce a video-only file.
            if (!audioTracks.isEmpty()) {
                finalMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            if (!videoTracks.isEmpty()) {
                finalMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container container = new DefaultMp4Builder().build(finalMovie);
            try (FileChannel file = new RandomAccessFile(outputPath, "rw").getChannel()) {
                container.writeContainer(file);
            }

            // A null callback is allowed; the result is then simply dropped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(outputPath);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(-1);
                    }
                }
            });
        }
    }
}
