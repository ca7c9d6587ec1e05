/*
 * Sends a land-bound mob with no target to the nearest water within 12 blocks horizontally and 6
 * vertically. canUse scans the box around the mob's block position and caches the result; the scan
 * reruns only when the mob moves to a new block or the result is 20 ticks old. start hands the
 * chosen cell to a PathRetryMemo. The goal runs until the mob reaches water, gains a target or its
 * navigation finishes. The scan reads blocks through a ChunkCachedReader and keeps a per-section
 * flag so it can skip sections that cannot contain water.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.util.ChunkCachedReader;

import java.util.Arrays;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.Fluids;

/** 巨型灯蛛在陆地上且没有目标时，寻找附近最近的水并走回去。 */
public class MegarachneReturnToWaterGoal extends Goal {

    /**
     * The scanned box spans 25 x 25 columns and 13 levels, which is 8125 cells per full scan.
     */
    private static final int SEARCH_RADIUS = 12;
    private static final int VERTICAL = 6;

    private final PathfinderMob mob;
    private final double speed;
    private BlockPos targetWater;
    private final PathRetryMemo pathMemo = new PathRetryMemo();
    // 位置不变时，扫描结果在这段时间内复用。
    private static final int SCAN_REUSE_TICKS = 20;
    private BlockPos scanResult;
    private boolean scanHeld;
    private long scanFrom;
    private long scanAt;

    public MegarachneReturnToWaterGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        // Only MOVE is claimed, so look and jump goals can run at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // This check comes first, so a mob in water or chasing a target never pays for a scan and
        // leaves the cache untouched.
        if (mob.isInWater() || mob.getTarget() != null) {
            return false;
        }
        // 扫描较贵：只在位置变化或缓存过期时重扫。
        long now = mob.level().getGameTime();
        long from = mob.blockPosition().asLong();
        // A scan made at tick 100 at the same block is reused through tick 119 and redone at tick
        // 120. Any move to another block forces a rescan at once.
        if (!scanHeld || from != scanFrom || now - scanAt >= SCAN_REUSE_TICKS) {
            scanResult = findNearestWater();
            scanHeld = true;
            scanFrom = from;
            scanAt = now;
        }
        // A null result is cached too, so a dry spot is not rescanned for up to 20 ticks while the
        // mob stays on that block.
        targetWater = scanResult;
        return targetWater != null;
    }

    @Override
    public boolean canContinueToUse() {
        // isDone covers both an arrived path and one that could not be built, so the goal ends in
        // either case rather than idling.
        return !mob.isInWater() && mob.getTarget() == null
                && targetWater != null && !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        pathMemo.moveTo(mob, targetWater, 0, speed);
    }

    @Override
    public void stop() {
        // Only the target is cleared. The cached scan stays, so the next canUse can reuse it
        // without rescanning.
        targetWater = null;
    }

    private BlockPos findNearestWater() {
        BlockPos origin = mob.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        ChunkCachedReader reader = new ChunkCachedReader(mob.level());
        // Section skipping is only enabled when the whole vertical range lies inside the build
        // height, which keeps mayHoldWater's section lookups inside the chunk.
        boolean caching = !reader.isOutsideBuildHeight(origin.getY() - VERTICAL)
                && !reader.isOutsideBuildHeight(origin.getY() + VERTICAL);
        // 按区段缓存是否可能含水（0 未知，1 可能有水，-1 无水），跳过无水区段的逐格查询。
        int sxMin = SectionPos.blockToSectionCoord(origin.getX() - SEARCH_RADIUS);
        // All bounds are section coordinates, 16 blocks per section. At x = 5 the range -7..17
        // covers sections -1..1. At y = 64 the range 58..70 covers sections 3..4.
        int szMin = SectionPos.blockToSectionCoord(origin.getZ() - SEARCH_RADIUS);
        int syMin = SectionPos.blockToSectionCoord(origin.getY() - VERTICAL);
        int sSpanZ = SectionPos.blockToSectionCoord(origin.getZ() + SEARCH_RADIUS) - szMin + 1;
        int sSpanY = SectionPos.blockToSectionCoord(origin.getY() + VERTICAL) - syMin + 1;
        // The array size is the product of the section counts per axis: 25 blocks cover 2 or 3
        // sections and 13 cover 1 or 2, so there are at most 18 entries.
        byte[] hasWater = new byte[(SectionPos.blockToSectionCoord(origin.getX() + SEARCH_RADIUS) - sxMin + 1)
                * sSpanZ * sSpanY];

        for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++) {
            for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
                int worldX = origin.getX() + x;
                int worldZ = origin.getZ() + z;
                // The chunk is null when caching is off or the chunk is not loaded now. In either
                // case every cell falls through to a direct fluid query.
                LevelChunk chunk = caching ? reader.chunkNow(worldX, worldZ) : null;
                // syMin is subtracted up front so that adding a raw section-Y coordinate gives the
                // index. With sSpanY 2 and syMin 3 in the first column, colBase is -3 and y = 64
                // (section 4) maps to entry 1.
                int colBase = ((SectionPos.blockToSectionCoord(worldX) - sxMin) * sSpanZ
                        + (SectionPos.blockToSectionCoord(worldZ) - szMin)) * sSpanY - syMin;
                for (int y = -VERTICAL; y <= VERTICAL; y++) {
                    int worldY = origin.getY() + y;
                    // Cells in a section already marked water-free are skipped without a fluid
                    // lookup.
                    if (chunk != null && !mayHoldWater(chunk, worldY, hasWater,
                            colBase + SectionPos.blockToSectionCoord(worldY))) {
                        continue;
                    }
                    if (reader.getFluidState(worldX, worldY, worldZ).is(FluidTags.WATER)) {
                        // 上方也是水的格优先；水面格额外加 8 的距离惩罚。
                        boolean covered = reader.getFluidState(worldX, worldY + 1, worldZ).is(FluidTags.WATER);
                        // Squared distance is measured to the block's low corner, and surface
                        // water costs 8 extra. A surface cell at 4 scores 12, so a covered cell at
                        // 9 wins.
                        double dist = origin.distToLowCornerSqr(worldX, worldY, worldZ) + (covered ? 0.0 : 8.0);
                        // The strict comparison keeps the first cell found on a tie; cells are
                        // visited in ascending x, then z, then y.
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = new BlockPos(worldX, worldY, worldZ);
                        }
                    }
                }
                if (caching && chunk == null) {
                    Arrays.fill(hasWater, (byte) 0);
                }
            }
        }
        // The result is null when the box holds no water cell at all.
        return best;
    }

    /** 区段是否可能含水；结果写入缓存，全空气的区段直接判为无水。 */
    private static boolean mayHoldWater(LevelChunk chunk, int y, byte[] cache, int index) {
        // Entry 0 means the section has not been checked yet, so each section is evaluated at most
        // once per scan.
        if (cache[index] == 0) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            // An air-only section gets the empty fluid's answer. For other sections, maybeHas
            // tests the section's palette for any state with water fluid, which can say yes for a
            // section that no longer holds water, so the result is only a "maybe".
            cache[index] = (section.hasOnlyAir() ? Fluids.EMPTY.defaultFluidState().is(FluidTags.WATER)
                    : section.maybeHas(state -> state.getFluidState().is(FluidTags.WATER))) ? (byte) 1 : (byte) -1;
        }
        return cache[index] > 0;
    }
}
