package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The incremental growth engine for one raid root network: a crown around the root and
 * tips that walk outward over the terrain, leaving log trunks that taper with distance.
 *
 * <p>Each {@link #grow} call advances every live tip by one step and collects positions
 * where corruption nodes should be seeded, for the caller to hand to the corruption
 * spreading logic.</p>
 *
 * <p>Chunks are never force-loaded; a tip whose next position is not ready simply pauses.</p>
 */
public final class RaidRootGrowth {

    /** Block placement flags: sync to clients without notifying neighbours. */
    private static final int UPDATE_FLAGS = 18;

    /** Maximum vertical change of the tip per step. */
    private static final int MAX_STEP_DY = 2;
    /** How many blocks ahead the terrain is probed for the next tip target height. */
    private static final int LOOKAHEAD = 3;
    /** Radius kept clear around the root. */
    private static final int NEXUS_CLEAR_RADIUS = 3;
    /** Radius of the rooted crown footprint around the root origin. */
    private static final int CROWN_RADIUS = 6;
    /** Scan window used to find the real ground under the trunk. */
    private static final int SCAN_UP = 6;
    /**
     * The scan covers centerY+6 down to centerY-24, 31 positions in all. Anything deeper counts as
     * no ground.
     */
    private static final int SCAN_DOWN = 24;
    /** Waypoints within this multiple of the mature length are kept for re-thickening. */
    private static final double RETHICKEN_WINDOW_MULTIPLIER = 1.25;
    /** Re-thicken known base waypoints this often (in growth calls). */
    private static final int RETHICKEN_EVERY_N_GROWTHS = 6;
    /** A tip that cannot step for this many consecutive growth calls is parked. */
    private static final int STALL_LIMIT = 600;
    private static final int READY_MARGIN_EXTRA = 5;
    /**
     * One grown base step, with its horizontal distance from the root at the time it was placed.
     * Rethickening later recomputes the radius from that distance.
     */
    private static final class Waypoint {
        final int x;
        final int y;
        final int z;
        final double dist;

        Waypoint(int x, int y, int z, double dist) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dist = dist;
        }
    }

    /**
     * Live growth front. x and z are continuous so headings and weave stay smooth, and block
     * positions come from flooring them.
     */
    private static final class Tip {
        double x;
        double z;
        int y;
        int prevY;
        double heading;
        int step;
        int sinceNode;
        /**
         * Starting far below zero means the cooldown never delays a tip's first branch when the
         * cooldown is 100 steps or less.
         */
        int lastBranchStep = -100;
        int lastRad = 1;
        double waveFreq;
        double wavePhase;
        int stalled;
        final List<Waypoint> baseWaypoints = new ArrayList<>();

        boolean isParked() {
            return stalled >= STALL_LIMIT;
        }

        /**
         * Writes neither baseWaypoints nor lastRad. A loaded tip starts with no waypoints and
         * radius 1, so rethickening only covers steps grown after loading.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("x", x);
            tag.putDouble("z", z);
            tag.putInt("y", y);
            tag.putInt("prevY", prevY);
            tag.putDouble("heading", heading);
            tag.putInt("step", step);
            tag.putInt("sinceNode", sinceNode);
            tag.putInt("lastBranchStep", lastBranchStep);
            tag.putDouble("waveFreq", waveFreq);
            tag.putDouble("wavePhase", wavePhase);
            tag.putInt("stalled", stalled);
            return tag;
        }

        static Tip load(CompoundTag tag) {
            Tip tip = new Tip();
            tip.x = tag.getDouble("x");
            tip.z = tag.getDouble("z");
            tip.y = tag.getInt("y");
            // Falling back to y means the first step after loading bridges no height change.
            tip.prevY = tag.contains("prevY") ? tag.getInt("prevY") : tip.y;
            tip.heading = tag.getDouble("heading");
            tip.step = tag.getInt("step");
            tip.sinceNode = tag.getInt("sinceNode");
            tip.lastBranchStep = tag.contains("lastBranchStep") ? tag.getInt("lastBranchStep") : -100;
            tip.waveFreq = tag.getDouble("waveFreq");
            tip.wavePhase = tag.getDouble("wavePhase");
            // Keeps the stall count in 0..STALL_LIMIT, so a loaded tip is at most just parked.
            tip.stalled = Mth.clamp(tag.getInt("stalled"), 0, STALL_LIMIT);
            return tip;
        }
    }

    private final List<Tip> tips = new ArrayList<>();
    private boolean initialized;
    private int rethickenCounter;
    /** Set once every tip has parked. */
    private boolean settled;

    /**
     * True once settled even if tips remain. The settled flag is never cleared, even if a parked
     * tip later moves again.
     */
    public boolean isFinished() {
        return initialized && (settled || tips.isEmpty());
    }

    /** Complete only after every tip has been pruned. */
    public boolean isFullyGrown() {
        // Only true after every tip has reached raidRootMaxDistance and been removed.
        return initialized && tips.isEmpty();
    }

    /**
     * Advances the system by a bounded amount of work centered around the live tips.
     *
     * @return world positions where corruption nodes should be seeded
     */
    public List<BlockPos> grow(ServerLevel level, BlockPos root, RandomSource random) {
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        List<BlockPos> expansionSeeds = new ArrayList<>();
        BlockState logState = ModBlocks.GIANT_OVERGROWN_LOG.get().defaultBlockState();
        // Initialization changes no state until the area is ready, so a call that returns early is
        // simply retried later.
        if (!initialized) {
            if (!level.isAreaLoaded(root, 10)
                    || !chunksReady(level, root.getX(), root.getZ(), 10)) {
                return expansionSeeds;
            }
            initialized = true;
            buildCrown(level, root, logState, config.raidRootThicknessMax.get(), random);
            spawnInitialTips(level, root, random, config);
            // Four seeds at 0, 90, 180 and 270 degrees, 8 blocks out, just past the crown edge.
            for (int index = 0; index < 4; index++) {
                double angle = Math.PI * 2.0 * index / 4.0;
                int seedX = root.getX() + (int) Math.round(Math.cos(angle) * (CROWN_RADIUS + 2));
                int seedZ = root.getZ() + (int) Math.round(Math.sin(angle) * (CROWN_RADIUS + 2));
                // Logs are skipped so the freshly built crown isn't taken for ground.
                int groundY = scanGroundY(level, seedX, root.getY(), seedZ, true);
                if (groundY != Integer.MIN_VALUE) {
                    expansionSeeds.add(new BlockPos(seedX, groundY + 1, seedZ));
                }
            }
        }

        int maxTips = config.raidRootMaxTips.get();
        double branchChance = config.raidRootBranchChance.get();
        int branchCooldown = config.raidRootBranchCooldownSteps.get();
        int seedSpacing = config.raidRootNodeSpacing.get();
        double maxDist = config.raidRootMaxDistance.get();
        // Branches are collected here and added after the loop. Adding to tips while iterating
        // would fail, and new branches only step on the next call.
        List<Tip> newTips = new ArrayList<>();

        Iterator<Tip> iter = tips.iterator();
        while (iter.hasNext()) {
            Tip tip = iter.next();
            // A tip that reaches the length limit gets one last rethicken before it is dropped.
            if (horizontalDistance(root, tip.x, tip.z) >= maxDist) {
                rethickenBase(level, root, tip, logState, config);
                iter.remove();
                continue;
            }
            // Parked tips are still retried every call. A success resets the stall count and the
            // tip grows again.
            if (!stepTip(level, root, tip, logState, config)) {
                if (tip.stalled < STALL_LIMIT) {
                    tip.stalled++;
                }
                continue;
            }
            tip.stalled = 0;
            tip.step++;
            tip.sinceNode++;

            // Spacing restarts even when no node position is found, so a failed seed is skipped
            // rather than retried.
            if (tip.sinceNode >= seedSpacing) {
                tip.sinceNode = 0;
                BlockPos seed = corruptionNodePos(level, tip, random);
                if (seed != null) {
                    expansionSeeds.add(seed);
                }
            }

            // The cap counts pending branches too. step > CROWN_RADIUS means a tip must have taken
            // at least 7 steps before it can fork.
            if (tips.size() + newTips.size() < maxTips
                    && tip.step > CROWN_RADIUS
                    && tip.step - tip.lastBranchStep >= branchCooldown
                    && random.nextDouble() < branchChance) {
                tip.lastBranchStep = tip.step;
                double side = random.nextBoolean() ? 1.0 : -1.0;
                // The branch angle is between pi/7 and pi/7 + pi/3 radians (about 26 to 86
                // degrees), to a random side.
                double offset = side * (Math.PI / 7.0 + random.nextDouble() * (Math.PI / 3.0));
                Tip branch = new Tip();
                branch.x = tip.x;
                branch.z = tip.z;
                branch.y = tip.y;
                branch.prevY = tip.y;
                branch.heading = tip.heading + offset;
                branch.waveFreq = 0.10 + random.nextDouble() * 0.14;
                branch.wavePhase = random.nextDouble() * Math.PI * 2.0;
                newTips.add(branch);
                // The parent bends the other way by 40% of the fork angle. For example, a fork of
                // 0.6 rad turns the parent 0.24 rad back.
                tip.heading -= side * Math.abs(offset) * 0.4;
            }
        }
        tips.addAll(newTips);

        if (!settled && tips.stream().allMatch(Tip::isParked)) {
            settled = true;
        }

        // Every 6th call, the base of each unparked tip is refilled to the thickness its current
        // length calls for.
        rethickenCounter++;
        if (rethickenCounter >= RETHICKEN_EVERY_N_GROWTHS) {
            rethickenCounter = 0;
            for (Tip tip : tips) {
                if (!tip.isParked()) {
                    rethickenBase(level, root, tip, logState, config);
                }
            }
        }
        return expansionSeeds;
    }

    /** Re-fills already-grown base waypoints to the thickness appropriate for the tip's
     * current horizontal distance. Blocks that already have the right type are left untouched
     * (no block update); if terrain was carved under a base it re-mounds accordingly. */
    private void rethickenBase(ServerLevel level, BlockPos origin, Tip tip, BlockState logState,
                               OvergrownVegetationConfig.Common config) {
        if (tip.baseWaypoints.isEmpty()) {
            return;
        }
        // The tip's current distance is the trunk length. As the tip extends, older base waypoints
        // grow thicker.
        double currentDistance = horizontalDistance(origin, tip.x, tip.z);
        for (Waypoint wp : tip.baseWaypoints) {
            int rad = thicknessAt(config, wp.dist, currentDistance);
            // Radius 1 adds nothing worth refilling, and unloaded waypoints are skipped without
            // loading them.
            if (rad <= 1 || !level.isLoaded(new BlockPos(wp.x, wp.y, wp.z))) {
                continue;
            }
            fillRootMound(level, wp.x, wp.y, wp.z, rad, logState);
        }
    }

    private static double baseThicknessForLength(OvergrownVegetationConfig.Common config, double distance) {
        double young = config.raidRootYoungLength.get();
        double mature = config.raidRootMatureLength.get();
        double minRadius = config.raidRootThicknessMin.get();
        double maxRadius = config.raidRootThicknessMax.get();
        // If the mature length is not above the young length, the trunk is full thickness at once
        // and there is no division by zero.
        double progress = mature > young
                ? Mth.clamp((distance - young) / (mature - young), 0.0, 1.0)
                : 1.0;
        return minRadius + (maxRadius - minRadius) * progress;
    }

    /** Low radius while the base is young, high base thickness while growing, then taper toward
     * its tip as it approaches the hard length limit. */
    private static int thicknessAt(OvergrownVegetationConfig.Common config, double distance,
                                   double maxGrowthDistance) {
        // Example with young 10, mature 50, min 1, max 5 and max distance 100: a trunk 30 long has
        // base radius 3. A waypoint 20 out thins by 0.2 toward min, 3 - 0.4 = 2.6, which rounds to
        // 3.
        double baseLength = Math.max(maxGrowthDistance, 1.0);
        // The Math.max guard keeps a zero max distance from dividing by zero.
        double progress = Mth.clamp(distance / Math.max(1.0, config.raidRootMaxDistance.get()), 0.0, 1.0);
        double baseRadius = baseThicknessForLength(config, baseLength);
        double thinnedRadius = baseRadius
                + (config.raidRootThicknessMin.get() - baseRadius) * progress;
        return Math.max(1, (int) Math.round(thinnedRadius));
    }

    private static double horizontalDistance(BlockPos origin, double x, double z) {
        // The +0.5 measures from the root block's centre, matching the continuous tip coordinates.
        double dx = x - (origin.getX() + 0.5);
        double dz = z - (origin.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void buildCrown(ServerLevel level, BlockPos root, BlockState logState, int maxRadius,
                            RandomSource random) {
        int baseY = scanGroundY(level, root.getX(), root.getY(), root.getZ(), true);
        if (baseY == Integer.MIN_VALUE) {
            baseY = root.getY() - 1;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The loop reaches one block past the radius because the wobble of up to +/-0.8 can push
        // the edge outward.
        for (int dx = -CROWN_RADIUS - 1; dx <= CROWN_RADIUS + 1; dx++) {
            for (int dz = -CROWN_RADIUS - 1; dz <= CROWN_RADIUS + 1; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                double wobble = (random.nextDouble() - 0.5) * 1.6;
                if (dist > CROWN_RADIUS + wobble) {
                    continue;
                }
                int colBase = scanGroundY(level, root.getX() + dx, baseY, root.getZ() + dz, true);
                if (colBase == Integer.MIN_VALUE) {
                    colBase = baseY;
                }
                // Beyond the radius, 1 - fade^2 goes negative, so those columns get a negative
                // mound and are skipped. At the centre the mound is about 0.55 x max thickness.
                double fade = Mth.clamp(dist / CROWN_RADIUS, 0.0, 1.5);
                int mound = (int) Math.round(maxRadius * 0.55 * (1.0 - fade * fade)
                        + (random.nextDouble() - 0.5) * 0.6);
                // Columns within 3 blocks of the root stay clear. Random draws are taken before
                // this skip, so the draw order doesn't depend on it.
                if (dist < NEXUS_CLEAR_RADIUS || mound < 0) {
                    continue;
                }
                // A mound of 0 still places two logs, one below the ground and one at it.
                for (int dy = -1; dy <= mound; dy++) {
                    pos.set(root.getX() + dx, colBase + dy, root.getZ() + dz);
                    if (level.isLoaded(pos)) {
                        level.setBlock(pos, logState, UPDATE_FLAGS);
                    }
                }
            }
        }
    }

    private void spawnInitialTips(ServerLevel level, BlockPos root, RandomSource random,
                                  OvergrownVegetationConfig.Common config) {
        int count = config.raidRootCount.get();
        for (int index = 0; index < count; index++) {
            // Evenly spaced angles, jittered by +/-0.3 rad. A count of 0 or less creates no tips,
            // and the network is finished right after initialization.
            double angle = Math.PI * 2.0 * index / count + (random.nextDouble() - 0.5) * 0.6;
            double startX = root.getX() + 0.5 + Math.cos(angle) * CROWN_RADIUS;
            double startZ = root.getZ() + 0.5 + Math.sin(angle) * CROWN_RADIUS;
            int groundY = scanGroundY(level, Mth.floor(startX), root.getY(), Mth.floor(startZ), true);
            if (groundY == Integer.MIN_VALUE) {
                groundY = root.getY() - 1;
            }
            Tip tip = new Tip();
            tip.x = startX;
            tip.z = startZ;
            tip.y = groundY;
            tip.prevY = groundY;
            tip.heading = angle;
            tip.waveFreq = 0.09 + random.nextDouble() * 0.12;
            tip.wavePhase = random.nextDouble() * Math.PI * 2.0;
            tips.add(tip);
        }
    }

    /**
     * Advances one tip by one block, climbing/descending at most
     * {@link #MAX_STEP_DY} to match the terrain, and leaves a trunk column
     * (thicker near the root, tapering outward).
     *
     * @return {@code false} if the next position is not chunk-loaded or ready;
     *         the tip pauses without losing its position
     */
    private boolean stepTip(ServerLevel level, BlockPos origin, Tip tip, BlockState logState,
                            OvergrownVegetationConfig.Common config) {
        // Steers 4% of the way toward pointing straight away from the root. This runs before the
        // readiness check, so a paused tip keeps straightening.
        double targetAngle = Math.atan2(tip.z - (origin.getZ() + 0.5), tip.x - (origin.getX() + 0.5));
        // atan2 of sin and cos wraps the error into -pi..pi, so the tip always turns the short
        // way.
        double angleError = Math.atan2(Math.sin(targetAngle - tip.heading), Math.cos(targetAngle - tip.heading));
        tip.heading += 0.04 * angleError;

        double forwardX = Math.cos(tip.heading);
        double forwardZ = Math.sin(tip.heading);
        double perpX = -forwardZ;
        double perpZ = forwardX;
        // The weave shifts each step sideways by at most 0.3 blocks.
        double weave = Math.sin(tip.wavePhase + tip.step * tip.waveFreq);
        double nextX = tip.x + forwardX + perpX * weave * 0.3;
        double nextZ = tip.z + forwardZ + perpZ * weave * 0.3;
        int nextBlockX = Mth.floor(nextX);
        int nextBlockZ = Mth.floor(nextZ);

        // Capped at 15 blocks. For example, a max thickness of 5 checks chunks within 10 blocks of
        // the next position.
        int readyRadius = Math.min(15, config.raidRootThicknessMax.get() + READY_MARGIN_EXTRA);
        if (!level.isLoaded(new BlockPos(nextBlockX, tip.y, nextBlockZ))
                || !chunksReady(level, nextBlockX, nextBlockZ, readyRadius)) {
            return false;
        }

        // Radius tapers with the distance from the root.
        int radius = thicknessAt(config, horizontalDistance(origin, nextX, nextZ),
                horizontalDistance(origin, nextX, nextZ));
        // The probe reaches past the tip's own previous mound so that dome is not read as ground.
        double reach = Math.max(0, Math.max(radius, tip.lastRad) + 2 - LOOKAHEAD);
        int ahead = probeGroundAhead(level, nextX + forwardX * reach, nextZ + forwardZ * reach,
                forwardX, forwardZ, tip.y);
        // With no ground ahead the trunk sinks one block per step.
        int targetY = ahead == Integer.MIN_VALUE
                ? tip.y - 1
                : Mth.clamp(ahead, tip.y - MAX_STEP_DY, tip.y + MAX_STEP_DY);

        tip.lastRad = radius;
        // The column spans one block past both heights so consecutive mounds join without gaps.
        if (tip.prevY != targetY) {
            fillColumn(level, nextBlockX, nextBlockZ, Math.min(tip.prevY, targetY) - 1,
                    Math.max(tip.prevY, targetY) + 1, radius, logState);
        }
        fillRootMound(level, nextBlockX, targetY, nextBlockZ, radius, logState);
        // Occasionally grow undergrowth on top of the new trunk segment.
        CorruptionSpreader.growTopUndergrowth(level, nextBlockX, targetY, nextBlockZ,
                ModBlocks.GIANT_OVERGROWN_LOG.get(), config.giantTreeRootPlantChance.get());

        double stepDistance = horizontalDistance(origin, nextX, nextZ);
        // Only base steps are recorded. For example, with a mature length of 40, steps up to 50
        // blocks out are kept.
        if (stepDistance <= config.raidRootMatureLength.get() * RETHICKEN_WINDOW_MULTIPLIER) {
            tip.baseWaypoints.add(new Waypoint(nextBlockX, targetY, nextBlockZ, stepDistance));
        }
        // Tip state changes only after all placement, so a false return leaves position and height
        // as they were.
        tip.prevY = targetY;

        tip.x = nextX;
        tip.z = nextZ;
        tip.y = targetY;
        return true;
    }

    /** Non-force, source-only readiness. Missing chunks are treated as a normal pause. */
    private static boolean chunksReady(ServerLevel level, int centerX, int centerZ, int radius) {
        // Covers every chunk touched by the square of half-width radius. getChunkNow only reports
        // chunks already loaded and never loads one.
        int minChunkX = SectionPos.blockToSectionCoord(centerX - radius);
        int maxChunkX = SectionPos.blockToSectionCoord(centerX + radius);
        int minChunkZ = SectionPos.blockToSectionCoord(centerZ - radius);
        int maxChunkZ = SectionPos.blockToSectionCoord(centerZ + radius);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Samples the terrain a few blocks forward so relief is known before the tip arrives. */
    private static int probeGroundAhead(ServerLevel level, double nextX, double nextZ,
                                        double forwardX, double forwardZ, int centerY) {
        int sampleX = Mth.floor(nextX + forwardX * LOOKAHEAD);
        int sampleZ = Mth.floor(nextZ + forwardZ * LOOKAHEAD);
        // Logs count as ground here, so tips climb over existing trunks instead of sinking into
        // them.
        return scanGroundY(level, sampleX, centerY, sampleZ, false);
    }

    /** A node position beside the tip: tries a random side first, then the other, 2 to 5 blocks
     * beyond the last trunk radius. */
    @Nullable
    private static BlockPos corruptionNodePos(ServerLevel level, Tip tip, RandomSource random) {
        // Perpendicular to the heading. Up to 8 candidates are tried, 4 distances on each side.
        double perpX = -Math.sin(tip.heading);
        double perpZ = Math.cos(tip.heading);
        int side = random.nextBoolean() ? 1 : -1;
        for (int sign : new int[]{side, -side}) {
            for (int extra = 2; extra <= 5; extra++) {
                int radiusSample = tip.lastRad + extra;
                int x = Mth.floor(tip.x + perpX * sign * radiusSample);
                int z = Mth.floor(tip.z + perpZ * sign * radiusSample);
                if (!level.isLoaded(new BlockPos(x, tip.y, z))) {
                    continue;
                }
                int groundY = scanGroundY(level, x, tip.y, z, false);
                if (groundY != Integer.MIN_VALUE) {
                    return new BlockPos(x, groundY + 1, z);
                }
            }
        }
        return null;
    }

    /** Fills a disc column at (x, z) from yMin..yMax to bridge height changes between steps. */
    private static void fillColumn(ServerLevel level, int x, int z, int yMin, int yMax, int radius,
                                   BlockState logState) {
        // The +0.35 rounds the disc outward so small radii don't come out as plus shapes.
        double radiusSq = (radius + 0.35) * (radius + 0.35);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = yMin; y <= yMax; y++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radiusSq) {
                        continue;
                    }
                    pos.set(x + dx, y, z + dz);
                    if (level.isLoaded(pos)) {
                        level.setBlock(pos, logState, UPDATE_FLAGS);
                    }
                }
            }
        }
    }

    /**
     * Shapes a dome-shaped root mound around the cursor, from one block below the base up to
     * the dome height. Blocks that already hold the log state are left untouched.
     */
    private static void fillRootMound(ServerLevel level, int centerX, int baseY, int centerZ,
                                      int radius, BlockState logState) {
        double sphereRadiusSq = (radius + 0.5) * (radius + 0.5);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double distanceSq = dx * dx + dz * dz;
                if (distanceSq > sphereRadiusSq) {
                    continue;
                }
                // Height above the base is round(sqrt((r+0.5)^2 - d^2)). For radius 2, the centre
                // column reaches 3 above the base.
                int coneHeight = (int) Math.round(Math.sqrt(Math.max(0.0, sphereRadiusSq - distanceSq)));
                for (int dy = -1; dy <= coneHeight; dy++) {
                    pos.set(centerX + dx, baseY + dy, centerZ + dz);
                    // Skipping positions that already hold the log avoids redundant block updates
                    // when mounds overlap or are refilled.
                    if (level.isLoaded(pos) && level.getBlockState(pos) != logState) {
                        level.setBlock(pos, logState, UPDATE_FLAGS);
                    }
                }
            }
        }
    }

    /** Scans from above {@code centerY} downward and returns the first solid block's Y,
     * or {@link Integer#MIN_VALUE} when nothing is found in the scan window. Air, replaceable
     * blocks and leaves never count as ground; {@code skipLogs} also skips log blocks. */
    private static int scanGroundY(ServerLevel level, int x, int centerY, int z, boolean skipLogs) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = centerY + SCAN_UP; y >= centerY - SCAN_DOWN; y--) {
            pos.set(x, y, z);
            // Unloaded positions are skipped, not treated as ground, and scanning continues below
            // them.
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir()
                    || state.canBeReplaced()
                    || state.is(BlockTags.LEAVES)
                    || state.is(ModBlocks.OVERGROWN_LEAVES.get())
                    || (skipLogs && (state.is(ModBlocks.GIANT_OVERGROWN_LOG.get())
                    || state.is(ModBlocks.OVERGROWN_LOG.get())
                    || state.is(BlockTags.LOGS)))) {
                continue;
            }
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * rethickenCounter is not written, so the rethicken cycle restarts after loading.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("initialized", initialized);
        tag.putBoolean("settled", settled);
        ListTag list = new ListTag();
        for (Tip tip : tips) {
            list.add(tip.save());
        }
        tag.put("tips", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        tips.clear();
        // Missing keys read as false or empty, so an empty tag gives an uninitialized network that
        // rebuilds its crown.
        initialized = tag.getBoolean("initialized");
        ListTag list = tag.getList("tips", Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            tips.add(Tip.load(list.getCompound(index)));
        }
        settled = tag.getBoolean("settled");
    }
}
