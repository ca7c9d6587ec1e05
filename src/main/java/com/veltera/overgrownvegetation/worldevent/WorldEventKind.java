/*
 * Lists the kinds of world event, each with a string id and a Japanese display name. Lookup works
 * by id or by position in declaration order, and both lookups return null for an unknown value.
 */
package com.veltera.overgrownvegetation.worldevent;

import org.jetbrains.annotations.Nullable;

/**
 * ワールドイベントの種別である。
 */
public enum WorldEventKind {
    AURORA("aurora", "胞子のオーロラ"),
    GLOWING_TIDE("glowing_tide", "光る潮"),
    ECLIPSE("eclipse", "日食"),
    LEY_TIDE("ley_tide", "地脈の大潮"),
    HALO("halo", "日暈"),
    METEOR_SHOWER("meteor_shower", "流星群"),
    HORIZON_SHADOW("horizon_shadow", "地平線を歩く影"),
    SPORE_PILLARS("spore_pillars", "胞子の柱");

    public final String id;
    public final String jaName;

    WorldEventKind(String id, String jaName) {
        this.id = id;
        this.jaName = jaName;
    }

    @Nullable
    public static WorldEventKind byId(String id) {
        // Linear scan with an exact, case-sensitive id match.
        for (WorldEventKind kind : VALUES) {
            if (kind.id.equals(id)) {
                return kind;
            }
        }
        return null;
    }

    @Nullable
    public static WorldEventKind byIndex(int index) {
        // Indices follow declaration order, so reordering or inserting constants changes which
        // kind an index maps to.
        return index >= 0 && index < VALUES.length ? VALUES[index] : null;
    }

    /**
     * Cached once so lookups do not copy the array that values() returns on each call.
     */
    private static final WorldEventKind[] VALUES = values();
}
