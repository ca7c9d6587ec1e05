/*
 * Gives the queen a telegraphed scythe swing. Once a live target is within 6 blocks, she stops,
 * enters action state 6 and turns toward the target for a 30-tick windup, with a roar 10 ticks
 * before the windup ends. At tick 30 a single sweep damages and knocks back each attackable living
 * entity in a 150 degree fan in front of her. The goal then runs 8 more ticks before stop clears
 * the action state and sets a 160-poll cooldown. start resets the swung flag and the tick counter,
 * so each use swings once.
 */
package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 鎌斬り ── 正面の扇の範囲を横一文字に薙ぐ。
 */
public class QueenScytheGoal extends Goal {

    /**
     * Windup plus swing gives 38 ticks per use.
     */
    private static final int WINDUP = 30;
    private static final int SWING = 8;
    private static final double REACH = 6.0;
    /**
     * Full width of the fan in degrees, centred on her facing.
     */
    private static final double ARC = 150.0;
    private static final float DAMAGE = 12f;
    private static final int COOLDOWN = 160;

    private final ArboraQueenEntity queen;
    private int cooldown;
    private int ticks;
    private boolean swung;

    public QueenScytheGoal(ArboraQueenEntity queen) {
        this.queen = queen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        LivingEntity target = queen.getTarget();
        // The comparison uses squared distance, so a REACH of 6 means 36 in squared blocks,
        // measured in 3D.
        return target != null && target.isAlive() && queen.distanceToSqr(target) <= REACH * REACH;
    }

    @Override
    public boolean canContinueToUse() {
        return ticks < WINDUP + SWING;
    }

    @Override
    public void start() {
        ticks = 0;
        swung = false;
        queen.setActionState(6);
        queen.getNavigation().stop();
    }

    @Override
    public void stop() {
        queen.setActionState(0);
        cooldown = COOLDOWN;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ticks++;

        LivingEntity target = queen.getTarget();
        // Turning stops once the windup ends, so the fan is fixed at the facing she has at tick
        // 30.
        if (target != null && ticks < WINDUP) {
            queen.getLookControl().setLookAt(target, 30f, 30f);
        }

        // The roar plays at tick 20, on the server only.
        if (ticks == WINDUP - 10 && queen.level() instanceof ServerLevel level) {
            level.playSound(null, queen.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.2f, 1.3f);
        }

        // Before tick 30 nothing more happens; swung keeps ticks 31 to 38 from sweeping again.
        if (ticks < WINDUP || swung) {
            return;
        }
        swung = true;
        sweep();
    }

    private void sweep() {
        // A zero pitch gives a flat unit vector from her yaw alone.
        Vec3 facing = Vec3.directionFromRotation(0.0f, queen.getYRot());
        // cos 75 degrees is about 0.26; a victim whose flat direction has a dot product with
        // facing of at least this lies within 75 degrees to either side.
        double half = Math.cos(Math.toRadians(ARC / 2));

        // The box reaches 6 blocks sideways but only 2 up and down, and its corners are trimmed by
        // the distance test below.
        AABB box = queen.getBoundingBox().inflate(REACH, 2.0, REACH);
        for (LivingEntity victim : queen.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (victim == queen || !queen.canAttack(victim)) {
                continue;
            }
            Vec3 to = victim.position().subtract(queen.position());
            double d = to.horizontalDistance();
            // The lower bound skips entities standing on her position, whose direction cannot be
            // normalised.
            if (d > REACH || d < 0.001) {
                continue;
            }
            if (new Vec3(to.x, 0.0, to.z).normalize().dot(facing) < half) {
                continue;
            }

            victim.hurt(queen.damageSources().mobAttack(queen), DAMAGE);
            // knockback pushes against the offset it is given, so passing the negated offset sends
            // the victim away from her.
            victim.knockback(0.8, -to.x, -to.z);
        }

        if (queen.level() instanceof ServerLevel level) {
            spawnArc(level, facing);
            level.playSound(null, queen.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.6f, 0.6f);
        }
    }

    private void spawnArc(ServerLevel level, Vec3 facing) {
        // The particles form 13 points from -75 to +75 degrees in 12.5 degree steps, each 4.8
        // blocks out and 1.2 blocks above her feet.
        int points = 12;
        for (int i = 0; i <= points; i++) {
            double a = Math.toRadians(-ARC / 2 + ARC * i / points);
            Vec3 dir = facing.yRot((float) a).scale(REACH * 0.8);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                queen.getX() + dir.x, queen.getY() + 1.2, queen.getZ() + dir.z,
                1, 0, 0, 0, 0);
        }
    }
}
