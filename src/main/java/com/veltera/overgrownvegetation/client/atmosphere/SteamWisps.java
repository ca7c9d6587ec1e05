/*
 * Steam puffs that rise from open ground in overgrown biomes after wet weather. tick() eases
 * `amount` toward a target built from recent wetness, sun height, no rain and how overgrown the
 * place is. It then drops expired wisps and places up to two new ones on solid, fluid-free floor
 * under open sky near the player. render() turns each wisp into three staggered puffs that climb,
 * sway and bend downwind, faded by age and `amount`. Turning the motes setting off clears
 * everything.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3f;

/**
 * Steam rising from sunlit ground in overgrown biomes after wet weather, as slow
 * columns that drift with the wind. Spawned around the player and capped by quality tier.
 */
final class SteamWisps {
    private SteamWisps() {}

    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final List<Wisp> WISPS = new ArrayList<>();
    /**
     * Scratch array for the wind velocity, overwritten for each wisp in render().
     */
    private static final double[] WIND = new double[2];
    private static float amount;

    private record Wisp(double x, double y, double z, float seed, long born, int life) {}

    static void clear() {
        WISPS.clear();
        amount = 0F;
    }

    static String describe() {
        return String.format("湯気 %.2f 数 %d", amount, WISPS.size());
    }

    /** Client tick: ease the amount toward current conditions and spawn wisps near the player. */
    static void tick(ClientLevel level, LocalPlayer player) {
        if (!com.veltera.overgrownvegetation.client.VisualQuality.motes()) {
            clear();
            return;
        }
        com.veltera.overgrownvegetation.data.AtmosphereLife.SteamParams params = DesignData.atmosphere().steam();
        long now = level.m_46467_();
        // Wetness left by recent weather; rain itself hides the steam.
        float wet = MistFog.wetAfter(params.minutes(), 0F);
        float rain = level.m_46722_(1F);
        // Fades in as the sun climbs above the horizon.
        float day = Mth.m_14036_((((float) SunLight.sunDirection(level, 1F).f_82480_) - 0.1F) / 0.25F, 0F, 1F);
        float overgrown = ForestPresence.openOvergrown();
        // A window on overgrowth. It ramps up over 0.1 above presenceFrom and down over the 0.1
        // past presenceTo. For example, with 0.3 and 0.8, values of 0.35 and 0.85 both give 0.5.
        float forest = Mth.m_14036_((overgrown - params.presenceFrom()) / 0.1F, 0F, 1F)
                * Mth.m_14036_((params.presenceTo() + 0.1F - overgrown) / 0.1F, 0F, 1F);
        float target = wet * day * (1F - rain) * forest;
        // Moves 5% of the gap each tick, so changes blend in over a few seconds.
        amount += (target - amount) * 0.05F;

        WISPS.removeIf(w -> now - w.born > w.life);
        // Tiers above 2 use the third count. The cap then scales with amount, so zero amount means
        // no new wisps.
        int cap = Math.round(params.counts()[Math.min(2, VisualQuality.atmosphereTier())] * amount);
        if (WISPS.size() >= cap || !VisualQuality.atmosphere()) return;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 2 && WISPS.size() < cap; i++) {
            double x = player.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * params.radius();
            double z = player.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * params.radius();
            int by = WaterSigns.floorBelow(level, Mth.m_14107_(x),
                    Mth.m_14107_(player.m_20186_()) + 6, Mth.m_14107_(z), 16, cursor);
            // Integer.MIN_VALUE means no floor was found in that column.
            if (by == Integer.MIN_VALUE) continue;
            cursor.m_122178_(Mth.m_14107_(x), by, Mth.m_14107_(z));
            // Only under open sky in overgrown biomes.
            if (level.m_45517_(LightLayer.SKY, cursor) < 13
                    || !ModBiomes.isOvergrownLike(level.m_204166_(cursor))) continue;
            // No fluid at the spot.
            if (!level.m_6425_(cursor).m_76178_()) continue;
            // Life is the time to rise `height` at riseSpeed, converted to ticks and varied by
            // ±30%. For example, height 3 at 0.5 per second gives 120 ticks, so 84 to 156.
            int life = Math.round((params.height() / params.riseSpeed()) * 20F * (0.7F + 0.6F * RANDOM.m_188501_()));
            WISPS.add(new Wisp(x, by, z, RANDOM.m_188501_() * 100F, now, life));
        }
    }

    /** Draw rising plumes as camera-facing puffs. */
    static void render(ClientLevel level, float pt, Vector3f right, Vector3f up) {
        if (!com.veltera.overgrownvegetation.client.VisualQuality.motes()) return;
        if (WISPS.isEmpty()) return;
        com.veltera.overgrownvegetation.data.AtmosphereLife.SteamParams params = DesignData.atmosphere().steam();
        double now = level.m_46467_() + pt;
        double time = Atmosphere.time(pt);
        Wind wind = Wind.current();
        for (Wisp wisp : WISPS) {
            // Age is in seconds. life is the 0 to 1 fraction of the wisp's lifetime.
            double age = (now - wisp.born) / 20D;
            float life = (float) Math.min(1D, (now - wisp.born) / (double) wisp.life);
            // Fades in over the first 20% of life and out over the last 40%.
            float fade = Mth.m_14036_(life / 0.2F, 0F, 1F) * Mth.m_14036_((1F - life) / 0.4F, 0F, 1F);
            wind.velocity(wisp.x, wisp.z, time, WIND);
            for (int puff = 0; puff < 3; puff++) {
                // Each puff starts 0.35 blocks of rise behind the one before it, and a puff that
                // has not started yet is skipped.
                double grown = age * params.riseSpeed() - puff * 0.35; // staggered plumes
                if (grown < 0) continue;
                // The top of a steam column bends downwind.
                double bend = grown * grown * 0.06;
                double x = wisp.x + WIND[0] * bend + Math.sin(age * 0.8 + wisp.seed + puff) * 0.08 * grown;
                double z = wisp.z + WIND[1] * bend + Math.cos(age * 0.7 + wisp.seed) * 0.08 * grown;
                float size = params.size() * (0.5F + (float) grown * 0.25F);
                // Upper puffs are fainter, at 100%, 80% and 60%.
                float alpha = params.alpha() * fade * amount * (1F - puff * 0.2F);
                LifeSprites.blob(x, wisp.y + 0.1 + grown, z, size, 1.8F,
                        right, up, 0.93F, 0.95F, 0.90F, alpha);
            }
        }
    }
}
