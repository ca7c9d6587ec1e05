/*
 * Runs a charge-and-fire sonic attack for an OvergrownNexusEntity, with the phase stored on the
 * nexus as a boom state (0 idle, 1 charging, 2 recoil, 3 returning). canUse waits until the nexus
 * is not busy and its f_19797_ value has reached nextTime, then locks onto the nearest hostile
 * between the configured minimum and maximum range. tick drives the phases. Charging eases the aim
 * toward the target and fires at the end. Recoil counts 20 ticks, and the return eases the aim
 * back to zero over 15 ticks. endToIdle resets the nexus fields and sets the next allowed time. No
 * control flags are claimed, so it runs alongside any movement or look goal.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 声波冲击：先蓄力并逐步瞄准目标，再沿射线释放可被盾牌格挡的声波冲击，随后经后坐与归位回到待机。
 *
 * <p>状态：0 待机、1 蓄力、2 后坐、3 归位。蓄力不占用移动。</p>
 */
public class NexusSonicBoomGoal extends Goal {
    private static final int RECOIL_TICKS = 20;
    private static final int RETURN_TICKS = 15;
    /** 命中判定锥的半角（度）。 */
    private static final double CONE_DEGREES = 16.0;

    private final OvergrownNexusEntity nexus;
    private LivingEntity target;
    private int chargeTotal;
    private int chargeLeft;
    private int recoilLeft;
    private int returnLeft;
    private float returnFromYaw;
    private float returnFromPitch;
    private int nextTime;

    public NexusSonicBoomGoal(OvergrownNexusEntity nexus) {
        this.nexus = nexus;
        // With an empty flag set this goal neither blocks nor is blocked by other goals.
        this.setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean canUse() {
        // nextTime is compared against the same f_19797_ value that endToIdle uses as the base of
        // the cooldown.
        if (nexus.isBoomBusy() || nexus.f_19797_ < nextTime) {
            return false;
        }
        LivingEntity candidate = findTarget();
        if (candidate == null) {
            return false;
        }
        target = candidate;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return nexus.isAlive() && nexus.isBoomBusy();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        // The charge length is clamped to at least 1 so the progress division by chargeTotal never
        // divides by zero.
        chargeTotal = Math.max(1, OvergrownVegetationConfig.COMMON.raidNexusSonicChargeTicks.get());
        chargeLeft = chargeTotal;
        nexus.setBoomState(1);
        nexus.setBoomProgress(0F);
        nexus.playSound(SoundEvents.WARDEN_SONIC_CHARGE, 3F, 1F);
    }

    @Override
    public void stop() {
        nexus.setBoomState(0);
        nexus.setBoomProgress(0F);
        nexus.setBoomAimYaw(0F);
        nexus.setBoomAimPitch(0F);
        target = null;
    }

    @Override
    public void tick() {
        switch (nexus.getBoomState()) {
            case 1 -> {
                // 目标丢失或进入最小射程内：退回待机，短冷却。
                if (target == null || !nexus.isHostileTarget(target)
                        || nexus.distanceToSqr(target) < sq(OvergrownVegetationConfig.COMMON.raidNexusSonicMinRange.get())) {
                    // Aborting uses half the cooldown by integer division, for example 40 gives
                    // 20. endToIdle still enforces at least 1 tick.
                    endToIdle(OvergrownVegetationConfig.COMMON.raidNexusSonicCooldownTicks.get() / 2);
                    return;
                }
                updateAim();
                // Progress is computed before the decrement. With chargeTotal 40 it runs 0, 0.025
                // ... 0.975, and the boom fires on the 40th tick.
                nexus.setBoomProgress(1F - (float) chargeLeft / chargeTotal);
                if (--chargeLeft <= 0) {
                    fireBoom();
                    nexus.setBoomState(2);
                    nexus.setBoomProgress(0F);
                    recoilLeft = RECOIL_TICKS;
                }
            }
            case 2 -> {
                // Progress climbs from 0 to 0.95 over the 20 recoil ticks.
                nexus.setBoomProgress(1F - recoilLeft / (float) RECOIL_TICKS);
                if (--recoilLeft <= 0) {
                    // The aim at the moment recoil ends is captured so the return eases from
                    // there, not from the target's current position.
                    returnFromYaw = nexus.getBoomAimYaw();
                    returnFromPitch = nexus.getBoomAimPitch();
                    nexus.setBoomState(3);
                    nexus.setBoomProgress(0F);
                    returnLeft = RETURN_TICKS;
                }
            }
            case 3 -> {
                updateReturn();
                if (--returnLeft <= 0) {
                    endToIdle(OvergrownVegetationConfig.COMMON.raidNexusSonicCooldownTicks.get());
                }
            }
            default -> {
            }
        }
    }

    /** 蓄力中按进度平滑转向目标。 */
    private void updateAim() {
        float[] aim = nexus.solveBoomAim(target.getEyePosition());
        // The solved aim is scaled by eased charge progress: a quarter through gives a factor of
        // 0.15625, halfway gives 0.5.
        float t = smoothstep(Mth.clamp(1F - (float) chargeLeft / chargeTotal, 0F, 1F));
        nexus.setBoomAimYaw(aim[0] * t);
        nexus.setBoomAimPitch(aim[1] * t);
    }

    private static float smoothstep(float t) {
        t = Mth.clamp(t, 0F, 1F);
        // The curve is 3t² - 2t³, which starts and ends with zero slope so the turn has no sudden
        // jumps.
        return t * t * (3F - 2F * t);
    }

    /** 归位阶段：从发射时的角度平滑回正。 */
    private void updateReturn() {
        // On the last return tick t is 14/15 of the way; endToIdle then sets both angles exactly
        // to zero.
        float t = smoothstep(Mth.clamp(1F - returnLeft / (float) RETURN_TICKS, 0F, 1F));
        nexus.setBoomAimYaw(returnFromYaw * (1F - t));
        nexus.setBoomAimPitch(returnFromPitch * (1F - t));
    }

    /** 发射：沿射线放粒子与音效，对射程与判定锥内的敌对目标造成伤害与击退。 */
    private void fireBoom() {
        // Only the server level spawns particles and applies damage, so on a client the shot does
        // nothing.
        if (!(nexus.level() instanceof ServerLevel sl)) {
            return;
        }
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        Vec3 origin = nexus.houkouWorldPosition();
        Vec3 toward = target.getEyePosition().subtract(origin);
        // A shot whose origin sits on the target's eye has no direction, so it is skipped rather
        // than normalizing a zero vector.
        if (toward.lengthSqr() < 1.0E-4) {
            return;
        }
        Vec3 dir = toward.normalize();
        // 粒子比目标距离多延伸 7 格。
        int steps = Mth.floor(toward.length()) + 7;
        for (int k = 1; k < steps; k++) {
            Vec3 p = origin.add(dir.scale(k));
            sl.sendParticles(ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        sl.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE, 3F, 1F);

        double range = cfg.raidNexusSonicRange.get();
        float damage = cfg.raidNexusSonicDamage.get().floatValue();
        // A victim is hit when the angle between its eye direction and the aim ray is at most 16
        // degrees, a cosine of about 0.961.
        double minDot = Math.cos(Math.toRadians(CONE_DEGREES));
        for (LivingEntity victim : sl.getEntitiesOfClass(LivingEntity.class,
                nexus.getBoundingBox().inflate(range), nexus::isHostileTarget)) {
            Vec3 to = victim.getEyePosition().subtract(origin);
            if (to.length() > range || to.normalize().dot(dir) < minDot) {
                continue;
            }
            if (isShieldBlocked(victim, dir)) {
                sl.playSound(null, victim.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1F, 0.8F);
                continue;
            }
            // Knockback only follows damage that actually landed.
            if (victim.hurt(sl.damageSources().sonicBoom(nexus), damage)) {
                double resistance = victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
                // Knockback resistance scales both parts of the push. At 0.4 the horizontal push
                // is 1.5 per unit of direction, and the vertical push is dir.y × 0.3 plus a fixed
                // 0.35 lift.
                double push = 2.5 * (1.0 - resistance);
                victim.push(dir.x * push, dir.y * 0.5 * (1.0 - resistance) + 0.35, dir.z * push);
                victim.f_19864_ = true;
            }
        }
    }

    /** 若受害者正格挡且面向射线来向，则视为被盾牌挡下。 */
    private boolean isShieldBlocked(LivingEntity victim, Vec3 dir) {
        if (!victim.isBlocking()) {
            return false;
        }
        Vec3 facing = victim.getViewVector(1F);
        // The view is flattened to the horizontal plane. Looking straight up normalizes to zero,
        // so the dot product is 0 and the shot is not blocked.
        facing = new Vec3(facing.x, 0D, facing.z).normalize();
        // A negative dot product means the victim faces against the shot's travel direction,
        // toward its source.
        return new Vec3(dir.x, 0D, dir.z).normalize().dot(facing) < 0D;
    }

    private void endToIdle(int cooldown) {
        nexus.setBoomState(0);
        nexus.setBoomProgress(0F);
        nexus.setBoomAimYaw(0F);
        nexus.setBoomAimPitch(0F);
        // The cooldown is at least 1, so a zero or negative config value cannot let the attack
        // restart on the same tick.
        nextTime = nexus.f_19797_ + Math.max(1, cooldown);
    }

    private LivingEntity findTarget() {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        double range = cfg.raidNexusSonicRange.get();
        double minSq = sq(cfg.raidNexusSonicMinRange.get());
        double maxSq = sq(range);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : nexus.level().getEntitiesOfClass(LivingEntity.class,
                nexus.getBoundingBox().inflate(range), nexus::isHostileTarget)) {
            // Distance is measured from the nexus position here, whereas damage uses the firing
            // origin. Both are compared squared: a minimum of 4 and a range of 20 accept 16
            // through 400.
            double d = nexus.distanceToSqr(candidate);
            if (d < minSq || d > maxSq) {
                continue;
            }
            // The nearest qualifying candidate wins; on equal distances the first one returned is
            // kept.
            if (d < bestDist) {
                bestDist = d;
                best = candidate;
            }
        }
        return best;
    }

    private static double sq(double value) {
        return value * value;
    }
}
