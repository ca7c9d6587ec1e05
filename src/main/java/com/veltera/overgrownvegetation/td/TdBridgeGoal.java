package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.swarm.goal.SwarmAttacker;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a bridge builder to its assigned {@link TdBridges.Task}: walk to the
 * task's block and, once in reach, perform the task via {@link TdBridges#act}.
 */
public final class TdBridgeGoal extends Goal {

	public static final int PRIORITY = 2;

	private static final double SPEED = 1.0;
	private static final int REPATH_TICKS = 20;

	private final PathfinderMob mob;

	/** Ticks until the next action attempt. */
	private int cooldown;
	private int repathAt;

	public TdBridgeGoal(PathfinderMob mob) {
		this.mob = mob;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	public static void install(PathfinderMob mob) {
		for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
			if (wrapped.getGoal() instanceof TdBridgeGoal) {
				return;
			}
		}
		mob.goalSelector.addGoal(PRIORITY, new TdBridgeGoal(mob));
	}

	@Override
	public boolean canUse() {
		return TdBridges.isBuilder(this.mob);
	}

	@Override
	public boolean canContinueToUse() {
		// the builder assignment decides when the work ends, not the current task
		return TdBridges.isBuilder(this.mob);
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void start() {
		// Staggers the first action by entity id, in the range 1..10. A value of 1 acts on the
		// first tick in reach.
		this.cooldown = Math.floorMod(this.mob.getId(), 10) + 1;
		this.repathAt = 0;
	}

	@Override
	public void stop() {
		this.mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		if (!(this.mob.level() instanceof ServerLevel level)) {
			return;
		}
		TdBridges.Task task = TdBridges.task(this.mob);
		if (task == null) {
			// With no task the goal stays running but idle, since only the builder assignment ends
			// it.
			return;
		}
		BlockPos target = task.pos();
		Vec3 center = Vec3.atCenterOf(target);
		this.mob.getLookControl().setLookAt(center.x, center.y, center.z, 30.0F, 30.0F);

		if (TdBridges.canReach(this.mob, target)) {
			if (!this.mob.getNavigation().isDone()) {
				this.mob.getNavigation().stop();
			}
			if (--this.cooldown > 0) {
				return;
			}
			// Builders act every 10 ticks, twice as often as the assault strike interval of 20.
			this.cooldown = 10;
			if (TdBridges.act(level, this.mob, task)) {
				this.mob.swing(InteractionHand.MAIN_HAND);
				if (this.mob instanceof SwarmAttacker swarmAttacker) {
					swarmAttacker.playAttackAnimation();
				}
			}
			return;
		}
		double toX = center.x - this.mob.getX();
		double toZ = center.z - this.mob.getZ();
		// Steering applies within 3 blocks horizontally and 3 vertically. Beyond that it
		// pathfinds, at most every 20 ticks.
		if (toX * toX + toZ * toZ <= STEER_DISTANCE * STEER_DISTANCE
				&& Math.abs(center.y - this.mob.getY()) <= 3.0) {
			// close by: steer straight at the block instead of pathfinding
			if (!this.mob.getNavigation().isDone()) {
				this.mob.getNavigation().stop();
			}
			// Keeps the mob's own height; only X and Z steer.
			this.mob.getMoveControl().setWantedPosition(
					center.x, this.mob.getY(), center.z, SPEED);
		} else if (this.mob.f_19797_ >= this.repathAt) {
			this.repathAt = this.mob.f_19797_ + REPATH_TICKS;
			// Paths one block above the task block.
			this.mob.getNavigation().moveTo(center.x, target.getY() + 1.0, center.z, SPEED);
		}
	}

	/** Horizontal distance below which the mob steers instead of navigating. */
	private static final double STEER_DISTANCE = 3.0;
}
