package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The shielder's charge: after a short wind-up turning toward its target, it runs in a straight
 * line, hurting and knocking back whatever it touches. How the run ends:
 *
 * <ul>
 *   <li><b>a wall</b> at least two blocks tall — a stun, then a cooldown;</li>
 *   <li><b>water</b> underfoot or just ahead, or getting stuck on a low obstacle — the charge
 *       simply ends with a short cooldown;</li>
 *   <li><b>a raised shield</b> facing the charge — the hit is blocked, the shield loses
 *       durability, and after {@value #SHIELD_BLOCKS_TO_STUN} blocks the shielder is stunned;</li>
 *   <li>otherwise the run times out and the long cooldown starts.</li>
 * </ul>
 */
public class ShielderChargeGoal extends Goal {

    // === Tuning ===
    private static final int WINDUP_TICKS = 30;             // ~1.5 s telegraph roar + lock-on
    private static final int CHARGE_MIN_TICKS = 40;         // a charge lasts 40-60 ticks
    private static final int CHARGE_MAX_TICKS = 60;
    private static final int WALL_STUN_TICKS = 60;          // ~3 s stunned after a wall hit
    private static final int SHIELD_STUN_TICKS = 36;        // ~1.8 s stunned after the shield rings
    private static final int COOLDOWN_AFTER_CHARGE = 20 * 20; // full charge spent
    private static final int COOLDOWN_AFTER_STUN = 20 * 20;   // recovered from a stun
    private static final int COOLDOWN_ABORTED = 3 * 20;     // charge cut short — short retry
    private static final double MIN_TRIGGER_DISTANCE = 3.0;
    private static final double MAX_TRIGGER_DISTANCE = 24.0;
    private static final double CHARGE_SPEED = 0.46;        // blocks/tick
    private static final float TOUCH_DAMAGE = 3.0f;
    private static final double CHARGE_HIT_KNOCKBACK = 0.4;
    private static final double SHIELD_BLOCK_KNOCKBACK = 0.35;
    /** Shield blocks that stun the shielder. */
    private static final int SHIELD_BLOCKS_TO_STUN = 10;
    private static final int SHIELD_DURABILITY_COST = 5;

    private final OvergrownShielderEntity mob;
    private int windupLeft;
    private int chargeLeft;
    private int stunLeft;               // counts down only while stunned
    private double dirX;
    private double dirZ;
    private int nextChargeTime;         // cooldown gate for the next charge
    private double lastX;               // stuck detection
    private double lastZ;
    private int stuckTicks;

    public ShielderChargeGoal(OvergrownShielderEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // The cooldown is measured against the mob's own tickCount; nextChargeTime starts at 0, so
        // the first charge is gated only by the other checks.
        if (mob.isBusy() || mob.f_19797_ < nextChargeTime) return false;
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive()) return false;
        // A mortar volley is owed and the launcher is ready: leave the turn to it.
        if (mob.shouldMortarNext() && mob.canMortarNow()) return false;
        // Never start a run from water or while falling.
        if (mob.isInWater() || mob.f_19789_ > 0.6f) return false;
        // Distance is centre to centre, so a target closer than 3 blocks or farther than 24 never
        // triggers a charge.
        double dist = mob.distanceTo(t);
        return dist >= MIN_TRIGGER_DISTANCE && dist <= MAX_TRIGGER_DISTANCE && mob.hasLineOfSight(t);
    }

    @Override
    public boolean canContinueToUse() {
        // The goal keeps running while the mob is busy; every way out of a run goes through
        // endToIdle, which sets action state 0.
        return mob.isAlive() && mob.isBusy();
    }

    @Override
    public void start() {
        windupLeft = WINDUP_TICKS;
        chargeLeft = 0;
        stunLeft = 0;
        // Action state 1 is the wind-up that tick() dispatches on.
        mob.setActionState(1);
        mob.getNavigation().stop();
        mob.playSound(SoundEvents.RAVAGER_ROAR, 1.2f, 0.6f);
        // After a charge, the next attack is owed to the mortar.
        mob.setMortarNext(true);
    }

    @Override
    public void stop() {
        if (mob.getActionState() != 0) {
            mob.setActionState(0);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Action states: 1 wind-up, 2 charging, 3 stunned.
        switch (mob.getActionState()) {
            case 1 -> tickWindup();
            case 2 -> tickCharge();
            case 3 -> tickStun();
            default -> {
            }
        }
    }

    private void tickWindup() {
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive()) {
            endToIdle(COOLDOWN_ABORTED);
            return;
        }
        // Telegraph: plant, turn the facing toward the mark.
        mob.getNavigation().stop();
        // Horizontal speed is zeroed but vertical is kept, so gravity still acts during the
        // telegraph.
        mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);
        mob.getLookControl().setLookAt(t, 30.0f, 30.0f);
        float yaw = yawTo(t.getX() - mob.getX(), t.getZ() - mob.getZ());
        // Turns at most 12 degrees a tick, so a 180-degree turn needs 15 of the 30 wind-up ticks.
        mob.setYRot(Mth.approachDegrees(mob.getYRot(), yaw, 12.0f));
        mob.f_20883_ = mob.getYRot();

        // Pre-decrement: the lane is chosen on the 30th wind-up tick.
        if (--windupLeft <= 0) {
            Vec3 toward = new Vec3(t.getX() - mob.getX(), 0, t.getZ() - mob.getZ());
            // With the target almost straight above or below, normalising would give a zero
            // vector, so the current facing is used instead.
            if (toward.lengthSqr() < 1.0e-4) {
                Vec3 facing = Vec3.directionFromRotation(0, mob.getYRot());
                toward = new Vec3(facing.x, 0, facing.z);
            }
            // The direction is fixed here; the charge does not steer after the target.
            Vec3 dir = toward.normalize();
            dirX = dir.x;
            dirZ = dir.z;
            // nextInt(21) gives 0..20, so a run lasts 40 to 60 ticks inclusive.
            chargeLeft = CHARGE_MIN_TICKS + mob.getRandom().nextInt(CHARGE_MAX_TICKS - CHARGE_MIN_TICKS + 1);
            // Reset the stuck baseline so progress from an earlier run or from the wind-up is
            // never counted.
            stuckTicks = 0;
            lastX = mob.getX();
            lastZ = mob.getZ();
            mob.setActionState(2);
            mob.playSound(SoundEvents.RAVAGER_ATTACK, 1.1f, 0.8f);
        }
    }

    private void tickCharge() {
        // Water underfoot or just ahead ends the charge: brake and stand down.
        if (mob.isInWater() || waterAhead()) {
            mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.3, 1.0, 0.3));
            endToIdle(COOLDOWN_ABORTED);
            return;
        }
        // Hold the lane.
        float yaw = yawTo(dirX, dirZ);
        mob.setYRot(yaw);
        mob.f_20883_ = yaw;
        mob.f_20885_ = yaw;
        // Velocity is set again every tick so friction cannot slow the run; 0.46 blocks a tick is
        // about 9 blocks a second. Vertical speed is kept so the mob still falls.
        mob.setDeltaMovement(dirX * CHARGE_SPEED, mob.getDeltaMovement().y, dirZ * CHARGE_SPEED);
        mob.hasImpulse = true;

        // Everything touching the hull: a facing shield blocks, anything else takes the hit.
        AABB strip = mob.getBoundingBox().inflate(0.55);
        List<LivingEntity> hit = mob.level().getEntitiesOfClass(LivingEntity.class, strip,
                other -> other != mob && other.isAlive() && !other.isSpectator());
        for (LivingEntity other : hit) {
            if (isBlockingCharge(other)) {
                // One count for every tick a blocker stays in the strip. The count lives on the
                // mob and carries over between charges until a stun ends.
                mob.addShieldBlockedCount();
                // Vanilla knockback pushes away from the given vector, so negating the lane pushes
                // the target forward along the charge.
                other.knockback(SHIELD_BLOCK_KNOCKBACK, -dirX, -dirZ);
                // Marks the velocity change so it is sent to the client.
                other.f_19864_ = true;
                damageBlockingShield(other);
                mob.level().playSound(null, other.blockPosition(), SoundEvents.SHIELD_BLOCK,
                        SoundSource.HOSTILE, 1.0f, 0.75f);
            } else {
                if (other.invulnerableTime > 4) other.invulnerableTime = 4; // lets repeated hits land during the charge
                if (other.hurt(mob.damageSources().mobAttack(mob), TOUCH_DAMAGE)) {
                    other.knockback(CHARGE_HIT_KNOCKBACK, -dirX, -dirZ);
                    other.f_19864_ = true;
                }
            }
        }

        // Count ticks with almost no horizontal progress.
        double prog = Mth.square(mob.getX() - lastX) + Mth.square(mob.getZ() - lastZ);
        stuckTicks = prog < 0.0144 ? stuckTicks + 1 : 0;
        lastX = mob.getX();
        lastZ = mob.getZ();

        // The shield stun is checked before the wall and stuck checks, so it wins when both happen
        // on the same tick.
        if (mob.getShieldBlockedCount() >= SHIELD_BLOCKS_TO_STUN) {
            enterStun(SHIELD_STUN_TICKS);
            return;
        }
        // A wall stun needs two slow ticks, a horizontal collision and a probe that finds a stack
        // at least two blocks tall.
        if (stuckTicks >= 2 && mob.horizontalCollision && hitTallObstacle()) {
            enterStun(WALL_STUN_TICKS);
            return;
        }
        if (stuckTicks >= 8) {
            // Stuck on something low — stand down rather than grind for the full clock.
            endToIdle(COOLDOWN_ABORTED);
            return;
        }
        // The run clock only runs out after every early ending has been checked this tick.
        if (--chargeLeft <= 0) {
            endToIdle(COOLDOWN_AFTER_CHARGE);
        }
    }

    private void tickStun() {
        mob.getNavigation().stop();
        // Recoil fades by 0.6 each tick: 0.35 falls to about 0.027 after five ticks.
        mob.setDeltaMovement(mob.getDeltaMovement().x * 0.6, mob.getDeltaMovement().y,
                mob.getDeltaMovement().z * 0.6);
        if (--stunLeft <= 0) {
            // The block count is cleared after any stun, wall stuns included.
            mob.resetShieldBlockedCount();
            endToIdle(COOLDOWN_AFTER_STUN);
        }
    }

    private void enterStun(int ticks) {
        stunLeft = ticks;
        mob.setActionState(3);
        mob.getNavigation().stop();
        // Recoil backward and upward.
        mob.setDeltaMovement(-dirX * 0.35, 0.22, -dirZ * 0.35);
        mob.hasImpulse = true;
        mob.playSound(SoundEvents.MOSS_BREAK, 1.4f, 0.6f);
        mob.playSound(SoundEvents.IRON_GOLEM_DAMAGE, 1.0f, 0.5f);
        // Particles are only sent from the server level.
        if (mob.level() instanceof ServerLevel serverLevel) {
            double fx = mob.getX() + dirX * (mob.getBbWidth() / 2.0);
            double fz = mob.getZ() + dirZ * (mob.getBbWidth() / 2.0);
            serverLevel.sendParticles(ParticleTypes.POOF, fx, mob.getY() + 1.0, fz, 30, 0.6, 0.5, 0.6, 0.05);
            serverLevel.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, mob.getX(), mob.getY() + 1.4,
                    mob.getZ(), 24, 1.2, 0.8, 1.2, 0.02);
        }
    }

    private void endToIdle(int cooldownTicks) {
        mob.setActionState(0);
        // Both long cooldowns are 400 ticks, which is 20 seconds at 20 ticks a second.
        nextChargeTime = mob.f_19797_ + cooldownTicks;
    }

    /**
     * Probes just past the hull's leading face, counting up to four stacked blocks that block
     * motion from foot level; two or more count as a wall.
     */
    private boolean hitTallObstacle() {
        double reach = mob.getBbWidth() / 2.0 + 0.55;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(
                Mth.floor(mob.getX() + dirX * reach),
                Mth.floor(mob.getY() + 0.1),
                Mth.floor(mob.getZ() + dirZ * reach));
        int solidRun = 0;
        // The probe stops after four blocks or at the first block that does not block motion, so
        // the stack must start at foot level.
        while (solidRun < 4 && mob.level().getBlockState(at).blocksMotion()) {
            solidRun++;
            at.move(Direction.UP);
        }
        return solidRun >= 2; // blocks at foot and waist: too tall to step
    }

    private boolean isBlockingCharge(LivingEntity target) {
        if (!target.isBlocking()) return false;
        // A shield only covers its keeper's front: blocked only if the hull is roughly in
        // front of the target.
        Vec3 fromTarget = new Vec3(mob.getX() - target.getX(), 0, mob.getZ() - target.getZ());
        // If the centres overlap horizontally there is no direction to test, and the hit counts as
        // blocked.
        if (fromTarget.lengthSqr() < 1.0e-4) return true;
        Vec3 gaze = target.getViewVector(1.0f);
        Vec3 gaze2d = new Vec3(gaze.x, 0, gaze.z);
        // A target looking straight up or down has no horizontal gaze, and the hit is not blocked.
        if (gaze2d.lengthSqr() < 1.0e-4) return false;
        // A dot product above 0.2 means the shielder is within about 78 degrees of the target's
        // horizontal gaze.
        return fromTarget.normalize().dot(gaze2d.normalize()) > 0.2;
    }

    /** Is there water just ahead of the hull, at foot level or one block below? */
    private boolean waterAhead() {
        // Reach is 0.7, a little farther ahead than the wall probe, so water is seen before
        // contact.
        double reach = mob.getBbWidth() / 2.0 + 0.7;
        BlockPos ahead = BlockPos.containing(
                mob.getX() + dirX * reach, mob.getY() + 0.1, mob.getZ() + dirZ * reach);
        return mob.level().getFluidState(ahead).is(FluidTags.WATER)
                || mob.level().getFluidState(ahead.below()).is(FluidTags.WATER);
    }

    private void damageBlockingShield(LivingEntity target) {
        // Only an item that is actively in use is worn down. Blocking without a use item costs
        // nothing.
        if (!target.isUsingItem()) return;
        ItemStack stack = target.getUseItem();
        if (stack.isEmpty() || !stack.isDamageableItem()) return;
        stack.hurtAndBreak(SHIELD_DURABILITY_COST, target, target.getUsedItemHand() == InteractionHand.OFF_HAND
                ? EquipmentSlot.OFFHAND
                : EquipmentSlot.MAINHAND);
    }

    /** Minecraft yaw (0 = south) for a horizontal delta. */
    private static float yawTo(double dx, double dz) {
        // The -90 puts 0 at south: dz=1 gives 0, dx=1 gives -90, which is Minecraft's east.
        return (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
    }
}
