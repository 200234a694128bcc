// Stand-in for the com.kingggg base library: date formatting.
package com.kingggg.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String formatToStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** 服务器的 ISO-8601 时间(如 2026-12-17T08:30:00Z)转为本地 yyyy-MM-dd HH:mm:ss, 解析不了则原样返回 */
    public static String parseDateStr(String dateStr) {
        try {
            String s = dateStr.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            String pattern = s.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
            return formatToStr(new SimpleDateFormat(pattern, Locale.US).parse(s), "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            return dateStr;
        }
    }
}
