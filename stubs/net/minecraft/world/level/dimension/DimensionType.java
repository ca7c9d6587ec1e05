// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.DimensionType (plain host stand-in, not the real class).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/** The fixed traits of a dimension (a record in the host; its accessors also answer to their runtime names). */
public final class DimensionType {
    private final OptionalLong fixedTime;
    private final boolean hasSkyLight;
    private final boolean hasCeiling;
    private final boolean ultraWarm;
    private final boolean natural;
    private final int minY;
    private final int height;
    private final int logicalHeight;
    private final double coordinateScale;
    private final float ambientLight;

    /**
     * Minecraft's constructor throws when height is under 16 or not a multiple of 16, when minY is
     * not a multiple of 16, or when logicalHeight exceeds height. This stub accepts any values.
     */
    public DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                         int minY, int height, int logicalHeight, double coordinateScale, float ambientLight) {
        this.coordinateScale = coordinateScale;
        this.ambientLight = ambientLight;
        this.fixedTime = fixedTime;
        this.hasSkyLight = hasSkyLight;
        this.hasCeiling = hasCeiling;
        this.ultraWarm = ultraWarm;
        this.natural = natural;
        this.minY = minY;
        this.height = height;
        this.logicalHeight = logicalHeight;
    }

    public boolean hasSkyLight() { return hasSkyLight; }
    public boolean f_223549_() { return hasSkyLight(); }
    public boolean hasCeiling() { return hasCeiling; }
    public boolean f_63856_() { return hasCeiling(); }
    public boolean ultraWarm() { return ultraWarm; }
    public boolean f_63857_() { return ultraWarm(); }
    public boolean natural() { return natural; }
    public boolean f_63858_() { return natural(); }
    public boolean hasFixedTime() { return fixedTime.isPresent(); }
    public boolean m_63967_() { return hasFixedTime(); }
    public double coordinateScale() { return coordinateScale; }
    public float ambientLight() { return ambientLight; }
    public float f_63838_() { return ambientLight(); }
    /** How far a step in one dimension goes in the other. */
    public static double getTeleportationScale(DimensionType from, DimensionType to) { return from.coordinateScale / to.coordinateScale; }
    public static double m_63908_(DimensionType from, DimensionType to) { return getTeleportationScale(from, to); }
    public int minY() { return minY; }
    public int height() { return height; }
    public int logicalHeight() { return logicalHeight; }
}
