/*
 * Lets the queen lay new Arbora while she has a live target and the area around her is not
 * crowded. canUse checks the cooldown, the target and the head count; start halts her navigation;
 * tick counts up to the laying moment and spawns the brood there on the server; and stop reloads
 * the cooldown from the nest table. The cooldown only drops inside canUse, one step per call, so
 * the wait is counted in polls rather than in ticks of the goal itself.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * 産卵 ── 周囲のアルボラが少ないときだけ、女王が新兵を産み落とす。
 */
public class QueenBroodGoal extends Goal {

    /**
     * The brood appears on the 20th tick after start, and canContinueToUse ends the goal right
     * after that tick.
     */
    private static final int LAY_TICKS = 20;
    private static final int CROWD_LIMIT = 12;
    /**
     * Inflate grows the box by 14 on every axis, so the crowd check covers a box rather than a
     * sphere.
     */
    private static final double CROWD_RADIUS = 14.0;

    private final ArboraQueenEntity queen;
    /**
     * Starts at zero, so the first check can pass at once.
     */
    private int cooldown;
    private int ticks;

    public QueenBroodGoal(ArboraQueenEntity queen) {
        this.queen = queen;
        // Only MOVE is claimed, so goals using other flags can still run while she lays.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        LivingEntity target = queen.getTarget();
        if (target == null || !target.isAlive()) {
            return false;
        }
        AABB box = queen.getBoundingBox().inflate(CROWD_RADIUS);
        List<ArboraEntity> nearby = queen.level().getEntitiesOfClass(ArboraEntity.class, box);
        // With 12 or more Arbora in the box the goal is refused; with 11 she can still lay.
        return nearby.size() < CROWD_LIMIT;
    }

    @Override
    public boolean canContinueToUse() {
        return ticks < LAY_TICKS;
    }

    @Override
    public void start() {
        ticks = 0;
        queen.getNavigation().stop();
    }

    @Override
    public void stop() {
        cooldown = DesignData.nest().queenBroodIntervalTicks();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ticks++;
        // Ticks 1 to 19 only count up; the brood is made once, at tick 20, and only on the server
        // side.
        if (ticks != LAY_TICKS || !(queen.level() instanceof ServerLevel level)) {
            return;
        }

        NestTable t = DesignData.nest();
        BlockPos at = queen.blockPosition();

        for (int i = 0; i < t.queenBroodCount(); i++) {
            ArboraEntity child = ModEntities.ARBORA.get().create(level);
            // A failed create skips that child, so fewer than queenBroodCount children may appear.
            if (child == null) {
                continue;
            }
            // A random angle puts each child 1.8 blocks from her on a circle at her height, with
            // its yaw taken from the same angle.
            double a = level.random.nextDouble() * Math.PI * 2;
            child.moveTo(queen.getX() + Math.cos(a) * 1.8,
                queen.getY(),
                queen.getZ() + Math.sin(a) * 1.8,
                (float) Math.toDegrees(a), 0f);
            child.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.MOB_SUMMONED, null);
            // Children take the queen's current target, which is not checked again after canUse.
            child.setTarget(queen.getTarget());
            level.addFreshEntity(child);
        }

        level.playSound(null, at, SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.4f, 0.6f);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
            queen.getX(), queen.getY() + 0.4, queen.getZ(),
            24, 0.8, 0.2, 0.8, 0.02);
    }
}
