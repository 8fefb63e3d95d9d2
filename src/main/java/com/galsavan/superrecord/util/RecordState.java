package com.galsavan.superrecord.util;

import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.bean.SavedRecording;

/**
 * 录屏相关的全局状态。
 * Plain static fields shared by the screens, the float windows and the record service. Nothing
 * here is saved; every value starts again from its default when the process starts.
 */
public class RecordState {

    /**
     * Bus event posted after login and after logout, so the screens showing the user refresh.
     */
    public static final int LOGIN_SUCCESS = 1001;

    //摄像头悬浮窗是否打开
    public static boolean anchorEnabled = false;
    // Cleared when the front camera fails to open.
    public static boolean cameraAvailable = true;
    //悬浮窗开关，默认打开
    public static boolean floatWindowEnabled = true;
    //竖屏录制
    public static boolean isPortrait = true;
    // Set once the user has allowed screen capture.
    public static boolean hasProjectionPermission = false;
    // The recording was started from outside the app, so the app comes back to the front.
    public static boolean pendingReturn = false;
    public static boolean isConvertingGif = false;
    public static boolean isEditing = false;
    // false records through ScreenRecordThread, true through ScreenRecorder.
    public static boolean useScreenRecorder = false;
    // Shows the mini window's first-show hint once when set.
    public static boolean showMiniControlHint = false;
    //录制声音
    public static boolean voiceSetting = false;
    public static boolean windowShowing = false;

    // SystemClock.elapsedRealtime() when the current part started, in ms.
    public static long recordStartTime = 0;
    // Length of the parts recorded before the current one, in ms.
    public static long recordedDuration = 0;

    public static String currentVideoName;
    public static String currentVideoPath;
    public static String screenshotName;
    public static String screenshotPath;
    public static String filePath;

    // Pager index MainActivity opens on when the app is brought back (0 record tab, 1 video tab).
    public static int launchPage = 0;
    // Code of the tab on screen: 0 record, 3 video, 7 mine.
    public static int currentPage = 0;
    public static int recordMode = 0;
    public static int videoOrientation = 0;
    // Position of the selected recording in the video list, -1 for none.
    public static int selectedIndex = -1;

    public static RecordingSummary selectedRecord;
    public static RecordingSummary pendingRecord;

    public static SavedRecording lastVideo;
    public static RecordingSummary lastAudio;
}
