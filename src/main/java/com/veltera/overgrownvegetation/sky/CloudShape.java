package com.veltera.overgrownvegetation.sky;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SkyTable;

/**
 * The cloud and storm settings the renderer reads. {@link #fromDesign()} builds them
 * from {@link DesignData}'s {@code sky} table; an override installed through
 * {@link #setOverride} takes precedence over it.
 *
 * @param giantChance   fraction of storms forced into the giant class ({@code < 0} =
 *                      the {@link CloudSky#GIANT_SHARE} default)
 */
public record CloudShape(int style, float coverage, float floorThickness,
        float floorFlatness, float storms, float stormChance, float giantChance, float footScale,
        float syncRain, float rainDays, float thunderShare, float preRainTicks,
        float realistic, float stormShare, float big, float nest) {
    /** Shorter ctor: big 0.2 and nest 1.0. */
    public CloudShape(int style, float coverage, float floorThickness, float floorFlatness, float storms,
            float stormChance, float giantChance, float footScale, float syncRain, float rainDays,
            float thunderShare, float preRainTicks, float realistic, float stormShare) {
        // Defaults pass down a chain: the 4-arg form goes through the 12- and 14-arg forms to this
        // one, so each default is set in one place only.
        this(style, coverage, floorThickness, floorFlatness, storms, stormChance, giantChance, footScale,
                syncRain, rainDays, thunderShare, preRainTicks, realistic, stormShare, 0.2f, 1f);
    }

    /** Shorter ctor: realistic 1.0 and stormShare 0.6. */
    public CloudShape(int style, float coverage, float floorThickness, float floorFlatness, float storms,
            float stormChance, float giantChance, float footScale, float syncRain, float rainDays,
            float thunderShare, float preRainTicks) {
        this(style, coverage, floorThickness, floorFlatness, storms, stormChance, giantChance, footScale,
                syncRain, rainDays, thunderShare, preRainTicks, 1f, 0.6f);
    }

    /** Shorter ctor: syncRain 1.0, rainDays 0.75, thunderShare 0.3 and preRainTicks 4000. */
    public CloudShape(int style, float coverage, float floorThickness, float floorFlatness, float storms, float stormChance, float giantChance, float footScale) {
        this(style, coverage, floorThickness, floorFlatness, storms, stormChance, giantChance, footScale,
                1f, 0.75f, 0.3f, 4000f);
    }

    /** Shorter ctor: storms on, stormChance and giantChance unset (-1), footScale 1.0, plus the
     *  rain defaults above. */
    public CloudShape(int style, float coverage, float floorThickness, float floorFlatness) {
        // -1 for stormChance and giantChance means unset: CloudSky then derives the storm chance
        // from coverage and uses GIANT_SHARE.
        this(style, coverage, floorThickness, floorFlatness, 1f, -1f, -1f, 1f,
                1f, 0.75f, 0.3f, 4000f);
    }

    /** The dev-panel override, or null = use {@link #fromDesign()}'s value.
     *  {@code volatile}: it may be written and read on different threads. */
    private static volatile CloudShape override;

    /** The settings the renderer should use right now: the dev override if one is set, else {@link #fromDesign()}. */
    public static CloudShape current() {
        // Read the volatile once so a setOverride(null) between the check and the return cannot
        // make this return null.
        CloudShape o = override;
        return o != null ? o : fromDesign();
    }

    /** Build from {@link DesignData}'s {@code sky} table. Cached: the record is rebuilt only
     *  when {@link DesignData#sky()} returns a different table, not per call. */
    private static volatile SkyTable cachedTable;
    private static volatile CloudShape cached;

    /**
     * A negative coverage in the table means the coverage is derived from time and weather in
     * CloudSky.coverage.
     */
    public static CloudShape fromDesign() {
        SkyTable c = DesignData.sky();
        CloudShape shape = cached;
        // The check is by reference: only a different SkyTable instance from DesignData.sky()
        // triggers a rebuild.
        if (shape == null || cachedTable != c) {
            // The table's coverage is narrowed to float here; stormBig and stormNest fill the
            // record's big and nest.
            shape = new CloudShape(c.style, (float) c.coverage, c.floorThickness,
                    c.floorFlatness, c.storms, c.stormChance, c.giantChance, c.footScale, c.syncRain,
                    c.rainDays, c.thunderShare, c.preRainTicks, c.realistic, c.stormShare,
                    c.stormBig, c.stormNest);
            cached = shape;
            cachedTable = c;
        }
        return shape;
    }

    /** Install (or clear, with null) the dev-panel override. */
    public static void setOverride(CloudShape shape) {
        override = shape;
    }
}
