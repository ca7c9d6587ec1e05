/*
 * Scatters floating leaf particles on still-water surfaces near the camera, only while water-life
 * visuals are on and the camera stands in an overgrown biome. Each tick makes two rolls: a likely
 * one that needs leaves overhead and a rare one that does not. leaf picks a random column,
 * surfaceAt finds the water top there, and leaf then checks that water's biome and, for the first
 * roll, the cover before spawning.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.FloatingFilmBlock;
import com.veltera.overgrownvegetation.client.UnderwaterMoteParticle;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 茂みのバイオームの水面に、浮く落ち葉のパーティクルを時々散らす。
 * 多くは上に葉のある水面に落とし、ごく稀に葉の無い水面にも落とす。
 */
public final class FloatingLeaves {
    /**
     * These are the per-tick chances of the covered and uncovered attempts.
     */
    static final float LEAF_TRIES = 0.35f;
    static final float LEAF_ANYWHERE = 0.04f;
    static final int LEAF_ABOVE = 10;

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static int leaves;

    private FloatingLeaves() {
    }

    static String describe() {
        return String.format("浮く葉 %d", leaves);
    }

    static void tick(ClientLevel level) {
        if (!VisualQuality.waterLife()) return;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        Holder<Biome> biome = level.m_204166_(BlockPos.m_274446_(camera));
        if (!biome.m_203565_(ModBiomes.OVERGROWN) && !biome.m_203565_(ModBiomes.OVERGROWN_OCEAN)
                && !biome.m_203565_(ModBiomes.OVERGROWN_RIVER)
                && !UnderwaterMoteParticle.overgrownWater(biome)) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // 上に葉のある水面へ
        if (RANDOM.m_188501_() < LEAF_TRIES) leaf(level, camera, pos, true);

        // 葉の有無を問わず水面へ
        if (RANDOM.m_188501_() < LEAF_ANYWHERE) leaf(level, camera, pos, false);
    }

    /**
     * 上から下へ探し、空気(または浮き膜)の下にある水源の水面の高さを返す。
     * 見つからないか、途中に固体や流れる水があれば NaN。
     */
    private static double surfaceAt(ClientLevel level, int x, int z, int baseY, BlockPos.MutableBlockPos pos) {
        // The scan covers 41 levels, from 16 above to 24 below the camera's block height; any
        // block on the way down that is neither air nor a film block ends it.
        for (int y = baseY + 16; y >= baseY - 24; y--) {
            pos.m_122178_(x, y, z);
            if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                // Flowing water at the first water block found gives NaN.
                if (!level.m_6425_(pos).m_76170_()) return Double.NaN;
                // pos moves up one block to read what sits on top of the water.
                pos.m_122184_(0, 1, 0);
                BlockState above = level.m_8055_(pos);
                // 水源の水面はブロックの 8/9 の高さ
                return above.m_60795_() || above.m_60734_() instanceof FloatingFilmBlock
                        ? y + 0.8888888888888888 : Double.NaN;
            }
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_() && !(state.m_60734_() instanceof FloatingFilmBlock)) return Double.NaN;
        }
        return Double.NaN;
    }

    /**
     * @param needCover 水面の上 LEAF_ABOVE ブロック以内に葉があるときだけ出す
     */
    private static void leaf(ClientLevel level, Vec3 camera, BlockPos.MutableBlockPos pos,
                             boolean needCover) {
        // Adding 0..40 and subtracting 20 picks a column up to 20 blocks from the camera on each
        // axis.
        int x = Mth.m_14107_(camera.f_82479_) + RANDOM.m_188503_(41) - 20;
        int z = Mth.m_14107_(camera.f_82481_) + RANDOM.m_188503_(41) - 20;
        double plane = surfaceAt(level, x, z, Mth.m_14107_(camera.f_82480_), pos);
        if (Double.isNaN(plane)) return;
        // cell is the water block's own y, since plane lies 8/9 of the way up that block.
        int cell = Mth.m_14107_(plane);
        if (!UnderwaterMoteParticle.overgrownWater(
                level.m_204166_(pos.m_122178_(x, cell, z)))) return;

        if (needCover) {
            boolean covered = false;
            // The loop stops at the first leaf block found from 1 to LEAF_ABOVE blocks above the
            // water.
            for (int dy = 1; dy <= LEAF_ABOVE && !covered; dy++) {
                BlockState state = level.m_8055_(pos.m_122178_(x, cell + dy, z));
                covered = state.m_204336_(BlockTags.f_13035_) || state.m_204336_(ModTags.OVERGROWN_LEAVES);
            }
            if (!covered) return;
        }

        // About 45% of leaves get variant 1; the variant and the surface height go in the call's
        // three trailing arguments.
        double variant = RANDOM.m_188501_() < 0.45F ? 1.0 : 0.0;
        level.m_7106_(ModParticles.FLOATING_LEAF.get(),
                x + RANDOM.m_188500_(), plane, z + RANDOM.m_188500_(),
                variant, plane, 0.0);
        leaves++;
    }
}
