/*
 * Gives the queen a ground slam whose damage travels outward as a ring. She must be on the ground
 * with a live target 2 to 9 blocks away; she then stops, enters action state 5 and keeps facing
 * the target. After a 24-tick windup a slam sound plays once, and each tick the ring radius grows
 * by 0.7 blocks. While the radius is within 9 blocks, ripple draws block particles on its edge and
 * hit damages whatever stands in the band the ring just crossed. stop clears the action state and
 * sets a 200-poll cooldown.
 */
package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 踏みつけ ── 脚を踏み鳴らして足元から衝撃波を広げる。
 */
public class QueenShockwaveGoal extends Goal {

    /**
     * The ring starts at tick 24 with radius 0.
     */
    private static final int WINDUP = 24;
    private static final double RANGE = 9.0;
    private static final double RING_SPEED = 0.7; // 1 tick あたりに伸びるブロック数
    private static final float DAMAGE = 7f;
    private static final int COOLDOWN = 200;

    private final ArboraQueenEntity queen;
    private int cooldown;
    private int ticks;
    private boolean slammed;

    public QueenShockwaveGoal(ArboraQueenEntity queen) {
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
        if (target == null || !target.isAlive() || !queen.onGround()) {
            return false;
        }
        double d = queen.distanceToSqr(target);
        // The squared distance must lie between 4 and 81, so a target closer than 2 blocks does
        // not trigger the slam.
        return d <= RANGE * RANGE && d >= 4.0;
    }

    @Override
    public boolean canContinueToUse() {
        // 波紋が RANGE まで広がりきってから、少し間を置いて終わる。
        return ticks < WINDUP + (int) (RANGE / RING_SPEED) + 4;
    }

    @Override
    public void start() {
        ticks = 0;
        slammed = false;
        queen.setActionState(5);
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
        // She keeps turning toward the target for the whole goal, including after the slam.
        if (target != null) {
            queen.getLookControl().setLookAt(target, 20f, 20f);
        }

        if (ticks < WINDUP) {
            return;
        }
        // slammed makes the sound play only once, on tick 24.
        if (!slammed) {
            slammed = true;
            queen.level().playSound(null, queen.blockPosition(),
                SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 1.6f, 0.6f);
        }

        // Tick 34 gives 10 × 0.7 = 7 blocks; tick 36 gives 8.4 and tick 37 gives 9.1, so from tick
        // 37 on only the closing pause remains.
        double radius = (ticks - WINDUP) * RING_SPEED;
        if (radius > RANGE) {
            return;
        }

        ripple(radius);
        hit(radius);
    }

    /** 波紋の縁に足元の地形のパーティクルを撒く。 */
    private void ripple(double radius) {
        if (!(queen.level() instanceof ServerLevel level)) {
            return;
        }
        // The particles copy the block under her feet; over air none are drawn.
        BlockPos floor = queen.blockPosition().below();
        BlockState state = level.getBlockState(floor);
        if (state.isAir()) {
            return;
        }

        BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, state);
        // At least 8 points are drawn, otherwise 8 per block of radius: radius 5 gives 40.
        int points = (int) Math.max(8, radius * 8);
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            double x = queen.getX() + Math.cos(a) * radius;
            double z = queen.getZ() + Math.sin(a) * radius;
            level.sendParticles(particle, x, queen.getY() + 0.1, z, 1, 0.0, 0.15, 0.0, 0.06);
        }
    }

    /** 波紋の縁にいる間しか痛くない。中に入り込めば当たらない、という単純な読みができる。 */
    private void hit(double radius) {
        // The band covers only the last 0.7 blocks of growth, so a victim standing still is inside
        // it for about one tick as the ring passes; at radius 0 only d = 0 qualifies.
        double inner = Math.max(0.0, radius - RING_SPEED);
        // The box is a square one block wider than the ring and 3 blocks up and down; the circular
        // test follows.
        AABB box = queen.getBoundingBox().inflate(radius + 1.0, 3.0, radius + 1.0);
        for (LivingEntity victim : queen.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (victim == queen || !queen.canAttack(victim)) {
                continue;
            }
            double dx = victim.getX() - queen.getX();
            double dz = victim.getZ() - queen.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < inner || d > radius) {
                continue;
            }
            if (Math.abs(victim.getY() - queen.getY()) > 3.0) {
                continue; // 高さが大きく離れた相手には当たらない
            }

            victim.hurt(queen.damageSources().mobAttack(queen), DAMAGE);
            // The victim is pushed outward by 0.9 along the flat direction from her, plus 0.45
            // upward.
            Vec3 push = new Vec3(dx, 0.0, dz).normalize().scale(0.9).add(0.0, 0.45, 0.0);
            victim.push(push.x, push.y, push.z);
            victim.f_19864_ = true;
        }
    }
}
