/*
 * Walks a mob with an assigned dig face to that face and holds action state 4 while it is in
 * reach. Each tick the mob looks at the face. Digging starts within SWING horizontally and within
 * 3 blocks of height, and continues until the mob is beyond SWING_LEAVE. Out of reach, the mob
 * heads for route index 0 if it is more than 10 blocks from the nearest waypoint. Otherwise it
 * plans waypoint indices from its nearest waypoint to the one nearest the face and walks them in
 * order, skipping any it cannot reach in WAY_LIMIT ticks. After the last waypoint it goes to its
 * stand position, or to the face if there is none.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.nest.NestCrew;
import com.veltera.overgrownvegetation.nest.NestRoute;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 挖巢寻路：
 * <ul>
 *   <li>够到工面就停下挖；</li>
 *   <li>否则沿巢的路网从最近的路点走到离工面最近的路点，再走到站位或工面；</li>
 *   <li>没有路网时直奔工面，离路网太远时先走到路网入口。</li>
 * </ul>
 */
public class NestDigGoal extends Goal {

    /** 挖巢时的移动速度 */
    private static final double SPEED = 1.0;
    /** 开始挖的水平半径 */
    private static final double SWING = 4.0;

    /** 已在挖时保持挖的水平半径——比开始半径大，避免来回切换 */
    private static final double SWING_LEAVE = 7.0;

    /** 离最近路点多远以内算在路网上 */
    private static final double ON_ROUTE = 10.0;

    /** 一节最久 3 秒，过了就换节走，绝不卡死 */
    private static final int WAY_LIMIT = 60;
    /**
     * Number of idle-navigation calls between path requests in walkDirect; it is not counted while
     * a path is still running.
     */
    private static final int REPATH_INTERVAL = 10;

    private final AbstractOvergrownInvaderEntity mob;
    /** 当前去路：路节序号序列 */
    private IntList steps = IntList.of();
    /**
     * cursor indexes steps. waited counts ticks spent on the current waypoint.
     */
    private int cursor;
    private int waited;
    private int repathIn;
    /** 当前这趟算的是哪个工面——工面变了才重新选路 */
    @Nullable
    private BlockPos plannedFor;

    public NestDigGoal(AbstractOvergrownInvaderEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // 没有目标且分到了工面
        return mob.getTarget() == null && NestCrew.faceFor(mob) != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Uses the same test as canUse, so the goal ends once the mob gains a target or loses its
        // face.
        return canUse();
    }

    @Override
    public void start() {
        steps = IntList.of();
        cursor = 0;
        waited = 0;
        repathIn = 0;
        plannedFor = null;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        steps = IntList.of();
        plannedFor = null;
        // 动作状态 4 为挖巢，0 为无动作
        if (mob.getActionState() == 4) {
            // Only state 4 is cleared, so any other action the mob is in is left alone.
            mob.setActionState(0);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        BlockPos face = NestCrew.faceFor(mob);
        if (face == null) {
            return;
        }
        mob.getLookControl().setLookAt(face.getX() + 0.5, face.getY() + 0.5, face.getZ() + 0.5);

        // Example: digging starts at 4 blocks horizontally and continues until the mob drifts past
        // 7.
        if (atFace(face, mob.getActionState() == 4)) {
            mob.getNavigation().stop();
            // 够到工面且没在做别的动作时开始挖
            if (mob.getActionState() == 0) {
                // Only an idle mob (state 0) switches to digging.
                mob.setActionState(4);
            }
            return;
        }
        // 离开工面，清掉挖巢状态
        if (mob.getActionState() == 4) {
            mob.setActionState(0);
        }

        List<BlockPos> route = NestCrew.route();
        if (route.isEmpty()) {
            walkDirect(face); // 无路网——直奔工面
            return;
        }

        // Index 0 serves as the route entrance.
        int mouth = 0;
        int at = NestRoute.nearestIndex(route, mob.blockPosition());
        // 100.0 is ON_ROUTE squared (10 blocks). A negative index means no nearest waypoint was
        // found.
        if (at < 0 || route.get(at).distSqr(mob.blockPosition()) > 100.0) {
            // 不在路网上：先走到路网入口
            walkDirect(route.get(mouth));
            return;
        }
        int goal = NestRoute.nearestIndex(route, face);

        // A plan is recomputed only when the face changes or the plan is empty, so the cursor
        // survives between ticks.
        if (!face.equals(plannedFor) || steps.isEmpty()) {
            steps = NestRoute.between(NestCrew.routeParents(), at, goal);
            cursor = 0;
            waited = 0;
            plannedFor = face;
        }
        // Every planned waypoint has been passed.
        if (cursor >= steps.size()) {
            BlockPos stand = NestCrew.standFor(mob);
            walkDirect(stand != null ? stand : face);
            return;
        }

        int index = steps.getInt(cursor);
        // An index outside route is skipped, one per tick.
        if (index < 0 || index >= route.size()) {
            cursor++; // 路节序号无效——跳过
            return;
        }
        BlockPos way = route.get(index);
        if (NestRoute.reached(mob, way)) {
            cursor++;
            waited = 0;
            mob.getNavigation().stop();
            return;
        }
        // 60 ticks is 3 seconds at 20 ticks per second.
        if (++waited > WAY_LIMIT) {
            // 卡在这节——跳到下一节
            waited = 0;
            cursor++;
            mob.getNavigation().stop();
            return;
        }
        walkDirect(way);
    }

    private boolean atFace(BlockPos face, boolean digging) {
        // Using the larger radius while already digging keeps the mob from toggling at the edge.
        double reach = digging ? SWING_LEAVE : SWING;
        double dx = mob.getX() - (face.getX() + 0.5);
        double dz = mob.getZ() - (face.getZ() + 0.5);
        // The height check compares block Y against the face's Y, within 3 blocks.
        return dx * dx + dz * dz <= reach * reach && Math.abs(mob.getBlockY() - face.getY()) <= 3;
    }

    private void walkDirect(BlockPos goal) {
        // repathIn falls only while navigation is idle. Starting at 0, the first call paths at
        // once; after that, the 10th idle call issues the next moveTo. A failed moveTo leaves
        // navigation idle, so it is retried every 10 calls.
        if (!mob.getNavigation().isDone() || --repathIn > 0) {
            return;
        }
        repathIn = REPATH_INTERVAL;
        mob.getNavigation().moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5, SPEED);
    }
}
