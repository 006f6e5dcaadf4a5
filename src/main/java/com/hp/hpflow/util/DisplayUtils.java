package com.hp.hpflow.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Sizes and dates as shown to the user.
 */
public class DisplayUtils {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * 512 gives "512 B", 1400 gives "1.4 KB", 3355443 gives "3.2 MB".
     */
    public static String bytesToHumanReadable(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            return bytes + " " + UNITS[0];
        }
        return String.format("%.1f %s", size, UNITS[unit]);
    }

    /**
     * The time in milliseconds as a date and time in the default locale.
     */
    public static String unixTimeToHumanReadable(long millis) {
        return DateFormat.getDateTimeInstance().format(new Date(millis));
    }
}
