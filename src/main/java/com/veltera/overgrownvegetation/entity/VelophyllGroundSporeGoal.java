package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Velophyll's ground spread ({@link VelophyllEntity}). The Velophyll descends onto open ground,
 * releases invader spores via {@link InvaderSporeField}, crawls to a nearby spot and repeats until
 * {@code velophyllGroundMaxTicks} have passed; then it takes off again.
 *
 * <p>
 * A lone Velophyll starts this after {@code velophyllQuietTicks} without a player nearby; a swarm
 * member starts it while its swarm is spreading, once per spread episode.
 * </p>
 */
public class VelophyllGroundSporeGoal extends Goal {

	/** Height above the ground below at which the descending body counts as landed. */
	private static final double LANDED_HEIGHT = 1.2;

	/** Ticks to give up descending if something prevents landing. */
	private static final int DESCEND_TIMEOUT = 400;

	/** Horizontal distance (blocks) of the approach point ahead of the Velophyll. */
	private static final double APPROACH_LEAD = 18.0;

	/**
	 * Largest height difference between the motion-blocking surface and the no-leaves surface at which
	 * a column still counts as open ground rather than canopy.
	 */
	private static final int OPEN_GROUND_TOLERANCE = 3;

	/** Blocks of clearance to keep above a canopy (see {@link #aimAtApproach}). */
	private static final int LEVEL_OFF_CLEARANCE = 6;

	/** Distance (blocks) of a crawl waypoint from the current position. */
	private static final double CRAWL_STEP = 6.0;

	/** Ticks allowed for one crawl move before spreading again. */
	private static final int CRAWL_TIMEOUT = 160;

	private static final int PARTICLE_INTERVAL = 4;
	private static final int INFECT_INTERVAL = 20;

	private final VelophyllEntity mob;
	private int groundTicks;
	private int descendTicks;
	private int crawlTicks;
	private InvaderSporeField field;
	/** Currently walking between spore spots rather than scattering in one. */
	private boolean crawling;
	/** True while this run was started for a swarm spread. */
	private boolean swarmSpread;
	private boolean reportedFinished;
	/**
	 * True once this Velophyll has spread in the current swarm spread episode. Cleared when the swarm
	 * stops spreading so the next episode can happen.
	 */
	private boolean spreadDone;

	public VelophyllGroundSporeGoal(VelophyllEntity mob) {
		this.mob = mob;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
	}

	@Override
	public boolean canUse() {
		if (mob.hasAttackTarget())
			return false;
		if (mob.isInWater())
			return false;
		Swarm s = SwarmManager.get(mob);
		if (s != null) {
			if (!s.isSpreading()) {
				spreadDone = false;
				return false;
			}
			return !spreadDone;
		}
		// Having no swarm also clears spreadDone, so joining a new swarm allows a spread at once.
		spreadDone = false;
		// A lone Velophyll descends after a long quiet spell.
		int quiet = OvergrownVegetationConfig.COMMON.velophyllQuietTicks.get();
		return mob.getPlayerFreeTicks() >= quiet;
	}

	@Override
	public boolean canContinueToUse() {
		if (mob.hasAttackTarget())
			return false;
		if (mob.isInWater())
			return false;
		Swarm s = SwarmManager.get(mob);
		// A run keeps the kind it started with: a swarm run ends when its swarm stops spreading or
		// is gone, and a lone run ends as soon as the Velophyll joins a swarm.
		if (swarmSpread) {
			if (s == null || !s.isSpreading())
				return false;
		} else {
			if (s != null)
				return false;
		}
		// Only the descent is capped by DESCEND_TIMEOUT. After landing, the limit is groundTicks
		// against the configured maximum.
		if (!mob.isGrounded()) {
			return descendTicks < DESCEND_TIMEOUT;
		}
		return groundTicks < OvergrownVegetationConfig.COMMON.velophyllGroundMaxTicks.get();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void start() {
		groundTicks = 0;
		descendTicks = 0;
		crawlTicks = 0;
		field = null;
		crawling = false;
		var s = SwarmManager.get(mob);
		// Decided once per run; canContinueToUse ends the run rather than switching its kind.
		swarmSpread = s != null && s.isSpreading();
		reportedFinished = false;
		if (swarmSpread) {
			s.noteSpreadStarted(mob);
		}
		mob.setActionState(0);
		aimAtApproach();
	}

	/**
	 * Sets the move target to a point {@link #APPROACH_LEAD} blocks ahead along the Velophyll's heading,
	 * or, during a swarm spread, towards the swarm's spread spot. Over a canopy the target is raised
	 * {@link #LEVEL_OFF_CLEARANCE} blocks above the leaves; otherwise it sits just above the ground.
	 */
	private void aimAtApproach() {
		// Yaw 0 faces +Z, so adding 90 degrees gives the forward direction: at yaw 0, cos is 0 and
		// sin is 1, so the point is (x, z + 18).
		float rad = (mob.getYRot() + 90) * Mth.DEG_TO_RAD;
		double ax = mob.getX() + Mth.cos(rad) * APPROACH_LEAD;
		double az = mob.getZ() + Mth.sin(rad) * APPROACH_LEAD;
		var swarm = swarmSpread ? SwarmManager.get(mob) : null;
		BlockPos target = swarm != null ? swarm.spreadSpot(mob) : null;
		if (target == null && swarm != null) {
			target = swarm.spreadCentre();
		}
		if (target != null) {
			double dx = target.getX() + 0.5 - mob.getX();
			double dz = target.getZ() + 0.5 - mob.getZ();
			double d = Math.sqrt(dx * dx + dz * dz);
			// A far target is approached at most APPROACH_LEAD blocks at a time: a spot 30 blocks
			// east puts the aim 18 blocks east.
			if (d > APPROACH_LEAD) {
				ax = mob.getX() + dx / d * APPROACH_LEAD;
				az = mob.getZ() + dz / d * APPROACH_LEAD;
			} else if (!isOpenAt(Mth.floor(ax), Mth.floor(az))) {
				// The target is close and the point ahead lies under a canopy: aim at the target itself.
				ax = target.getX() + 0.5;
				az = target.getZ() + 0.5;
			}
		}
		int tx = Mth.floor(ax), tz = Mth.floor(az);
		int noLeaves = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
		int canopy = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING, tx, tz);
		// Leaves top at 80 and ground at 70 differ by 10, which is more than 3, so the aim is y
		// 86, above the canopy, not into it.
		if (canopy - noLeaves > OPEN_GROUND_TOLERANCE) {
			mob.setMoveTargetPoint(new Vec3(ax, canopy + LEVEL_OFF_CLEARANCE, az));
		} else {
			mob.setMoveTargetPoint(new Vec3(ax, noLeaves + 0.5, az));
		}
	}

	/** Whether the column at {@code x, z} is open ground rather than covered by a canopy. */
	private boolean isOpenAt(int x, int z) {
		int noLeaves = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		int canopy = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
		return canopy - noLeaves <= OPEN_GROUND_TOLERANCE;
	}

	/**
	 * @return true if the column at {@code x, z} is open ground rather than covered by a canopy.
	 *         Columns in chunks that are not loaded read false.
	 */
	public static boolean isOpenGround(ServerLevel world, int x, int z) {
		// getChunkNow never loads a chunk. The shifts give chunk and local coordinates for
		// negative x too: x = -1 is chunk -1, local 15.
		var chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
		if (chunk == null)
			return false;
		int lx = x & 15, lz = z & 15;
		int motionBlocking = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz);
		int noLeaves = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
		return motionBlocking - noLeaves <= OPEN_GROUND_TOLERANCE;
	}

	@Override
	public void stop() {
		field = null;
		if (swarmSpread) {
			var s = SwarmManager.get(mob);
			// tickSpore may already have reported after the first finished field, so the swarm is
			// told at most once per run.
			if (s != null && !reportedFinished) {
				s.noteSpreadFinished(mob);
			}
			reportedFinished = true;
			// Blocks another start in the same episode; canUse clears it once the swarm stops
			// spreading.
			spreadDone = true;
			swarmSpread = false;
		}
		// Resume flying.
		if (mob.isGrounded()) {
			mob.setGrounded(false);
			mob.beginTakeoff();
		} else if (mob.getActionState() != 6) {
			mob.setActionState(0);
		}
		mob.getNavigation().stop();
		// A lone Velophyll must wait a full quiet spell again before the next descent.
		mob.resetPlayerFreeTicks();
	}

	@Override
	public void tick() {
		if (!mob.isGrounded()) {
			tickDescend();
			return;
		}
		// Crawling counts towards the ground limit, so velophyllGroundMaxTicks covers spore time
		// and walking together.
		groundTicks++;
		if (crawling) {
			tickCrawl();
		} else {
			tickSpore();
		}
	}

	// ---- descending ----

	private void tickDescend() {
		descendTicks++;
		// Re-aims every 10 ticks so the target follows a changed heading or swarm spot.
		if (descendTicks % 10 == 0)
			aimAtApproach();
		// Land once the body is close enough above the ground below it.
		var ground = groundBelow();
		// Either check lands it, whichever comes first: within 1.2 blocks of the heightmap top, or
		// touching ground.
		if (mob.getY() - ground.getY() <= LANDED_HEIGHT || mob.onGround()) {
			land();
		}
	}

	/** The top of the no-leaves heightmap at the Velophyll's column. */
	private BlockPos groundBelow() {
		return mob.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mob.blockPosition());
	}

	private void land() {
		mob.setGrounded(true);
		mob.setActionState(4);
		beginSpore();
	}

	/** Starts a new {@link InvaderSporeField} around the current position. */
	private void beginSpore() {
		crawling = false;
		field = new InvaderSporeField(
				mob.blockPosition(),
				OvergrownVegetationConfig.COMMON.velophyllCorruptionRadius.get(),
				InvaderSporeField.defaultInterval(),
				mob.getRandom());
		mob.getNavigation().stop();
		mob.setActionState(5);
		if (mob.level() instanceof ServerLevel sl) {
			sl.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.SCULK_CATALYST_BLOOM,
					SoundSource.HOSTILE, 0.8F, 1.1F);
		}
	}

	// ---- spore ----

	private void tickSpore() {
		mob.getNavigation().stop();
		mob.setZza(0);
		mob.setXxa(0);
		if (!(mob.level() instanceof ServerLevel sl))
			return;
		// At 20 ticks a second, particles appear 5 times a second and infection runs once a
		// second. groundTicks is already 1 on the first ground tick, so particles first show on
		// tick 4.
		if (groundTicks % PARTICLE_INTERVAL == 0) {
			scatterParticles(sl);
		}
		if (groundTicks % INFECT_INTERVAL == 0) {
			infectNearby();
		}
		if (field != null) {
			field.spread(sl, mob.blockPosition());
			// The field is done: crawl to the next spot.
			if (field.isFinished()) {
				// Only the first finished field is reported. Later spots keep spreading, but the
				// swarm has already counted this member.
				if (swarmSpread && !reportedFinished) {
					var s = SwarmManager.get(mob);
					if (s != null)
						s.noteSpreadFinished(mob);
					reportedFinished = true;
				}
				beginCrawl();
			}
		}
	}

	// ---- crawl between spots ----

	/** Walks to a waypoint {@link #CRAWL_STEP} blocks away in a random direction. */
	private void beginCrawl() {
		crawling = true;
		crawlTicks = 0;
		field = null;
		mob.setActionState(3);
		double angle = mob.getRandom().nextDouble() * Math.PI * 2.0;
		double tx = mob.getX() + Math.cos(angle) * CRAWL_STEP;
		double tz = mob.getZ() + Math.sin(angle) * CRAWL_STEP;
		// The waypoint is snapped to the no-leaves surface so the crawl heads for the ground under
		// any leaves.
		BlockPos pos = mob.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				BlockPos.containing(tx, mob.getY(), tz));
		mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 1.0);
	}

	/** Starts spreading again once the waypoint is reached or the crawl times out. */
	private void tickCrawl() {
		crawlTicks++;
		// A waypoint with no path reads as done at once, so spreading resumes in place.
		if (mob.getNavigation().isDone() || crawlTicks >= CRAWL_TIMEOUT) {
			beginSpore();
		}
	}

	// ---- shared spore effects ----

	private void scatterParticles(ServerLevel sl) {
		double x = mob.getX(), y = mob.getY() + 0.3, z = mob.getZ();
		sl.sendParticles(ModParticles.FINE_SPORE.get(), x, y, z, 30, 1.4, 0.25, 1.4, 0.01);
		sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, x, y, z, 5, 1.8, 0.4, 1.8, 0.0);
	}

	private void infectNearby() {
		double radius = OvergrownVegetationConfig.COMMON.invaderSporeInfectRadius.get();
		// A non-positive radius turns infection off.
		if (radius <= 0)
			return;
		AABB box = mob.getBoundingBox().inflate(radius);
		for (LivingEntity living : mob.level().getEntitiesOfClass(LivingEntity.class, box)) {
			if (AbstractOvergrownInvaderEntity.isSporeVictim(mob, living)) {
				SporeInfectionEffects.infect(living, 0);
			}
		}
	}
}
