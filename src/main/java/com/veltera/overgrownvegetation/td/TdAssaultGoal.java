package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.goal.SwarmAttacker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Drives a TD mob against the live siege target: strike it when in reach,
 * otherwise walk toward it, and when progress stalls try a bridge crossing or
 * dig through the wall cells in the way.
 */
public final class TdAssaultGoal extends Goal {

	/**
	 * Lower runs first in the goal selector; TdBridgeGoal at 2 outranks this goal, and both claim
	 * MOVE and LOOK.
	 */
	public static final int PRIORITY = 5;

	private static final double SPEED = 1.0;
	private static final int REPATH_TICKS = 60;

	/** Maximum length of one detour waypoint leg. */
	private static final double WAYPOINT_STEP = 24.0;

	/** Heading offsets (degrees) tried in order as {@link #stalls} grows. */
	private static final float[] DETOURS = {0.0F, 45.0F, -45.0F, 90.0F, -90.0F};

	/** Ticks between strikes on the target or a wall cell. */
	static final int STRIKE_INTERVAL_TICKS = 20;

	private final PathfinderMob mob;

	private int repathAt;
	private int strikeCooldown;

	private double lastDistance = Double.MAX_VALUE;
	private int stalls;
	private final List<BlockPos> dig = new ArrayList<>();
	private int digReachTicks;
	private int digCooldown;

	/** Tick the goal last stopped at, so a brief stop/start doesn't reset the
	 * goal's stall and dig state. */
	private int stoppedAt = Integer.MIN_VALUE / 2;
	private static final int RESUME_TICKS = 200;

	public TdAssaultGoal(PathfinderMob mob) {
		this.mob = mob;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	/** Adds the goal unless the mob already has one. */
	public static void install(PathfinderMob mob) {
		// Repeated installs add no second copy.
		for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
			if (wrapped.getGoal() instanceof TdAssaultGoal) {
				return;
			}
		}
		mob.goalSelector.addGoal(PRIORITY, new TdAssaultGoal(mob));
	}

	@Override
	public boolean canUse() {
		return target() != null;
	}

	@Override
	public boolean canContinueToUse() {
		return target() != null;
	}

	/** The live siege target this mob belongs to, or null while the mob has a
	 * living entity target, is in a swarm, or no matching siege is live. */
	@Nullable
	private BlockPos target() {
		LivingEntity target = this.mob.getTarget();
		// A living entity target hands the mob to other goals.
		if (target != null && target.isAlive()) {
			return null;
		}
		// mobs working a swarm objective are left to the swarm
		if (OvAttach.getExistingData(this.mob, ModAttachments.SWARM)
				.map(membership -> !membership.isNone())
				.orElse(false)) {
			return null;
		}
		if (!(this.mob.level() instanceof ServerLevel level)) {
			return null;
		}
		String eventId = TdEvents.activeEventId(level);
		BlockPos target2 = TdEvents.activeTarget(level);
		if (eventId == null || target2 == null || !TdEvents.isSiegeLive(level, target2)) {
			return null;
		}
		// only mobs spawned for this event take part
		if (!EventMobs.has(this.mob, EventMobs.Kind.TD, eventId)) {
			return null;
		}
		return target2;
	}

	@Override
	public void start() {
		this.repathAt = 0;
		// Staggers the first strike by entity id so mobs starting together don't all hit on the
		// same tick. floorMod keeps negative ids in 0..19. Because of the pre-decrement, 0 and 1
		// both strike on the first tick in reach; id 45 gives 5, so the strike lands on the fifth
		// tick.
		this.strikeCooldown =
				Math.floorMod(this.mob.getId(), STRIKE_INTERVAL_TICKS);
		// stoppedAt starts at MIN_VALUE / 2, so the first start always counts as fresh. Halving
		// keeps the subtraction from overflowing.
		if (this.mob.f_19797_ - this.stoppedAt > RESUME_TICKS) {
			// long gap = a fresh engagement; a brief preemption keeps its stall memory
			this.lastDistance = Double.MAX_VALUE;
			this.stalls = 0;
			this.dig.clear();
		}
	}

	@Override
	public void stop() {
		this.mob.getNavigation().stop();
		this.stoppedAt = this.mob.f_19797_;
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		BlockPos target = target();
		if (target == null) {
			return;
		}
		Vec3 center = Vec3.atCenterOf(target);
		double toX = center.x - this.mob.getX();
		double toZ = center.z - this.mob.getZ();
		double distance = Math.sqrt(toX * toX + toZ * toZ);
		boolean reach = Swarm.canReachBlock(this.mob, target);
		if (reach || distance <= 12.0) {
			this.mob.getLookControl().setLookAt(center.x, center.y, center.z, 30.0F, 30.0F);
		}
		if (reach) {
			// Halts the path so the mob holds position while striking.
			if (!this.mob.getNavigation().isDone()) {
				this.mob.getNavigation().stop();
			}
			if (--this.strikeCooldown > 0) {
				return;
			}
			this.strikeCooldown = STRIKE_INTERVAL_TICKS;
			if (TdSiege.strikeIndividual(this.mob, target)) {
				this.mob.swing(InteractionHand.MAIN_HAND);
				if (this.mob instanceof SwarmAttacker swarmAttacker) {
					swarmAttacker.playAttackAnimation();
				}
			}
			return;
		}

		// an active dig job owns movement until its cells are gone or unreachable
		if (tickDig()) {
			return;
		}

		if (this.mob.f_19797_ >= this.repathAt) {
			// Repaths every 60 to 79 ticks, spread by entity id so mobs don't all path on one
			// tick.
			this.repathAt = this.mob.f_19797_ + REPATH_TICKS + Math.floorMod(this.mob.getId(), 20);
			// Progress means at least 2 blocks horizontally closer than at the last repath. With
			// lastDistance at MAX_VALUE, MAX_VALUE - 2.0 rounds back to MAX_VALUE, so the first
			// repath always counts as progress.
			boolean progressed = distance <= this.lastDistance - 2.0;
			this.stalls = progressed ? 0 : this.stalls + 1;
			this.lastDistance = distance;
			// Every stalled repath tries a bridge first, then a dig. Only when neither applies
			// does it fall through to a detour waypoint.
			if (this.stalls > 0) {
				// no progress since the last repath: try a bridge, then a dig
				boolean crossing = crossBridge(target);
				if (crossing) {
					return;
				}
				if (startDig(target)) {
					return;
				}
			}
			Vec3 dest = destination(center, target, toX, toZ, distance);
			this.mob.getNavigation().moveTo(dest.x, dest.y, dest.z, SPEED);
		}
	}

	/**
	 * Steers toward a bridge crossing: to the landing of a ready bridge, or to
	 * the build start of one not yet ready (holding still once there).
	 *
	 * @return true when this tick was spent on the bridge route.
	 */
	private boolean crossBridge(BlockPos target) {
		if (!(this.mob.level() instanceof ServerLevel level)) {
			return false;
		}
		TdBridges.Crossing crossing = TdBridges.crossingFor(level, this.mob, target, level.getGameTime());
		if (crossing == null) {
			return false;
		}
		Vec3 dest = Vec3.atBottomCenterOf(
				crossing.ready() ? crossing.landing() : crossing.start());
		if (!crossing.ready() && this.mob.distanceToSqr(dest) <= 9.0) {
			// at the build start: wait for the bridge
			this.mob.getNavigation().stop();
		} else {
			this.mob.getNavigation().moveTo(dest.x, dest.y, dest.z, SPEED);
		}
		return true;
	}

	/** Starts a dig job on the wall cells between the mob and the target.
	 *
	 * @return true when a dig job was started.
	 */
	private boolean startDig(BlockPos target) {
		TdSiege.Hole hole = TdSiege.digHole(this.mob, target);
		if (hole == null || hole.cells().isEmpty()) {
			return false;
		}
		this.dig.clear();
		this.dig.addAll(hole.cells());
		this.digReachTicks = 0;
		this.mob.getNavigation().stop();
		return true;
	}

	/** @return true while the dig job owns this tick. */
	private boolean tickDig() {
		if (this.dig.isEmpty()) {
			return false;
		}
		// Cells that are no longer wall, whether struck by this or another mob, drop out. Once
		// empty, the stall state resets so the next tick repaths at once from a fresh baseline.
		this.dig.removeIf(cell -> !TdSiege.isWall(this.mob, cell));
		if (this.dig.isEmpty()) {
			this.repathAt = 0;
			this.stalls = 0;
			this.lastDistance = Double.MAX_VALUE;
			return false;
		}
		// prefer a cell in reach, otherwise the nearest one
		BlockPos cell = null;
		boolean reachable = false;
		double best = Double.MAX_VALUE;
		for (BlockPos each : this.dig) {
			boolean can = Swarm.canReachBlock(this.mob, each);
			double d = this.mob.distanceToSqr(Vec3.atCenterOf(each));
			// A reachable cell always beats an unreachable one. Among equals the nearer wins; &&
			// binds tighter than ||.
			if (can && !reachable || can == reachable && d < best) {
				cell = each;
				reachable = can;
				best = d;
			}
		}
		Vec3 face = Vec3.atCenterOf(cell);
		this.mob.getLookControl().setLookAt(face.x, face.y, face.z, 30.0F, 30.0F);
		if (!reachable) {
			// Counts only consecutive ticks with no reachable cell, since it resets once one is in
			// reach. After 100 such ticks the job is dropped.
			if (++this.digReachTicks > DIG_REACH_TIMEOUT) {
				// nothing reachable for too long: abandon the dig job
				this.dig.clear();
				return false;
			}
			// close by, push straight at the cell; farther away, navigate to it
			double toX = face.x - this.mob.getX();
			double toZ = face.z - this.mob.getZ();
			if (toX * toX + toZ * toZ <= DIG_STEER_DISTANCE * DIG_STEER_DISTANCE) {
				if (!this.mob.getNavigation().isDone()) {
					this.mob.getNavigation().stop();
				}
				this.mob.getMoveControl().setWantedPosition(face.x, this.mob.getY(), face.z, SPEED);
			} else if (this.mob.getNavigation().isDone() || this.digReachTicks % STRIKE_INTERVAL_TICKS == 0) {
				this.mob.getNavigation().moveTo(face.x, cell.getY(), face.z, SPEED);
			}
			return true;
		}
		this.digReachTicks = 0;
		if (!this.mob.getNavigation().isDone()) {
			this.mob.getNavigation().stop();
		}
		// digCooldown is never reset by start or startDig, so it carries across jobs.
		if (--this.digCooldown > 0) {
			return true;
		}
		this.digCooldown = STRIKE_INTERVAL_TICKS;
		TdSiege.WallStrike struck = TdSiege.strikeWall(this.mob, cell);
		if (struck != TdSiege.WallStrike.INVALID) {
			this.mob.swing(InteractionHand.MAIN_HAND);
			if (this.mob instanceof SwarmAttacker swarmAttacker) {
				swarmAttacker.playAttackAnimation();
			}
		}
		// a merely damaged cell stays in the job to be struck again
		if (struck != TdSiege.WallStrike.DAMAGED) {
			this.dig.remove(cell);
		}
		return true;
	}

	/**
	 * Where to send the mob. With no detour and the target within one waypoint
	 * step, straight at the target; otherwise a waypoint along the heading
	 * rotated by the current detour, moved onto dry ground via
	 * {@link TreeCanopyGroundFinder}.
	 */
	private Vec3 destination(Vec3 center, BlockPos target, double toX, double toZ, double distance) {
		// stalls 1..4 give 45, -45, 90, -90 degrees. stalls 5 wraps to 0, which can allow a direct
		// leg again, and stalls 6 restarts at 45.
		float detour = this.stalls <= 0 ? 0.0F : DETOURS[this.stalls % DETOURS.length];
		boolean directLeg =
				detour == 0.0F && distance <= WAYPOINT_STEP;
		if (directLeg) {
			return new Vec3(center.x, target.getY(), center.z);
		}
		// Guards the division below when the mob stands on the target's centre column.
		if (distance < 0.001) {
			return new Vec3(center.x, target.getY(), center.z);
		}
		double angle = Math.toRadians(detour);
		double heading = toX / distance;
		double side = toZ / distance;
		// Rotates the unit heading by the detour angle. For example, (1, 0) at 45 degrees becomes
		// about (0.707, 0.707).
		double rotatedHeading = heading * Math.cos(angle) - side * Math.sin(angle);
		double rotatedSide = heading * Math.sin(angle) + side * Math.cos(angle);
		// Leg length is clamped to 8..24. Distance 5 gives 8, overshooting the target; distance 40
		// gives 24.
		double step = Math.min(WAYPOINT_STEP, Math.max(distance, 8.0));
		double waypointX = this.mob.getX() + rotatedHeading * step;
		double waypointZ = this.mob.getZ() + rotatedSide * step;
		double waypointY = this.mob.getY();
		if (this.mob.level() instanceof ServerLevel level) {
			BlockPos drySurface = TreeCanopyGroundFinder.findDrySurfaceToward(
					level, Mth.floor(waypointX), Mth.floor(waypointZ),
					this.mob.getX(), this.mob.getZ(), 8);
			if (drySurface != null) {
				// X and Z are replaced only when the finder moved the column, which keeps the
				// fractional waypoint otherwise. Y always comes from the finder.
				if (drySurface.getX() != Mth.floor(waypointX) || drySurface.getZ() != Mth.floor(waypointZ)) {
					// the finder moved the waypoint: aim at the block it found
					waypointX = drySurface.getX() + 0.5;
					waypointZ = drySurface.getZ() + 0.5;
				}
				waypointY = drySurface.getY();
			}
		}
		return new Vec3(waypointX, waypointY, waypointZ);
	}

	/** Horizontal distance within which the mob steers directly at a dig cell
	 * instead of navigating. */
	private static final double DIG_STEER_DISTANCE = 5.0;
	/** Ticks without any reachable dig cell before the dig job is abandoned. */
	private static final int DIG_REACH_TIMEOUT = 100;

	/** Read-only movement-state summary. */
	public String debugState() {
		return "stalls=" + this.stalls
				+ " dig=" + this.dig
				+ " repathAt=" + this.repathAt
				+ " reachTicks=" + this.digReachTicks;
	}

	/** The per-strike amount: the mob's attack damage, scaled through
	 * {@link WorldDifficultyData#scaleEnemyStrike}. */
	static float strikeAmount(Mob mob) {
		// A mob without an attack damage attribute strikes with base 0 before scaling.
		float base = mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
				? (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0F;
		return WorldDifficultyData.scaleEnemyStrike(mob, base);
	}
}
