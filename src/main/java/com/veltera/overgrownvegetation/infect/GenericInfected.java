package com.veltera.overgrownvegetation.infect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.LivingEntity;

/**
 * Per-mob state of the generic infection. Only the turn data and the blocked damage are saved
 * through {@link #CODEC}; the rest is runtime state for the turned mob's AI.
 */
public final class GenericInfected {
    /**
     * Every field is optional with a default, so saved data missing a field loads with that
     * default. A missing transform length loads as 0, which means no transformation window.
     */
    public static final Codec<GenericInfected> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("turned", false).forGetter(data -> data.turned),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(data -> data.seed),
            Codec.LONG.optionalFieldOf("start", 0L).forGetter(data -> data.startTick),
            Codec.INT.optionalFieldOf("transform", 0).forGetter(data -> data.transformTicks),
            Codec.BOOL.optionalFieldOf("boss", false).forGetter(data -> data.boss),
            Codec.FLOAT.optionalFieldOf("blocked", 0F).forGetter(data -> data.blockedDamage))
            .apply(instance, GenericInfected::of));

    public boolean turned;
    public long seed;
    public long startTick;
    public int transformTicks;
    public boolean boss;
    /** Spore damage blocked while not yet turned; the mob turns once it reaches its health. */
    public float blockedDamage;

    /**
     * A mob that is not turned and has no blocked damage is not saved. Any blocked damage keeps
     * the data, so the partial total survives a reload.
     */
    public boolean shouldSave() {
        return turned || blockedDamage > 0F;
    }

    /** @return Whether the mob is still in its transformation window and must not act. */
    public boolean transforming(long time) {
        // The window covers [startTick, startTick + transformTicks). Example: start 1000 and 200
        // ticks means transforming from 1000 to 1199 and free at 1200. Zero ticks never
        // transforms.
        return turned && transformTicks > 0 && time - startTick < transformTicks;
    }

    /**
     * Half of Long.MIN_VALUE, so subtracting it from a non-negative game time stays within long
     * range, where Long.MIN_VALUE itself would overflow.
     */
    public long lastRamTick = Long.MIN_VALUE / 2;

    public int targetSince;

    public boolean fallbackOn;
    /**
     * Boxed, so null is a third state besides true and false.
     */
    public Boolean attackless;
    /** Game time until which the mob follows a call; far in the past when no call is active. */
    public long callUntil = Long.MIN_VALUE / 2;
    public double callX;
    public double callY;
    public double callZ;
    /** Runtime target references; not saved by the codec. */
    public LivingEntity trackedTarget;
    public LivingEntity prey;
    Object removedGoals;


    private static GenericInfected of(boolean turned, long seed, long startTick, int transformTicks, boolean boss,
                              float blockedDamage) {
        GenericInfected data = new GenericInfected();
        data.turned = turned;
        data.seed = seed;
        data.startTick = startTick;
        data.transformTicks = transformTicks;
        data.boss = boss;
        data.blockedDamage = blockedDamage;
        return data;
    }

    /** Wipes every trace of an infection; used by a revert. */
    void clear() {
        turned = false;
        seed = 0L;
        startTick = 0L;
        transformTicks = 0;
        boss = false;
        blockedDamage = 0F;
    }
}
