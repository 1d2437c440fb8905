/*
 * Formats a timestamp using the device's time zone and default locale, compared against the
 * current moment.
 */
package com.elleno.onetalk.fix;

import java.util.Calendar;
import java.util.Locale;

/**
 * Message times as a chat shows them: the time today, "昨天" and the time yesterday, month-day
 * and time this year, the full date before.
 */
public class ChatDateTime {

    public static String getNiceTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            // Days are compared by day-of-year within the same calendar year. Example: now on day
            // 100 and the message on day 99 gives 1, which formats as "昨天 09:05". A time later in
            // this year gives a negative count and falls through to the month-day form. The %<
            // flag reuses the previous argument, so one Calendar is enough.
            int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
            if (days == 0) return String.format(Locale.getDefault(), "%tH:%<tM", then);
            if (days == 1) return String.format(Locale.getDefault(), "昨天 %tH:%<tM", then);
            return String.format(Locale.getDefault(), "%tm-%<td %<tH:%<tM", then);
        }
        return String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", then);
    }
}
