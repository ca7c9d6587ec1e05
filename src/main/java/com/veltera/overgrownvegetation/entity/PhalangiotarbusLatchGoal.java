/*
 * Keeps the mob fixed on its latch target while both are alive. Each tick it is pinned at 0.45 of
 * the target's height, with the target's yaw. Every 20 ticks it deals ATTACK_DAMAGE after zeroing
 * the target's invulnerableTime. stop clears the latch target, which lets the ambush goal, refused
 * while one is set, run again.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** 吸附在猎物身上：每 20 tick 造成一次攻击伤害。 */
public class PhalangiotarbusLatchGoal extends Goal {

    private static final int DAMAGE_INTERVAL = 20;

    private final PhalangiotarbusEntity mob;
    private int damageCooldown;

    public PhalangiotarbusLatchGoal(PhalangiotarbusEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = mob.getLatchTarget();
        return t != null && t.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getLatchTarget();
        return mob.isAlive() && t != null && t.isAlive();
    }

    @Override
    public void start() {
        // The first hit here lands 20 ticks after start, since attachTo already dealt the opening
        // damage.
        damageCooldown = DAMAGE_INTERVAL;
        mob.setActionState(3);
        mob.getNavigation().stop();
        // f_19794_ stays true for the whole latch and is reset in stop.
        mob.f_19794_ = true;
    }

    @Override
    public void stop() {
        mob.f_19794_ = false;
        mob.setLatchTarget(null);
        mob.setActionState(0);
        mob.setTarget(null);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity t = mob.getLatchTarget();
        if (t == null) return;

        // 定位在目标身高 0.45 处，跟随目标朝向。
        Vec3 anchor = t.position().add(0, t.getBbHeight() * 0.45, 0);
        mob.setPos(anchor.x, anchor.y, anchor.z);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.f_19789_ = 0;
        mob.setYRot(t.getYRot());
        mob.f_20883_ = t.getYRot();
        mob.f_20885_ = t.getYRot();
        mob.getLookControl().setLookAt(t, 40.0F, 40.0F);
        mob.f_19864_ = true;

        // Pre-decrement from 20, so damage lands on every 20th tick.
        if (--damageCooldown <= 0) {
            damageCooldown = DAMAGE_INTERVAL;
            // 清除目标的无敌帧，确保这次伤害生效。
            float dmg = (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
            if (t.invulnerableTime > 0) t.invulnerableTime = 0;
            t.hurt(mob.damageSources().mobAttack(mob), dmg);
            t.f_19864_ = true;
            mob.playSound(ModSounds.PHALANGIOTARBUS_LATCH.get(), 0.35F, 1.15F);
            if (mob.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.CRIMSON_SPORE, t.getX(),
                        t.getY() + t.getBbHeight() * 0.5, t.getZ(), 6, 0.3, 0.3, 0.3, 0);
            }
        }
    }
}
