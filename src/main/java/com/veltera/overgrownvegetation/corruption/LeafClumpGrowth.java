/*
 * Grows clumps of the overgrown bush block near a plant or a wall stem. Each attempt must pass a
 * swamp check, the spawnLeafClumps switch and a random chance. tryGrow uses the upward,
 * terrain-following shape in generate when the block above the plant is loaded air. Otherwise it
 * uses the hanging shape in generateCeiling when the block below is loaded air. tryGrowOnWall
 * calls generate at the stem's own height with terrain following off. Both shapes walk an ellipse
 * of cells, thin its rim at random, stack one or two bush blocks per cell, may add an undergrowth
 * block past the end of the stack, and stop once 50 bush blocks are placed.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

/**
 * 「葉のかたまり」(茂み)を生やす。
 * 上が空いていれば地面に合わせて上へ、下が空いていれば天井から吊り下げる。
 */
public final class LeafClumpGrowth {

    /** かたまり1つが置くブロックの数の上限 */
    private static final int MAX_CLUMP_BLOCKS = 50;

    /** 横の半径の最小/最大 */
    private static final int MIN_HORIZONTAL_RADIUS = 2;
    /**
     * Radii are drawn as MIN plus a value below MAX-MIN+1, that is 2 plus a draw below 3. Each
     * axis gets its own radius from 2 to 4, so a clump can be an elongated ellipse.
     */
    private static final int MAX_HORIZONTAL_RADIUS = 4;

    /** 端っこのデコボコ感 */
    private static final float EDGE_NOISE = 0.6f;
    /** 中央(ドーム部)の高さがまし始めるしきい値 */
    private static final float DOME_THRESHOLD = 0.45f;

    /** 地形追従で中心から許す高さのズレ(±) */
    private static final int MAX_TERRAIN_FOLLOW = 2;

    /**
     * 自然な成長パルスに乗せて呼ばれる。
     * 確率で発動し、上または下が空いている場合に葉のかたまりを生やす。
     */
    public static void tryGrow(ServerLevel level, BlockPos plantPos, RandomSource random) {
        // The swamp check runs first, then the spawnLeafClumps switch, then the chance. When the
        // chance is 0 or below, the random draw is never taken.
        var common = OvergrownVegetationConfig.COMMON;
        // 沼地でブッシュをスポーンさせない設定なら成長を抑制。
        if (common.swampNoBushes.get()
                && OvergrowthRegionMap.isSwampAtBlended(level, plantPos.m_123341_(), plantPos.m_123343_(), 5)) {
            return;
        }
        if (!common.spawnLeafClumps.get()) {
            return;
        }

        double chance = common.leafClumpChance.get();
        // The clump fires only when the draw is below leafClumpChance; for example, with 0.25 a
        // draw of 0.3 returns here.
        if (chance <= 0 || random.m_188500_() >= chance) {
            return;
        }

        // The clump centre moves by -1 to 1 on each horizontal axis, so it need not sit directly
        // over the plant.
        int centerX = plantPos.m_123341_() + random.m_188503_(3) - 1;
        int centerZ = plantPos.m_123343_() + random.m_188503_(3) - 1;
        // 上が空いている: 地面に合わせて上へ生やす。
        BlockPos aboveRoot = plantPos.m_7494_();
        // The upward shape takes priority whenever the block above is loaded air. The ceiling
        // shape is tried only when this check fails, which includes the case where the position
        // above is not loaded.
        if (ChunkEdgeGuard.isLoaded(level, aboveRoot)
                && level.m_8055_(aboveRoot).m_60795_()) {
            // The plant's own height is the reference for the ±2 ground search. The height one
            // above the plant is the base used at cells where no ground is found.
            generate(level, centerX, centerZ, plantPos.m_123342_(), plantPos.m_123342_() + 1, true, random);
            return;
        }
        // 下が空いている: 天井から吊り下げる。
        BlockPos belowRoot = plantPos.m_7495_();
        if (ChunkEdgeGuard.isLoaded(level, belowRoot)
                && level.m_8055_(belowRoot).m_60795_()) {
            // The plant's height is the reference for the ceiling search, so a cell with no
            // ceiling found hangs its first block at the plant's height minus one.
            generateCeiling(level, centerX, centerZ, plantPos.m_123342_(), random);
        }
    }

    /**
     * 壁に付いた位置から呼ばれる。
     * 地形追従はせず、同じ高さで葉のかたまりを生やす。
     */
    public static void tryGrowOnWall(ServerLevel level, BlockPos stemPos, RandomSource random) {
        var common = OvergrownVegetationConfig.COMMON;
        if (common.swampNoBushes.get()
                && OvergrowthRegionMap.isSwampAtBlended(level, stemPos.m_123341_(), stemPos.m_123343_(), 5)) {
            return;
        }
        if (!common.spawnLeafClumps.get()) {
            return;
        }
        double chance = common.wallLeafClumpChance.get();
        if (chance <= 0 || random.m_188500_() >= chance) {
            return;
        }
        // 中心を横に -1〜1 ずらす(y は変えない)。
        int cx = stemPos.m_123341_() + random.m_188503_(3) - 1;
        int cz = stemPos.m_123343_() + random.m_188503_(3) - 1;
        // Both heights are the stem's height and onGround is false, so every cell starts at the
        // stem's level and findGroundY is never called.
        generate(level, cx, cz, stemPos.m_123342_(), stemPos.m_123342_(), false, random);
    }

    /**
     * かたまりを生やす。
     * 楕円状に広げ、中央ほど高い(最大2段)山なりの形にする。
     * @param onGround true の時は地面に合わせて形を変える
     */
    private static void generate(ServerLevel level, int cx, int cz, int refY, int fallbackY,
                                 boolean onGround, RandomSource random) {
        // Each call draws its own radii and then rolls per cell, so two clumps grown from the same
        // spot can differ in size and outline.
        int rx = MIN_HORIZONTAL_RADIUS + random.m_188503_(MAX_HORIZONTAL_RADIUS - MIN_HORIZONTAL_RADIUS + 1);
        int rz = MIN_HORIZONTAL_RADIUS + random.m_188503_(MAX_HORIZONTAL_RADIUS - MIN_HORIZONTAL_RADIUS + 1);

        Block bushType = ModBlocks.OVERGROWN_BUSH.get();
        var placeState = bushType.m_49966_();
        double bushChance = OvergrownVegetationConfig.COMMON.bushUndergrowthChance.get();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // minY is an inclusive bound and maxY an exclusive one, as the range checks below show.
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        int placed = 0;

        // The test on placed in the outer loops stops the scan of further cells as soon as the cap
        // is reached, not just the stacking in one column.
        for (int dx = -rx; dx <= rx && placed < MAX_CLUMP_BLOCKS; dx++) {
            float fx = (float) dx / rx;
            for (int dz = -rz; dz <= rz && placed < MAX_CLUMP_BLOCKS; dz++) {
                float fz = (float) dz / rz;
                // dist2 is the squared normalized elliptical distance: 0 at the centre and 1 on
                // the ellipse edge. For example, rx=4, rz=2, dx=2, dz=1 gives 0.25+0.25=0.5, which
                // is inside the ellipse.
                float dist2 = fx * fx + fz * fz;
                if (dist2 > 1.0f) {
                    continue;
                }
                // This thins the rim: a cell is dropped when the float draw is below dist2*0.6.
                // The centre has a threshold of 0, while a cell at 0.5 is dropped for draws under
                // 0.3.
                if (random.m_188501_() < dist2 * EDGE_NOISE) {
                    continue;
                }

                int x = cx + dx;
                int z = cz + dz;
                int baseY;
                if (onGround) {
                    // findGroundY overwrites pos. That is harmless because pos is set again before
                    // every later read.
                    int groundY = findGroundY(level, x, z, refY, minY, maxY, bushType, pos);
                    if (groundY == Integer.MIN_VALUE) {
                        // 足場になる地面が見つからない: 既定の高さに置く。
                        baseY = fallbackY;
                    } else {
                        // The bush starts on top of the found block; for example, ground found at
                        // refY+2 gives baseY=refY+3.
                        baseY = groundY + 1;
                    }
                } else {
                    baseY = fallbackY;
                }

                // Cells with dist2 under 0.45 get two stacked blocks and the rest get one. The 0.5
                // example above gets one block, while dx=0, dz=1 (0.25) gets two, which raises the
                // centre into a dome.
                int maxHeight = (dist2 < DOME_THRESHOLD) ? 2 : 1;
                int placedBase = Integer.MIN_VALUE;
                // placed++ sits in the update clause, so it runs only after an iteration that set
                // a block; a break skips it. The column stops at the first position that is out of
                // range, unloaded or not air, so nothing is stacked above an obstacle.
                for (int h = 0; h < maxHeight && placed < MAX_CLUMP_BLOCKS; h++, placed++) {
                    int y = baseY + h;
                    if (y < minY || y >= maxY) {
                        break;
                    }
                    pos.m_122178_(x, y, z);
                    if (!ChunkEdgeGuard.isLoaded(level, pos) || !level.m_8055_(pos).m_60795_()) {
                        break;
                    }
                    level.m_7731_(pos, placeState, 3);
                    // placedBase tracks the highest block set in this column. It stays MIN_VALUE
                    // when nothing was set, and that suppresses undergrowth for the cell.
                    placedBase = y;
                }
                // 一番上に置いたブロックの上へ、設定確率で下草を差す。
                if (placedBase != Integer.MIN_VALUE && bushChance > 0
                        && random.m_188500_() < bushChance) {
                    // Undergrowth is tried at most once per column, one block above the top bush.
                    // The draw is taken only when a block was placed and bushChance is positive.
                    placeUndergrowth(level, x, placedBase + 1, z, random, minY, maxY);
                }
            }
        }
    }

    /**
     * 天井から吊り下げる形状。
     * 山なり断面を逆転させ、底面がドーム型・頂面が平らになる。
     */
    private static void generateCeiling(ServerLevel level, int cx, int cz, int refY,
                                        RandomSource random) {
        // This uses the same radius draw, ellipse, rim thinning and dome rule as generate, but
        // each column grows downward from a ceiling.
        int rx = MIN_HORIZONTAL_RADIUS + random.m_188503_(MAX_HORIZONTAL_RADIUS - MIN_HORIZONTAL_RADIUS + 1);
        int rz = MIN_HORIZONTAL_RADIUS + random.m_188503_(MAX_HORIZONTAL_RADIUS - MIN_HORIZONTAL_RADIUS + 1);

        Block bushType = ModBlocks.OVERGROWN_BUSH.get();
        var placeState = bushType.m_49966_();
        double bushChance = OvergrownVegetationConfig.COMMON.bushUndergrowthChance.get();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        int placed = 0;

        for (int dx = -rx; dx <= rx && placed < MAX_CLUMP_BLOCKS; dx++) {
            float fx = (float) dx / rx;
            for (int dz = -rz; dz <= rz && placed < MAX_CLUMP_BLOCKS; dz++) {
                float fz = (float) dz / rz;
                float dist2 = fx * fx + fz * fz;
                if (dist2 > 1.0f) {
                    continue;
                }
                if (random.m_188501_() < dist2 * EDGE_NOISE) {
                    continue;
                }

                int x = cx + dx;
                int z = cz + dz;

                // 天井ブロックを探す。見つからなければ refY を天井とみなす。
                int ceilingY = findCeilingY(level, x, z, refY, minY, maxY, bushType, pos);
                // 底面(baseY)は天井ブロックの1ブロック下、成長は baseY, baseY-1, ... と下向きに伸びる。
                int baseY = (ceilingY == Integer.MIN_VALUE ? refY : ceilingY) - 1;

                int maxHeight = (dist2 < DOME_THRESHOLD) ? 2 : 1;
                int lowestY = Integer.MIN_VALUE;
                for (int h = 0; h < maxHeight && placed < MAX_CLUMP_BLOCKS; h++, placed++) {
                    // Blocks are stacked downward from baseY. lowestY ends as the bottom block
                    // set, or stays MIN_VALUE if none was set.
                    int y = baseY - h;
                    if (y < minY || y >= maxY) {
                        break;
                    }
                    pos.m_122178_(x, y, z);
                    if (!ChunkEdgeGuard.isLoaded(level, pos) || !level.m_8055_(pos).m_60795_()) {
                        break;
                    }
                    level.m_7731_(pos, placeState, 3);
                    lowestY = y;
                }
                // 吊り下がったブロックの下に確率でブッシュをぶら下げる。
                if (lowestY != Integer.MIN_VALUE && bushChance > 0
                        && random.m_188500_() < bushChance) {
                    // The hanging undergrowth goes one block below the lowest bush, and only if
                    // that position is in range, loaded and air.
                    placeHangingUndergrowth(level, x, lowestY - 1, z, minY, maxY, random);
                }
            }
        }
    }

    /**
     * startY 付近(下2・上2)を下から順に調べ、
     * 天井ブロック(空気・置換可能・自身のどれでもなく、直下がそのいずれか)を探す。
     * @return 見つかった天井ブロックのY座標。候補なし時は Integer.MIN_VALUE。
     */
    private static int findCeilingY(ServerLevel level, int x, int z, int startY, int minY, int maxY,
                                    Block selfType, BlockPos.MutableBlockPos pos) {
        // The scan runs from startY-2 up to startY+2. It returns the lowest block that is not air,
        // replaceable or bush and whose block below is one of those, which is the underside of the
        // nearest surface in the window.
        for (int dy = -2; dy <= 2; dy++) {
            int y = startY + dy;
            if (y < minY || y >= maxY) {
                continue;
            }
            pos.m_122178_(x, y, z);
            if (!ChunkEdgeGuard.isLoaded(level, pos)) {
                continue;
            }
            var st = level.m_8055_(pos);
            // Skipping the bush means blocks from an earlier clump are not taken as the ceiling.
            // The search then finds the surface above them, and placement stops at the existing
            // bush.
            if (st.m_60795_() || st.m_247087_() || st.m_60713_(selfType)) {
                continue; // 空気や自身が置かれた位置は天井ではないので、さらに上へ。
            }
            // pos は空気でも自身でもなく、直下が空気・置換可能・自身 → 天井発見。
            pos.m_122178_(x, y - 1, z);
            // At the bottom of the world, or when the block below is unloaded, this y cannot be
            // confirmed and the scan moves upward.
            if (y - 1 < minY || !ChunkEdgeGuard.isLoaded(level, pos)) {
                continue;
            }
            var below = level.m_8055_(pos);
            if (below.m_60795_() || below.m_247087_() || below.m_60713_(selfType)) {
                return y;
            }
        }
        // MIN_VALUE is the no-result sentinel that both callers compare against.
        return Integer.MIN_VALUE;
    }

    /**
     * 天井から吊り下がったブロックの下に、吊り下がる下草をランダムに選んで置く。
     */
    private static void placeHangingUndergrowth(ServerLevel level, int x, int y, int z, int minY, int maxY,
                                                RandomSource random) {
        // Nothing is placed unless the position is in range, loaded and air, and the state from
        // CorruptionGrowth.randomHanging passes its own check at that position.
        if (y < minY || y >= maxY) {
            return;
        }
        BlockPos belowPos = new BlockPos(x, y, z);
        if (!ChunkEdgeGuard.isLoaded(level, belowPos) || !level.m_8055_(belowPos).m_60795_()) {
            return;
        }
        var state = CorruptionGrowth.randomHanging(random);
        if (!state.m_60710_(level, belowPos)) {
            return;
        }
        level.m_7731_(belowPos, state, 3);
    }

    /**
     * startY 付近(上2・下2)で足場となる地面の高さを上から探す。
     * @return 地面の高さ。見つからなければ Integer.MIN_VALUE。
     */
    private static int findGroundY(ServerLevel level, int x, int z, int startY, int minY, int maxY,
                                   Block selfType, BlockPos.MutableBlockPos pos) {
        // The scan runs from startY+2 down to startY-2 and returns the highest block that is not
        // air, replaceable or bush. It does not require air above that block, because the air
        // check in the placement loop handles it.
        for (int dy = 2; dy >= -2; dy--) {
            int y = startY + dy;
            if (y < minY || y >= maxY) {
                continue;
            }
            pos.m_122178_(x, y, z);
            if (!ChunkEdgeGuard.isLoaded(level, pos)) {
                continue;
            }
            var st = level.m_8055_(pos);
            // Skipping the bush means a cell already covered by an earlier clump finds the ground
            // under it. Placement then stops at once on the existing bush.
            if (st.m_60795_() || st.m_247087_() || st.m_60713_(selfType)) {
                continue;
            }
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * (x,y,z)が空気なら、上に生える下草をランダムに選んで置く。
     */
    private static void placeUndergrowth(ServerLevel level, int x, int y, int z, RandomSource random,
                                         int minY, int maxY) {
        if (y < minY || y >= maxY) {
            return;
        }
        BlockPos belowPos = new BlockPos(x, y, z);
        if (!ChunkEdgeGuard.isLoaded(level, belowPos) || !level.m_8055_(belowPos).m_60795_()) {
            return;
        }
        // The guards match placeHangingUndergrowth, but the state comes from
        // CorruptionGrowth.randomTop.
        var state = CorruptionGrowth.randomTop(random);
        if (!state.m_60710_(level, belowPos)) {
            return;
        }
        level.m_7731_(belowPos, state, 3);
    }

    private LeafClumpGrowth() {
    }
}
