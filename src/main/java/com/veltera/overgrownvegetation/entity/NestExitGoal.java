/*
 * Walks a mob that is flagged as leaving its nest back along the nest's route to the root. canUse
 * finds the nest for the mob's home and the nearest waypoint within 24 blocks, then takes the
 * parent chain from there to the root. Whenever exiting is impossible or unnecessary, it clears
 * the leaving flag that NestSortieGoal sets. tick walks the chain in order, skipping a waypoint
 * after WAY_LIMIT ticks and requesting paths only while navigation is idle. The goal ends when the
 * chain is used up, the flag is cleared or 40 path requests fail in a row, and stop always clears
 * the flag.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.nest.NestData;
import com.veltera.overgrownvegetation.nest.NestRoute;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

public class NestExitGoal extends Goal {

    /** 出巢时的移动速度 */
    private static final double SPEED = 1.15;

    private static final int WAY_LIMIT = 60;
    /** 寻路连败 40 次判定路不通 */
    private static final int FAIL_LIMIT = 40;

    private final AbstractOvergrownInvaderEntity mob;

    /**
     * Cached in canUse; the indices in steps refer to this list.
     */
    private List<BlockPos> route = List.of();
    private IntList steps = IntList.of();
    private int cursor;
    private int waited;
    /**
     * Consecutive path failures; reset on a successful request or on reaching a waypoint.
     */
    private int fails;

    public NestExitGoal(AbstractOvergrownInvaderEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!mob.isLeavingNest() || mob.nestHome() == null) {
            return false;
        }
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        NestData.Nest nest = NestData.get(serverLevel).byOrigin(mob.nestHome());
        if (nest == null || nest.route().isEmpty()) {
            // 母巢没了或路网空——放弃出巢
            mob.setLeavingNest(false);
            return false;
        }
        route = nest.route();
        int at = NestRoute.nearestIndex(route, mob.blockPosition());
        if (at < 0) {
            mob.setLeavingNest(false); // 没有可用路点
            return false;
        }
        // 离最近路点超过 24 格——不在巢里，无需出巢
        if (route.get(at).distSqr(mob.blockPosition()) > 576.0) {
            mob.setLeavingNest(false);
            return false;
        }
        steps = NestRoute.toRoot(nest.routeParents(), at);
        cursor = 0;
        // A chain of length one means the nearest waypoint is already the root.
        if (steps.size() <= 1) {
            mob.setLeavingNest(false); // 起点即根——已在巢口
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return mob.isLeavingNest() && cursor < steps.size() && fails < FAIL_LIMIT;
    }

    @Override
    public void start() {
        // steps and cursor are set in canUse, so start only resets the counters.
        waited = 0;
        fails = 0;
    }

    @Override
    public void stop() {
        // Whatever ends the goal clears the flag, so an interrupted exit is not resumed later.
        mob.setLeavingNest(false);
        mob.getNavigation().stop();
        steps = IntList.of();
        cursor = 0;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (cursor >= steps.size()) {
            mob.setLeavingNest(false);
            return;
        }
        int index = steps.getInt(cursor);
        if (index < 0 || index >= route.size()) {
            mob.setLeavingNest(false); // 路节序号无效——放弃出巢
            return;
        }
        BlockPos way = route.get(index);
        mob.getLookControl().setLookAt(way.getX() + 0.5, way.getY() + 1.0, way.getZ() + 0.5);

        if (NestRoute.reached(mob, way)) {
            cursor++;
            waited = 0;
            fails = 0;
            mob.getNavigation().stop();
            if (cursor >= steps.size()) {
                mob.setLeavingNest(false); // 到达根节点——出来了
            }
            return;
        }
        // After 60 ticks on one waypoint it moves on; running past the end lets canContinueToUse
        // end the goal.
        if (++waited > WAY_LIMIT) {
            waited = 0;
            cursor++;
            mob.getNavigation().stop();
            return;
        }

        // Waits until the current path finishes before requesting another.
        if (!mob.getNavigation().isDone()) {
            return;
        }
        // A false result means no path was created, which counts toward FAIL_LIMIT.
        if (mob.getNavigation().moveTo(way.getX() + 0.5, way.getY(), way.getZ() + 0.5, SPEED)) {
            fails = 0;
        } else {
            fails++; // 寻路失败，计数
        }
    }
}
