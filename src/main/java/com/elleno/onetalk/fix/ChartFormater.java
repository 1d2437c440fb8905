/*
 * Formats numbers as chart text: two-decimal floats, optionally with trailing zeros trimmed,
 * signed percentages, and longs shortened with 万 or 亿. Formatting uses Locale.US, so the decimal
 * separator is a dot, which stripZeros relies on.
 */
package com.elleno.onetalk.fix;

import java.util.Locale;

/**
 * 图表格式化器
 *
 */
public class ChartFormater {
    private static final String LABEL_TEN_THOUSAND = "万";
    private static final String LABEL_HUNDRED_MILLION = "亿";
    private static final String FORMAT_FLOAT = "%.2f";
    private static final String FORMAT_FLOAT_WITH_SIGN = "%+.2f";
    private static final String FORMAT_PERCENT = "%%";

    /**
     * Returns true for positive values and +0.0, and false for negatives and -0.0; NaN fails both
     * tests and gives false.
     */
    public static boolean signum(float f){
        if (f == 0.0f) {
            // 区分 +0.0 与 -0.0
            int bits = Float.floatToIntBits(f);
            return ((bits >>> 31) != 0) ? false : true;
        }
        return (f > 0.0f) ? true : false;
    }

    /**
     * Trims trailing zeros after the dot, then a bare dot: "1.50" becomes "1.5" and "2.00" becomes
     * "2". Strings without a dot are returned unchanged.
     */
    private static String stripZeros(String val){
        if(val.indexOf('.') == -1)return val;
        int len = val.length() - 1;
        int head=len;
        while (val.charAt(head) == '0') {
            head--;
        }
        if(val.charAt(head) == '.')head--;
        if(len != head)val = val.substring(0,head+1);
        return val;
    }
    public static String toNiceFloat(float v){
        return String.format(Locale.US,FORMAT_FLOAT,v);
    }
    public static String toStripFloat(float v){
        String r = String.format(Locale.US,FORMAT_FLOAT,v);
        return stripZeros(r);
    }
    public static String toPercent(float c){
        // Zero returns early because the %+ format would print "+0.00%"; 0.1234f gives "+12.34%".
        if(c == 0)return "0.00%";
        c = c * 100;
        return String.format(Locale.US,FORMAT_FLOAT_WITH_SIGN + FORMAT_PERCENT,c);
    }

    /**
     * 转换为大数字容分显示
     */
    public static String toShortNumber(long v){
        double v2 = v;
        // 123456789 divides to 1.23456789, formats as "1.23" and returns "1.23亿"; 15000 in the
        // next branch gives "1.5万".
        if(v2 >= 1.0E8 || v2 <= -1.0E8){
            double v3 = v2 / 1.0E8;
            String val = String.format(Locale.US,FORMAT_FLOAT,v3);
            val = stripZeros(val) + LABEL_HUNDRED_MILLION;
            return val;
        }
        if(v2 >= 10000 || v2 <= -10000){
            float v3 = (float)((float)v / 10000.0);
            String val = String.format(Locale.US,FORMAT_FLOAT,v3);
            val = stripZeros(val) + LABEL_TEN_THOUSAND;
            return val;
        }
        return String.valueOf(v);
    }
}
