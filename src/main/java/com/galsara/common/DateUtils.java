package com.galsara.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static SimpleDateFormat mDatabaseFormat;
    /**
     * Lazily creates one shared formatter; SimpleDateFormat is not thread-safe, so callers share
     * this instance.
     */
    private static void initFormats() {
        if (mDatabaseFormat == null)
            mDatabaseFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
    }

    public static String dateToDatabaseFormat(Calendar date) {
        initFormats();
        return mDatabaseFormat.format(date.getTime());
    }

    /**
     * Any parse failure, including null input, leaves res at the current time rather than
     * throwing.
     */
    public static Calendar databaseFormatToDate(String date) {
        initFormats();
        Calendar res = Calendar.getInstance();
        try {
            Date dt = mDatabaseFormat.parse(date);
            res.setTime(dt);
        }
        catch (Exception e) {
            // unparsable input yields the current time
        }

        return res;
    }
}
