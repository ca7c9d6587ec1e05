/*
 * Runs the nexus's sweep attack as a timed state machine. Any hostile living entity inside the
 * nexus box, inflated by the sweep range, starts it. tick then moves sweepState from 1 (wind-up, 8
 * ticks) to 2 (swing, 10 ticks) to 3 (return, 10 ticks) and back to 0, and writes sweepProgress on
 * every tick. doSweep applies damage and knockback once, on a fixed tick of the swing. When the
 * return ends, nextTime takes the configured cooldown relative to f_19797_, and canUse waits for
 * it.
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
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 核心的横扫攻击：范围内有敌对活体时触发，先蓄势（{@code sweepState=1}），再横扫
 * （{@code sweepState=2}）并在中途结算一次命中，之后归位（{@code sweepState=3}）并进入冷却。
 * 本类只负责状态推进与命中结算。
 */
public class NexusSweepGoal extends Goal {
    private static final int WINDUP_TICKS = 8;
    private static final int SWING_TICKS = 10;
    private static final int TOTAL_TICKS = WINDUP_TICKS + SWING_TICKS;
    private static final int RETURN_TICKS = 10;
    /**
     * Measured on the elapsed wind-up-plus-swing clock, tick 12 is 4 ticks into the swing, where
     * progress reads 4/10 = 0.4.
     */
    private static final int HIT_TICK = 12;

    private final OvergrownNexusEntity nexus;
    /**
     * Ticks left in wind-up plus swing, starting at 18; tick derives the elapsed time from it.
     */
    private int left;
    /**
     * Latches once doSweep has run, so damage is dealt once per cycle; start clears it.
     */
    private boolean hit;
    private int returnLeft;
    private int nextTime;

    public NexusSweepGoal(OvergrownNexusEntity nexus) {
        this.nexus = nexus;
        this.setFlags(EnumSet.noneOf(Flag.class)); // 不锁定任何控制标志
    }

    @Override
    public boolean canUse() {
        if (this.nexus.isSweepBusy() || this.nexus.f_19797_ < this.nextTime) return false;
        double range = OvergrownVegetationConfig.COMMON.raidNexusSweepRange.get();
        // Only the box is tested here, with no exact distance check; doSweep applies its own
        // horizontal hit range.
        return !this.nexus.level().getEntitiesOfClass(LivingEntity.class,
                this.nexus.getBoundingBox().inflate(range),
                this.nexus::isHostileTarget).isEmpty();
    }

    @Override
    public boolean canContinueToUse() {
        return this.nexus.isAlive() && this.nexus.isSweepBusy();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.left = TOTAL_TICKS;
        this.hit = false;
        this.nexus.setSweepState(1);
        this.nexus.setSweepProgress(0.0F);
        this.nexus.playSound(SoundEvents.RAVAGER_ROAR, 1.4F, 0.7F);
    }

    @Override
    public void stop() {
        this.nexus.setSweepState(0);
        this.nexus.setSweepProgress(0.0F);
    }

    @Override
    public void tick() {
        // Trace: elapsed 0 to 7 gives wind-up progress 0 to 7/8. At 8 the state becomes 2 and
        // progress restarts at 0. At 17 it reads 0.9, and then left reaches 0 and the return
        // begins, so the swing never writes 1.0.
        int elapsed = TOTAL_TICKS - this.left;
        // 蓄势结束转入横扫
        if (elapsed >= WINDUP_TICKS && this.nexus.getSweepState() == 1) {
            this.nexus.setSweepState(2);
        }
        // 归位中
        if (this.nexus.getSweepState() == 3) {
            this.updateReturn();
            // updateReturn runs before the decrement, so return progress goes 0, 0.1 … 0.9 over 10
            // ticks before the state drops to 0. stop sets no cooldown if the cycle is cut off
            // before this point.
            if (--this.returnLeft <= 0) {
                this.nexus.setSweepState(0);
                this.nexus.setSweepProgress(0.0F);
                this.nextTime = this.nexus.f_19797_ + OvergrownVegetationConfig.COMMON.raidNexusSweepCooldownTicks.get();
            }
            return;
        }
        // 相位进度：蓄势与横扫各自 0→1
        int phaseTotal = this.nexus.getSweepState() == 1 ? WINDUP_TICKS : SWING_TICKS;
        int phaseTime = this.nexus.getSweepState() == 1 ? elapsed : elapsed - WINDUP_TICKS;
        // The zero guard would prevent a division by zero if a phase length became 0.
        this.nexus.setSweepProgress(phaseTotal <= 0 ? 1.0F : (float) phaseTime / phaseTotal);
        // 横扫中途命中
        if (!this.hit && elapsed >= HIT_TICK) {
            this.hit = true;
            this.doSweep();
        }
        if (--this.left <= 0) {
            // 横扫结束，进入归位
            this.nexus.setSweepState(3);
            this.nexus.setSweepProgress(0.0F);
            // The state-3 branch counts down from this value on the following ticks.
            this.returnLeft = RETURN_TICKS;
        }
    }

    /** 归位进度：随剩余 tick 递增至 1。 */
    private void updateReturn() {
        float p = 1.0F - (float) this.returnLeft / RETURN_TICKS;
        this.nexus.setSweepProgress(Mth.clamp(p, 0.0F, 1.0F));
    }

    /** 命中结算：水平距离内的敌对活体受伤，受伤者被水平推离核心并略微上抛。 */
    private void doSweep() {
        if (!(this.nexus.level() instanceof ServerLevel level)) return;
        var c = OvergrownVegetationConfig.COMMON;
        double range = c.raidNexusSweepHitRange.get();
        float dmg = c.raidNexusSweepDamage.get().floatValue();
        double knock = c.raidNexusSweepKnockback.get();
        Vec3 center = this.nexus.position().add(0.0, 1.0, 0.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.nexus.getBoundingBox().inflate(range),
                this.nexus::isHostileTarget)) {
            Vec3 d = e.position().subtract(center);
            // Only horizontal distance from a point 1 block above the nexus is compared, so height
            // matters only through the search box. An entity whose hurt call returns false gets no
            // knockback.
            if (d.horizontalDistance() > range || !e.hurt(level.damageSources().mobAttack(this.nexus), dmg)) {
                continue;
            }
            // An entity almost exactly on the centre has no usable direction to normalize, so it
            // is pushed along +X instead.
            Vec3 push = d.horizontalDistance() > 0.0001
                    ? new Vec3(d.x, 0, d.z).normalize()
                    : new Vec3(1, 0, 0);
            // The horizontal push is scaled by the configured knockback, and the lift is fixed at
            // 0.6.
            e.push(push.x * knock, 0.6, push.z * knock);
            e.f_19864_ = true;
        }
        // Sounds and particles play on every sweep, even when nothing was hit.
        this.nexus.playSound(SoundEvents.RAVAGER_ATTACK, 1.4F, 0.7F);
        level.playSound(null, this.nexus.blockPosition(),
                SoundEvents.WEEPING_VINES_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
        // 横扫与暴击粒子
        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                this.nexus.getX(), this.nexus.getY() + 1.5, this.nexus.getZ(),
                8, 3.0, 0.8, 3.0, 0.0);
        level.sendParticles(ParticleTypes.CRIT,
                this.nexus.getX(), this.nexus.getY() + 1.0, this.nexus.getZ(),
                40, 3.5, 1.0, 3.5, 0.3);
    }
}
