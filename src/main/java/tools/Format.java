/*
 * Turns the compact date-time strings of Constants.FORMAT_DATE_ISODATETIME into display text.
 * format_isodatetime gives a long date with weekday; format_datechat gives a shorter chat
 * timestamp chosen by device language and by whether the date is today. Both return the input
 * unchanged when it does not parse. Every formatter uses Locale.FRENCH, so day and month names
 * always come out in French.
 */
package tools;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Format {

    public String format_isodatetime(String str_date) {
        SimpleDateFormat sdf_isodatetime = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);
        SimpleDateFormat sdf_format = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_1, Locale.FRENCH);
        // Starts as the input, so a parse failure returns it as given.
        String datetime = str_date;
        try {
            Date date = sdf_isodatetime.parse(str_date);
            datetime = sdf_format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return datetime;
    }

    public String format_datechat(String str_date) {
        SimpleDateFormat sdf_isodatetime = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);

        String datetime = str_date;
        try {
            Date date = sdf_isodatetime.parse(str_date);

            String str_locale = Locale.getDefault().getLanguage();
            SimpleDateFormat sdf_format;

            // Chinese ("zh") gets 12-hour times with an am/pm marker; every other language gets
            // 24-hour times.
            switch (str_locale) {
                case "zh":
                case "zh_CN":
                    // isToday compares against the current date; today shows the time only, while
                    // other days add day and month, e.g. "14:30" against "05 mars 14:30" in the
                    // default branch.
                    if (DateUtils.isToday(date.getTime())) {
                        sdf_format = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_5, Locale.FRENCH);
                    } else {
                        sdf_format = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_6, Locale.FRENCH);
                    }
                    break;
                default:
                    if (DateUtils.isToday(date.getTime())) {
                        sdf_format = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_2, Locale.FRENCH);
                    } else {
                        sdf_format = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_3, Locale.FRENCH);
                    }
            }

            datetime = sdf_format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return datetime;
    }

}
