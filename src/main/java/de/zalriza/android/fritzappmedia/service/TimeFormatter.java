package de.zalriza.android.fritzappmedia.service;

import android.text.TextUtils;

import de.zalriza.fundamentals.logger.Logger;

import java.util.Formatter;
import java.util.Locale;

/**
 * The buffer and formatter are shared statics without locking, so the format methods must not be
 * called from several threads at once.
 */
public class TimeFormatter {

    private static StringBuilder buffer = new StringBuilder();
    private static Formatter formatter = new Formatter(buffer, Locale.getDefault());

    /**
     * Parse and convert to seconds.
     *
     * @param time Time in the format hh:mm:ss[.xxx]
     * @return Time in seconds or 0 if the time string cannot be parsed
     */
    public static int parseTime(String time) {
        int seconds = 0;

        try {
            if (!TextUtils.isEmpty(time)) {
                int multiplier = 1;
                String[] fields = time.split(":");
                // Anything other than exactly three fields, such as "05:30", counts as invalid and
                // yields 0.
                if (fields.length != 3) {
                    throw new NumberFormatException();
                }
                int idx = fields[2].indexOf(".");
                if (idx >= 0) {
                    fields[2] = fields[2].substring(0, idx);
                }

                // Adds fields from seconds upward; "01:02:03.500" gives 3 + 2*60 + 1*3600 = 3723.
                for (int i = fields.length - 1; i >= 0; i--) {
                    seconds += (multiplier * Integer.parseInt(fields[i]));
                    multiplier *= 60;
                }
            }
        } catch (NumberFormatException e) {
            Logger.error("RendererTime", "Invalid time format: \"" + time + "\"", e);
            seconds = 0;
        }

        return seconds;
    }

    /**
     * {@code formatTime()} formats a given number of seconds to a time string in the format hh:mm:ss.
     *
     * @param seconds Time in seconds.
     * @return Formatted time string.
     */
    public static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Hours are not wrapped at 24, so 90000 s gives "25:00:00".
        int s = seconds % 60;
        int m = (seconds / 60) % 60;
        int h = (seconds / 3600);
        // Reset the shared buffer; otherwise the Formatter appends to the previous result.
        buffer.setLength(0);
        return formatter.format("%02d:%02d:%02d", h, m, s).toString();
    }

    /**
     * {@code formatShortTime()} formats a given number of seconds to a readable string
     * in the format mm:ss or h:mm:ss if the time is greater than one hour.
     *
     * @param seconds Time in seconds.
     * @return Formatted time string.
     */
    public static String formatShortTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int s = seconds % 60;
        int m = (seconds / 60) % 60;
        int h = (seconds / 3600);

        buffer.setLength(0);
        // 3723 s gives "1:02:03", while 125 s gives "02:05".
        return h > 0 ? formatter.format("%d:%02d:%02d", h, m, s).toString() : formatter.format("%02d:%02d", m, s).toString();
    }
}
