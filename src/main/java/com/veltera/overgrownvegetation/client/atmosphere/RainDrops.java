/*
 * On each client tick while motes are enabled, derives a drop rate from design data and wetness
 * and accumulates fractional drops. It spawns drip particles under the first leaf block above the
 * player, and keeps a 60-tick count so a per-tier cap holds.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 雨の間や雨上がりに、プレイヤーの頭上の葉の下面から水滴を落とす。
 */
final class RainDrops {
    private RainDrops() {}

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** 直近 60 ティック(3 秒)に出した滴の数をティックごとに数える輪。 */
    private static final int[] SPAWNED = new int[60];
    /**
     * recent is the sum of SPAWNED, slot indexes the current tick's bucket, and carry holds the
     * fractional drop left over.
     */
    private static int recent;
    private static int slot;
    private static float carry;

    static void clear() {
        Arrays.fill(SPAWNED, 0);
        recent = 0;
        carry = 0;
    }

    /** 直近 3 秒に出した滴の数。 */
    static int count() {
        return recent;
    }

    static void tick(ClientLevel level, LocalPlayer player) {
        if (!VisualQuality.motes()) {
            clear();
            return;
        }
        // 輪を 1 つ進め、3 秒前の分を差し引く
        slot = (slot + 1) % SPAWNED.length;
        // The slot just reached holds the count from 60 ticks ago; subtracting it before reuse
        // keeps recent equal to the last 3 s.
        recent -= SPAWNED[slot];
        SPAWNED[slot] = 0;

        AtmosphereTable.DropsParams drops = DesignData.atmosphere().drops();
        float factor = drops.duringRain()
                * MistFog.wetAfter(drops.afterMinutes(), level.m_46722_(1f))
                * ForestPresence.openOvergrown();
        // The tier is clamped to 2, so counts is read only at indexes 0 to 2; a cap of 0 turns
        // drops off at that tier.
        int cap = drops.counts()[Math.min(2, VisualQuality.atmosphereTier())];
        if (factor <= 0.01f || cap <= 0) {
            // Resetting carry keeps stored fractions from bursting out when wetness returns.
            carry = 0;
            return;
        }
        // For example, perSecond 10 with factor 0.5 adds 0.25 per tick, so one drop spawns every 4
        // ticks.
        carry += (drops.perSecond() / 20.0f) * factor;
        int toSpawn = (int) carry;
        carry -= toSpawn;

        double range = drops.range();
        int topY = Mth.m_14107_(player.m_20188_());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Stops early once the 3-second total reaches the cap; each try picks x and z within
        // ±range of the player.
        for (int i = 0; i < toSpawn && recent < cap; i++) {
            int x = Mth.m_14107_(player.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * range);
            int z = Mth.m_14107_(player.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * range);
            // 目の高さの上から 24 ブロックまでで最初の葉を探し、その下が空気なら滴を出す
            for (int y = topY + 1; y <= topY + 24; y++) {
                p.m_122178_(x, y, z);
                if (!isLeaf(level.m_8055_(p))) continue;
                // A drop appears just under the leaf only if the block directly below is air;
                // either way, the search ends at the first leaf.
                if (level.m_8055_(p.m_142448_(y - 1)).m_60795_()) {
                    // A random inset of 0.15 to 0.85 keeps the drop off the block edges.
                    double px = x + 0.15 + RANDOM.m_188500_() * 0.7;
                    double pz = z + 0.15 + RANDOM.m_188500_() * 0.7;
                    level.m_7106_(ParticleTypes.f_123803_, px, y - 0.05, pz, 0, 0, 0);
                    WaterSigns.dropLanding(level, px, y - 1, pz);
                    SPAWNED[slot]++;
                    recent++;
                }
                break;
            }
        }
    }

    private static boolean isLeaf(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_) || state.m_204336_(ModTags.OVERGROWN_LEAVES);
    }
}
