/*
 * Builds the room detection settings from an optional JSON block. Absent flags default to true,
 * absent numbers take a built-in value, and given numbers are clamped into fixed ranges. DEFAULT
 * is the result for an empty block.
 */
package com.veltera.overgrownvegetation.data;

/**
 * 室检测参数。缺失字段用默认，数值一律 clamp 到安全界。
 */
public record RoomSpec(
        boolean enabled,
        int maxCells,
        int maxSpan,
        int roomTtlTicks,
        int openTtlTicks,
        int maxSearchesPerTick,
        int maxCachedCells,
        boolean requireBuiltWall,
        double seepPerSecond) {

    public static final class Json {
        public String _comment;
        public Boolean enabled;
        public Integer maxCells;
        public Integer maxSpan;
        public Integer roomTtlTicks;
        public Integer openTtlTicks;
        public Integer maxSearchesPerTick;
        public Integer maxCachedCells;
        public Boolean requireBuiltWall;
        public Double seepPerSecond;
    }

    public static final RoomSpec DEFAULT = from(null);

    /**
     * _comment is not read here. seepPerSecond falls back to 0.625 when it is absent or not
     * finite, and is otherwise only floored at 0.
     */
    public static RoomSpec from(Json j) {
        Json c = j != null ? j : new Json();
        return new RoomSpec(
                c.enabled == null || c.enabled,
                clamp(c.maxCells, 4096, 8, 65536),
                clamp(c.maxSpan, 64, 3, 256),
                clamp(c.roomTtlTicks, 6000, 20, 72000),
                clamp(c.openTtlTicks, 200, 1, 72000),
                clamp(c.maxSearchesPerTick, 2, 1, 64),
                clamp(c.maxCachedCells, 300000, 1000, 5000000),
                c.requireBuiltWall == null || c.requireBuiltWall,
                c.seepPerSecond != null && Double.isFinite(c.seepPerSecond)
                        ? Math.max(0d, c.seepPerSecond) : 0.625d);
    }

    /**
     * The default is returned as is, without clamping. Example: maxSpan 1000 gives 256, and 0
     * gives 3.
     */
    private static int clamp(Integer v, int def, int min, int max) {
        return v == null ? def : Math.max(min, Math.min(max, v));
    }
}
