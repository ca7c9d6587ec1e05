/*
 * Formats ley figures with Locale.ROOT, so digit grouping and decimal marks in status text do not
 * depend on the server's locale.
 */
package com.veltera.overgrownvegetation.ley;

import java.util.Locale;

/**
 * 灯の数値をロケールに依らず文字列にする。
 */
public final class LeyText {

    private LeyText() {}

    public static String fe(long v) {
        return String.format(Locale.ROOT, "%,d", v);
    }

    /** 割合を整数パーセントで */
    public static String percent(double share) {
        return String.format(Locale.ROOT, "%d", Math.round(share * 100));
    }

    /** 小数 1 桁で */
    public static String one(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
