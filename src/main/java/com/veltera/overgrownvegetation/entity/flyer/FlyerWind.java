package com.veltera.overgrownvegetation.entity.flyer;

import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.WindWeatherData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The wind the sky flyers drift on, taken from {@link PrevailingWind}. Only the overworld has wind;
 * one sample per game tick is cached and shared by every caller.
 */
public final class FlyerWind {
    private FlyerWind() {}

    /** Blocks per tick of push per unit of wind strength. */
    public static final double BLOCKS_PER_STRENGTH = 0.10;
    /** Strength the base push saturates at. */
    public static final double STRENGTH_CAP = 1.5;
    /** Gale-index ceiling. */
    public static final double GALE_CAP = 2.0;

    private static final PrevailingWind.Sample SAMPLE = new PrevailingWind.Sample();
    /**
     * These statics are shared by every level, but only the overworld refreshes them.
     */
    private static long cachedTick = Long.MIN_VALUE;
    // ---- the cached sample: one per game tick ----
    private static double cx, cz, dirX, dirZ, groundStrength /* the UN-capped strength for drift() */;
    private static double gale;

    private static boolean refresh(ServerLevel level) {
        // Callers turn false into a zero push.
        if (level.m_46472_() != Level.f_46428_) return false; // only the overworld has wind
        long now = level.m_46467_();
        // Same tick: reuse the cached sample without sampling again.
        if (now == cachedTick) return true;
        MinecraftServer server = level.m_7654_();
        PrevailingWind.sample(WindWeatherData.windSeed(server), level.m_46468_(),
                WindWeatherData.get(server).weather(), SAMPLE);
        groundStrength = SAMPLE.strength;
        gale = SAMPLE.gale;
        dirX = SAMPLE.dirX;
        dirZ = SAMPLE.dirZ;
        // Example: strength 2.0 is capped at 1.5, giving a push of 0.15 blocks per tick along
        // (dirX, dirZ).
        double push = Math.min(groundStrength, STRENGTH_CAP) * BLOCKS_PER_STRENGTH;
        cx = dirX * push;
        cz = dirZ * push;
        cachedTick = now;
        return true;
    }

    /** Writes the prevailing wind push (x, z) with the strength capped at {@link #STRENGTH_CAP};
     *  zero outside the overworld. */
    public static void now(ServerLevel level, double[] out) {
        if (!refresh(level)) { out[0] = 0; out[1] = 0; return; }
        out[0] = cx; out[1] = cz;
    }

    /** The live gale index, or 0 outside the overworld. */
    public static double gale(ServerLevel level) {
        return refresh(level) ? gale : 0;
    }

    /**
     * The wind a flyer drifts on. Without a gale this is the capped push from {@link #now}; during a
     * gale the cap rises with the gale index and the push is scaled by {@code 1 + strengthScale * gale}.
     */
    public static void drift(ServerLevel level, double[] out, double strengthScale) {
        if (!refresh(level)) { out[0] = 0; out[1] = 0; return; }
        // With no gale this is exactly the push from now().
        if (gale <= 0.0) { out[0] = cx; out[1] = cz; return; }
        // Example: strength 3.0, gale 1.0, scale 0.5. The cap rises to 2.0, so the push is 2.0 ×
        // 0.10 × 1.5 = 0.3 blocks per tick.
        double push = Math.min(groundStrength, STRENGTH_CAP + 0.5 * gale)
                * BLOCKS_PER_STRENGTH * (1.0 + strengthScale * gale);
        out[0] = dirX * push;
        out[1] = dirZ * push;
    }

    /**
     * The wind at height {@code midY}: the push from {@link #now} passed through
     * {@link BalloonDrift#layerWind}.
     */
    public static void atHeight(ServerLevel level, double midY, double[] out) {
        now(level, out);
        // This also covers levels other than the overworld, where now() wrote zeros.
        if (out[0] == 0 && out[1] == 0) return; // still air is still air
        BalloonDrift.layerWind(WindWeatherData.windSeed(level.m_7654_()), level.m_46468_(), midY,
                out[0], out[1], out);
    }

}
