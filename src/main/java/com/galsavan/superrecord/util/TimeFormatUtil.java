package com.galsavan.superrecord.util;

public final class TimeFormatUtil {

    private static String padTwoDigits(int value) {
        return (value >= 0 && value < 10 ? "0" : "") + value;
    }
    /**
     * we will format date time for record item and stop_bar,if the time > 1hour,the format will be 01:02:02
     * use below value can format it, the max format time will show "99:59:59"
     *
     * @param seconds duration in seconds
     * @return formatted duration
     */
    public static String formatDuration(long seconds) {
        // Under an hour the result is MM:SS. For example, 3725 s gives 62 minutes, which becomes
        // "01:02:05".
        if (seconds <= 0) {
            return "00:00";
        }

        int minutes = (int) (seconds / 60);
        int hours;
        int secs;
        if (minutes < 60) {
            secs = (int) (seconds % 60);
            return padTwoDigits(minutes) + ":" + padTwoDigits(secs);
        } else {
            hours = minutes / 60;
            // 100 hours or more, such as 360000 s, is capped at "99:59:59".
            if (hours > 99) {
                return "99:59:59";
            }
            minutes = minutes % 60;
            secs = (int) (seconds - hours * 3600 - minutes * 60);
            return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(secs);
        }
    }
}
