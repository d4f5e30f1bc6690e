/*
 * Formats the current date as yyyy-MM-dd in the device's default time zone.
 */
package app.lorranor.mobile.lorranor.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SupportUtils {

    public static String getTodayString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
