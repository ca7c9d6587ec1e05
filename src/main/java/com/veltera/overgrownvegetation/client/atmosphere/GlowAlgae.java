/*
 * Spawns and draws glowing motes floating under the water surface near the player, and only when
 * underwater visuals are enabled. tick runs per game tick: it eases a night factor from the sun's
 * height and takes the larger of it and the underground factor as strength. It then drops expired
 * or distant motes and adds up to two new ones in overgrown-like biomes, until a cap scaled by
 * quality tier and strength is reached. render reads the same MOTES list and strength to place
 * each mote by age, then fades it by lifetime, pulse and fog distance.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class GlowAlgae {

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * Position is the spawn point; dx and dz are a unit drift direction, seed offsets the wobble
     * and pulse phases, and surface caps how high the mote may bob.
     */
    private record Mote(double x, double y, double z, float dx, float dz, float seed,
            long started, int lifeTicks, double surface) {
    }

    private static final List<Mote> MOTES = new ArrayList<>();

    private static float night;

    private static final float UNDER_SIZE = 0.10f;

    private static final float UNDER_ALPHA = 0.90f;

    private static float strength;

    private GlowAlgae() {
    }

    static void clear() {
        MOTES.clear();
        night = 0f;
        strength = 0f;
    }

    static String describe() {
        return String.format("光る藻 %.2f 粒 %d", strength, MOTES.size());
    }

    /**
     * Expiry and distance culling run before the cap check, so motes still age out while spawning
     * is off. keepDist is radius² × 1.5, about 1.22 × radius horizontally.
     */
    static void tick(ClientLevel level, LocalPlayer player) {
        if (!VisualQuality.underwater()) {
            clear();
            return;
        }
        AtmosphereLife.AlgaeParams params = DesignData.atmosphere().algae();
        long now = level.m_46467_();

        float sun = -(float) SunLight.sunDirection(level, 1f).f_82480_;
        // The target rises from 0 to 1 as the sun sinks from 0.02 to 0.17 below the horizon; night
        // moves 2% of the gap per tick, so dusk fades in gradually.
        float target = Mth.m_14036_((sun - 0.02f) / 0.15f, 0f, 1f);
        night += (target - night) * 0.02f;
        float under = ForestPresence.underground();
        strength = Math.max(night, under);
        double keepDist = params.radius() * params.radius() * 1.5;
        MOTES.removeIf(m -> now - m.started > m.lifeTicks
                || (m.x - player.m_20185_()) * (m.x - player.m_20185_())
                        + (m.z - player.m_20189_()) * (m.z - player.m_20189_()) > keepDist);

        int cap = Math.round(params.counts()[Math.min(2, VisualQuality.atmosphereTier())] * strength);
        if (MOTES.size() >= cap || !VisualQuality.atmosphere()) {
            return;
        }

        // Deep underground, the biome is read at the world-surface height instead of at the water
        // surface found below.
        boolean drawDeep = under > 0.5f;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // When the player is in water, the ceiling is pushed to at least 4 blocks above the top of
        // the water column over the eye, scanning at most 56 blocks past the base ceiling.
        int ceiling = Mth.m_14107_(player.m_20188_()) + 8;
        if (player.m_204029_(FluidTags.f_13131_)) {
            int y = Mth.m_14107_(player.m_20188_());
            while (y < ceiling + 56
                    && level.m_6425_(pos.m_122178_(player.m_146903_(), y, player.m_146907_()))
                            .m_205070_(FluidTags.f_13131_)) {
                y++;
            }
            ceiling = Math.max(ceiling, y + 4);
        }
        int reach = ceiling - Mth.m_14107_(player.m_20186_()) + 16;
        for (int i = 0; i < 2 && MOTES.size() < cap; i++) {
            int bx = Mth.m_14107_(player.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * params.radius());
            int bz = Mth.m_14107_(player.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * params.radius());
            // Integer.MIN_VALUE here means no water surface was found in the column, and the
            // attempt is skipped.
            int floor = WaterSigns.waterSurface(level, bx, ceiling, bz, reach, pos);
            int ground = drawDeep
                    ? level.m_6924_(Heightmap.Types.WORLD_SURFACE, bx, bz)
                    : floor;
            if (floor == Integer.MIN_VALUE
                    || !ModBiomes.isOvergrownLike(level.m_204166_(pos.m_122178_(bx, ground, bz)))) {
                continue;
            }

            // The surface includes the partial fluid height of the top water block, so motes sit
            // below the visible surface rather than a whole block lower.
            double surface = floor + level.m_6425_(pos.m_122178_(bx, floor, bz)).m_76155_(level, pos);
            double y = surface - params.depthMin()
                    - RANDOM.m_188500_() * (params.depthMax() - params.depthMin());
            // Spawns only if the chosen depth is still water, which rejects columns shallower than
            // the sampled depth.
            if (!level.m_6425_(pos.m_122178_(bx, Mth.m_14107_(y), bz))
                    .m_205070_(FluidTags.f_13131_)) {
                continue;
            }
            float angle = RANDOM.m_188501_() * Mth.TWO_PI;
            // Lifetime is drawn in seconds and converted to ticks at 20 per second.
            int life = Math.round((params.lifeMin()
                    + RANDOM.m_188501_() * (params.lifeMax() - params.lifeMin())) * 20f);
            MOTES.add(new Mote(bx + RANDOM.m_188500_(), y, bz + RANDOM.m_188500_(),
                    Mth.m_14089_(angle), Mth.m_14031_(angle), RANDOM.m_188501_() * 100f, now, life,
                    surface));
        }
    }

    /**
     * Size and alpha blend from the design values toward the fixed UNDER_ values as the
     * underground factor rises.
     */
    static void render(ClientLevel level, float partial, Vector3f right, Vector3f up) {
        if (!VisualQuality.underwater()) {
            return;
        }
        if (MOTES.isEmpty() || strength <= 0.01f) {
            return;
        }
        AtmosphereLife.AlgaeParams params = DesignData.atmosphere().algae();
        float under = ForestPresence.underground();
        float size = Mth.m_14179_(under, params.size(), UNDER_SIZE);
        float alpha = Mth.m_14179_(under, params.alpha(), UNDER_ALPHA);
        double now = level.m_46467_() + partial;
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

        float fogNear = MistView.fogStart();
        // Keeping fogFar at least one block past fogNear stops the fog ramp from dividing by zero.
        float fogFar = Math.max(fogNear + 1f, RenderSystem.getShaderFogEnd());
        for (Mote m : MOTES) {
            double age = (now - m.started) / 20.0;
            // Fades in over the first 3 s and out over the last 3 s: with a 10 s life at age 8.5
            // s, the fade-out term is (10 − 8.5) / 3 = 0.5.
            float fadeIn = Mth.m_14036_((float) age / 3f, 0f, 1f);
            float fade = fadeIn
                    * Mth.m_14036_(((m.lifeTicks / 20f) - (float) age) / 3f, 0f, 1f);

            float bloom = 0.65f + 0.35f * Mth.m_14031_((float) age * 0.6f + m.seed);
            // Skips motes whose age, including the partial tick, already passes their life but
            // which tick has not yet removed.
            if ((float) ((now - m.started) / m.lifeTicks) > 1f) {
                continue;
            }
            double drift = age * params.drift();
            double x = m.x + m.dx * drift + Math.sin(age * 0.25 + m.seed) * 0.08;
            double z = m.z + m.dz * drift + Math.cos(age * 0.2 + m.seed) * 0.08;
            double y = m.y + Math.sin(age * 0.3 + m.seed * 2) * 0.06;
            // Bobbing is clamped to stay 0.06 below the water surface.
            y = Math.min(m.surface - 0.06, y);

            float d = (float) Math.sqrt((x - eye.f_82479_) * (x - eye.f_82479_)
                    + (y - eye.f_82480_) * (y - eye.f_82480_)
                    + (z - eye.f_82481_) * (z - eye.f_82481_));
            float ft = Mth.m_14036_((d - fogNear) / (fogFar - fogNear), 0f, 1f);
            // Smoothstep of the distance between fog start and end, so motes dim gently into the
            // fog.
            float fog = 1f - ft * ft * (3f - 2f * ft);
            float a = alpha * fade * bloom * strength * fog;
            // A halo 2.5 times the core size at 35% alpha is drawn before the core sprite.
            LifeSprites.blob(x, y, z, size * 2.5f, 1f, right, up,
                    params.r(), params.g(), params.b(), a * 0.35f);
            LifeSprites.blob(x, y, z, size, 1f, right, up,
                    params.r(), params.g(), params.b(), a);
        }
    }
}
