/*
 * Eight deconstruction settings, for hand work and for a machine, kept in one record. from turns
 * an optional Json into that record. Each missing integer gets its default, each given integer is
 * clamped by i, and machinePickup is true unless it is explicitly false.
 */
package com.veltera.overgrownvegetation.data;

public record DeconSpec(
        int handCooldownTicks,
        int handWorkPerLevel,
        int handWorkMaterial,
        int handWorkOther,
        int machineFePerTick,
        int machineEnergyBuffer,
        int machineTicksPerItem,
        boolean machinePickup
) {

    /** JSON 形。フィールド名＝JSON キー。全フィールド任意。 */
    public static final class Json {
        public String _comment;
        public Integer handCooldownTicks;
        public Integer handWorkPerLevel;
        public Integer handWorkMaterial;
        public Integer handWorkOther;
        public Integer machineFePerTick;
        public Integer machineEnergyBuffer;
        public Integer machineTicksPerItem;
        public Boolean machinePickup;
    }

    /**
     * Built through from(null), so it holds every default.
     */
    public static final DeconSpec DEFAULT = from(null);

    public static DeconSpec from(Json j) {
        Json f = j != null ? j : new Json();
        return new DeconSpec(
                i(f.handCooldownTicks, 10, 0, 1200),
                i(f.handWorkPerLevel, 3, 1, 1000),
                i(f.handWorkMaterial, 1, 0, 1000),
                i(f.handWorkOther, 3, 0, 1000),
                i(f.machineFePerTick, 20, 0, 1_000_000),
                i(f.machineEnergyBuffer, 4000, 1, 100_000_000),
                i(f.machineTicksPerItem, 5, 1, 12_000),
                f.machinePickup == null || f.machinePickup);
    }

    /**
     * Null returns dflt unclamped; other values are clamped to min..max. For example, i(5000, 10,
     * 0, 1200) gives 1200.
     */
    private static int i(Integer v, int dflt, int min, int max) {
        if (v == null) return dflt;
        return Math.max(min, Math.min(max, v));
    }
}
