/*
 * Maintains up to eight small insect columns near the player on open overgrown ground and draws a
 * swirl of dots around each one. The static arrays hold each column's centre, seed and whether it
 * is placed, and tick and render share them along with the fade value shown. tick eases shown
 * toward a target built from the hour window, a level factor and forest openness, then re-places
 * at most one column that is unset or too far away. render reads the same arrays every frame and
 * scales each dot's last argument by shown, so columns fade in and out together. clear empties
 * every slot and drops shown to zero.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3f;

/** 草地に立つ小さな虫柱。 */
final class GnatSwarms {
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final int MAX = 8;
    private static final double[] CX = new double[MAX], CY = new double[MAX], CZ = new double[MAX];
    private static final float[] SEED = new float[MAX];
    private static final boolean[] SET = new boolean[MAX];
    private static float shown;

    private GnatSwarms() {}

    /**
     * Clears every slot, not only the first g.columns(), so a later smaller column count cannot
     * leave stale columns behind.
     */
    static void clear() {
        java.util.Arrays.fill(SET, false);
        shown = 0;
    }

    /** 表示の強さと、立っている柱の数を返す。 */
    static String describe() {
        int n = 0;
        for (boolean s : SET) n += s ? 1 : 0;
        return String.format("羽虫 %.2f 柱 %d", shown, n);
    }

    /**
     * Runs once per client tick and is the only writer of the column arrays besides clear.
     */
    static void tick(ClientLevel level, LocalPlayer player) {
        if (!VisualQuality.critters()) {
            clear();
            return;
        }
        AtmosphereLife.GnatsParams g = DesignData.atmosphere().gnats();
        // Day time is shifted by six hours so that a time of 0 maps to hour 6 and 18000 maps to
        // hour 0.
        float hour = (float) ((Math.floorMod(level.m_46468_(), 24000L) / 1000.0) + 6) % 24;
        // Dividing by 0.5 makes the edges of the fromHour..toHour window span half an hour, and
        // the openness term reaches full weight at 0.3.
        float inTime = Mth.m_14036_((hour - g.fromHour()) / 0.5F, 0, 1) * Mth.m_14036_((g.toHour() - hour) / 0.5F, 0, 1)
                * (1 - level.m_46722_(1.0F)) * Mth.m_14036_(ForestPresence.openOvergrown() / 0.3F, 0, 1);
        // Eases 3% of the remaining gap each tick, so a jump from 0 to 1 takes roughly 75 ticks to
        // reach 0.9.
        shown += (inTime - shown) * 0.03F;
        if (shown <= 0.01F || !VisualQuality.atmosphere()) return;
        // 1刻に1柱だけ置き直す — 空がよく見える草地でなければ立たない。
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int cap = Math.min(MAX, g.columns());
        for (int i = 0; i < cap; i++) {
            double dx = CX[i] - player.m_20185_();
            double dz = CZ[i] - player.m_20189_();
            // A placed column is kept while its squared distance is under 1.6 times radius
            // squared; with a radius of 10 that is about 12.6 blocks.
            if (SET[i] && dx * dx + dz * dz < g.radius() * g.radius() * 1.6) continue;
            double x = player.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * g.radius();
            double z = player.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * g.radius();
            int ix = Mth.m_14107_(x), iz = Mth.m_14107_(z);
            int floor = WaterSigns.floorBelow(level, ix, Mth.m_14107_(player.m_20186_()) + 6, iz, 16, mp);
            // A failed search returns instead of trying the next slot, so at most one placement is
            // attempted per tick.
            if (floor == Integer.MIN_VALUE) return;
            if (level.m_45517_(LightLayer.SKY, mp.m_122178_(ix, floor + 1, iz)) < 14
                    || !ModBiomes.isOvergrownLike(level.m_204166_(mp))) return;
            CX[i] = x;
            // The centre sits 0.8 to 1.6 blocks above the floor block.
            CY[i] = floor + 0.8 + RANDOM.m_188500_() * 0.8;
            CZ[i] = z;
            SEED[i] = RANDOM.m_188501_() * 100;
            SET[i] = true;
            return;
        }
    }

    static void render(float partialTick, org.joml.Vector3f right, org.joml.Vector3f up) {
        if (!VisualQuality.critters()) return;
        if (shown <= 0.01F) return;
        AtmosphereLife.GnatsParams g = DesignData.atmosphere().gnats();
        // The per-tier dot count is indexed at most 2, so counts needs only three entries.
        int n = g.counts()[Math.min(2, VisualQuality.atmosphereTier())];
        double t = Atmosphere.time(partialTick) * g.speed();
        double wob = g.wobble();
        int cap = Math.min(MAX, g.columns());
        for (int i = 0; i < cap; i++)
            if (SET[i])
                for (int k = 0; k < n; k++) {
                    // 柱ごとに違う位相で回し、密な塊を作らせない。
                    float r1 = hash(SEED[i] + k * 1.7F), r2 = hash(SEED[i] + k * 3.1F + 11), r3 = hash(SEED[i] + k * 5.3F + 23);
                    // r2 picks the orbit direction and r3 sets an angular rate between 2 and 6
                    // times t; r1 * 40 spreads the starting angles.
                    double a = t * ((r2 < 0.5 ? -1 : 1) * (2 + 4 * r3)) + r1 * 40;
                    // Orbit radius runs from 20% to 100% of the configured width.
                    double rr = g.width() * (0.2 + 0.8 * r1);
                    double y = CY[i] + g.height() * r2 + Math.sin(t * (3 + 5 * r1) + k) * 0.25 * wob;
                    LifeSprites.dot(CX[i] + Math.cos(a) * rr + Math.sin(t * 7 + k) * 0.04 * wob, y,
                            CZ[i] + Math.sin(a) * rr + Math.cos(t * 6 + k * 2) * 0.04 * wob,
                            g.size(), right, up, 0.06F, 0.06F, 0.04F, 0.85F * shown);
                }
    }

    /**
     * Derives a repeatable pseudo-random value from the seed, so each dot keeps the same orbit
     * across frames without storing it.
     */
    private static float hash(float x) {
        float v = Mth.m_14031_(x * 12.9898F) * 43758.547F;
        return v - Mth.m_14143_(v);
    }
}
