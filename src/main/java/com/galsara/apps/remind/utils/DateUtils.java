/*
 * Chooses 12- or 24-hour formatting from the device's time format setting, and builds
 * SimpleDateFormat objects in the default locale for times, times with seconds and date-times.
 * isAmPmTimeFormat is the shared check that the other three methods branch on.
 */
package com.galsara.apps.remind.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * AM/PM is detected by an "a" in the lowercased localized time pattern. Any failure, such as a
     * non-SimpleDateFormat result, answers false, meaning 24-hour time.
     */
    public static boolean isAmPmTimeFormat(Context ctx) {
        try {
            String format = ((SimpleDateFormat) DateFormat.getTimeFormat(ctx)).toLocalizedPattern();
            format = format.toLowerCase();
            return format.contains("a");
        } catch (Exception ex) {
            // if anything wrong, then default to 24h format
            return false;
        }
    }

    /**
     * Gives, for example, "3:05:09 PM" in 12-hour mode and "15:05:09" otherwise. A new formatter
     * is built on every call.
     */
    public static String formatTimeWithSeconds(Context ctx, Date dt) {
        SimpleDateFormat sdf;
        if (isAmPmTimeFormat(ctx)) {
            sdf = new SimpleDateFormat("h:mm:ss a", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        }
        return sdf.format(dt);
    }

    public static java.text.DateFormat getDefaultTimeFormat(Context ctx) {
        return isAmPmTimeFormat(ctx) ? new SimpleDateFormat("h:mm a", Locale.getDefault()) :
                new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * The date part reuses the system's localized date pattern, followed by a space and the time
     * part.
     */
    public static java.text.DateFormat getDefaultDateTimeFormat(Context ctx) {
        return isAmPmTimeFormat(ctx) ?
                new SimpleDateFormat(((SimpleDateFormat) DateFormat.getDateFormat(ctx)).toLocalizedPattern() + " h:mm a", Locale.getDefault()) :
                new SimpleDateFormat(((SimpleDateFormat) DateFormat.getDateFormat(ctx)).toLocalizedPattern() + " HH:mm", Locale.getDefault());
    }
}
