/*
 * Drives a stationary raid boss. On the server each tick updates the boss bar, grows roots that
 * seed corruption nodes, ticks those nodes round-robin, and runs area corruption once the roots
 * report finished. It also spawns waves on a clock that advances only while players are nearby.
 * The attack goals share their state with the renderer through synced state, progress and aim
 * values. The muzzle position and aim are solved from fixed model numbers. The client only emits
 * ambient particles, and the raid progress is written to and read back from NBT so it survives
 * reloads.
 */
package com.veltera.overgrownvegetation.entity;

import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.raid.RaidAreaCorruption;
import com.veltera.overgrownvegetation.raid.RaidCorruptionNode;
import com.veltera.overgrownvegetation.raid.RaidData;
import com.veltera.overgrownvegetation.raid.RaidRootGrowth;
import com.veltera.overgrownvegetation.raid.RaidWaveSpawner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 荒れた果ての結節点 — 襲撃の巨大ボス。
 *
 * <ul>
 *   <li>{@link RaidRootGrowth} が起点から根を伸ばして地形を侵食する。</li>
 *   <li>{@link RaidCorruptionNode} が周囲のブロックを順に腐敗させる。</li>
 *   <li>設定間隔でウェーブを呼び出す（{@link RaidWaveSpawner}）。</li>
 * </ul>
 *
 * 攻撃は goal（{@link NexusSonicBoomGoal}、{@link NexusSweepGoal}、{@link NexusSporeBurstGoal}）が行う。
 */
public class OvergrownNexusEntity extends PathfinderMob implements GeoEntity {

    /** 砲撃攻撃の状態。 */
    public static final int BOOM_IDLE = 0;
    /**
     * Each attack keeps its own state value, and an attack counts as busy whenever its state is
     * not its IDLE value (0).
     */
    public static final int BOOM_CHARGE = 1;
    public static final int BOOM_RECOIL = 2;
    public static final int BOOM_RETURN = 3;

    /** 薙ぎ払い攻撃の状態。 */
    public static final int SWEEP_IDLE = 0;
    public static final int SWEEP_WINDUP = 1;
    public static final int SWEEP_SWING = 2;
    public static final int SWEEP_RETURN = 3;

    /** 胞子攻撃の状態。 */
    public static final int SPORE_IDLE = 0;
    public static final int SPORE_INFLATE = 1;
    public static final int SPORE_DEFLATE = 2;

    // ===== Houkou（砲口）モデル数値 =====
    //
    // モデル座標（ブロックの 16 倍）。砲口位置を vine4 のピボット周りに
    // vine4 の静止回転（+ 照準角）で回して求める。
    private static final Vec3 HOUKOU_PRE_VINE4 = new Vec3(25.93269, 72.06853, -7.70136);
    /**
     * The muzzle offset is measured from this pivot in model units, rotated, then shifted back by
     * the pivot.
     */
    private static final Vec3 VINE4_PIVOT = new Vec3(4.0, -1.0, -8.0);
    /**
     * computeHoukouOffset uses the Z angle as given but negates the Y and X angles before adding
     * the aim angles.
     */
    private static final double VINE4_REST_ROT_X_DEG = 135.68718;
    private static final double VINE4_REST_ROT_Y_DEG = -72.39303;
    private static final double VINE4_REST_ROT_Z_DEG = -134.31282;

    // hana の位置 — ブロック空間、本体ヨー以外の回転なし。
    private static final Vec3 HANA_LOCAL_OFFSET = new Vec3(0.0, 6.4982, 0.4064);

    /**
     * This is the one looping clip, played by the only animation controller registered below.
     */
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");

    // ===== シンクデータ（攻撃状態・進行度・照準角） =====

    private static final EntityDataAccessor<Integer> DATA_BOOM_STATE =
            SynchedEntityData.defineId(OvergrownNexusEntity.class, EntityDataSerializers.INT);
    /**
     * Values set on the server are synchronised to clients, so renderers can read attack progress
     * and aim without extra packets.
     */
    private static final EntityDataAccessor<Float> DATA_BOOM_PROGRESS =
            SynchedEntityData.defineId(OvergrownNexusEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BOOM_AIM_YAW =
            SynchedEntityData.defineId(OvergrownNexusEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BOOM_AIM_PITCH =
            SynchedEntityData.defineId(OvergrownNexusEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Integer> DATA_SWEEP_STATE =
            SynchedEntityData.defineId(OvergrownNexusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SWEEP_PROGRESS =
            SynchedEntityData.defineId(OvergrownNexusEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Integer> DATA_SPORE_STATE =
            SynchedEntityData.defineId(OvergrownNexusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SPORE_PROGRESS =
            SynchedEntityData.defineId(OvergrownNexusEntity.class, EntityDataSerializers.FLOAT);

    /**
     * This holds the GeckoLib animation state for this instance; it is returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The bar's audience is rebuilt every server tick in updateBossBar and emptied in remove.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.translatable("event.overgrown_vegetation.raid.boss"),
            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * areaCorruption starts ticking only after roots.isFinished() is true, so root growth comes
     * before area-wide corruption.
     */
    private final RaidRootGrowth roots = new RaidRootGrowth();
    private final RaidAreaCorruption areaCorruption = new RaidAreaCorruption();
    /**
     * Every position returned by roots.grow becomes a node, and nodeCursor is the index of the
     * next node to tick, wrapping to 0 at the end.
     */
    private final List<RaidCorruptionNode> corruptionNodes = new ArrayList<>();
    private int nodeCursor;

    /** 襲撃開始のゲーム時刻。 */
    private long raidStartGameTime;

    /** 前回のウェーブからの経過 tick（プレイヤーが近くにいる間だけ進む）。 */
    private int waveClock;

    /** 直近のプレイヤー近接チェックの結果（{@link #WAVE_PRESENCE_CHECK_TICKS} 間隔で更新）。 */
    private boolean wavePlayerNearby;

    /** プレイヤー近接チェック間隔（tick）。 */
    private static final int WAVE_PRESENCE_CHECK_TICKS = 20;

    /** 静止時に移動処理を行う間隔（tick）。 */
    private static final int SETTLED_TRAVEL_INTERVAL = 20;

    /**
     * The constructor marks the entity persistent and makes the boss bar visible from the start,
     * and the XP reward comes from MobStats under the key overgrown_nexus.
     */
    public OvergrownNexusEntity(EntityType<? extends OvergrownNexusEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = MobStats.xpReward("overgrown_nexus", 0);
        this.bossEvent.setVisible(true);
    }

    /**
     * The base mob attributes are adjusted by MobStats using the same key as the XP reward.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Mob.createMobAttributes(), "overgrown_nexus");
    }

    /**
     * Every accessor declared above must be defined here before any get or set. All attacks start
     * idle, with zero progress and zero aim.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BOOM_STATE, BOOM_IDLE);
        builder.define(DATA_BOOM_PROGRESS, 0.0f);
        builder.define(DATA_BOOM_AIM_YAW, 0.0f);
        builder.define(DATA_BOOM_AIM_PITCH, 0.0f);
        builder.define(DATA_SWEEP_STATE, SWEEP_IDLE);
        builder.define(DATA_SWEEP_PROGRESS, 0.0f);
        builder.define(DATA_SPORE_STATE, SPORE_IDLE);
        builder.define(DATA_SPORE_PROGRESS, 0.0f);
    }

    /**
     * In the goal selector a lower number means a higher priority, so sonic boom outranks sweep,
     * which outranks spore burst.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new NexusSonicBoomGoal(this));
        this.goalSelector.addGoal(2, new NexusSweepGoal(this));
        this.goalSelector.addGoal(3, new NexusSporeBurstGoal(this));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The single controller has a transition time of 0 and keeps the idle loop playing
        // continuously.
        registrar.add(new AnimationController<>(this, "idle", 0, state -> state.setAndContinue(IDLE_ANIM)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ===== シンクデータ accessor =====

    public long getRaidStartGameTime() {
        return raidStartGameTime;
    }

    /**
     * This class only stores and saves the value; it never reads the value back for its own logic.
     */
    public void setRaidStartGameTime(long gameTime) {
        this.raidStartGameTime = gameTime;
    }

    public int getBoomState() {
        return this.entityData.get(DATA_BOOM_STATE);
    }

    public void setBoomState(int state) {
        this.entityData.set(DATA_BOOM_STATE, state);
    }

    public boolean isBoomBusy() {
        return getBoomState() != BOOM_IDLE;
    }

    public float getBoomProgress() {
        return this.entityData.get(DATA_BOOM_PROGRESS);
    }

    public void setBoomProgress(float progress) {
        this.entityData.set(DATA_BOOM_PROGRESS, progress);
    }

    /**
     * ワールド上の houkou（砲口）位置を返す。砲撃中は照準角を反映し、本体のヨーで回す。
     */
    public Vec3 houkouWorldPosition() {
        // The aim angles apply only while the boom is busy, so an idle muzzle uses the rest pose.
        // Rotating by minus the body yaw turns the body-frame offset into world axes.
        Vec3 local = computeHoukouOffset(
                isBoomBusy() ? getBoomAimYaw() : 0.0,
                isBoomBusy() ? getBoomAimPitch() : 0.0)
                .yRot((float) Math.toRadians(-this.getYRot()));
        return this.position().add(local);
    }

    /** ワールド上の hana 位置（本体のヨーにだけ追従する）。 */
    public Vec3 hanaWorldPosition() {
        return this.position().add(HANA_LOCAL_OFFSET.yRot((float) Math.toRadians(-this.getYRot())));
    }

    /**
     * 砲口が水平方向で {@code target} へ向くヨー / ピッチを、
     * {@link #computeHoukouOffset} を使ったスキャンで探す。
     */
    public float[] solveBoomAim(Vec3 target) {
        // Only the horizontal heading is matched, so the pitch is chosen by how it swings the
        // muzzle sideways, not by the target's height. A target within 0.001 blocks horizontally
        // (square root of 1e-6) gets zero angles.
        Vec3 local = target.subtract(this.position());
        double hSq = local.x * local.x + local.z * local.z;
        if (hSq < 1.0e-6) {
            return new float[] {0.0f, 0.0f};
        }
        // Rotating by plus the body yaw undoes the world rotation used in houkouWorldPosition. In
        // the resulting heading, 0° points along +z. For example, dirBody (-1, 0, 0) gives
        // atan2(1, 0), which is 90°.
        Vec3 dirBody = local.normalize().yRot((float) Math.toRadians(this.getYRot()));
        double wantYaw = Math.toDegrees(Math.atan2(-dirBody.x, dirBody.z));

        // 粗スキャン（6°）→ その周囲を精密スキャン（1°）。
        double bestYaw = 0.0;
        double bestPitch = 0.0;
        double bestErr = Double.MAX_VALUE;
        // The coarse grid covers 61 yaw values by 31 pitch values, which is 1,891 evaluations.
        // Because of the strict less-than, ties keep the first angle found.
        for (double yaw = -180.0; yaw <= 180.0; yaw += 6.0) {
            for (double pitch = -90.0; pitch <= 90.0; pitch += 6.0) {
                double err = yawError(wantYaw, yaw, pitch);
                if (err < bestErr) {
                    bestErr = err;
                    bestYaw = yaw;
                    bestPitch = pitch;
                }
            }
        }
        double coarseYaw = bestYaw;
        double coarsePitch = bestPitch;
        // The fine pass checks 13 by 13 = 169 points within ±6° of the coarse winner and replaces
        // it only with a strictly smaller error. The range is not clamped, so it can return yaw
        // beyond ±180 or pitch beyond ±90.
        for (double yaw = coarseYaw - 6.0; yaw <= coarseYaw + 6.0; yaw += 1.0) {
            for (double pitch = coarsePitch - 6.0; pitch <= coarsePitch + 6.0; pitch += 1.0) {
                double err = yawError(wantYaw, yaw, pitch);
                if (err < bestErr) {
                    bestErr = err;
                    bestYaw = yaw;
                    bestPitch = pitch;
                }
            }
        }
        return new float[] {(float) bestYaw, (float) bestPitch};
    }

    private static double yawError(double wantYaw, double yaw, double pitch) {
        // The heading is taken from the muzzle offset as seen from the body origin, and the
        // wrapped difference is made absolute, so the error lies between 0 and 180.
        Vec3 muzzleLocal = computeHoukouOffset(yaw, pitch);
        // 砲口オフセットの水平方向と目標方向のヨー差（ラップ済み）。
        return Math.abs(Mth.wrapDegrees(Math.toDegrees(Math.atan2(-muzzleLocal.x, muzzleLocal.z)) - wantYaw));
    }

    /**
     * 本体フレームでの砲口オフセット（ブロック単位）を返す。
     * vine4 の静止回転に {@code yawDeg}/{@code pitchDeg} を加えて回す。
     */
    private static Vec3 computeHoukouOffset(double yawDeg, double pitchDeg) {
        // vine4 の回転 Z·Y·X に照準角を加える。
        float rollZ = (float) Math.toRadians(VINE4_REST_ROT_Z_DEG);             // -134.31282°
        // The quaternion is Rz·Ry·Rx, so a vector is turned about X first, then Y, then Z. Aim yaw
        // is added to the Y term and aim pitch to the X term.
        float yaw = (float) Math.toRadians(-VINE4_REST_ROT_Y_DEG + yawDeg);     // 72.39303°基準
        float pitchX = (float) Math.toRadians(-VINE4_REST_ROT_X_DEG + pitchDeg); // -135.68718°基準
        Quaternionf q = new Quaternionf();
        q.mul(Axis.ZP.rotation(rollZ));
        q.mul(Axis.YP.rotation(yaw));
        q.mul(Axis.XP.rotation(pitchX));

        // This is the muzzle's vector from the vine4 pivot, in model units, before rotation.
        Vector3f p = new Vector3f(
                (float) (HOUKOU_PRE_VINE4.x - VINE4_PIVOT.x),
                (float) (HOUKOU_PRE_VINE4.y - VINE4_PIVOT.y),
                (float) (HOUKOU_PRE_VINE4.z - VINE4_PIVOT.z));
        q.transform(p);
        // The rotated vector is shifted back by the pivot and divided by 16 to convert model units
        // into blocks.
        return new Vec3(
                (p.x() + VINE4_PIVOT.x) / 16.0,
                (p.y() + VINE4_PIVOT.y) / 16.0,
                (p.z() + VINE4_PIVOT.z) / 16.0);
    }

    public float getBoomAimYaw() {
        return this.entityData.get(DATA_BOOM_AIM_YAW);
    }

    public void setBoomAimYaw(float yaw) {
        this.entityData.set(DATA_BOOM_AIM_YAW, yaw);
    }

    public float getBoomAimPitch() {
        return this.entityData.get(DATA_BOOM_AIM_PITCH);
    }

    public void setBoomAimPitch(float pitch) {
        this.entityData.set(DATA_BOOM_AIM_PITCH, pitch);
    }

    public int getSweepState() {
        return this.entityData.get(DATA_SWEEP_STATE);
    }

    public void setSweepState(int state) {
        this.entityData.set(DATA_SWEEP_STATE, state);
    }

    public boolean isSweepBusy() {
        return getSweepState() != SWEEP_IDLE;
    }

    public float getSweepProgress() {
        return this.entityData.get(DATA_SWEEP_PROGRESS);
    }

    public void setSweepProgress(float progress) {
        this.entityData.set(DATA_SWEEP_PROGRESS, progress);
    }

    public int getSporeState() {
        return this.entityData.get(DATA_SPORE_STATE);
    }

    public void setSporeState(int state) {
        this.entityData.set(DATA_SPORE_STATE, state);
    }

    public boolean isSporeBusy() {
        return getSporeState() != SPORE_IDLE;
    }

    public float getSporeProgress() {
        return this.entityData.get(DATA_SPORE_PROGRESS);
    }

    public void setSporeProgress(float progress) {
        this.entityData.set(DATA_SPORE_PROGRESS, progress);
    }

    /** ターゲット選定ポリシー — プレイヤー（非ホスト）と、MobGroup に属さないモブ。 */
    public boolean isHostileTarget(LivingEntity entity) {
        // The checks run in order: self or dead first, then players, who are hostile unless
        // spectating, in creative, or a PlantArmor host. Blight ferns and other nexuses are
        // excluded, and any other mob is hostile only if MobGroup.of returns null.
        if (entity == this || !entity.isAlive()) {
            return false;
        }
        if (entity instanceof Player player) {
            return !player.isSpectator() && !player.isCreative() && !PlantArmor.isHost(player);
        }
        // ブライトファーンと他の結節点は味方。
        if (entity instanceof BlightFernEntity || entity instanceof OvergrownNexusEntity) {
            return false;
        }
        // MobGroup に属するモブも味方として除外する。
        return MobGroup.of(entity) == null;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // The hitbox is 3 blocks wide and 6.5 tall, and scalable lets entity scale resize it.
        return EntityDimensions.scalable(3.0F, 6.5F);
    }

    @Override
    public void tick() {
        // Clients only spawn particles. The server skips all raid logic once the entity is dead or
        // dying, so nothing grows or spawns during the death animation.
        super.tick();
        if (this.level().isClientSide()) {
            spawnAmbientParticles();
            return;
        }
        if (!(this.level() instanceof ServerLevel level) || this.isDeadOrDying()) {
            return;
        }
        serverTick(level);
    }

    /**
     * サーバー側で接地して静止している間は、移動処理を
     * {@link #SETTLED_TRAVEL_INTERVAL} tick に 1 回だけ行う。
     */
    @Override
    public void travel(Vec3 travelVector) {
        // Movement is skipped on the server while the entity is grounded, nearly still (squared
        // horizontal speed below 1e-7) and out of water and lava. Even then it runs on one tick in
        // 20, when (f_19797_ + id) % 20 == 0. Adding the id staggers the ticks; with id 7,
        // movement runs at f_19797_ 13, 33, 53 and so on.
        if (!this.level().isClientSide()
                && this.onGround()
                && this.getDeltaMovement().horizontalDistanceSqr() < 1.0e-7
                && !this.isInWater()
                && !this.isInLava()
                && (this.f_19797_ + this.getId()) % SETTLED_TRAVEL_INTERVAL != 0) {
            return;
        }
        super.travel(travelVector);
    }

    /**
     * Roots grow before nodes tick, so nodes created this tick can already be ticked in the same
     * call.
     */
    private void serverTick(ServerLevel level) {
        updateBossBar(level);
        growRoots(level);
        tickCorruptionNodes(level);
        if (roots.isFinished()) {
            areaCorruption.tick(level, blockPosition());
        }
        maybeSpawnWave(level);
    }

    /** プレイヤーが近くにいる間だけウェーブクロックを進め、間隔に達したらウェーブを試みる。 */
    private void maybeSpawnWave(ServerLevel level) {
        // An interval of zero or less disables waves entirely and freezes the clock.
        int interval = OvergrownVegetationConfig.COMMON.raidWaveIntervalTicks.get();
        if (interval <= 0) {
            return;
        }
        // The player search runs once every 20 ticks, staggered by id, and the tick checks in
        // between reuse the cached result.
        if (Math.floorMod(f_19797_ + getId(), WAVE_PRESENCE_CHECK_TICKS) == 0) {
            wavePlayerNearby = RaidWaveSpawner.hasWavePlayerNearby(level, this.position());
        }
        if (!wavePlayerNearby) {
            return;
        }
        // With interval 3, the first two ticks with players nearby raise the clock to 1 and 2 and
        // return. The third reaches 3, resets it to 0 and attempts a wave.
        if (++waveClock < interval) {
            return;
        }
        waveClock = 0;
        RaidWaveSpawner.tryWave(level, this);
    }

    private void updateBossBar(ServerLevel level) {
        // If max health is zero the bar shows 0, which avoids a division by zero.
        bossEvent.setProgress(getMaxHealth() > 0.0F ? getHealth() / getMaxHealth() : 0.0F);
        int radius = OvergrownVegetationConfig.COMMON.raidBossBarRadius.get();
        // The radius is squared as a double so large config values cannot overflow an int before
        // the comparison with squared distance.
        double radiusSq = (double) radius * radius;
        // The loop iterates over a copy so removing players does not modify the set being looped
        // over. This drops players in other dimensions, which the loop below never sees.
        for (ServerPlayer player : new ArrayList<>(bossEvent.getPlayers())) {
            if (player.level() != level) {
                bossEvent.removePlayer(player);
            }
        }
        // Non-spectators in this level within the radius are added, and everyone else in the level
        // is removed each tick.
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.distanceToSqr(this) <= radiusSq) {
                bossEvent.addPlayer(player);
            } else {
                bossEvent.removePlayer(player);
            }
        }
    }

    private void growRoots(ServerLevel level) {
        // When the corruption switch is off or the roots are fully grown, no new nodes are
        // created, but existing nodes still tick.
        if (CorruptionSwitch.isOff()) {
            return;
        }
        if (roots.isFullyGrown()) {
            return;
        }
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        // 0 以下の設定値で割らないよう最小 1 に clamp。
        int interval = Math.max(1, config.raidRootGrowthIntervalTicks.get());
        // Unlike the wave and travel checks, this timing is not offset by the entity id.
        if (f_19797_ % interval != 0) {
            return;
        }
        List<BlockPos> grown = roots.grow(level, blockPosition(), getRandom());
        int maxNodes = config.raidMaxActiveCorruptionNodes.get();
        for (BlockPos pos : grown) {
            corruptionNodes.add(new RaidCorruptionNode(pos));
        }
        // 上限を超えたら完了済みノードを取り除く。完了済みが無ければそのまま残す。
        while (corruptionNodes.size() > maxNodes) {
            int finished = -1;
            for (int i = 0; i < corruptionNodes.size(); i++) {
                if (corruptionNodes.get(i).isFinished()) {
                    finished = i;
                    break;
                }
            }
            if (finished < 0) {
                break;
            }
            corruptionNodes.remove(finished);
            if (nodeCursor > finished) {
                nodeCursor--;
            }
        }
    }

    private void tickCorruptionNodes(ServerLevel level) {
        if (corruptionNodes.isEmpty()) {
            return;
        }
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        int tickInterval = Math.max(1, config.raidCorruptionTickInterval.get());
        if (f_19797_ % tickInterval != 0) {
            return;
        }
        // Capping at the list size means each node is ticked at most once per cycle. A zero or
        // negative config value means no node is ticked.
        int perCycle = Math.min(config.raidCorruptionNodesPerCycle.get(), corruptionNodes.size());
        for (int i = 0; i < perCycle; i++) {
            // Wrapping here also corrects a cursor left past the end after removals or after a
            // load.
            if (nodeCursor >= corruptionNodes.size()) {
                nodeCursor = 0;
            }
            corruptionNodes.get(nodeCursor).tick(level);
            nodeCursor++;
        }
    }

    private void spawnAmbientParticles() {
        // 4 tick に 1 回程度、本体の周りに胞子を舞わせる
        if (random.nextInt(4) != 0) {
            return;
        }
        double x = getX() + (random.nextDouble() - 0.5) * 3.0;
        double y = getY() + random.nextDouble() * 7.0;
        double z = getZ() + (random.nextDouble() - 0.5) * 3.0;
        level().addParticle(ParticleTypes.SPORE_BLOSSOM_AIR, x, y, z, 0.0, -0.01, 0.0);
    }

    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel level) {
            // Twenty explosion particles spread about 2, 3 and 2 blocks around a point 2 blocks
            // up, and the wither death sound plays at pitch 0.7 before the normal death handling.
            level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 2.0, getZ(), 20, 2.0, 3.0, 2.0, 0.0);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_DEATH, getSoundSource(), 1.0F, 0.7F);
        }
        super.die(source);
    }

    @Override
    public void remove(RemovalReason reason) {
        if (level() instanceof ServerLevel level) {
            // The bar is emptied on every removal. RaidData is told only when the entity is killed
            // or discarded, with a flag that is true only for a kill, so any other removal reason
            // leaves the raid record alone.
            bossEvent.removeAllPlayers();
            if (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED) {
                RaidData.get(level).onNexusRemoved(level, getUUID(), reason == RemovalReason.KILLED);
            }
        }
        super.remove(reason);
    }

    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        // The nexus never despawns by distance, matching setPersistenceRequired in the
        // constructor.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // 他エンティティを押さない。
    }

    @Override
    protected void pushEntities() {
        // 同上 — 周囲のエンティティを押しのけない。
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Hurt and death use moss sounds, while die also plays the wither death sound.
        return SoundEvents.MOSS_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.MOSS_BREAK;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The keys written here must match those read in readAdditionalSaveData. Node order is
        // kept, so the saved cursor still points at the same node after loading.
        super.addAdditionalSaveData(tag);
        tag.putLong("RaidStartGameTime", raidStartGameTime);
        tag.putInt("WaveClock", waveClock);
        tag.putInt("NodeCursor", nodeCursor);
        tag.put("Roots", roots.save());
        tag.put("AreaCorruption", areaCorruption.save());
        ListTag nodes = new ListTag();
        for (RaidCorruptionNode node : corruptionNodes) {
            nodes.add(node.save());
        }
        tag.put("CorruptionNodes", nodes);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0 from CompoundTag, so an absent start time becomes 0.
        raidStartGameTime = tag.getLong("RaidStartGameTime");
        // WaveClock wins when present. Otherwise the clock is the elapsed time since
        // LastWaveGameTime, clamped to the range 0 to interval. For example, at game time 12,000
        // with a last wave at 11,000 and an interval of 600, the clock becomes 600, and the next
        // tick with players nearby attempts a wave.
        if (tag.contains("WaveClock")) {
            waveClock = tag.getInt("WaveClock");
        } else if (tag.contains("LastWaveGameTime") && tag.getLong("LastWaveGameTime") >= 0L) {
            // 旧形式の LastWaveGameTime からウェーブクロックへ移行。
            // 経過時間はウェーブ間隔でクランプする。
            waveClock = (int) Mth.clamp(level().getGameTime() - tag.getLong("LastWaveGameTime"),
                    0L, Math.max(0, OvergrownVegetationConfig.COMMON.raidWaveIntervalTicks.get()));
        } else {
            // A negative or absent LastWaveGameTime restarts the clock from zero.
            waveClock = 0;
        }
        // An out-of-range cursor is not checked here; tickCorruptionNodes wraps it to 0.
        nodeCursor = tag.getInt("NodeCursor");
        if (tag.contains("Roots")) {
            roots.load(tag.getCompound("Roots"));
        }
        if (tag.contains("AreaCorruption")) {
            areaCorruption.load(tag.getCompound("AreaCorruption"));
        }
        // The list is cleared first so that reading data into a live entity replaces its nodes
        // instead of appending duplicates.
        corruptionNodes.clear();
        ListTag nodes = tag.getList("CorruptionNodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < nodes.size(); i++) {
            corruptionNodes.add(RaidCorruptionNode.load(nodes.getCompound(i)));
        }
    }
}
