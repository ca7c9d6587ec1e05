package com.veltera.overgrownvegetation.spore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Per-living-entity accumulated spore dose. It rises while the entity stands in
 * a {@link SporeConcentration spore cloud} and decays in clean air.
 * <ul>
 *   <li>{@code dose}             — accumulated exposure.</li>
 *   <li>{@code reachedCount}     — how many times this entity reached the dose
 *       threshold.</li>
 *   <li>{@code lastReachedGameTime} — gametime when {@code dose} last reached the
 *       threshold.</li>
 * </ul>
 */
public final class SporeExposure {

    /**
     * The tracker caps this at the infect dose on every gain.
     */
    public double dose;
    public int reachedCount;
    /**
     * -1 means the threshold was never reached; reset() restores it.
     */
    public long lastReachedGameTime = -1L;

    /** True once {@code dose} reached the infect threshold without being reset.
     *  Cleared when clean-air decay falls below half the infect dose. */
    public boolean atDose;
    /** Whether the entity is infected. */
    public boolean infected;
    /**
     * -1 means no infection time is recorded.
     */
    public long infectedGameTime = -1L;
    /** Exposed ticks counter (persisted). */
    public int exposedTicks;
    /** Persisted flee coordinates. */
    public float fleeX, fleeZ;
    /**
     * Not in CODEC, so it returns to -1 after a load.
     */
    public long fleeUntil = -1L;
    /* transient (NOT persisted): fractional carries across ticks */
    public double maskCarry, rateCarry;
    /**
     * Not persisted; it restarts at 0 after a load.
     */
    public int xpDrainTicks;
    /** Last exposure step sent to the client (-1 = never). */
    public int sentStep = -1;
    /**
     * Infection dwell clocks of the tracker, not persisted: ticks in the concentration band, on
     * overgrown ground, and on overgrown ground at infection level 1.
     */
    public int concentrationTicks, overgrownBiomeTicks, level2BiomeTicks;

    /**
     * Every field is optional, with defaults matching reset(), so missing keys load as a fresh
     * record. fleeUntil, the carries, xpDrainTicks and sentStep are not serialized and start at
     * their initial values.
     */
    public static final Codec<SporeExposure> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.optionalFieldOf("dose", 0.0).forGetter(e -> e.dose),
            Codec.INT.optionalFieldOf("reached", 0).forGetter(e -> e.reachedCount),
            Codec.LONG.optionalFieldOf("last_reached", -1L).forGetter(e -> e.lastReachedGameTime),
            Codec.BOOL.optionalFieldOf("at_dose", false).forGetter(e -> e.atDose),
            Codec.BOOL.optionalFieldOf("infected", false).forGetter(e -> e.infected),
            Codec.LONG.optionalFieldOf("infected_at", -1L).forGetter(e -> e.infectedGameTime),
            Codec.INT.optionalFieldOf("exposed_ticks", 0).forGetter(e -> e.exposedTicks),
            Codec.FLOAT.optionalFieldOf("flee_x", 0f).forGetter(e -> e.fleeX),
            Codec.FLOAT.optionalFieldOf("flee_z", 0f).forGetter(e -> e.fleeZ)
    ).apply(i, SporeExposure::of));

    /**
     * The parameter order must match the field order in the CODEC group above.
     */
    private static SporeExposure of(double dose, int reached, long last,
                                    boolean atDose, boolean infected, long infectedAt,
                                    int exposedTicks, float fleeX, float fleeZ) {
        SporeExposure e = new SporeExposure();
        e.dose = dose;
        e.reachedCount = reached;
        e.lastReachedGameTime = last;
        e.atDose = atDose;
        e.infected = infected;
        e.infectedGameTime = infectedAt;
        e.exposedTicks = exposedTicks;
        e.fleeX = fleeX;
        e.fleeZ = fleeZ;
        return e;
    }

    /**
     * sentStep is left alone, so the next warning only goes out if the step actually changed.
     */
    public void reset() {
        dose = 0;
        reachedCount = 0;
        lastReachedGameTime = -1L;
        atDose = false;
        infected = false;
        infectedGameTime = -1L;
        exposedTicks = 0;
        fleeX = 0f;
        fleeZ = 0f;
        fleeUntil = -1L;
        maskCarry = 0;
        rateCarry = 0;
        xpDrainTicks = 0;
    }

    /** {@link #reset()} plus the tracker's dwell clocks. */
    public void resetAll() {
        reset();
        concentrationTicks = 0;
        overgrownBiomeTicks = 0;
        level2BiomeTicks = 0;
    }
}
