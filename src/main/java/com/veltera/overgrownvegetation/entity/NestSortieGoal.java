/*
 * Lets nest residents roam outside for a time, working in two phases across canUse calls. Inside
 * its own nest, a resident checks every THINK_INTERVAL calls. On a 35% roll, and if the nest has a
 * route, it sets the leaving flag and a 2400-tick deadline but returns false, so NestExitGoal
 * moves it out. Once outside and before the deadline, canUse picks a spot 24 to 64 blocks from
 * home on a loaded chunk. The mob then walks there in legs of at most 16 blocks until it is within
 * 3 blocks, the deadline passes, or it gains a target or loot.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.nest.NestData;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class NestSortieGoal extends Goal {

    /** 多久想一次出去走动（tick） */
    private static final int THINK_INTERVAL = 100;
    /** 想到时出去溜达的概率 */
    private static final double SORTIE_CHANCE = 0.35;
    /** 单次出去溜达的持续时间（tick） */
    private static final int ROAM_TICKS = 2400;
    /** 落点距母巢的半径区间（格） */
    private static final double ROAM_MIN = 24.0;
    private static final double ROAM_MAX = 64.0;
    /** 每次寻路前进的最大长度（格） */
    private static final double LEG = 16.0;
    private static final double SPEED = 1.0;

    private final AbstractOvergrownInvaderEntity mob;
    /**
     * Counts down only while the mob is inside its own nest; starting at 0, the first check
     * happens at once.
     */
    private int cooldown;
    /** 这次出巢的时限 */
    private long roamUntil;
    @Nullable
    private BlockPos spot;

    public NestSortieGoal(AbstractOvergrownInvaderEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.nestRole() != NestRole.RESIDENT || mob.nestHome() == null
                || mob.getTarget() != null || !mob.carriedLoot().isEmpty() || mob.isLeavingNest()) {
            return false;
        }
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!mob.isInsideOwnNest()) {
            // Outside the nest, the goal runs only while the deadline is pending; a failed pick
            // returns false and is retried on the next call.
            return roamUntil > level.getGameTime() && pickSpot(level);
        }
        if (--cooldown > 0) {
            return false;
        }
        // Reset before the nest and chance checks, so a missing nest or a failed roll waits a full
        // interval.
        cooldown = THINK_INTERVAL;
        NestData.Nest nest = NestData.get(level).byOrigin(mob.nestHome());
        if (nest == null || nest.route().isEmpty()) {
            return false;
        }
        if (mob.getRandom().nextDouble() >= SORTIE_CHANCE) {
            return false;
        }
        // 在巢内不挑落点：只置出巢意图，出巢后再挑
        mob.setLeavingNest(true);
        roamUntil = level.getGameTime() + ROAM_TICKS;
        // The mob leaves the nest through the exit goal, which acts on the flag; this goal starts
        // on a later call once the mob is outside.
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (mob.getTarget() != null || !mob.carriedLoot().isEmpty() || spot == null) {
            return false;
        }
        // 时限未到且还没走到落点附近
        return mob.level() instanceof ServerLevel level && roamUntil > level.getGameTime()
                && spot.distSqr(mob.blockPosition()) > 9.0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        // Clearing the spot forces a fresh pick the next time canUse runs outside.
        spot = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // New legs are issued only once the previous path has finished.
        if (spot == null || !mob.getNavigation().isDone()) {
            return;
        }
        // 落点太远时每次只朝它前进 LEG 格
        Vec3 here = mob.position();
        Vec3 to = Vec3.atCenterOf(spot).subtract(here);
        double d = to.length();
        // Example: with the spot 40 blocks away, the aim is 16 blocks along the line; at 12
        // blocks, it aims at the spot's centre.
        Vec3 aim = d <= LEG ? Vec3.atCenterOf(spot) : here.add(to.normalize().scale(LEG));
        // A failed path drops the spot, which ends the goal through canContinueToUse.
        if (!mob.getNavigation().moveTo(aim.x, aim.y, aim.z, SPEED)) {
            spot = null;
        }
    }

    /** 在巢周随机方位上挑点，要求区块已加载。找不到返回 false 省这轮 */
    private boolean pickSpot(ServerLevel level) {
        BlockPos home = mob.nestHome();
        if (home == null) {
            return false;
        }
        // Up to 8 random tries per call.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = mob.getRandom().nextDouble() * Math.PI * 2;
            // The distance is uniform between 24 and 64 blocks.
            double range = ROAM_MIN + mob.getRandom().nextDouble() * (ROAM_MAX - ROAM_MIN);
            int x = home.getX() + (int) Math.round(Math.cos(angle) * range);
            int z = home.getZ() + (int) Math.round(Math.sin(angle) * range);
            // Home Y is used only to locate the chunk for the check.
            if (!level.hasChunkAt(new BlockPos(x, home.getY(), z))) {
                continue;
            }
            // The landing Y is the column's motion-blocking height, ignoring leaves.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            spot = new BlockPos(x, y, z);
            return true;
        }
        return false;
    }
}
