/*
 * Runs the Phyllosens scout as a timed, stationary action. start records the facing, builds a
 * fresh InvaderSporeField at the mob's block and sets STATE_SCOUT. Each tick then freezes movement
 * and rotation and drives several timers off the shared ticks counter: spores every 3 ticks with a
 * larger plume every 9, infection every 20, field spreading every tick, and aura broadcasts on
 * markTimer. isFinished ends the action after the configured duration or on entering water. stop
 * drops the field, clears the scout state and notifies the mob.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.swarm.goal.SwarmSpreadGoal;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * 大蕨眼的扎根扫描：原地不动，撒孢子、扩散侵蚀、感染附近生物，并定期广播气场。
 */
public final class PhyllosensScoutAction implements SwarmSpreadGoal.Action {

    /** 感染附近生物的间隔（tick）。 */
    private static final int INFECT_INTERVAL = 20;
    /** 大团孢子羽的间隔（tick）。 */
    private static final int PLUME_INTERVAL = 9;

    private final PhyllosensEntity mob;
    /**
     * Ticks elapsed since start. tick increments it first, so the first tick sees 1.
     * PhyllosensScoutGoal reads it through ticks() to enforce the duration.
     */
    private int ticks;
    /** 气场广播计时。 */
    private int markTimer;
    /** 孢子扩散场。 */
    private InvaderSporeField field;
    /**
     * Yaw captured at start and written back to every rotation value on each tick.
     */
    private float lockedYaw;

    public PhyllosensScoutAction(PhyllosensEntity mob) {
        this.mob = mob;
    }

    /** 已扫描的 tick 数。 */
    public int ticks() {
        return this.ticks;
    }

    @Override
    public boolean canStart() {
        // Same idle-state, ground and water conditions that PhyllosensScoutGoal.canUse also
        // checks.
        return this.mob.getActionState() == 0
            && this.mob.onGround() && !this.mob.isInWater();
    }

    @Override
    public void start(ServerLevel level) {
        this.ticks = 0;
        // Zero makes the first tick's pre-decrement reach -1, so the aura is broadcast on tick 1.
        this.markTimer = 0;
        this.lockedYaw = this.mob.getYRot();
        // Each scout gets a new field, centred on the block where the scout began.
        this.field = new InvaderSporeField(this.mob.blockPosition(),
            this.mob.sporeCorruptionRadius(), InvaderSporeField.defaultInterval(),
            this.mob.getRandom());
        this.mob.getNavigation().stop();
        this.mob.setActionState(PhyllosensEntity.STATE_SCOUT);
        level.playSound(null, this.mob.getX(), this.mob.getY(), this.mob.getZ(),
            SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.0F, 1.4F);
    }

    @Override
    public void tick(ServerLevel level) {
        this.ticks++;
        // 扫描期间锁住移动与朝向
        this.mob.getNavigation().stop();
        // Inputs and horizontal velocity are zeroed each tick, while the vertical component is
        // kept so the mob can still fall or settle.
        this.mob.setZza(0.0F);
        this.mob.setXxa(0.0F);
        this.mob.setDeltaMovement(0.0, this.mob.getDeltaMovement().y, 0.0);
        this.mob.setYRot(this.lockedYaw);
        // f_19859_, f_20886_ and f_19860_ are assigned alongside the setters so every stored
        // rotation value matches the lock.
        this.mob.f_19859_ = this.lockedYaw;
        this.mob.setYBodyRot(this.lockedYaw);
        this.mob.setYHeadRot(this.lockedYaw);
        this.mob.f_20886_ = this.lockedYaw;
        this.mob.setXRot(0.0F);
        this.mob.f_19860_ = 0.0F;

        // Only multiples of 3 reach scatterSpores, so its plume test fires on ticks 9, 18, 27 and
        // so on.
        if (this.ticks % 3 == 0) {
            scatterSpores(level);
        }

        // Infection runs on ticks 20, 40, 60 and so on.
        if (this.ticks % INFECT_INTERVAL == 0) {
            this.infectNearby();
        }

        // field is null before start and after stop, and this guard keeps a tick outside that
        // window harmless.
        if (this.field != null) {
            this.field.spread(level, this.mob.blockPosition());
        }

        if (--this.markTimer <= 0) {
            // Interval values below 1 are raised to 1, which gives a broadcast on every tick.
            this.markTimer = Math.max(1, OvergrownVegetationConfig.COMMON
                .phyllosensScanIntervalTicks.get());
            broadcast(level);
        }
    }

    @Override
    public boolean isFinished() {
        // With a duration of 200, the action counts as finished once tick 200 has run.
        return this.ticks
            >= OvergrownVegetationConfig.COMMON
            .phyllosensScoutDurationTicks.get()
            || this.mob.isInWater();
    }

    @Override
    public void stop(ServerLevel level, boolean interrupted) {
        this.field = null;
        // The state is reset only while it is still STATE_SCOUT, so a state set elsewhere during
        // the scout is kept. onScoutFinished runs either way, whatever interrupted is.
        if (this.mob.getActionState() == PhyllosensEntity.STATE_SCOUT) {
            this.mob.setActionState(0);
        }
        this.mob.onScoutFinished();
    }

    /** 标记玩家、引导同伴；首次广播就标记到玩家时发出尖啸。 */
    private void broadcast(ServerLevel level) {
        // Ranges are read on each broadcast, so config changes take effect during a running scout.
        var config = OvergrownVegetationConfig.COMMON;
        double watchRange = config.phyllosensScoutWatchRange.get();
        double guideRange = config.phyllosensScoutGuidanceRange.get();
        int marked = PhyllosensInfluence.markPlayers(level, this.mob, watchRange);
        // The guided count is discarded; only marked players decide the shriek.
        PhyllosensInfluence.guideAllies(level, this.mob, guideRange);
        // With interval N, broadcasts fall on ticks 1, N+1, 2N+1 and so on. The check passes for
        // tick 1 only, so a shriek can play on the first broadcast only.
        if (marked > 0 && this.ticks == 1) {
            level.playSound(null, this.mob.getX(), this.mob.getY(), this.mob.getZ(),
                SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.2F, 0.8F);
        }
    }

    /** 在身体上方与脚下撒孢子粒子，每 PLUME_INTERVAL tick 再喷一团大的。 */
    private void scatterSpores(ServerLevel level) {
        double x = this.mob.getX();
        // The upper emissions start at 90% of the bounding-box height. The third emission sits 0.2
        // above the feet with a wide, flat spread.
        double y = this.mob.getY() + this.mob.getBbHeight() * 0.9;
        double z = this.mob.getZ();
        emit(level, ModParticles.FINE_SPORE.get(), x, y, z, 34, 1.4, 0.6, 1.4, 0.02);
        emit(level, ParticleTypes.SPORE_BLOSSOM_AIR, x, y, z, 6, 1.8, 0.8, 1.8, 0.0);
        emit(level, ModParticles.FINE_SPORE.get(), x, this.mob.getY() + 0.2, z, 22, 2.2, 0.3, 2.2, 0.01);
        if (this.ticks % PLUME_INTERVAL == 0) {
            emit(level, ModParticles.FINE_SPORE.get(), x, y + 1.5, z,
                46, 3.2, 3.0, 3.2, 0.06);
            emit(level, ParticleTypes.SPORE_BLOSSOM_AIR, x, y + 3.0, z,
                10, 4.0, 3.5, 4.0, 0.0);
        }
    }

    /** 向每个玩家发送强制显示的粒子。 */
    private static void emit(ServerLevel level, ParticleOptions particle, double x, double y, double z,
            int count, double xSpread, double ySpread, double zSpread, double speed) {
        // Particles are sent to each player separately with the force flag set, so count applies
        // per player.
        for (ServerPlayer player : level.players()) {
            level.sendParticles(player, particle, true, x, y, z, count, xSpread, ySpread, zSpread, speed);
        }
    }

    /** 感染范围内存活的、非玩家且不属于任何 MobGroup 的生物。 */
    private void infectNearby() {
        double radius = OvergrownVegetationConfig.COMMON
            .invaderSporeInfectRadius.get();
        // A non-positive radius disables infection.
        if (radius <= 0.0) return;
        // Only the inflated bounding box is tested, so the reach is a box rather than the sphere
        // PhyllosensInfluence uses.
        AABB area = this.mob.getBoundingBox().inflate(radius);
        for (LivingEntity living : this.mob.level().getEntitiesOfClass(LivingEntity.class, area)) {
            if (living == this.mob || !living.isAlive()) continue;
            // Members of any MobGroup and players are never infected. The mob itself is excluded
            // by identity, not by group.
            if (MobGroup.of(living) != null) continue;
            if (living instanceof Player) continue;
            SporeInfectionEffects.infect(living, 0);
        }
    }

}
