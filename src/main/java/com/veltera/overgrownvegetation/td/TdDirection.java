/*
 * Defines the nine display directions, each with a save key, a Japanese name and a horizontal
 * bearing in radians. byKey falls back to AROUND for unknown keys. sectorOf maps any bearing to an
 * index into COMPASS, whose order follows the bearings in steps of π/4.
 */
package com.veltera.overgrownvegetation.td;

import net.minecraft.network.chat.Component;

/**
 * TD の表示専用の方位。
 */
public enum TdDirection {
    /**
     * AROUND has no single bearing; NaN marks it as covering all sides.
     */
    AROUND("around", "全方位", Double.NaN),
    /**
     * Positive bearings turn from east toward south, and negative ones toward north.
     */
    EAST("east", "東", 0.0D),
    SOUTHEAST("southeast", "南東", Math.PI / 4.0D),
    SOUTH("south", "南", Math.PI / 2.0D),
    SOUTHWEST("southwest", "南西", 3.0D * Math.PI / 4.0D),
    WEST("west", "西", Math.PI),
    NORTHWEST("northwest", "北西", -3.0D * Math.PI / 4.0D),
    NORTH("north", "北", -Math.PI / 2.0D),
    NORTHEAST("northeast", "北東", -Math.PI / 4.0D);

    private final String key;
    private final String japanese;
    private final double bearing;

    TdDirection(String key, String japanese, double bearing) {
        this.key = key;
        this.japanese = japanese;
        this.bearing = bearing;
    }

    public String key() {
        return key;
    }

    public String japanese() {
        return japanese;
    }

    /** 水平方位角（ラジアン、東が 0。{@link #AROUND} は NaN）。 */
    public double bearing() {
        return bearing;
    }

    public boolean around() {
        return this == AROUND;
    }

    public Component label() {
        return Component.translatable("td.overgrown_vegetation.direction." + key);
    }

    public static TdDirection byKey(String key) {
        for (TdDirection d : values()) if (d.key.equals(key)) return d;
        return AROUND;
    }

    // --- 内部：コンパス順と扇形分類 ---

    /** 固定 8 方位（{@link #sectorOf} のインデックス順）。 */
    static final TdDirection[] COMPASS = {
        EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST, NORTH, NORTHEAST
    };

    /** 角度 → {@link #COMPASS} の扇形インデックス（各 45°・東中心）。 */
    static int sectorOf(double bearing) {
        // Dividing by π/4 and rounding picks the nearest 45° step, and floorMod folds negatives
        // into 0..7. For example, -π/2 gives -2, then 6, which is NORTH; 0.4 rad gives 0.51,
        // rounded to 1, which is SOUTHEAST. NaN rounds to 0, so it lands on EAST.
        return (int) Math.floorMod(Math.round(bearing / (Math.PI / 4.0D)), 8L);
    }
}
