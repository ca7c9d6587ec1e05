/*
 * Runs a tree-climbing glide hunt as a goal-driven state machine. canUse either sees that the
 * glider already stands at least MIN_LAUNCH_HEIGHT above a ring of ground samples, or finds the
 * nearest climbable trunk; start then enters PERCH or SEEK. tick dispatches on phase every tick,
 * and each handler advances by assigning phase, timer and flight state. The goal keeps running
 * until SEEK holds no trunk, after which stop restores gravity and sets the cooldown that canUse
 * counts down. Trunk search filters by chunk section when its vertical range fits in build height,
 * otherwise it scans blocks directly.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Coelurosauravus hunt: {@code SEEK} a trunk -> {@code CLIMB} up it -> {@code PERCH} and pick a heading
 * -> {@code GLIDE} off the tree -> {@code DIVE} onto prey below and bite. A glider already high enough
 * above the surrounding ground launches straight from {@code PERCH}.
 */
public class GlideHuntGoal extends Goal {
    /**
     * Horizontal search radius: candidates cover a 25 by 25 column area, offsets -12 to +12 around
     * the glider.
     */
    private static final int TRUNK_SEARCH = 12;
    /**
     * Candidate trunk bases lie from 3 below to 3 above the glider's block, seven layers.
     */
    private static final int TRUNK_VERTICAL = 3;
    private static final int TRUNK_MIN_HEIGHT = 8; // a trunk must also be present this many blocks up
    /**
     * Measured from launchY, the Y where the climb began, not from the ground.
     */
    private static final int MAX_CLIMB = 42;
    /**
     * Upward velocity set on each climb tick, so a full 42-block climb takes roughly 263 ticks.
     */
    private static final double CLIMB_SPEED = 0.16;
    private static final int PERCH_TICKS = 30;
    /**
     * Prey is scanned on every fifth glide tick, counted by timer.
     */
    private static final int SCAN_INTERVAL = 5;
    private static final double SCAN_RANGE = 24.0;
    /**
     * Compared squared: 1.6 * 1.6 = 2.56 against distanceToSqr.
     */
    private static final double BITE_RANGE = 1.6;
    private static final int REST_TICKS = 100;
    /**
     * Also the SEEK timeout in ticks; stop uses half of it as the cooldown.
     */
    private static final int RETRY_TICKS = 200;
    // After a failed trunk search, the same block is not searched again for this many ticks.
    private static final int NO_TRUNK_RECHECK_TICKS = 20;
    /**
     * Minimum drop in blocks from the glider's Y to the lowest sampled heightmap for launching in
     * place.
     */
    private static final int MIN_LAUNCH_HEIGHT = 12;
    private static final int LAUNCH_SAMPLE_RADIUS = 6;
    /**
     * Eight samples 45 degrees apart on a radius-6 ring, rounded to whole blocks; for example i =
     * 1 gives offsets (4, 4) since 6 * cos 45 is about 4.24.
     */
    private static final int LAUNCH_SAMPLES = 8;
    private static final double LAUNCH_CLEARANCE = 2.0;
    // Ticks after launch before landing ends the glide even if it has not dropped LAUNCH_CLEARANCE.
    private static final int LAUNCH_GRACE = 80;
    private final CoelurosauravusEntity glider;

    private enum Phase {
        SEEK, CLIMB, PERCH, GLIDE, DIVE
    }

    /**
     * Set by start and by each phase handler; tick dispatches on it.
     */
    private Phase phase = Phase.SEEK;
    /**
     * Chosen trunk base; while phase is SEEK, null here makes canContinueToUse false and ends the
     * goal.
     */
    private BlockPos trunk;
    private final PathRetryMemo pathMemo = new PathRetryMemo();
    private double launchY; // Y when the climb started; the climb stops MAX_CLIMB above this
    /**
     * Phase-local counter: seek ticks, perch ticks, or glide ticks used to space prey scans.
     */
    private int timer;
    /**
     * Ticks left before canUse may succeed; only decremented when canUse is called.
     */
    private int cooldown;
    private LivingEntity prey;
    private double glideStartY; // Y at launch; once the glide drops LAUNCH_CLEARANCE it counts as jumped
    /**
     * Ticks since launch, compared with LAUNCH_GRACE so an early landing does not end the glide.
     */
    private int grace;

    // Block and game time of the last failed trunk search.
    private boolean noTrunkHeld;
    /**
     * Packed BlockPos long, so the hold is compared by value against the glider's current block.
     */
    private long noTrunkFrom;
    private long noTrunkAt;

    public GlideHuntGoal(CoelurosauravusEntity glider) {
        this.glider = glider;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (!glider.onGround() || glider.isInWater()) {
            return false;
        }
        // A target within 6 blocks blocks the hunt.
        if (glider.getTarget() != null && glider.distanceToSqr(glider.getTarget()) < 6.0 * 6.0) {
            return false;
        }
        long now = glider.level().getGameTime();
        long pos = glider.blockPosition().asLong();
        // Skips the full trunk search while the glider stays on the block of a failed search for
        // under 20 ticks.
        if (noTrunkHeld && pos == noTrunkFrom && now - noTrunkAt < NO_TRUNK_RECHECK_TICKS) {
            trunk = null;
            return false;
        }
        // Already standing high enough: launch in place; otherwise look for a trunk to climb.
        if (highEnoughToLaunch()) {
            trunk = null;
            noTrunkHeld = false;
            return true;
        }
        // Records the block and time of this search; a failure starts the hold, a success clears
        // it.
        trunk = findTrunk();
        noTrunkHeld = trunk == null;
        noTrunkFrom = pos;
        noTrunkAt = now;
        return trunk != null;
    }

    // Lowest heightmap value on a ring around the glider; unloaded samples are skipped.
    private boolean highEnoughToLaunch() {
        // MAX_VALUE marks that no sample was loaded, in which case launch is refused.
        int clearance = Integer.MAX_VALUE;
        BlockPos pos = glider.blockPosition();
        for (int i = 0; i < LAUNCH_SAMPLES; i++) {
            double angle = 2.0 * Math.PI * i / LAUNCH_SAMPLES;
            int sx = pos.getX() + (int) Math.round(Math.cos(angle) * LAUNCH_SAMPLE_RADIUS);
            int sz = pos.getZ() + (int) Math.round(Math.sin(angle) * LAUNCH_SAMPLE_RADIUS);
            if (!glider.level().isLoaded(new BlockPos(sx, pos.getY(), sz))) {
                continue;
            }
            clearance = Math.min(clearance, glider.level()
                    .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz));
        }
        if (clearance == Integer.MAX_VALUE) {
            return false;
        }
        // Example: glider at Y 80 with lowest sample 66 gives 14, which meets 12, so it launches
        // in place.
        return glider.getY() - clearance >= MIN_LAUNCH_HEIGHT;
    }

    @Override
    public boolean canContinueToUse() {
        // Any phase past SEEK keeps the goal running, so phases end the hunt by returning to SEEK
        // with trunk cleared.
        return phase != Phase.SEEK || trunk != null;
    }

    @Override
    public void start() {
        timer = 0;
        prey = null;
        // Without a trunk the glider was high enough to launch directly.
        if (trunk == null) {
            phase = Phase.PERCH;
            // Same flight state tickClimb sets on reaching the perch.
            glider.setFlightState(2);
        } else {
            phase = Phase.SEEK;
            glider.setFlightState(0);
        }
    }

    @Override
    public void stop() {
        glider.setFlightState(0);
        glider.setNoGravity(false);
        glider.getNavigation().stop();
        trunk = null;
        prey = null;
        // Assigned last, so it replaces any cooldown a phase set just before the goal ended.
        cooldown = RETRY_TICKS / 2;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        switch (phase) {
            case SEEK -> tickSeek();
            case CLIMB -> tickClimb();
            case PERCH -> tickPerch();
            case GLIDE -> tickGlide(false);
            case DIVE -> tickGlide(true);
        }
    }

    private void tickSeek() {
        if (trunk == null) {
            cooldown = RETRY_TICKS;
            phase = Phase.SEEK;
            return;
        }
        double tx = trunk.getX() + 0.5;
        double tz = trunk.getZ() + 0.5;
        // Uses the glider's own Y, so this is horizontal only: within about 1.58 blocks (square
        // root of 2.5) of the trunk column at any height.
        if (glider.distanceToSqr(tx, glider.getY(), tz) <= 2.5) {
            phase = Phase.CLIMB;
            launchY = glider.getY();
            glider.setFlightState(1);
            glider.getNavigation().stop();
            return;
        }
        // A path is requested only once the previous one is done; if the memo refuses, the trunk
        // is dropped and the goal ends.
        if (glider.getNavigation().isDone() && !pathMemo.moveTo(glider, trunk, 1, 1.0)) {
            trunk = null;
        }
        // Gives up after 200 seek ticks.
        if (++timer > RETRY_TICKS) {
            trunk = null;
        }
    }

    private void tickClimb() {
        double tx = trunk.getX() + 0.5;
        double tz = trunk.getZ() + 0.5;
        glider.setNoGravity(true);
        // Pulls 20 percent of the horizontal offset to the trunk centre each tick, holding the
        // glider on the column while it rises; gravity is off so the lift is not cancelled.
        glider.setDeltaMovement((tx - glider.getX()) * 0.2, CLIMB_SPEED, (tz - glider.getZ()) * 0.2);
        glider.hasImpulse = true;

        // Stop after MAX_CLIMB blocks or when the trunk block 1.5 above the feet runs out.
        BlockPos feet = BlockPos.containing(tx, glider.getY() + 1.5, tz);
        boolean onTrunk = glider.level().getBlockState(feet).is(ModTags.CLIMBABLE_TRUNK);
        // Example: a climb started at Y 64 stops at Y 106.
        boolean atTop = glider.getY() - launchY >= MAX_CLIMB;
        if (!onTrunk || atTop) {
            phase = Phase.PERCH;
            timer = 0;
            glider.setFlightState(2);
            glider.setDeltaMovement(Vec3.ZERO);
        }
    }

    private void tickPerch() {
        // Hold still for PERCH_TICKS, then launch into the glide with gravity back on.
        glider.setNoGravity(true);
        glider.setDeltaMovement(Vec3.ZERO);
        // Face the lowest nearby ground once, on the first perch tick.
        if (++timer == 1) {
            glider.setYRot(headingToDrop());
        }
        if (timer >= PERCH_TICKS) {
            phase = Phase.GLIDE;
            timer = 0;
            // Launch height recorded here lets tickGlide tell a real drop from an immediate
            // landing at the perch.
            glideStartY = glider.getY();
            grace = 0;
            glider.setNoGravity(false);
            glider.setFlightState(3);
        }
    }

    private void tickGlide(boolean diving) {
        grace++;
        // True once the glider is at least 2 blocks below its launch Y.
        boolean jumped = glideStartY - glider.getY() >= LAUNCH_CLEARANCE;
        boolean landed = glider.onGround() || glider.isInWater();
        // Landing ends the hunt once the glider has dropped from its launch height or the grace window is over.
        if (landed && (jumped || grace > LAUNCH_GRACE)) {
            phase = Phase.SEEK;
            trunk = null;
            glider.setFlightState(0);
            cooldown = REST_TICKS;
            return;
        }
        if (diving) {
            // A lost or dead prey returns to gliding rather than ending the hunt.
            if (prey == null || !prey.isAlive()) {
                backToGlide();
                return;
            }
            glider.glideTowards(prey.position(), true);
            glider.setFlightState(4);
            if (glider.distanceToSqr(prey) <= BITE_RANGE * BITE_RANGE) {
                glider.setTarget(prey);
                glider.doHurtTarget(prey);
                // One bite per dive; the glider then resumes gliding and scanning.
                backToGlide();
            }
            return;
        }
        glider.glideTowards(null, false);
        glider.setFlightState(3);
        // timer was reset to 0 at launch, so the first scan happens on glide tick 5; dives do not
        // advance it.
        if (++timer % SCAN_INTERVAL != 0) {
            return;
        }
        LivingEntity found = scanForPrey();
        if (found != null) {
            prey = found;
            phase = Phase.DIVE;
        }
    }

    private void backToGlide() {
        prey = null;
        phase = Phase.GLIDE;
        glider.setFlightState(3);
    }

    private LivingEntity scanForPrey() {
        // Search box shifted downward; only prey at least one block below the glider counts.
        AABB area = glider.getBoundingBox().inflate(SCAN_RANGE, 12.0, SCAN_RANGE).move(0.0, -8.399999999999999, 0.0);
        List<LivingEntity> found = glider.level().getEntitiesOfClass(LivingEntity.class, area,
                t -> t.isAlive() && Predation.isPredatorOf(glider, t));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity target : found) {
            // Candidates must be at least one block below the glider; the nearest remaining one
            // wins, first on ties.
            if (target.getY() > glider.getY() - 1.0) {
                continue;
            }
            double d = glider.distanceToSqr(target);
            if (d < bestDist) {
                bestDist = d;
                best = target;
            }
        }
        return best;
    }

    /** Yaw toward the lowest sampled ground around the glider; random if no sample is loaded. */
    private float headingToDrop() {
        int bestHeight = Integer.MAX_VALUE;
        // Random fallback heading kept when no sample is loaded; the strict comparison keeps the
        // first of equal heights.
        double bestAngle = glider.getRandom().nextDouble() * 2 * Math.PI;
        BlockPos pos = glider.blockPosition();
        for (int i = 0; i < LAUNCH_SAMPLES; i++) {
            double angle = 2.0 * Math.PI * i / LAUNCH_SAMPLES;
            int sx = pos.getX() + (int) Math.round(Math.cos(angle) * LAUNCH_SAMPLE_RADIUS);
            int sz = pos.getZ() + (int) Math.round(Math.sin(angle) * LAUNCH_SAMPLE_RADIUS);
            if (!glider.level().isLoaded(new BlockPos(sx, pos.getY(), sz))) {
                continue;
            }
            int h = glider.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
            if (h < bestHeight) {
                bestHeight = h;
                bestAngle = angle;
            }
        }
        // Convert the direction (cos, sin) on the X/Z plane to a Minecraft yaw.
        double dx = Math.cos(bestAngle);
        double dz = Math.sin(bestAngle);
        // Minecraft yaw is 0 facing +Z; for example angle 0 gives dx 1, dz 0 and atan2(-1, 0) =
        // -90 degrees, facing +X.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private BlockPos findTrunk() {
        BlockPos origin = glider.blockPosition();
        Level level = glider.level();
        // The section-based search needs the whole vertical range inside build height.
        if (level.isDebug() || level.isOutsideBuildHeight(origin.getY() - TRUNK_VERTICAL)
                || level.isOutsideBuildHeight(origin.getY() + TRUNK_VERTICAL + TRUNK_MIN_HEIGHT)) {
            return findTrunkScan();
        }
        return findTrunkBySection(level, origin);
    }

    /** Same search as {@link #findTrunkScan}, skipping chunk sections that cannot contain a trunk block. */
    private BlockPos findTrunkBySection(Level level, BlockPos origin) {
        int minX = origin.getX() - TRUNK_SEARCH;
        int maxX = origin.getX() + TRUNK_SEARCH;
        int minZ = origin.getZ() - TRUNK_SEARCH;
        int maxZ = origin.getZ() + TRUNK_SEARCH;
        int minY = origin.getY() - TRUNK_VERTICAL;
        // Sections spanned from minY to the highest probe; for origin Y 64, minY 61 is in section
        // 3 and 75 in section 4, giving 2 slots.
        int ySections = SectionPos.blockToSectionCoord(origin.getY() + TRUNK_VERTICAL + TRUNK_MIN_HEIGHT) - SectionPos.blockToSectionCoord(minY) + 1;
        byte[] sectionState = new byte[ySections]; // 0 unknown, 1 maybe-trunk, -1 none
        LevelChunk chunk = null;
        int chunkX = 0;
        int chunkZ = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Loads a chunk and clears cached section verdicts only when x or z enters another
                // chunk; because z is the inner loop this also happens at z chunk borders.
                if (chunk == null || SectionPos.blockToSectionCoord(x) != chunkX || SectionPos.blockToSectionCoord(z) != chunkZ) {
                    chunkX = SectionPos.blockToSectionCoord(x);
                    chunkZ = SectionPos.blockToSectionCoord(z);
                    chunk = level.getChunk(chunkX, chunkZ);
                    Arrays.fill(sectionState, (byte) 0);
                }
                // A base needs trunk blocks at y and 8 above; section checks run first so a
                // section known to lack trunks skips the block lookup.
                for (int y = minY; y <= origin.getY() + TRUNK_VERTICAL; y++) {
                    if (!mayHoldTrunk(chunk, y, sectionState, minY)
                            || !chunk.getBlockState(pos.set(x, y, z)).is(ModTags.CLIMBABLE_TRUNK)
                            || !mayHoldTrunk(chunk, y + TRUNK_MIN_HEIGHT, sectionState, minY)
                            || !chunk.getBlockState(pos.set(x, y + TRUNK_MIN_HEIGHT, z)).is(ModTags.CLIMBABLE_TRUNK)) {
                        continue;
                    }
                    // Squared distance to the block centre; the first of equal distances is kept.
                    double d = glider.distanceToSqr(x + 0.5, y, z + 0.5);
                    if (d < bestDist) {
                        bestDist = d;
                        best = new BlockPos(x, y, z);
                    }
                }
            }
        }
        return best;
    }

    private static boolean mayHoldTrunk(LevelChunk chunk, int y, byte[] sectionState, int minY) {
        // Slot is the section offset from minY's section; callers pass y between minY and origin
        // plus 11, inside the array.
        int slot = SectionPos.blockToSectionCoord(y) - SectionPos.blockToSectionCoord(minY);
        if (sectionState[slot] == 0) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            // Caches 1 when the section may contain a trunk-tagged state, so block checks follow,
            // and -1 when it cannot, so its blocks are skipped.
            sectionState[slot] = section.hasOnlyAir()
                    ? (Blocks.AIR.defaultBlockState().is(ModTags.CLIMBABLE_TRUNK) ? (byte) 1 : (byte) -1)
                    : (section.maybeHas(state -> state.is(ModTags.CLIMBABLE_TRUNK)) ? (byte) 1 : (byte) -1);
        }
        return sectionState[slot] > 0;
    }

    /**
     * Same candidate rule as the section search, reading every block through the level.
     */
    private BlockPos findTrunkScan() {
        BlockPos origin = glider.blockPosition();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -TRUNK_SEARCH; dx <= TRUNK_SEARCH; dx++) {
            for (int dz = -TRUNK_SEARCH; dz <= TRUNK_SEARCH; dz++) {
                for (int dy = -TRUNK_VERTICAL; dy <= TRUNK_VERTICAL; dy++) {
                    pos.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (!glider.level().getBlockState(pos).is(ModTags.CLIMBABLE_TRUNK)
                            || !glider.level().getBlockState(pos.above(TRUNK_MIN_HEIGHT)).is(ModTags.CLIMBABLE_TRUNK)) {
                        continue;
                    }
                    double d = glider.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                    if (d < bestDist) {
                        bestDist = d;
                        // Copied because pos is reused across iterations.
                        best = pos.immutable();
                    }
                }
            }
        }
        return best;
    }
}
