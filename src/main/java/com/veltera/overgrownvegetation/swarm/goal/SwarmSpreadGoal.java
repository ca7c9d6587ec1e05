/*
 * Runs the spread phase of a ground swarm for one member. The mob walks to its assigned spread
 * spot, then runs an Action from the supplied factory until that action finishes, and after that
 * stands still while the swarm keeps spreading. The phase moves WALK, ACT, DONE, and the swarm is
 * told when an action starts and when it finishes. The finished swarm id and spot are remembered,
 * so a restart for the same swarm and spot goes straight to DONE instead of repeating the work.
 */
package com.veltera.overgrownvegetation.swarm.goal;

import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;

import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 散开阶段：走到分到的站位，然后执行调用方提供的动作。
 */
public class SwarmSpreadGoal extends Goal {
    /**
     * Once started, an action is stopped with finished true from tickAct, or with false from the
     * goal's stop when it is interrupted.
     */
    public interface Action {
        /**
         * 这一刻不干这活：直接记为完成。
         */
        default boolean shouldSkip() {
            return false;
        }

        /** 现在能否开始；不能就下一刻再试 */
        boolean canStart();

        /** 开始干活 */
        void start(ServerLevel level);

        /** 每 tick 推进 */
        void tick(ServerLevel level);

        /** 这只手上完事了 */
        boolean isFinished();

        /** 结束或被打断时调用；finished 表示正常完成 */
        void stop(ServerLevel level, boolean finished);
    }

    private static final double ARRIVE = 1.0;
    /** 走这么久还没到就直接开干 */
    private static final int WALK_GIVE_UP_TICKS = 200;
    private static final double SPEED = 1.0;

    private enum Phase { WALK, ACT, DONE }

    private final Mob mob;
    /**
     * The supplier is asked again on every tick that reaches the start check, including retries
     * after canStart returned false.
     */
    private final Supplier<Action> actions;

    private Phase phase = Phase.WALK;
    @Nullable private Action action;
    /**
     * Counts walking ticks. Once above WALK_GIVE_UP_TICKS it stays above, so later ticks go to the
     * start check even if the spot is not reached.
     */
    private int walkTicks;
    /** 最近完成的队列和站位：再启动时两者都没变就不再走。 */
    @Nullable private UUID doneSwarm;
    @Nullable private BlockPos doneSpot;

    public SwarmSpreadGoal(Mob mob, Supplier<Action> actions) {
        this.mob = mob;
        this.actions = actions;
        // Takes MOVE, LOOK and JUMP together, which keeps other goals using those flags from
        // running during the spread.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return spreading(SwarmManager.get(mob));
    }

    @Override
    public boolean canContinueToUse() {
        return spreading(SwarmManager.get(mob));
    }

    private boolean spreading(@Nullable Swarm swarm) {
        return swarm != null
                && swarm.kind() == Swarm.Kind.GROUND
                && swarm.isSpreading();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        // 停掉上一轮留下的寻路
        mob.getNavigation().stop();
        action = null;
        walkTicks = 0;
        Swarm swarm = SwarmManager.get(mob);
        BlockPos spot = swarm != null ? swarm.spreadSpot(mob) : null;
        // settled needs both the same swarm id and the same spot, so a new swarm or a reassigned
        // spot sends the mob walking again.
        boolean settled = swarm != null
                && swarm.id().equals(doneSwarm)
                && spot != null && spot.equals(doneSpot);
        // 同一队列同一站位已干过，或没有站位：直接 DONE
        phase = settled || spot == null ? Phase.DONE : Phase.WALK;
    }

    @Override
    public void stop() {
        Swarm swarm = SwarmManager.get(mob);
        // Only an action that has started needs cleanup. An interrupted action is still recorded
        // as done, so a restart with the same swarm and spot will not run it again.
        if (action != null) {
            // 被打断：通知动作中止
            if (mob.level() instanceof ServerLevel level) {
                action.stop(level, false);
            }
            action = null;
            if (swarm != null) {
                swarm.noteSpreadFinished(mob);
            }
            rememberDone(swarm);
        }
        phase = Phase.WALK;
    }

    @Override
    public void tick() {
        Swarm swarm = SwarmManager.get(mob);
        if (swarm == null || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        switch (phase) {
            case WALK -> tickWalk(swarm, level);
            case ACT -> tickAct(swarm, level);
            // 干完后原地站着，继续占住这个 goal
            case DONE -> standStill();
        }
    }

    private void tickWalk(Swarm swarm, ServerLevel level) {
        BlockPos spot = swarm.spreadSpot(mob);
        if (spot == null) {
            phase = Phase.DONE;
            return;
        }
        Vec3 to = Vec3.atBottomCenterOf(spot);
        boolean arrived = SwarmGoals.horizontalSq(mob.position(), to) <= ARRIVE * ARRIVE;
        // Example: after 201 ticks of walking, the action starts from wherever the mob stands,
        // even far from the spot.
        if (arrived || ++walkTicks > WALK_GIVE_UP_TICKS) {
            Action picked = actions.get();
            // 没有动作或要跳过：记为完成
            if (picked == null || picked.shouldSkip()) {
                rememberDone(swarm);
                phase = Phase.DONE;
                return;
            }
            if (!picked.canStart()) {
                // 还不能开始：下一刻再试
                return;
            }
            action = picked;
            picked.start(level);
            swarm.noteSpreadStarted(mob);
            phase = Phase.ACT;
            return;
        }
        // Any navigation path is stopped first so it does not override the wanted position set
        // through move control.
        PathNavigation navigation = mob.getNavigation();
        if (!navigation.isDone()) {
            navigation.stop();
        }
        mob.getMoveControl().setWantedPosition(to.x, to.y, to.z, SPEED);
        // 撞墙时自己补跳
        if (mob.horizontalCollision && mob.onGround()) {
            mob.getJumpControl().jump();
        }
    }

    private void tickAct(Swarm swarm, ServerLevel level) {
        Action current = action;
        // With no action in hand there is nothing to run, so the member settles into DONE.
        if (current == null) {
            phase = Phase.DONE;
            return;
        }
        current.tick(level);
        if (current.isFinished()) {
            // Finishing calls stop with true, tells the swarm, and records the swarm and spot
            // before switching to DONE.
            current.stop(level, true);
            action = null;
            swarm.noteSpreadFinished(mob);
            rememberDone(swarm);
            phase = Phase.DONE;
        }
    }

    private void standStill() {
        PathNavigation navigation = mob.getNavigation();
        if (!navigation.isDone()) {
            navigation.stop();
        }
    }

    /**
     * Reads the spot at call time. With no current spot, doneSpot becomes null, and start never
     * treats that as settled because it requires a non-null spot.
     */
    private void rememberDone(@Nullable Swarm swarm) {
        if (swarm == null) {
            return;
        }
        doneSwarm = swarm.id();
        doneSpot = swarm.spreadSpot(mob);
    }
}
