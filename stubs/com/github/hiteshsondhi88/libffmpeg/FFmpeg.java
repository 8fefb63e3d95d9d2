// Stand-in for FFmpegAndroid's FFmpeg (com.github.hiteshsondhi88.libffmpeg.FFmpeg): the served AAR
// runs an ffmpeg binary built for Android devices, so this hands the arguments on to the machine's
// `ffmpeg` (found on PATH) and reports to the handler on the main thread, one command at a time.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Looks for ffmpeg on PATH and tells the handler whether it was found.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (findFfmpeg() != null) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
    }

    /**
     * Runs `ffmpeg args` on a worker thread.
     */
    public synchronized void execute(String[] args, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        final List<String> command = new ArrayList<>();
        String ffmpeg = findFfmpeg();
        command.add(ffmpeg != null ? ffmpeg : "ffmpeg");
        for (String arg : args) {
            command.add(arg);
        }
        mainHandler.post(handler::onStart);
        Thread worker = new Thread(() -> run(command, handler), "ffmpeg");
        worker.setDaemon(true);
        worker.start();
    }

    private void run(List<String> command, final FFmpegExecuteResponseHandler handler) {
        final StringBuilder output = new StringBuilder();
        int exitCode;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mainHandler.post(() -> handler.onProgress(progress));
                }
            }
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException ex) {
            output.append(ex.toString());
            exitCode = -1;
        }
        final boolean success = exitCode == 0;
        final String result = output.toString();
        mainHandler.post(() -> {
            // Cleared before the handler runs, so a handler may start the next command.
            synchronized (FFmpeg.this) {
                running = false;
            }
            if (success) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            handler.onFinish();
        });
    }

    private static String findFfmpeg() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
