/*
 * Converts overgrown stone or overgrown deepslate into the matching fungal ore where it stands. It
 * does this only in the overworld and only near a ley line. tryForm runs the cheap checks first:
 * suppression, dimension, block type and the chance roll. Only then does it do the ley distance
 * lookup and hand off to grow, which walks a short random path around the start, converting
 * eligible blocks.
 */
package com.veltera.overgrownvegetation.gear;

import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 真菌矿的成矿 — 只在主世界、灵脉线附近的蔓生石头/蔓生深板岩上小概率生长，
 * 原地把石头变成真菌矿。
 */
public final class FungalOre {
    private FungalOre() {}

    /** 为 true 时暂停成矿。 */
    public static boolean suppressed = false;

    /**
     * 随机判定一次"要不要成矿"，返回长出的矿石数量。
     */
    public static int tryForm(ServerLevel level, BlockPos pos, BlockState morphedTo, RandomSource rand) {
        if (suppressed) return 0;
        // 1. 只在主世界。
        if (level.m_46472_() != Level.f_46428_) return 0;
        // 2. 只在蔓生石头/蔓生深板岩上试。
        if (oreFor(morphedTo) == null) return 0;
        // 3. 概率门。
        GearTierTable.Ore cfg = DesignData.gearTiers().ore;
        // The roll is a double in [0,1), so a chance of 0.03 passes about 3 tries in 100. A chance
        // of 0 or below never passes.
        if (cfg.chance <= 0 || rand.m_188500_() >= cfg.chance) return 0;
        // 4. 距最近灵脉线 ≤ leyReach 才会成矿。
        if (!nearLey(level, pos)) return 0;
        // 5. 原地小批量生长。
        return grow(level, pos, rand);
    }

    /** 这个点离最近的灵脉线够不够近。 */
    public static boolean nearLey(ServerLevel level, BlockPos pos) {
        double d = LeyLines.distanceToLine(
            level.m_7328_(), pos.m_123341_(), pos.m_123343_());
        return d <= DesignData.gearTiers().ore.leyReach;
    }

    /** 蔓生石头 → 真菌矿 / 蔓生深板岩 → 深板岩真菌矿，其余返回 null。 */
    public static Block oreFor(BlockState state) {
        if (state.m_60713_(ModBlocks.OVERGROWN_STONE.get())) return ModGear.FUNGAL_ORE.get();
        if (state.m_60713_(ModBlocks.OVERGROWN_DEEPSLATE.get())) return ModGear.DEEPSLATE_FUNGAL_ORE.get();
        return null;
    }

    /**
     * Size is veinMin plus a random 0..span, so the defaults 1..4 give 1 to 4 blocks. The walk
     * takes up to size*4 steps, and the returned count can end below size.
     */
    public static int grow(ServerLevel level, BlockPos pos, RandomSource rand) {
        GearTierTable.Ore cfg = DesignData.gearTiers().ore;
        int span = cfg.veinMax - cfg.veinMin;
        int size = Math.max(1, cfg.veinMin + (span > 0 ? rand.m_188503_(span + 1) : 0));

        int placed = 0;
        BlockPos cur = pos;
        // cur 每步随机漂一格，但不能离 pos 太远
        int maxHops = size * 4;
        for (int hops = 0; hops < maxHops && placed < size; hops++) {
            Block ore = oreFor(level.m_8055_(cur));
            // Cells already turned to ore make oreFor return null, so a revisited cell is never
            // counted twice. Flag 2 sends the change to clients without neighbour updates.
            if (ore != null && level.m_7731_(cur, ore.m_49966_(), 2)) {
                placed++;
            } else if (hops == 0) {
                return 0; // 首点落空直接放弃
            }
            cur = cur.m_121945_(Direction.m_235672_(rand));
            if (cur.m_123333_(pos) > 2) { cur = pos; } // 漂远了拉回来
        }
        return placed;
    }
}
