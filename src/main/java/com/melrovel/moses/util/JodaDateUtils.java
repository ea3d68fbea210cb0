package com.melrovel.moses.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * @Description 日期工具
 **/
public class JodaDateUtils {

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date parse(String dateStr, String pattern) {
        return DateTimeFormat.forPattern(pattern).parseDateTime(dateStr).toDate();
    }

    public static String formateDateStr(Date date, String pattern) {
        return new DateTime(date).toString(pattern);
    }

    /**
     * Compares calendar days only, so any time on the end date still counts as that day.
     */
    public static int compareDate(Date date1, Date date2) {
        return new LocalDate(date1).compareTo(new LocalDate(date2));
    }
}
