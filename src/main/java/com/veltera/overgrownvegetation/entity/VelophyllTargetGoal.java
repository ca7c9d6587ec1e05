package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.effect.SporeInfectionDetection;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.function.BiPredicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Targeting for {@link VelophyllEntity}. A target is accepted only if it is airborne high enough
 * above the surface ({@link #isAirborne}) or close enough below the surface to be bombed
 * ({@link #isBombable}). Swarm members do not use this goal.
 */
public class VelophyllTargetGoal extends OvergrownLandTargetGoal {

	public VelophyllTargetGoal(Mob velophyll, BiPredicate<LivingEntity, LivingEntity> canAttack) {
		// A target needs both the caller's predicate and the airborne-or-bombable test.
		super(velophyll, (attacker, target)
				-> canAttack.test(attacker, target) && isAttackable(attacker, target));
	}

	@Override
	public boolean canUse() {
		if (SwarmMember.isInSwarm(mob))
			return false;
		return super.canUse();
	}

	@Override
	public boolean canContinueToUse() {
		if (SwarmMember.isInSwarm(mob))
			return false;
		if (!super.canContinueToUse())
			return false;
		LivingEntity target = mob.getTarget();
		// Re-check attackability every pass so an unreachable target is dropped.
		return target == null || isAttackable(mob, target);
	}

	@Override
	public void stop() {
		// Swarm members keep their current target; only the goal's own target is cleared.
		if (SwarmMember.isInSwarm(mob)) {
			// Skipping super.stop leaves mob.getTarget() in place.
			targetMob = null;
			return;
		}
		super.stop();
	}

	@Override
	protected AABB getTargetSearchArea(double range) {
		// Search a cube of follow range plus the spore-infection detection bonus in every direction.
		final double horizontal = this.mob.getAttributeValue(Attributes.FOLLOW_RANGE) + SporeInfectionDetection.maxBonus();
		// The range argument is ignored. The vertical size equals the horizontal one, so targets
		// high above or far below are found too.
		return this.mob.getBoundingBox().inflate(horizontal, horizontal, horizontal);
	}

	/**
	 * @return true iff {@code target} is not airborne and lies at most {@code velophyllMaxTargetDepth}
	 *         blocks below the surface of its column.
	 */
	public static boolean isBombable(LivingEntity attacker, LivingEntity target) {
		// Airborne targets are excluded here, so a target is bombable or airborne, never both.
		if (isAirborne(attacker, target))
			return false;
		int surfaceY = surfaceY(attacker, target);
		// With the surface at 70 and the target at y 64, the depth is 6, accepted if
		// velophyllMaxTargetDepth is at least 6. A target above the surface gives a negative depth
		// and always passes.
		return surfaceY - target.getY() <= OvergrownVegetationConfig.COMMON.velophyllMaxTargetDepth.get();
	}

	/**
	 * @return true iff {@code target} is neither on the ground nor in water and is at least
	 *         {@code velophyllBiteMinAltitude} blocks above the surface of its column.
	 */
	public static boolean isAirborne(LivingEntity attacker, LivingEntity target) {
		if (target.onGround() || target.isInWater()) {
			return false;
		}
		int surfaceY = surfaceY(attacker, target);
		// With the surface at 64 and a minimum altitude of 8, the target must be at y 72 or
		// higher.
		return target.getY() - surfaceY >= OvergrownVegetationConfig.COMMON.velophyllBiteMinAltitude.get();
	}

	/** @return true iff {@code target} is {@link #isAirborne airborne} or {@link #isBombable bombable}. */
	public static boolean isAttackable(LivingEntity attacker, LivingEntity target) {
		return isAirborne(attacker, target) || isBombable(attacker, target);
	}

	/** The height of the no-leaves heightmap at the column under {@code target}. */
	private static int surfaceY(LivingEntity attacker, LivingEntity target) {
		// Leaves are ignored, so a target in a tree canopy is measured from the ground under the
		// leaves.
		return attacker.level().getHeight(
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				Mth.floor(target.getX()),
				Mth.floor(target.getZ()));
	}
}
