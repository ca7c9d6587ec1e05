/*
 * Runs a timed spore attack for an OvergrownNexusEntity. When a hostile player or a hostile
 * non-player living entity comes within its configured trigger range, the goal moves the nexus
 * through an inflate phase, a burst and a deflate phase, and it writes sporeState and
 * sporeProgress onto the nexus each tick. The burst spawns particles and infects hostile entities
 * within a configured radius. When deflate ends, nextTime takes a cooldown based on f_19797_, and
 * canUse waits for that before it searches again.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 共生核心的孢子爆发：玩家或其它敌对活体进入触发距离时，核心先鼓胀蓄势（{@code sporeState=1}，
 * {@link OvergrownNexusEntity#getSporeProgress()} 递升），随后喷发并对范围内敌对活体施加孢子感染，
 * 再进入收缩阶段（{@code sporeState=2}，进度递减），结束后进入冷却。
 */
public class NexusSporeBurstGoal extends Goal {
    /** 鼓胀蓄势 tick 数。 */
    private static final int INFLATE_TICKS = 8;
    /** 收缩 tick 数。 */
    private static final int DEFLATE_TICKS = 12;

    private final OvergrownNexusEntity nexus;
    /**
     * Ticks spent in the current phase. start resets it, and it is reset again when inflate turns
     * into deflate. tick increments it before reading it.
     */
    private int ticksInPhase;
    /**
     * It stays 0 until the first cycle finishes, so the first burst is gated only by the busy
     * check and the range checks. stop does not touch it, so a cycle that is cut off early sets no
     * cooldown.
     */
    private int nextTime; // 允许下一次蓄势的 tick

    public NexusSporeBurstGoal(OvergrownNexusEntity nexus) {
        this.nexus = nexus;
        this.setFlags(EnumSet.noneOf(Flag.class)); // 不锁定任何控制标志
    }

    @Override
    public boolean canUse() {
        if (this.nexus.isSporeBusy() || this.nexus.f_19797_ < this.nextTime) {
            return false;
        }
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        // The player range is checked first, and the mob range is searched only when no hostile
        // player qualifies.
        return this.hasNearbyPlayer(c.raidNexusSporeTriggerRange.get())
                || this.hasNearbyUngroupedMob(c.raidNexusSporeMobTriggerRange.get());
    }

    @Override
    public boolean canContinueToUse() {
        // tick ends a cycle by writing state 0, and whether the goal carries on is left to
        // isSporeBusy.
        return this.nexus.isAlive() && this.nexus.isSporeBusy();
    }

    /** 阶段按 tick 推进，须每 tick 更新。 */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.ticksInPhase = 0;
        this.nexus.setSporeState(1); // 开始蓄势
        this.nexus.setSporeProgress(0.0F);
    }

    @Override
    public void stop() {
        this.nexus.setSporeState(0);
        this.nexus.setSporeProgress(0.0F);
    }

    @Override
    public void tick() {
        this.ticksInPhase++;
        // Any state other than 1 is handled as deflate. As an inflate example, the counter is 3 on
        // the third tick, so progress is 3/8 = 0.375. On the eighth tick progress is pinned to 1
        // and the burst fires.
        if (this.nexus.getSporeState() == 1) {
            // 鼓胀蓄势阶段
            if (this.ticksInPhase >= INFLATE_TICKS) {
                this.nexus.setSporeProgress(1.0F);
                this.burst();
                this.nexus.setSporeState(2); // 喷发后进入收缩
                this.ticksInPhase = 0;
            } else {
                this.nexus.setSporeProgress((float) this.ticksInPhase / INFLATE_TICKS);
            }
        } else {
            // 收缩阶段（sporeState == 2）
            if (this.ticksInPhase >= DEFLATE_TICKS) {
                this.nexus.setSporeState(0);
                this.nexus.setSporeProgress(0.0F);
                this.nextTime = this.nexus.f_19797_ + OvergrownVegetationConfig.COMMON.raidNexusSporeBurstCooldownTicks.get();
            } else {
                // Deflate progress starts at 1 - 1/12 ≈ 0.92 and is 0.5 at tick 6. At tick 12 the
                // branch above resets it to 0 and arms the cooldown.
                this.nexus.setSporeProgress(1.0F - (float) this.ticksInPhase / DEFLATE_TICKS);
            }
        }
    }

    private boolean hasNearbyPlayer(double range) {
        // The inflated box is only a coarse search, and the squared-distance test trims it to a
        // sphere. With range 8, a player 7 blocks away counts and one 9 blocks away does not.
        AABB box = this.nexus.getBoundingBox().inflate(range);
        return !this.nexus.level().getEntitiesOfClass(Player.class, box,
                p -> this.nexus.isHostileTarget(p) && this.nexus.distanceToSqr(p) <= range * range).isEmpty();
    }

    /** 范围内有非玩家的敌对活体。 */
    private boolean hasNearbyUngroupedMob(double range) {
        AABB box = this.nexus.getBoundingBox().inflate(range);
        return !this.nexus.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> !(e instanceof Player) && this.nexus.isHostileTarget(e)
                        && this.nexus.distanceToSqr(e) <= range * range).isEmpty();
    }

    /**
     * 喷发：核心处集中释放孢子粒子，并铺出多层同心孢子环，随后对半径内所有敌对活体
     * 施加一级孢子感染。
     */
    private void burst() {
        // Particles and infection happen only on a server level; on a client level the method
        // returns at once.
        if (!(this.nexus.level() instanceof ServerLevel level)) return;
        double radius = OvergrownVegetationConfig.COMMON.raidNexusSporeBurstRadius.get();
        Vec3 c = nexus.hanaWorldPosition();

        // 主喷发：核心处集中喷发
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, c.x, c.y, c.z,
                80, 1.0, 1.0, 1.0, 0.03);
        level.playSound(null, nexus.blockPosition(), SoundEvents.MOSS_PLACE, SoundSource.HOSTILE, 3.0F, 0.6F);

        // 同心环：半径逐环增大
        final int RINGS = 5;
        for (int ring = 1; ring <= RINGS; ring++) {
            // Rings sit at equal fractions of the radius, so radius 10 gives rings at 2, 4, 6, 8
            // and 10 blocks.
            double r = radius * ring / RINGS;
            // Ring 1 gets 14 points and ring 5 gets 30, for 110 points in total.
            int pts = 10 + ring * 4; // 每环点数递增
            for (int i = 0; i < pts; i++) {
                double ang = Math.PI * 2.0 * i / pts;
                double px = c.x + Math.cos(ang) * r;
                double pz = c.z + Math.sin(ang) * r;
                double py = nexus.getY() + 0.2 + nexus.getRandom().nextDouble() * 1.5;
                level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, px, py, pz,
                        1, 0.15, 0.05, 0.15, 0.01);
            }
        }

        // 半径内的敌对活体受到孢子感染
        AABB box = nexus.getBoundingBox().inflate(radius);
        // The box only narrows the search. The squared-distance check below keeps a sphere before
        // infect is called with 1.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, nexus::isHostileTarget)) {
            if (e.distanceToSqr(nexus) > radius * radius) continue;
            SporeInfectionEffects.infect(e, 1);
        }
    }
}
