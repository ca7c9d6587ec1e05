/*
 * Decides whether a block position gets the overgrown cover. Blocks that are not full cubes always
 * count as covered. Full cubes are covered when a repeatable per-position roll falls below a
 * chance, which comes from the design data by default.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.DesignData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class OvergrownLayerField {
    private static final long SALT = 0x5af3107a4077L;
    private OvergrownLayerField() {}

    public static boolean covered(BlockGetter level, BlockPos pos, BlockState state, double chance) {
        // The short-circuit skips the roll for non-cube blocks.
        return !isPlainCube(level, pos, state) || covered(pos, chance);
    }

    /**
     * Whether the block's collision shape at this position is a full cube.
     */
    public static boolean isPlainCube(BlockGetter level, BlockPos pos, BlockState state) {
        return state.m_60838_(level, pos);
    }

    /**
     * Position-independent full-cube check, cached per state; states whose shape
     * cannot be evaluated without a level count as not a cube.
     */
    public static boolean isPlainCube(BlockState state) {
        // Each state is evaluated once. If getting its shape throws, the false result is cached
        // too, so it is never retried.
        return PLAIN_CUBE.computeIfAbsent(state, s -> {
            try {
                return Block.m_49916_(
                        s.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_));
            } catch (Throwable ignored) {
                return Boolean.FALSE;
            }
        });
    }

    private static final Map<BlockState, Boolean> PLAIN_CUBE = new ConcurrentHashMap<>();

    public static double chance() { return DesignData.cover().chance(); }
    public static boolean encase() { return DesignData.cover().encase(); }
    public static boolean covered(BlockPos pos) { return covered(pos, chance()); }

    public static boolean covered(BlockPos pos, double chance) {
        // Both bounds only skip hashing. Because roll lies in [0, 1), the comparison would give
        // the same answers. A NaN chance falls through and is never covered.
        if (chance >= 1.0D) return true;
        if (chance <= 0.0D) return false;
        return roll(pos) < chance;
    }

    /** Deterministic value in [0, 1) for a block position. */
    public static double roll(BlockPos pos) {
        // The top 53 bits scaled by 2^-53 fill a double's mantissa exactly. An all-ones hash gives
        // 1 - 2^-53, never 1.
        return (hash(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) >>> 11) * 0x1.0p-53D;
    }

    private static long hash(int x, int y, int z) {
        // Multiplication binds tighter than XOR, so each coordinate is scaled by its own odd
        // constant before combining.
        long h = SALT ^ x * 0x9e3779b97f4a7c15L
                      ^ y * 0xc2b2ae3d27d4eb4fL
                      ^ z * 0x165667b19e3779f9L;
        // Shift-xor-multiply rounds mix every input bit into the high bits that roll keeps.
        h = (h ^ (h >>> 29)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 32)) * 0x94d049bb133111ebL;
        return h ^ (h >>> 29);
    }
}
