package com.galsara.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static SimpleDateFormat mDatabaseFormat;
    /**
     * Lazily creates one shared formatter; SimpleDateFormat is not thread-safe, so callers share
     * this instance. Its fixed locale keeps stored text in ASCII digits and the Gregorian calendar,
     * whatever the device's locale was when it was written or is when it is read.
     */
    private static void initFormats() {
        if (mDatabaseFormat == null)
            mDatabaseFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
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
