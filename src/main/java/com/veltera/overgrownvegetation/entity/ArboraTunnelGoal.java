package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.swarm.SwarmMember;
import com.veltera.overgrownvegetation.td.TdEvents;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Quick-dig tunnelling to a target that is out of reach: Arbora breaks blocks
 * toward it to open passage, then its normal movement carries it through.
 *
 * <p>Movement: when the target is roughly level (within 2 blocks) it digs
 * horizontally at it, stepping one block up or down when the height gap is
 * larger. When the target is close horizontally but more than 3 blocks above or
 * below, it digs a spiral around a fixed column instead, turning 45° per step
 * and moving one block up or down each step.
 *
 * <p>It never digs into or next to fluids or into block entities
 * ({@link #canDig}), stops once a path to the target opens (checked
 * periodically in {@link #tick}), is capped in blocks dug and in descent by
 * {@link OvergrownVegetationConfig}, and corrupts a few surrounding blocks as it
 * goes.
 */
public class ArboraTunnelGoal extends Goal {

    /**
     * Each spiral step turns 45°, so one full turn of the spiral takes 8 steps.
     */
    private static final double SPIRAL_STEP_DEGREES = 45.0;
    /**
     * 40 ticks: a path check every 2 seconds keeps the full path search off most ticks.
     */
    private static final int REPATH_INTERVAL = 40;
    private static final double CRAWL_SPEED = 0.6;
    private static final double ARRIVE_DISTANCE = 1.1;
    /**
     * After 60 ticks (3 seconds) without arriving, the waypoint is dropped and a new one is
     * planned from the current position.
     */
    private static final int STEP_TIMEOUT = 60;

    private final ArboraEntity mob;
    /** Blocks remaining to dig for the current waypoint, in order. */
    private final List<BlockPos> plan = new ArrayList<>();
    private Step step;
    private int stepTicks;
    private int digTicks;
    private int dugBlocks;
    private int repathTimer;
    /** Spiral state: heading (degrees) and the tower's centre column. */
    private double spiralAngle;
    private BlockPos spiralCentre;
    private boolean abandoned;
    private int startY;

    public ArboraTunnelGoal(ArboraEntity mob) {
        this.mob = mob;
        // These flags block other goals that use movement, look or jump while the tunnel goal
        // runs.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /**
     * The tunnelling rule, shared with {@link ArboraEntity#prefersDiggingWhenStuck}.
     * Requires digging to be enabled, a living target within dig range and chase
     * depth, a mob that is not a swarm follower and is not in water, climbing or
     * on a ceiling, and either a target not too far above or a recent stuck event.
     */
    static boolean wantsToDig(ArboraEntity mob) {
        if (!OvergrownVegetationConfig.COMMON.arboraDigEnabled.get()) return false;
        if (!(mob.level() instanceof ServerLevel)) return false;
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()
                || SwarmMember.isFollower(mob)) return false;
        if (mob.isInWater() || mob.isClimbing() || mob.isOnCeiling()) return false;
        double range = OvergrownVegetationConfig.COMMON.arboraDigRange.get();
        // Compares squared distances; a range of 16 allows up to 256.
        if (mob.distanceToSqr(target) > range * range) return false;
        if (!com.veltera.overgrownvegetation.entity.Predation.isWithinChaseDepth(mob, target)) {
            return false;
        }
        // Rise is negative when the target is below, so a lower target always passes the height
        // check.
        double rise = target.getY() - mob.getY();
        return rise < OvergrownVegetationConfig.COMMON.arboraDigMaxTargetRise.get()
                // Having been stuck recently is reason enough to dig regardless of height.
                || mob.recentStuckCount() >= 1;
    }

    @Override
    public boolean canUse() {
        // Only a stuck mob may start. canContinueToUse drops that check because start clears the
        // stuck state.
        return mob.isStuck() && wantsToDig(mob);
    }

    @Override
    public boolean canContinueToUse() {
        return !abandoned
                && dugBlocks < OvergrownVegetationConfig.COMMON.arboraDigMaxBlocks.get()
                && !tooDeep()
                && wantsToDig(mob);
    }

    /** True once it has tunnelled down past the descent cap (0 = no cap). */
    private boolean tooDeep() {
        int maxDescent = OvergrownVegetationConfig.COMMON.arboraDigMaxDescent.get();
        // Example: startY 64 and a cap of 10 stop the goal at block Y 53, since 64 - 53 = 11 > 10.
        return maxDescent > 0 && startY - mob.getBlockY() > maxDescent;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        mob.clearStuck();
        mob.getNavigation().stop();
        this.plan.clear();
        this.step = null;
        this.stepTicks = 0;
        this.digTicks = 0;
        this.dugBlocks = 0;
        // The first path check comes a full interval after start, not on the first tick.
        this.repathTimer = REPATH_INTERVAL;
        this.spiralCentre = null;
        this.abandoned = false;
        this.startY = mob.getBlockY();
        mob.setActionState(4);
    }

    @Override
    public void stop() {
        mob.clearStuckMemory();
        this.plan.clear();
        this.step = null;
        this.spiralCentre = null;
        // Only clears the state this goal set, so a state set by another goal is kept.
        if (mob.getActionState() == 4) {
            mob.setActionState(0);
        }
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Set again each tick, because other code may change the action state while the goal runs.
        mob.setActionState(4);
        // Once a different route opens up, let the normal goals take over.
        if (--repathTimer <= 0) {
            repathTimer = REPATH_INTERVAL;
            if (pathOpened(target)) {
                abandoned = true;
                return;
            }
        }
        // Step is null at start and after each arrival or timeout.
        if (step == null) {
            planNextStep(level, target);
        }
        // Digging one block per tick and returning keeps the mob still until every block of the
        // waypoint is open.
        if (!plan.isEmpty()) {
            digOne(level, target);
            return;
        }
        // All blocks around the waypoint are open - step into it.
        Vec3 waypoint = Vec3.atBottomCenterOf(step.standing());
        mob.getMoveControl().setWantedPosition(waypoint.x, waypoint.y, waypoint.z, CRAWL_SPEED);
        if (mob.position().closerThan(waypoint, ARRIVE_DISTANCE) || ++stepTicks > STEP_TIMEOUT) {
            step = null;
            stepTicks = 0;
        }
    }

    private void digOne(ServerLevel level, LivingEntity target) {
        BlockPos block = plan.get(0);
        // The block may have been opened by other means since it was queued. Skipping it costs no
        // dig time.
        if (isAlreadyOpen(level, block)) {
            plan.remove(0);
            digTicks = 0;
            return;
        }
        // One block that cannot be dug ends the whole tunnel, and the mob gives up on the target.
        if (!canDig(level, block)) {
            abandon(target);
            return;
        }
        // With a setting of N, ticks 1 to N-1 only count and tick N breaks the block. A setting of
        // 1 or less breaks on the first tick.
        if (++digTicks < OvergrownVegetationConfig.COMMON.arboraDigTicksPerBlock.get()) return;
        digTicks = 0;
        breakAndCorrupt(level, block);
        // The broken block may have opened a route, so drop any cached failed path search.
        InvaderNavigation.forgetFailedSearch(mob.getNavigation());
        plan.remove(0);
        dugBlocks++;
    }

    /** Whether a path to the target now reaches it. */
    private boolean pathOpened(LivingEntity target) {
        Path path = mob.getNavigation().createPath(target, 0);
        return path != null && path.canReach();
    }

    /** One waypoint: stand at {@code standing} once the {@code clear} blocks are open. */
    private record Step(BlockPos standing, List<BlockPos> clear) {
    }

    /** Plan the next waypoint and queue those of its blocks that still need digging. */
    private void planNextStep(ServerLevel level, LivingEntity target) {
        step = stepTo(target);
        stepTicks = 0;
        digTicks = 0;
        plan.clear();
        for (BlockPos b : step.clear()) {
            if (!isAlreadyOpen(level, b)) {
                plan.add(b);
            }
        }
    }

    private Step stepTo(LivingEntity target) {
        BlockPos eye = mob.blockPosition();
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double rise = target.getY() - mob.getY();
        // Spiral only when the target is nearly overhead or underfoot. A level-ish target uses the
        // horizontal branch even if it is far above.
        boolean spiral = horizontal < OvergrownVegetationConfig.COMMON.arboraDigSpiralThreshold.get()
                && Math.abs(rise) > 3.0;
        if (spiral) {
            return spiralStep(eye, rise > 0 ? 1 : -1);
        }
        // Leaving the spiral drops its centre, so a later spiral starts around a new column.
        spiralCentre = null;
        Direction facing = Direction.getNearest(dx, 0.0, dz);
        // Step one block up or down when the height gap exceeds two blocks.
        int dy = rise > 2.0 ? 1 : rise < -2.0 ? -1 : 0;
        BlockPos ahead = eye.relative(facing);
        BlockPos floor = ahead.above(dy);
        Direction sideways = facing.getClockWise();
        // During a live tower-defence siege the tunnel is three wide and one block taller.
        boolean siege = siegeTunnel();
        // The capacity covers the largest case. A plain tunnel clears 4 blocks at dy 0 and +1 and 6
        // at dy -1. A siege tunnel clears 9 and 12.
        List<BlockPos> clear = new ArrayList<>(siege ? 12 : 6);
        int top = (dy > 0 ? 2 : 1) + (siege ? 1 : 0);
        // Starting at -1 when descending removes the block under the lowered floor. Going up to 2
        // when climbing leaves two blocks of headroom over the raised floor, and starting at 1
        // keeps the block under it as the step.
        for (int h = dy < 0 ? -1 : dy; h <= top; h++) {
            clear.add(ahead.above(h));
            clear.add(ahead.relative(sideways).above(h));
            if (siege) {
                // The plain tunnel is the forward block plus its clockwise side. This adds the
                // other side, giving three columns.
                clear.add(ahead.relative(sideways.getOpposite()).above(h));
            }
        }
        return new Step(floor, clear);
    }

    /** Whether this mob belongs to the active tower-defence event while its siege is live. */
    private boolean siegeTunnel() {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        String event = TdEvents.activeEventId(level);
        return event != null
                && TdEvents.isSiegeLive(level, TdEvents.activeTarget(level))
                && EventMobs.has(mob, EventMobs.Kind.TD, event);
    }

    /** Next spiral tower step: turn by a further 45° each call. */
    private Step spiralStep(BlockPos around, int dy) {
        if (spiralCentre == null) {
            spiralCentre = around;
            // The first step adds 45° before use, so the first waypoint is 90° + 45° × dy from the
            // yaw.
            spiralAngle = mob.getYRot() + 90.0F; // start 90° off the facing line
        }
        // Climbing and descending turn in opposite directions, because the sign of dy sets the
        // turn.
        spiralAngle += SPIRAL_STEP_DEGREES * dy;
        int radius = OvergrownVegetationConfig.COMMON.arboraDigSpiralRadius.get();
        double rad = Math.toRadians(spiralAngle);
        // Example with radius 2: at 90° the offset is (0, +2), and at 45° it rounds to (+1, +1).
        int x = spiralCentre.getX() + (int) Math.round(Math.cos(rad) * radius);
        int z = spiralCentre.getZ() + (int) Math.round(Math.sin(rad) * radius);
        // The height comes from the mob's current block, not from the centre, so each step moves
        // one level from where the mob now stands.
        BlockPos floor = new BlockPos(x, around.getY() + dy, z);
        // Clear the standing column (one block taller when climbing) and two
        // blocks one step toward the tower axis.
        List<BlockPos> clear = new ArrayList<>(4);
        // 3 column blocks when climbing and 2 otherwise, plus the 2 inward blocks: 5 or 4 in all.
        int top = dy > 0 ? 2 : 1;
        for (int h = 0; h <= top; h++) {
            clear.add(floor.above(h));
        }
        clear.add(inward(floor).above(0));
        clear.add(inward(floor).above(1));
        return new Step(floor, clear);
    }

    /** The block one horizontal step from {@code floor} toward the tower axis. */
    private BlockPos inward(BlockPos floor) {
        // Signum limits each axis to one block. At radius 0 the floor is on the axis and this
        // returns the floor itself.
        return floor.offset(Integer.signum(spiralCentre.getX() - floor.getX()),
                0, Integer.signum(spiralCentre.getZ() - floor.getZ()));
    }

    private boolean isAlreadyOpen(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.canBeReplaced(); // grass, flowers, water...
    }

    /** Only dig where nothing could come rushing in: no liquid in or next to the block. */
    static boolean canDig(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block.
        if (state.getDestroySpeed(level, pos) < 0) {
            return false; // bedrock, barriers
        }
        if (level.getBlockEntity(pos) != null) {
            return false; // chests, shulkers...
        }
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        // Checks all six neighbours, including above and below.
        for (Direction dir : Direction.values()) {
            if (!level.getFluidState(pos.relative(dir)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    static void breakAndCorrupt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        level.playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.HOSTILE, 0.8F, 0.9F);
        level.levelEvent(2001, pos, Block.getId(state));
        // false: the broken block drops nothing.
        level.destroyBlock(pos, false);
        corruptAround(level, pos);
    }

    /** Corrupts blocks within the configured radius of the dig point, unless a
     *  spore device inhibits corruption there. */
    private static void corruptAround(ServerLevel level, BlockPos center) {
        int radius = OvergrownVegetationConfig.COMMON.arboraDigCorruptRadius.get();
        if (radius <= 0 || SporeDeviceData.inhibits(level, center, SporeDeviceData.Inhibit.CORRUPTION)) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Chunks touched by the burst are gathered so each one gets a single biome conversion
        // after the loop.
        LongOpenHashSet touchedChunks = new LongOpenHashSet();
        int corrupted = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps a sphere within the cube. Radius 2 tries 125 offsets and keeps 33.
                    if (dx * dx + dy * dy + dz * dz > radius * radius) {
                        continue;
                    }
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // The cursor is reused, so each call gets an immutable copy.
                    if (NoisyCorruptionBurst.single(level, cursor.immutable(), touchedChunks)) {
                        corrupted++;
                    }
                }
            }
        }
        // Recorded even when nothing was corrupted.
        CorruptionCounter.record(level, corrupted);
        for (long key : touchedChunks) {
            OvergrownBiomeConverter.maybeConvert(level, new ChunkPos(key));
        }
    }

    private void abandon(LivingEntity target) {
        abandoned = true;
        // The target is dropped for the configured number of ticks.
        mob.giveUpOnTarget(target, OvergrownVegetationConfig.COMMON.arboraDigGiveUpTicks.get());
    }
}
