/*
 * Connects generated trees to nearby overgrown logs or existing lianas with sagging liana vines,
 * and can also place one vine between two given positions. tryConnect either hands off to
 * ClimbingVine or collects the tree's positions, scans a radius around it for log targets and
 * points on existing vine curves, keeps ends with the right open space below, orders targets by
 * weighted height band, and places up to a rolled number of vines. Spans longer than a threshold
 * get extra vines with distinct sags that branch off the parent curve or earlier branches, linked
 * both ways through parent and child positions on their block entities. Each placed vine stores
 * its curve, fills anchor blocks along it and rolls droops that may leave light blocks below.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.BranchJointBlock;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlock;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlockEntity;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Vine placement for elongated {@link CorruptedLianaBlock} trunk vines.
 */
public final class TreeVineConnector {

    /**
     * Caps both candidate lists in findCandidates; once a list holds this many entries, later
     * matches replace entries by reservoir sampling.
     */
    private static final int MAX_CANDIDATES = 48;
    /**
     * Number of distinct sag tiers pickDistinctSags can hand out, so it also caps how many vines
     * one span can carry.
     */
    private static final int SAG_TIERS = 6;
    /**
     * Offsets tried in order around the first step from the source toward the target; the zero
     * entry comes first, so the block directly next to the source in that direction is preferred.
     */
    private static final int[][] MARKER_OFFSET_JITTERS = {
            {0, 0, 0}, {0, 1, 0}, {0, -1, 0},
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
            {1, 1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, -1}
    };
    // avoid branch marker clusters - must be spaced along the swag curve
    private static final float SWAG_T_MIN = 0.15f;
    /**
     * Upper end of the curve parameter used for junctions, mirroring SWAG_T_MIN, so attachment
     * points stay off the outer 15% of each end of a curve.
     */
    private static final float SWAG_T_MAX = 0.85f;
    /**
     * Smallest gap in curve parameter between the two endpoints pickSwagEndpoints returns, so a
     * floating or third-tier vine never collapses into a single point.
     */
    private static final float SWAG_MIN_SEPARATION = 0.15f;
    /**
     * Droop positions are counted in 24ths of the curve, so segment 12 is the midpoint where the
     * sag is deepest.
     */
    private static final int DROOP_SEGMENTS = 24;
    private static final int DROOP_STRIDE_MIN = 2;
    private static final int DROOP_STRIDE_MAX = 6;
    /**
     * Chance that each stepped-to segment actually gets a droop tail.
     */
    private static final double DROOP_CHANCE = 0.45;
    /**
     * Droop tail lengths are interpolated between this and DROOP_MAX_LENGTH in blocks; the light
     * block goes at the tail's tip.
     */
    private static final float DROOP_MIN_LENGTH = 0.3f;
    private static final float DROOP_MAX_LENGTH = 0.9f;

    private TreeVineConnector() {}

    /** Places a single vine from {@code from} towards {@code to}; returns whether its marker block entity exists. */
    public static boolean placeByHand(ServerLevel level, BlockPos from, BlockPos to, RandomSource random) {
        // A fresh empty set means no marker position is excluded; only the jitter search and block
        // checks decide.
        BlockPos marker = findMarkerPosition(level, from, to, new LongOpenHashSet());
        if (marker == null) {
            return false;
        }
        // Asking for one sag yields a single randomly chosen tier mapped into the configured sag
        // range.
        float sag = pickDistinctSags(
                OvergrownVegetationConfig.COMMON.vineSagMin.get(),
                OvergrownVegetationConfig.COMMON.vineSagMax.get(),
                1, random).get(0);
        placeVine(level, marker, from, to, sag,
                OvergrownVegetationConfig.COMMON.vineDroopLightChance.get(),
                OvergrownVegetationConfig.COMMON.vineDroopLightLevel.get(), random);
        // Reports success only if the marker ended up holding a liana block entity, since
        // placeVine silently skips all curve data otherwise.
        return level.m_7702_(marker) instanceof CorruptedLianaBlockEntity;
    }

    /** Optionally places a trunk vine between one log in the tree and a target in the area. */
    public static void tryConnect(
            ServerLevel level,
            RandomSource random,
            BlockPos treeGroundPos,
            LongOpenHashSet logsAndLeaves) {
        // Master switch: with connecting vines disabled neither climbing nor hanging vines are
        // placed.
        if (!OvergrownVegetationConfig.COMMON.spawnConnectingVines.get()) {
            return;
        }
        if (logsAndLeaves.isEmpty()) {
            return;
        }

        double perTreeChance = OvergrownVegetationConfig.COMMON.vinePerTreeChance.get();

        // climbing mode
        if (OvergrownVegetationConfig.COMMON.vineClimb.get()) {
            // In climbing mode the per-tree chance gates climbing vines, and canopy vines roll
            // separately, so a tree can get either, both or neither, and hanging vines are never
            // placed.
            if (perTreeChance > 0.0 && random.m_188500_() < perTreeChance) {
                ClimbingVine.placeOnTree(level, treeGroundPos, 1 + random.m_188503_(2), random);
            }
            // canopy vines get their own independent per-tree chance
            double canopyChance = OvergrownVegetationConfig.COMMON.canopyVineChance.get();
            if (canopyChance > 0.0 && random.m_188500_() < canopyChance) {
                ClimbingVine.placeCanopyVines(level, treeGroundPos, random);
            }
            return;
        }
        // Hanging mode: one roll decides whether this tree gets any vines at all.
        if (perTreeChance <= 0.0 || random.m_188500_() >= perTreeChance) {
            return;
        }

        // All settings are read once up front so the rest of the method works on plain local
        // values.
        int minLen = OvergrownVegetationConfig.COMMON.vineMinLength.get();
        int maxLen = OvergrownVegetationConfig.COMMON.vineMaxLength.get();
        int maxDy = OvergrownVegetationConfig.COMMON.vineMaxHeightDiff.get();
        int minClearance = OvergrownVegetationConfig.COMMON.vineMinGroundClearance.get();
        int maxClearance = OvergrownVegetationConfig.COMMON.vineMaxGroundClearance.get();
        int bandTrunkMax = OvergrownVegetationConfig.COMMON.vineHeightBandLowMax.get();
        int bandUnderstoryMax = OvergrownVegetationConfig.COMMON.vineHeightBandMidMax.get();
        double weightTrunkVine = OvergrownVegetationConfig.COMMON.vineHeightWeightLow.get();
        double weightAt2to5 = OvergrownVegetationConfig.COMMON.vineHeightWeightMid.get();
        double weightCanopy = OvergrownVegetationConfig.COMMON.vineHeightWeightHigh.get();
        int minVinesPerTree = OvergrownVegetationConfig.COMMON.vineMinPerTree.get();
        int maxVinesPerTree = OvergrownVegetationConfig.COMMON.vineMaxPerTree.get();
        double vineChance = OvergrownVegetationConfig.COMMON.vineChance.get();
        double vineTargetExistingVineChance = OvergrownVegetationConfig.COMMON.vineExistingVineTargetChance.get();
        double vineTargetEndExclusion = OvergrownVegetationConfig.COMMON.vineExistingVineTargetEndMargin.get();
        int tierMin = OvergrownVegetationConfig.COMMON.vineSagMin.get();
        int tierMax = OvergrownVegetationConfig.COMMON.vineSagMax.get();
        int stackLengthThreshold = OvergrownVegetationConfig.COMMON.vineStackLengthThreshold.get();
        int stackDupMin = OvergrownVegetationConfig.COMMON.vineStackMinCount.get();
        int stackDupMax = OvergrownVegetationConfig.COMMON.vineStackMaxCount.get();
        double weightDup2 = OvergrownVegetationConfig.COMMON.vineStackCountWeight2.get();
        double weightDup3 = OvergrownVegetationConfig.COMMON.vineStackCountWeight3.get();
        double weightDup4 = OvergrownVegetationConfig.COMMON.vineStackCountWeight4.get();
        double weightDup5 = OvergrownVegetationConfig.COMMON.vineStackCountWeight5.get();
        double weightDup6 = OvergrownVegetationConfig.COMMON.vineStackCountWeight6.get();
        double nestedDupChance = OvergrownVegetationConfig.COMMON.vineNestedCrossChance.get();
        double tierWeightStart = OvergrownVegetationConfig.COMMON.vineSecondTierShareStartWeight.get();
        double tierWeightEnd = OvergrownVegetationConfig.COMMON.vineSecondTierShareEndWeight.get();
        double tierWeightFloat = OvergrownVegetationConfig.COMMON.vineSecondTierFloatingWeight.get();
        double tierWeightNest = OvergrownVegetationConfig.COMMON.vineThirdTierWeight.get();
        int nestMinCount = OvergrownVegetationConfig.COMMON.vineThirdTierMinDuplicateCount.get();
        double droopChance = OvergrownVegetationConfig.COMMON.vineDroopLightChance.get();
        int droopLightLevel = OvergrownVegetationConfig.COMMON.vineDroopLightLevel.get();

        // A non-positive maximum length would give an empty scan radius, so these settings
        // short-circuit before any world access.
        if (maxLen <= 0 || maxVinesPerTree <= 0 || vineChance <= 0.0) {
            return;
        }

        // Min and max are swapped if misconfigured; with 1 and 3 the target count is drawn from 1,
        // 2 or 3.
        int lo = Math.min(minVinesPerTree, maxVinesPerTree);
        int hi = Math.max(minVinesPerTree, maxVinesPerTree);
        int desiredVines = lo + random.m_188503_(hi - lo + 1);
        if (desiredVines <= 0) {
            return;
        }

        // The tree's lowest and highest y bound the vertical scan window in findCandidates, which
        // extends it by maxLen both ways.
        int minAbsoluteY = Integer.MAX_VALUE;
        int maxAbsoluteY = Integer.MIN_VALUE;
        List<BlockPos> trunkLogPositions = new ArrayList<>(logsAndLeaves.size());
        LongIterator it = logsAndLeaves.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            BlockPos pos = BlockPos.m_122022_(key);
            trunkLogPositions.add(pos);
            minAbsoluteY = Math.min(minAbsoluteY, pos.m_123342_());
            maxAbsoluteY = Math.max(maxAbsoluteY, pos.m_123342_());
        }
        // Sources come from the tree's own positions, leaves included, but only those with between
        // minClearance and maxClearance open blocks below.
        List<BlockPos> trunkVineSources = filterByGroundClearance(
                level,
                trunkLogPositions,
                minClearance,
                maxClearance);
        if (trunkVineSources.isEmpty()) {
            return;
        }

        // Existing-liana candidates are only collected when they can be chosen, which also lets
        // findCandidates use the narrower log-only section filter.
        boolean includeExistingVineTargets = vineTargetExistingVineChance > 0.0;
        List<BlockPos> vineTargetCandidates = new ArrayList<>(MAX_CANDIDATES);
        List<BlockPos> existingVineTargetCandidates = new ArrayList<>(
                includeExistingVineTargets ? MAX_CANDIDATES : 0);
        // The horizontal scan radius is maxLen around the ground position, so targets farther out
        // than the longest vine are never seen.
        findCandidates(level, treeGroundPos, logsAndLeaves, maxLen, minAbsoluteY, maxAbsoluteY,
                includeExistingVineTargets, random, vineTargetCandidates, existingVineTargetCandidates);

        // An existing-vine target is turned into a synthetic block position on that vine's curve;
        // these maps keep the exact curve point and the liana it came from, keyed by that
        // synthetic block.
        Map<BlockPos, Vec3> existingVineTargetSyntheticControls = new HashMap<>();
        Map<BlockPos, BlockPos> syntheticTargetToExistingVinePos = new HashMap<>();

        for (BlockPos rawExistingPos : existingVineTargetCandidates) {
            // Each collected liana gets its own roll, so the chance applies per vine, not per
            // tree.
            if (random.m_188500_() >= vineTargetExistingVineChance) {
                continue;
            }
            if (!(level.m_7702_(rawExistingPos) instanceof CorruptedLianaBlockEntity existingBe)) {
                continue;
            }

            // Vines with a swag store exact endpoints; plain vines are rebuilt from the block
            // centres of their source and target, matching how placeVine draws them.
            Vec3 existingStart = existingBe.hasSwag()
                    ? existingBe.getSwagStart()
                    : Vec3.m_82512_(existingBe.getSourcePos());
            Vec3 existingEnd = existingBe.hasSwag()
                    ? existingBe.getSwagEnd()
                    : Vec3.m_82512_(existingBe.getTargetPos());

            // keep junctions away from existing vine endpoints
            float tMin = Math.max(SWAG_T_MIN, (float) vineTargetEndExclusion);
            // With an end margin of 0.3 the junction lands between t 0.3 and 0.7; a margin of 0.6
            // gives tMin 0.6 above tMax 0.4, so both collapse to the midpoint.
            float tMax = Math.min(SWAG_T_MAX, 1.0f - (float) vineTargetEndExclusion);
            if (tMin >= tMax) {
                tMin = tMax = 0.5f;
            }
            float t = tMin + (tMax - tMin) * random.m_188501_();

            // Using the existing vine's own sag puts the synthetic target on its visible curve,
            // not on the straight chord.
            Vec3 curvePoint = curvePointOnLine(existingStart, existingEnd, existingBe.getSag(), t);
            // If two synthetic points fall in the same block, the later put replaces the earlier
            // curve point and owner.
            BlockPos synthetic = BlockPos.m_274446_(curvePoint);
            existingVineTargetSyntheticControls.put(synthetic, curvePoint);
            syntheticTargetToExistingVinePos.put(synthetic, rawExistingPos);
            vineTargetCandidates.add(synthetic);
        }

        // Checked after merging both target kinds, since either alone may be empty.
        if (vineTargetCandidates.isEmpty()) {
            return;
        }

        // The measured clearances are kept here so the band ordering can read them without probing
        // the world again.
        Long2IntOpenHashMap groundClearanceByPos = new Long2IntOpenHashMap();
        List<BlockPos> vineTargetsWithClearance = filterByGroundClearance(
                level,
                vineTargetCandidates,
                minClearance,
                maxClearance,
                groundClearanceByPos);
        if (vineTargetsWithClearance.isEmpty()) {
            return;
        }

        // The result contains every filtered target exactly once; only the order is random, biased
        // toward higher-weighted bands.
        List<BlockPos> prioritizedCandidates = weightedOrderByHeightBand(
                vineTargetsWithClearance,
                groundClearanceByPos,
                bandTrunkMax,
                bandUnderstoryMax,
                weightTrunkVine,
                weightAt2to5,
                weightCanopy,
                random);

        int vinesPlaced = 0;
        for (BlockPos candidateTarget : prioritizedCandidates) {
            // Stops once enough vines landed; targets that fail a roll or have no source do not
            // count.
            if (vinesPlaced >= desiredVines) {
                break;
            }
            if (random.m_188500_() >= vineChance) {
                continue;
            }

            // The source is chosen per target from trunk positions within the length and height
            // limits measured from that target.
            BlockPos source = randomWithinRange(trunkVineSources, candidateTarget, minLen, maxLen, maxDy, random);
            if (source == null) {
                continue;
            }

            // long spans may carry multiple independent vines with distinct sag arcs
            int duplicateCount = 1;
            double spanDistanceSq = source.m_123331_(candidateTarget);
            // Lengths are compared squared: with a threshold of 10, spans longer than 10 blocks
            // (squared distance over 100) may stack.
            if (stackDupMax > 1 && spanDistanceSq > (double) stackLengthThreshold * stackLengthThreshold) {
                duplicateCount = pickStackCount(stackDupMin, stackDupMax, weightDup2, weightDup3, weightDup4, weightDup5, weightDup6, random);
            }

            // The stack count is capped at SAG_TIERS inside pickDistinctSags, and the returned
            // sags are distinct unless the sag range is a single value or non-positive.
            List<Float> branchSags = pickDistinctSags(tierMin, tierMax, duplicateCount, random);
            // The parent takes the smallest sag, so every extra vine hangs lower than the main
            // curve.
            float parentCurveSag = branchSags.get(0);
            for (float s : branchSags) {
                parentCurveSag = Math.min(parentCurveSag, s);
            }

            // Shared by the parent and all its extra vines so no two of them pick the same marker
            // block.
            LongOpenHashSet branchesInTree = new LongOpenHashSet();
            BlockPos marker = findMarkerPosition(level, source, candidateTarget, branchesInTree);
            if (marker == null) {
                continue;
            }

            long markerPosLong = marker.m_121878_();
            branchesInTree.add(markerPosLong);

            Vec3 parentStart = Vec3.m_82512_(source);
            // For an existing-vine target the end is the exact curve point; otherwise the target
            // block's centre.
            Vec3 branchEnd = existingVineTargetSyntheticControls.get(candidateTarget);
            if (branchEnd == null) {
                branchEnd = Vec3.m_82512_(candidateTarget);
            }

            // A curve-point target is placed as a swag to the exact point and recorded as a child
            // of the liana it lands on.
            if (existingVineTargetSyntheticControls.containsKey(candidateTarget)) {
                placeSwagVine(level, marker, parentStart, branchEnd, parentCurveSag, droopChance, droopLightLevel, random);
                registerParentChild(level, marker, List.of(syntheticTargetToExistingVinePos.get(candidateTarget)));
            } else {
                placeVine(level, marker, source, candidateTarget, parentCurveSag, droopChance, droopLightLevel, random);
            }
            vinesPlaced++;

            // Every curve placed on this span is kept so later extra vines can cross between any
            // two of them.
            List<CurveRef> placedCurves = new ArrayList<>();
            placedCurves.add(new CurveRef(parentStart, branchEnd, parentCurveSag, marker));

            List<CurveRef> shareable = new ArrayList<>();
            // Computed once per span and not decremented in the loop, so the third-tier gate is
            // the same for every extra vine.
            int remainingDuplicates = duplicateCount - 1;

            for (float childSag : branchSags) {
                // Skips the parent's own sag; when all sags are equal every extra vine is skipped.
                if (childSag == parentCurveSag) {
                    continue;
                }

                Vec3 swagStart;
                Vec3 swagEnd;
                boolean registerAsShareable = false;
                List<BlockPos> childParents;

                // Crossing between two curves needs at least two placed curves, which
                // pickTwoDistinctCurves relies on to end its loop.
                if (placedCurves.size() >= 2 && random.m_188500_() < nestedDupChance) {
                    // branch two existing curves at independent random junctions
                    CurveRef[] twoCurves = pickTwoDistinctCurves(placedCurves, random);
                    swagStart = curvePointOnLine(twoCurves[0].start(), twoCurves[0].end(), twoCurves[0].sag(), randomSwagT(random));
                    swagEnd = curvePointOnLine(twoCurves[1].start(), twoCurves[1].end(), twoCurves[1].sag(), randomSwagT(random));
                    childParents = List.of(twoCurves[0].ownerMarker(), twoCurves[1].ownerMarker());
                } else {
                    // Third tier is only offered when the span is busy enough and some shareable
                    // child exists to branch from.
                    DuplicateTier tier = pickDuplicateTier(
                            remainingDuplicates >= nestMinCount && !shareable.isEmpty(),
                            tierWeightStart, tierWeightEnd, tierWeightFloat, tierWeightNest, random);

                    switch (tier) {
                        case SHARE_START -> {
                            swagStart = parentStart;
                            swagEnd = curvePointOnLine(parentStart, branchEnd, parentCurveSag, randomSwagT(random));
                            childParents = List.of(marker);
                            registerAsShareable = true;
                        }
                        case SHARE_END -> {
                            swagStart = curvePointOnLine(parentStart, branchEnd, parentCurveSag, randomSwagT(random));
                            swagEnd = branchEnd;
                            childParents = List.of(marker);
                            registerAsShareable = true;
                        }
                        case THIRD_TIER -> {
                            // Third-tier vines hang between two points on an earlier shareable
                            // child and are not themselves made shareable, so nesting stops at
                            // this depth.
                            CurveRef junctionTarget = shareable.get(random.m_188503_(shareable.size()));
                            Vec3[] pts = pickSwagEndpoints(junctionTarget.start(), junctionTarget.end(), junctionTarget.sag(), random);
                            swagStart = pts[0];
                            swagEnd = pts[1];
                            childParents = List.of(junctionTarget.ownerMarker());
                        }
                        default -> { // FLOATING
                            Vec3[] pts = pickSwagEndpoints(parentStart, branchEnd, parentCurveSag, random);
                            swagStart = pts[0];
                            swagEnd = pts[1];
                            childParents = List.of(marker);
                            registerAsShareable = true;
                        }
                    }
                }

                // The marker search starts from the block of the swag start and steps toward the
                // swag end, skipping blocks already used on this span.
                BlockPos childMarker = findMarkerPosition(level,
                        BlockPos.m_274446_(swagStart), BlockPos.m_274446_(swagEnd), branchesInTree);
                if (childMarker == null) {
                    continue;
                }

                branchesInTree.add(childMarker.m_121878_());
                placeSwagVine(level, childMarker, swagStart, swagEnd, childSag, droopChance, droopLightLevel, random);
                // Linking happens after placement, since the child's block entity must exist to
                // store its parents.
                registerParentChild(level, childMarker, childParents);

                CurveRef childCurve = new CurveRef(swagStart, swagEnd, childSag, childMarker);
                placedCurves.add(childCurve);
                // Only curves attached directly to the parent are shareable; crossing and
                // third-tier curves are never branched from by a third-tier vine.
                if (registerAsShareable) {
                    shareable.add(childCurve);
                }
            }
        }
    }

    /**
     * Scans around the tree for overgrown logs and, optionally, existing lianas as targets of new vines.
     */
    private static void findCandidates(
            ServerLevel level,
            BlockPos roll,
            LongOpenHashSet treePositions,
            int maxRoll,
            int low,
            int high,
            boolean collectLianaCandidates,
            RandomSource random,
            List<BlockPos> out,
            List<BlockPos> lianaCollector) {

        // Match counts are the number of matches seen so far and drive the reservoir sampling
        // below.
        int matchLogCount = 0;
        int matchLianaCount = 0;

        Block matchLog = ModBlocks.OVERGROWN_LOG.get();
        Block matchLiana = ModBlocks.OVERGROWN_LIANA.get();

        // candidates span the seeded tree plus the vine roll (neighbouring trees/ground)
        int minY = Math.max(level.m_141937_(), low - maxRoll);
        int maxY = Math.min(level.m_151558_() - 1, high + maxRoll);

        int maxRollSq = maxRoll * maxRoll;

        level.m_7726_();
        // debug worlds skip the per-section filter and check every block
        boolean fullScan = level.m_46659_();

        // The section filter must accept lianas too when they are collected, otherwise sections
        // holding only lianas would be skipped.
        Predicate<BlockState> sectionScanPredicate = collectLianaCandidates
                ? (state) -> state.m_60713_(matchLog) || state.m_60713_(matchLiana)
                : (state) -> state.m_60713_(matchLog);

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        // Columns are limited to a horizontal disc of radius maxRoll around the centre position.
        for (int rdx = -maxRoll; rdx <= maxRoll; rdx++) {
            // cap dz per row instead of rejection sampling the whole 2D square
            int remainingRoll = maxRollSq - rdx * rdx;
            // For maxRoll 5 and rdx 3, remainingRoll is 16 and rows run from rdz -4 to 4.
            int rdz = Mth.m_14107_(Math.sqrt(remainingRoll));

            int absX = roll.m_123341_() + rdx;
            int chunkX = SectionPos.m_123171_(absX);

            for (int rdz2 = -rdz; rdz2 <= rdz; rdz2++) {
                int absZ = roll.m_123343_() + rdz2;
                int chunkZ = SectionPos.m_123171_(absZ);

                // Columns in chunks that ChunkEdgeGuard does not report as present are skipped
                // before any chunk lookup.
                if (!ChunkEdgeGuard.hasChunk(level, chunkX, chunkZ)) {
                    continue;
                }

                // The chunk is fetched lazily per column and the section result is cached until y
                // crosses into another section.
                LevelChunk chunkAccess = null;
                int lastSectionIndex = Integer.MIN_VALUE;
                boolean hasSection = true;

                for (int dy = minY; dy <= maxY; dy++) {
                    int absY = dy;

                    mpos.m_122178_(absX, absY, absZ);

                    long posLong = mpos.m_121878_();
                    // The tree's own logs and leaves are never targets of its own vines.
                    if (treePositions.contains(posLong)) {
                        continue;
                    }

                    if (chunkAccess == null) {
                        chunkAccess = level.m_6325_(chunkX, chunkZ);
                    }

                    // skip whole sections that cannot contain a match
                    if (!fullScan) {
                        int sectionIndex = chunkAccess.m_151564_(absY);

                        if (sectionIndex != lastSectionIndex) {
                            lastSectionIndex = sectionIndex;
                            LevelChunkSection section = chunkAccess.m_183278_(sectionIndex);
                            // A section is scanned only if it is not reported empty and its check
                            // with the predicate passes.
                            hasSection = !section.m_188008_() && section.m_63002_(sectionScanPredicate);
                        }

                        if (!hasSection) {
                            // Jumps dy to the top y of the current 16-block section so the loop
                            // increment lands on the next section's first y.
                            dy = SectionPos.m_123223_(
                                    SectionPos.m_123171_(absY)) + 15;
                            continue;
                        }
                    }

                    BlockState state = chunkAccess.m_8055_(mpos);

                    if (state.m_60713_(matchLog)) {
                        // reservoir of valid log candidates for trunk/understory anchoring
                        matchLogCount++;
                        if (out.size() < MAX_CANDIDATES) {
                            // The mutable position is turned into a fixed copy before storing,
                            // since mpos keeps changing.
                            out.add(mpos.m_7949_());
                        } else {
                            // reservoir sampling: each seen log equally likely once list is full
                            int j = random.m_188503_(matchLogCount);
                            if (j < MAX_CANDIDATES) {
                                out.set(j, mpos.m_7949_());
                            }
                        }
                        // A log never counts as a liana candidate, even when lianas are being
                        // collected.
                        continue;
                    }

                    // pick up already placed vines as possible future targets
                    if (collectLianaCandidates
                            && state.m_60713_(matchLiana)
                            && level.m_7702_(mpos) instanceof CorruptedLianaBlockEntity lianaBe
                            && lianaBe.getPrimaryPos() == null
                            && !lianaBe.hasClimb()
                            && lianaBe.getSourcePos() != null
                            && lianaBe.getTargetPos() != null) {
                        matchLianaCount++;
                        if (lianaCollector.size() < MAX_CANDIDATES) {
                            lianaCollector.add(mpos.m_7949_());
                        } else {
                            int j = random.m_188503_(matchLianaCount);
                            if (j < MAX_CANDIDATES) {
                                lianaCollector.set(j, mpos.m_7949_());
                            }
                        }
                    }
                }
            }
        }
    }

    /** Picks a random candidate whose distance and y-delta from {@code from} are in range. */
    private static @Nullable BlockPos randomWithinRange(
            List<BlockPos> candidates,
            BlockPos from,
            int minLen,
            int maxLen,
            int maxDy,
            RandomSource random) {
        // Bounds are swapped if misconfigured and squared to compare against squared distances:
        // lengths 4 and 12 accept squared distances from 16 to 144.
        int lenD = Math.min(minLen, maxLen);
        int lenU = Math.max(minLen, maxLen);
        double lo = (double) lenD * lenD;
        double hi = (double) lenU * lenU;

        // filter to eligible candidates, then pick uniformly at random
        List<BlockPos> pool = new ArrayList<>();
        for (BlockPos pos : candidates) {
            double distSq = pos.m_123331_(from);
            if (distSq < lo || distSq > hi) {
                continue;
            }
            // Height difference is checked on its own, so a steep span within the length range can
            // still be rejected.
            if (Math.abs(pos.m_123342_() - from.m_123342_()) > maxDy) {
                continue;
            }
            pool.add(pos);
        }
        if (pool.isEmpty()) {
            return null;
        }
        // Every eligible candidate is equally likely; null means none fits.
        return pool.get(random.m_188503_(pool.size()));
    }

    /** Keeps candidates whose measured ground clearance lies within the given range. */
    private static List<BlockPos> filterByGroundClearance(
            ServerLevel level,
            List<BlockPos> candidates,
            int minGroundClearance,
            int maxProbe) {
        // The clearance ceiling doubles as the probe depth, so anything with more than maxProbe
        // open blocks below is dropped.
        return filterByGroundClearance(level, candidates, minGroundClearance, maxProbe, null);
    }

    /** Same as above but also records each kept candidate's measured clearance into {@code clearanceOut}. */
    private static List<BlockPos> filterByGroundClearance(
            ServerLevel level,
            List<BlockPos> candidates,
            int minGroundClearance,
            int maxProbe,
            @Nullable Long2IntOpenHashMap clearanceOut) {
        List<BlockPos> spawnable = new ArrayList<>(candidates.size());
        for (BlockPos pos : candidates) {
            int clearance = measureGroundClearance(level, pos, maxProbe);
            // measureGroundClearance returns maxProbe + 1 when the probe never hits ground, and
            // that fails this upper bound.
            if (clearance >= minGroundClearance && clearance <= maxProbe) {
                spawnable.add(pos);
                if (clearanceOut != null) {
                    // Keys are packed long positions, matching how weightedOrderByHeightBand reads
                    // them back.
                    clearanceOut.put(pos.m_121878_(), clearance);
                }
            }
        }
        return spawnable;
    }

    /** Counts air/tree/liana blocks directly underneath {@code pos}, capped at {@code maxProbe}+1. */
    private static int measureGroundClearance(ServerLevel level, BlockPos pos, int maxProbe) {
        // With no probe depth, every position reports zero clearance.
        if (maxProbe <= 0) {
            return 0;
        }
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int depth = 1; depth <= maxProbe; depth++) {
            probe.m_122178_(pos.m_123341_(), pos.m_123342_() - depth, pos.m_123343_());
            // An unavailable position counts as ground, so vines near unloaded areas measure only
            // the open blocks seen so far.
            if (!level.m_46749_(probe)) {
                // Returns the open blocks above the first blocking one: five open blocks then
                // stone gives 5.
                return depth - 1;
            }
            BlockState below = level.m_8055_(probe);
            if (!isTreeOrAirMaterial(below)) {
                return depth - 1;
            }
        }
        // Reaching the probe limit without finding ground is marked with maxProbe + 1, one more
        // than any real count.
        return maxProbe + 1;
    }

    /** Sorts candidates into low/mid/high clearance bands and orders them by weighted draws between the bands. */
    private static List<BlockPos> weightedOrderByHeightBand(
            List<BlockPos> validCandidates,
            Long2IntOpenHashMap clearanceByPos,
            int trunkBandMaxClearance,
            int understoryBandMaxClearance,
            double weightTrunkVine,
            double weightAt2to5,
            double weightCanopy,
            RandomSource random) {
        List<BlockPos> trunkBand = new ArrayList<>();
        List<BlockPos> understoryBand = new ArrayList<>();
        List<BlockPos> canopyBand = new ArrayList<>();
        for (BlockPos pos : validCandidates) {
            // Every candidate here was recorded by the clearance filter, so the lookup always
            // finds a value.
            int clearance = clearanceByPos.get(pos.m_121878_());
            // Bands are cut by the two maxima in order; if the mid maximum is not above the low
            // one, the mid band stays empty.
            if (clearance <= trunkBandMaxClearance) {
                trunkBand.add(pos);
            } else if (clearance <= understoryBandMaxClearance) {
                understoryBand.add(pos);
            } else {
                canopyBand.add(pos);
            }
        }

        List<List<BlockPos>> bands = new ArrayList<>(3);
        bands.add(trunkBand);
        bands.add(understoryBand);
        bands.add(canopyBand);
        double[] bandWeights = new double[] { weightTrunkVine, weightAt2to5, weightCanopy };

        // weighted draw; remove each picked position so later draws land on other bands
        List<BlockPos> ordered = new ArrayList<>(validCandidates.size());
        while (ordered.size() < validCandidates.size()) {
            // Only non-empty bands add weight, so an exhausted band's share moves to the others.
            double totalWeight = 0.0;
            for (int i = 0; i < bands.size(); i++) {
                if (!bands.get(i).isEmpty()) {
                    totalWeight += bandWeights[i];
                }
            }

            int pickedBandIndex = -1;
            if (totalWeight > 0.0) {
                // With weights 1, 2, 1 and all bands non-empty the total is 4; a draw of 2.5
                // passes trunk at 1 and stops at understory at 3.
                double pick = random.m_188500_() * totalWeight;
                double accumulated = 0.0;
                for (int i = 0; i < bands.size(); i++) {
                    if (bands.get(i).isEmpty()) {
                        continue;
                    }
                    accumulated += bandWeights[i];
                    if (pick < accumulated) {
                        pickedBandIndex = i;
                        break;
                    }
                }
            }

            // fall back to the first non-empty band if rounding or zero weights left no pick
            if (pickedBandIndex == -1) {
                for (int i = 0; i < bands.size(); i++) {
                    if (!bands.get(i).isEmpty()) {
                        pickedBandIndex = i;
                        break;
                    }
                }
            }

            List<BlockPos> pickList = bands.get(pickedBandIndex);
            // Within the chosen band the position is uniform, and removing it guarantees each
            // candidate appears once.
            ordered.add(pickList.remove(random.m_188503_(pickList.size())));
        }
        return ordered;
    }

    /**
     * Air, logs, branch joints, leaves, and placed vines count as open space below a vine
     * when measuring ground clearance.
     */
    private static boolean isTreeOrAirMaterial(BlockState state) {
        // Leaves, branch joints and vine parts count as open, so clearance is measured down to
        // real ground, not to the tree's own foliage.
        return state.m_60795_()
                || state.m_60713_(ModBlocks.OVERGROWN_LOG.get())
                || state.m_60734_() instanceof BranchJointBlock
                || state.m_204336_(ModTags.OVERGROWN_LEAVES)
                || CorruptedLianaBlock.isLianaPart(state);
    }

    /** Picks {@code count} distinct sag tiers, mapped into the configured range. */
    private static List<Float> pickDistinctSags(int tierMin, int tierMax, int count, RandomSource random) {
        // At least one sag is always returned and never more than SAG_TIERS, however many are
        // asked for.
        int drawn = Math.max(1, Math.min(count, SAG_TIERS));
        Integer[] pool = new Integer[SAG_TIERS];
        for (int i = 0; i < SAG_TIERS; i++) {
            pool[i] = i;
        }
        // Shuffling the tier indices and taking the first drawn entries is what makes the sags
        // distinct.
        for (int i = pool.length - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            Integer tmp = pool[i];
            pool[i] = pool[j];
            pool[j] = tmp;
        }

        // Integer config bounds become floats and are swapped if misconfigured.
        float minS = Math.min(tierMin, tierMax);
        float maxS = Math.max(tierMin, tierMax);
        List<Float> sags = new ArrayList<>(drawn);
        for (int i = 0; i < drawn; i++) {
            // A non-positive upper bound flattens every vine to zero sag.
            if (maxS <= 0.0f) {
                sags.add(0.0f);
            } else {
                // evenly spaced normalised tiers in [0, 1], then linearly mapped into the configured range
                float normalised = pool[i] / (float) (SAG_TIERS - 1);
                // With bounds 1 and 6, tier 3 maps to 1 + 5 × 0.6 = 4.0; tiers 0 and 5 hit the
                // bounds exactly.
                sags.add(minS + (maxS - minS) * normalised);
            }
        }
        return sags;
    }

    /** Draws the number of vines spanning one link, between {@code minCount} and {@code maxCount}, by weight. */
    private static int pickStackCount(
            int minCount, int maxCount,
            double weight2, double weight3, double weight4, double weight5, double weight6,
            RandomSource random) {
        // Weights are assigned by position from minCount, not by absolute count: with minCount 2
        // and maxCount 4, counts 2, 3 and 4 use weight2, weight3 and weight4, and any slot past
        // the fifth reuses weight6.
        int range = Math.max(1, maxCount - minCount + 1);
        double[] weights = new double[range];
        for (int i = 0; i < range; i++) {
            weights[i] = switch (i) {
                case 0 -> weight2;
                case 1 -> weight3;
                case 2 -> weight4;
                case 3 -> weight5;
                default -> weight6;
            };
        }

        double total = 0.0;
        for (double weight : weights) {
            total += weight;
        }
        // With no usable weight the smallest count is used.
        if (total <= 0.0) {
            return minCount;
        }

        double pick = random.m_188500_() * total;
        double accumulated = 0.0;
        for (int i = 0; i < range; i++) {
            accumulated += weights[i];
            if (pick < accumulated) {
                return minCount + i;
            }
        }
        // Reached only if rounding leaves the draw at the total; the top count absorbs it.
        return maxCount;
    }

    /**
     * Evaluates the vine's parabolic route:
     * linear across x/z, smooth vertical drop, max sag at midpoint.
     */
    private static Vec3 curvePointOnLine(Vec3 start, Vec3 end, float sag, float t) {
        // x and z move linearly with t, while y follows the chord and then subtracts a parabola
        // that is zero at both ends.
        double dx = end.f_82479_ - start.f_82479_;
        double dy = end.f_82480_ - start.f_82480_;
        double dz = end.f_82481_ - start.f_82481_;

        double x = start.f_82479_ + dx * t;
        double z = start.f_82481_ + dz * t;
        // The drop is 4·sag·t·(1−t), equal to sag at t 0.5: from y 70 to y 66 with sag 2, the
        // midpoint lands at 70 − 2 − 2 = 66.
        double y = start.f_82480_ + dy * t - 4.0 * sag * t * (1.0 - t);

        return new Vec3(x, y, z);
    }

    /** Picks two separated points along the parent curve. */
    private static Vec3[] pickSwagEndpoints(
            Vec3 junctionStart, Vec3 junctionEnd, float sag,
            RandomSource random) {
        float ta = randomSwagT(random);
        float tb = randomSwagT(random);

        // Ordered so swagStart always lies nearer the junction curve's start than swagEnd.
        if (ta > tb) {
            float tmp = ta;
            ta = tb;
            tb = tmp;
        }

        // Too-close points are pushed apart inside the allowed range: 0.80 and 0.82 become tb
        // 0.85, then ta 0.70, a gap of exactly 0.15.
        if (tb - ta < SWAG_MIN_SEPARATION) {
            tb = Math.min(SWAG_T_MAX, ta + SWAG_MIN_SEPARATION);
            ta = Math.max(SWAG_T_MIN, tb - SWAG_MIN_SEPARATION);
        }

        Vec3 swagStart = curvePointOnLine(junctionStart, junctionEnd, sag, ta);
        Vec3 swagEnd = curvePointOnLine(junctionStart, junctionEnd, sag, tb);

        return new Vec3[] { swagStart, swagEnd };
    }

    /**
     * Uniform point in the middle of a curve, between SWAG_T_MIN and SWAG_T_MAX, shared by every
     * junction pick.
     */
    private static float randomSwagT(RandomSource random) {
        return SWAG_T_MIN + (SWAG_T_MAX - SWAG_T_MIN) * random.m_188501_();
    }

    // how a duplicate vine attaches to already placed curves
    private enum DuplicateTier {
        SHARE_START,
        SHARE_END,
        FLOATING,
        THIRD_TIER
    }

    /**
     * Cumulative draw in enum order, with the third-tier weight left out of the total when it is
     * not allowed.
     */
    private static DuplicateTier pickDuplicateTier(
            boolean tierThreeAllowed,
            double weightStart,
            double weightEnd,
            double weightFloat,
            double weightNest,
            RandomSource random) {
        double total = weightStart + weightEnd + weightFloat + (tierThreeAllowed ? weightNest : 0.0);
        if (total <= 0.0) {
            // With no positive total weight a floating duplicate is used, since it needs no
            // earlier child curve.
            return DuplicateTier.FLOATING;
        }

        // With weights 1, 1, 2, 1 and third tier allowed, total 5: a draw of 3.5 passes start at 1
        // and end at 2, then stops at floating at 4.
        double pick = random.m_188500_() * total;
        double accumulated = weightStart;
        if (pick < accumulated) {
            return DuplicateTier.SHARE_START;
        }
        accumulated += weightEnd;
        if (pick < accumulated) {
            return DuplicateTier.SHARE_END;
        }
        accumulated += weightFloat;
        if (pick < accumulated) {
            return DuplicateTier.FLOATING;
        }
        return DuplicateTier.THIRD_TIER;
    }

    /**
     * Links a child vine marker with its parent markers in both directions.
     */
    private static void registerParentChild(ServerLevel level, BlockPos childMarker, List<BlockPos> parentMarkers) {
        // The child stores its full parent list, while each parent gets the child added, so a
        // parent can collect several children.
        if (level.m_7702_(childMarker) instanceof CorruptedLianaBlockEntity childBe) {
            childBe.setParentPositions(parentMarkers);
        }
        for (BlockPos parentMarker : parentMarkers) {
            if (level.m_7702_(parentMarker) instanceof CorruptedLianaBlockEntity parentBe) {
                parentBe.addChildPosition(childMarker);
            }
        }
    }

    /** A placed vine's geometry + owner marker, kept around so later duplicates can branch off it. */
    private record CurveRef(Vec3 start, Vec3 end, float sag, BlockPos ownerMarker) {}

    /** Picks two distinct entries at random from {@code curves}. */
    private static CurveRef[] pickTwoDistinctCurves(List<CurveRef> curves, RandomSource random) {
        // Resamples the second index until it differs; callers must pass at least two curves or
        // this never ends.
        int first = random.m_188503_(curves.size());
        int second;
        do {
            second = random.m_188503_(curves.size());
        } while (second == first);
        return new CurveRef[] { curves.get(first), curves.get(second) };
    }

    /**
     * Marker position is oriented toward {@code to} so the placed vine faces correctly.
     */
    private static @Nullable BlockPos findMarkerPosition(
            ServerLevel level,
            BlockPos from,
            BlockPos to,
            LongOpenHashSet branchPositions) {
        // Only the sign of each axis difference is kept, so the first step is one block toward the
        // target: from (0, 64, 0) to (5, 60, −3) it is (1, −1, −1), giving (1, 63, −1) first.
        int stepX = Integer.signum(to.m_123341_() - from.m_123341_());
        int stepY = Integer.signum(to.m_123342_() - from.m_123342_());
        int stepZ = Integer.signum(to.m_123343_() - from.m_123343_());
        // Identical from and to give no direction, so no marker is placed.
        if (stepX == 0 && stepY == 0 && stepZ == 0) {
            return null;
        }
        for (int[] offset : MARKER_OFFSET_JITTERS) {
            BlockPos candidate = from.m_7918_(stepX + offset[0], stepY + offset[1], stepZ + offset[2]);
            // Blocks already taken by this span's vines are passed over so branches never share a
            // marker.
            if (branchPositions.contains(candidate.m_121878_())) {
                continue;
            }
            // Positions failing the level's availability check are skipped rather than ending the
            // search.
            if (!level.m_46749_(candidate)) {
                continue;
            }
            BlockState state = level.m_8055_(candidate);
            // only place into air or replaceable blocks
            if (state.m_60795_() || state.m_247087_()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Places a vine marker spanning two block positions.
     */
    private static void placeVine(
            ServerLevel level,
            BlockPos marker,
            BlockPos start,
            BlockPos end,
            float sag,
            double droopChance,
            int droopLightLevel,
            RandomSource random) {
        Block anchor = ModBlocks.OVERGROWN_LIANA.get();
        // The block goes in first because the block entity it creates is what receives the curve
        // data below.
        level.m_7731_(marker, anchor.m_49966_(), 3);
        if (level.m_7702_(marker) instanceof CorruptedLianaBlockEntity be) {
            // Stores block positions as endpoints; the anchors and droops below use their centres,
            // so all three follow the same curve.
            be.setEndpoints(start, end, sag);
            // Anchors are computed with the same parabola as the curve, and the marker itself is
            // passed so it is never overwritten.
            be.setSecondaryPositions(placeSecondaryAnchors(
                    level,
                    start.m_123341_() + 0.5,
                    start.m_123342_() + 0.5,
                    start.m_123343_() + 0.5,
                    end.m_123341_() + 0.5,
                    end.m_123342_() + 0.5,
                    end.m_123343_() + 0.5,
                    sag,
                    marker));
            placeDroops(level, be, Vec3.m_82512_(start), Vec3.m_82512_(end), sag, droopChance, droopLightLevel, random);
        }
    }

    /** Places a vine marker whose swag spans two explicit world points. */
    private static void placeSwagVine(
            ServerLevel level,
            BlockPos marker,
            Vec3 swagStart,
            Vec3 swagEnd,
            float sag,
            double droopChance,
            int droopLightLevel,
            RandomSource random) {
        level.m_7731_(marker, ModBlocks.OVERGROWN_LIANA.get().m_49966_(), 3);

        if (level.m_7702_(marker) instanceof CorruptedLianaBlockEntity be) {
            // Unlike placeVine, the endpoints are exact world points, so no half-block offset is
            // added.
            be.setSwagEndpoints(swagStart, swagEnd, sag);
            be.setSecondaryPositions(placeSecondaryAnchors(
                    level,
                    swagStart.f_82479_,
                    swagStart.f_82480_,
                    swagStart.f_82481_,
                    swagEnd.f_82479_,
                    swagEnd.f_82480_,
                    swagEnd.f_82481_,
                    sag,
                    marker));
            placeDroops(level, be, swagStart, swagEnd, sag, droopChance, droopLightLevel, random);
        }
    }

    /** Rolls droop tails along the curve and places a light block below some of the dangling tips. */
    private static void placeDroops(
            ServerLevel level,
            CorruptedLianaBlockEntity be,
            Vec3 curveStart,
            Vec3 curveEnd,
            float sag,
            double droopChance,
            int droopLightLevel,
            RandomSource random) {
        List<Integer> offsets = new ArrayList<>();
        List<Float> lengths = new ArrayList<>();
        List<Boolean> hasLight = new ArrayList<>();
        List<BlockPos> lightBlockPositions = new ArrayList<>();

        // Steps along the curve in random strides and stops before the last two 24ths, so droops
        // never hang right at the end.
        for (int seg = nextDroopStride(random); seg <= DROOP_SEGMENTS - 2; seg += nextDroopStride(random)) {
            if (random.m_188500_() >= DROOP_CHANCE) {
                continue;
            }
            // Length is interpolated between the minimum and maximum droop length by a random
            // fraction.
            float droopLength = Mth.m_14179_(random.m_188501_(), DROOP_MIN_LENGTH, DROOP_MAX_LENGTH);
            // A light is rolled for each droop, but only recorded in hasLight; the block is placed
            // only if the target spot is free.
            boolean hangsLight = droopChance > 0.0 && random.m_188500_() < droopChance;

            offsets.add(seg);
            lengths.add(droopLength);
            hasLight.add(hangsLight);

            if (hangsLight) {
                // Segment 12 of 24 gives t 0.5, so a droop there hangs from the deepest point of
                // the curve.
                Vec3 curvePoint = curvePointOnLine(curveStart, curveEnd, sag, seg / (float) DROOP_SEGMENTS);
                // The light block goes at the droop tip: the curve point lowered by the droop
                // length.
                BlockPos lightPos = BlockPos.m_274561_(curvePoint.f_82479_, curvePoint.f_82480_ - droopLength, curvePoint.f_82481_);
                if (level.m_46749_(lightPos)) {
                    BlockState existing = level.m_8055_(lightPos);
                    if (existing.m_60795_() || existing.m_247087_()) {
                        // The light block's level property is set to the configured droop light
                        // level.
                        level.m_7731_(lightPos, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, droopLightLevel), 3);
                        lightBlockPositions.add(lightPos);
                    }
                }
            }
        }

        // The lists are copied into arrays index by index, so all three arrays stay aligned per
        // droop.
        int[] dOffsets = new int[offsets.size()];
        float[] dLengths = new float[lengths.size()];
        boolean[] dHasLight = new boolean[hasLight.size()];
        for (int i = 0; i < dOffsets.length; i++) {
            dOffsets[i] = offsets.get(i);
            dLengths[i] = lengths.get(i);
            dHasLight[i] = hasLight.get(i);
        }
        // Droop data and light positions are stored even when empty, replacing whatever the block
        // entity held.
        be.setDroops(dOffsets, dLengths, dHasLight);
        be.setLightBlockPositions(lightBlockPositions);
    }

    /** Random gap between droop segments. */
    private static int nextDroopStride(RandomSource random) {
        return DROOP_STRIDE_MIN
                + random.m_188503_((DROOP_STRIDE_MAX - DROOP_STRIDE_MIN) + 1);
    }

    /** Places anchor lianas at sampled block positions along the curve, each pointing back to {@code primaryPos}. */
    private static List<BlockPos> placeSecondaryAnchors(
            ServerLevel level,
            double startX,
            double startY,
            double startZ,
            double endX,
            double endY,
            double endZ,
            float sag,
            BlockPos primaryPos) {

        List<BlockPos> placedAnchors = new ArrayList<>();

        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        // Straight-line distance between the two ends; the anchor count follows this chord, not
        // the longer curve.
        double span = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // About one sample per block of span: a span of 7.4 rounds to 7 segments.
        int segments = Math.max(1, (int) Math.round(span));
        BlockPos lastCheckedPos = null;

        // Only interior points are sampled, so a span of 7 segments yields six points at t 1/7 to
        // 6/7 and the ends are left alone.
        for (int i = 1; i < segments; i++) {
            float t = (float) i / segments;
            double ax = startX + dx * t;
            // follow the parabola drop so anchors sit inline with the visible string
            double ay = startY + dy * t - (4.0 * sag * t * (1.0 - t));
            double az = startZ + dz * t;

            BlockPos pos = BlockPos.m_274561_(ax, ay, az);
            // Consecutive samples in the same block are checked once, and the marker's own block
            // is never replaced.
            if (pos.equals(lastCheckedPos) || pos.equals(primaryPos)) {
                continue;
            }
            lastCheckedPos = pos;

            if (!level.m_46749_(pos)) {
                continue;
            }

            BlockState existing = level.m_8055_(pos);
            // only fill air or replaceable spots
            if (existing.m_60795_() || existing.m_247087_()) {
                level.m_7731_(pos, ModBlocks.OVERGROWN_LIANA.get().m_49966_(), 3);
                if (level.m_7702_(pos) instanceof CorruptedLianaBlockEntity anchorBe) {
                    // The primary position marks this block as a secondary anchor; findCandidates
                    // skips such blocks when collecting existing-vine targets.
                    anchorBe.setPrimaryPos(primaryPos);
                    placedAnchors.add(pos);
                }
            }
        }

        // Only anchors whose block entity was found are returned, and the caller stores this list
        // on the marker's block entity.
        return placedAnchors;
    }
}
