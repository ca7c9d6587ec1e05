/*
 * Wraps one CorruptionSpreader anchored at a fixed origin: each tick passes it the current
 * configured radius, core radius, interior depth and tendril limits, and reports only the newly
 * corrupted count to CorruptionCounter. The node's saved state is the origin plus whatever the
 * spreader writes, both in one compound tag.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;

/**
 * レイドの侵食ノード。origin を中心に {@link CorruptionSpreader} で
 * {@link #tick} のたびに侵食を広げる。拡散状態はノード単位で保存される。
 */
public final class RaidCorruptionNode {

    private final BlockPos origin;
    private final CorruptionSpreader spreader = new CorruptionSpreader();

    public RaidCorruptionNode(BlockPos origin) {
        this.origin = origin.immutable();
        // Set in the constructor, so a node rebuilt by load takes the current config value, not a
        // saved one.
        this.spreader.setDecorationChanceMultiplier(
                OvergrownVegetationConfig.COMMON.raidCorruptionArchMultiplier.get());
    }

    public BlockPos origin() {
        return origin;
    }

    /** 拡散が終了したか。 */
    public boolean isFinished() {
        return spreader.isFinished();
    }

    /**
     * Config values are read on every tick, so changes affect a running node.
     */
    public void tick(ServerLevel level) {
        if (spreader.isFinished()) return;
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;

        spreader.seedGround(level, origin);

        // The before and after difference passes only this tick's new cells to the counter.
        int corruptedBefore = spreader.getCorruptedCount();
        spreader.tick(level, origin,
                config.raidCorruptionRadius.get(),
                config.blightFernInteriorDepth.get(),
                config.raidCorruptionCoreRadius.get(),
                config.raidTendrilInitialCount.get(),
                config.raidTendrilMaxActive.get());

        CorruptionCounter.record(level, spreader.getCorruptedCount() - corruptedBefore);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("origin", NbtUtils.writeBlockPos(origin));
        // The spreader writes into the same tag as origin, so their keys share one compound.
        spreader.save(tag);
        return tag;
    }

    public static RaidCorruptionNode load(CompoundTag tag) {
        // A missing origin falls back to BlockPos.ZERO.
        BlockPos origin = NbtUtils.readBlockPos(tag, "origin").orElse(BlockPos.ZERO);
        RaidCorruptionNode node = new RaidCorruptionNode(origin);
        node.spreader.load(tag);
        return node;
    }
}
