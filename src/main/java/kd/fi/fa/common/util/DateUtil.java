/*
 * Formats and compares dates at day granularity using the yyyyMMdd and yyyy-MM-dd patterns.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 按天比较两个日期（忽略时分秒），空日期早于任何日期
     */
    public static int compareShortDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2 ? 0 : date1 == null ? -1 : 1;
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        // Fixed-width year-month-day digits sort like the dates themselves, so string comparison
        // gives day order. Each call builds its own formatter because SimpleDateFormat is not
        // thread-safe.
        return dayFormat.format(date1).compareTo(dayFormat.format(date2));
    }

    /**
     * 格式化为 yyyy-MM-dd，空日期为空串
     */
    public static String formatToString(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
