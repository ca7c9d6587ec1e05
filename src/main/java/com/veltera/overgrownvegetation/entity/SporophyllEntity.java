/*
 * Every server AI step passes the current block position to SporophyllAura.mark, advances a
 * corruption field anchored near its feet, and invalidates spore-concentration caches when it
 * enters a new chunk. On a staggered interval it applies the aura, with the gear flag set only
 * once its separate cooldown has passed. Health actually lost builds up toward a configured
 * threshold; each threshold crossed is spent and summons arbora, unless the 16-block area is
 * already crowded. Summoned arbora join the current ground swarm or form a new summoned swarm. On
 * the client it emits falling spores from a disc at the cap, and on server removal it calls
 * SporophyllAura.forget.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.client.ParticleThrottle;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.SporeConcentration;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;
import com.veltera.overgrownvegetation.swarm.goal.SwarmSpreadGoal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * 孢囊（Sporophyll）——孢子散播型侵害体。
 *
 * <p>不用近战、不寻敌，行为由 {@link SporophyllAura} 与以下机制驱动：
 * <ul>
 *   <li>孢子光环——周期性作用于周围，并使孢子浓度缓存失效；</li>
 *   <li>外侵污染——脚下持有一个 {@link InvaderSporeField} 持续扩散；</li>
 *   <li>伤害召唤——累计受到一定伤害后生成 {@code arbora}，
 *       附近侵害体已够多时不再召唤。</li>
 * </ul>
 * </p>
 */
public class SporophyllEntity extends AbstractOvergrownInvaderEntity {

    // 动画
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation RUN_ANIM = RawAnimation.begin().thenLoop("run");

    /**
     * 蘑菇帽中心相对实体脚底的位置（按缩放前的方块单位）：{@code CAP_HEIGHT} 是帽中心高度，
     * {@code CAP_FORWARD} 是沿身体朝向的前移距离。
     */
    private static final double CAP_HEIGHT = 4.85;
    private static final double CAP_FORWARD = 2.73;
    /**
     * Radius of the disc that cap spores appear in, multiplied by the entity scale like the other
     * cap offsets.
     */
    private static final double CAP_RADIUS = 1.6;
    /** 客户端每 tick 尝试生成的帽孢子数。 */
    private static final int CAP_SPORES_PER_TICK = 2;
    /**
     * After a field is built, a finished field at the same spot waits this many ticks before it is
     * rebuilt.
     */
    private static final int CORRUPTION_RETRY_TICKS = 60;
    /**
     * Re-anchor distance is max(2, radius × 0.5); for example, radius 10 gives 5 blocks and radius
     * 3 gives 2.
     */
    private static final double CORRUPTION_REANCHOR_FRACTION = 0.5;
    private static final int SUMMON_SPREAD = 4;
    private static final double SUMMON_NEARBY_RADIUS = 16.0;

    /**
     * Packed ChunkPos key of the chunk seen on the last step; Long.MIN_VALUE means none yet, so
     * the first step invalidates only the current chunk.
     */
    private long lastChunk = Long.MIN_VALUE;
    /**
     * Starts at 0, so the first aura application always carries the gear flag.
     */
    private int nextGearTick;

    /** 外侵污染场及其锚点（场建立时的脚下格） */
    @Nullable
    private InvaderSporeField corruptionField;
    @Nullable
    private BlockPos corruptionAnchor;
    private int corruptionRetryTick;
    /** 累计受伤害，触发召唤后扣除。 */
    private float damageSinceSummon;
    /** 外部设置的帽面世界坐标；null 时粒子退回几何估算。 */
    @Nullable
    private Vec3 capPosition;

    public SporophyllEntity(EntityType<? extends SporophyllEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward("sporophyll", 14);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Mob.createMobAttributes(), "sporophyll");
    }

    @Override
    protected boolean useSporeCrouchGoal() {
        return false;
    }

    @Override
    protected boolean useMeleeAttackGoal() {
        return false; // 不主动攻击
    }

    @Override
    public boolean useTargetGoals() {
        return false; // 不寻敌，全靠 SporophyllAura + 受伤召唤驱动
    }

    @Override
    protected SwarmSpreadGoal.Action createSpreadAction() {
        return null; // 无扩散动作
    }

    @Override
    public int sporeCorruptionRadius() {
        return OvergrownVegetationConfig.COMMON.sporophyllCorruptionRadius.get();
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Client-side instances stop here after the superclass step.
        if (!(this.level() instanceof ServerLevel level)) return;

        BlockPos pos = this.blockPosition();
        SporophyllAura.mark(level, pos);
        // 推进外侵污染场
        tickCorruption(level, pos);

        // 跨区块时使新旧区块周围的孢子浓度缓存失效
        long chunkKey = ChunkPos.asLong(pos);
        if (chunkKey != this.lastChunk) {
            int r = boostInvalidateRadius();
            if (this.lastChunk != Long.MIN_VALUE) {
                SporeConcentration.invalidateAround(level, new ChunkPos(this.lastChunk), r);
            }
            SporeConcentration.invalidateAround(level, new ChunkPos(chunkKey), r);
            this.lastChunk = chunkKey;
        }

        // Clamped to at least 1 so floorMod never divides by zero when the config is 0 or
        // negative.
        int interval = Math.max(1, OvergrownVegetationConfig.COMMON.sporophyllAuraIntervalTicks.get());
        // Adding the entity id staggers sporophylls across ticks, and floorMod keeps the result
        // non-negative; with interval 20 and id 7 the aura fires at tick counts 13, 33, 53 and so
        // on.
        if (Math.floorMod(this.f_19797_ + this.getId(), interval) != 0) return;
        boolean gear = this.f_19797_ >= this.nextGearTick;
        // The gear cooldown is only checked on aura ticks, so gear applications are spaced by at
        // least the configured interval, rounded up to an aura tick.
        if (gear) {
            this.nextGearTick = this.f_19797_
                    + OvergrownVegetationConfig.COMMON.sporophyllGearContaminationIntervalTicks.get();
        }
        SporophyllAura.apply(level, this, gear);
    }

    /** 失效半径：浓度半径 +1 与光环范围换算的区块数 +1，取较小者。 */
    private static int boostInvalidateRadius() {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        // For example, a concentration radius of 2 and an aura range of 40 give min(3, ceil(2.5)+1
        // = 4) = 3 chunks.
        return Math.min(c.sporeConcentrationRadiusChunks.get() + 1,
                Mth.ceil(c.sporophyllAuraRange.get() / 16.0) + 1);
    }

    /**
     * 外侵污染：离开锚点超过重锚距离，或场已结束且过了重试冷却时，在脚下重建污染场；
     * 之后每次调用都让现有的场继续扩散。
     */
    private void tickCorruption(ServerLevel level, BlockPos pos) {
        int radius = sporeCorruptionRadius();
        // A radius of 0 or less neither builds nor spreads any field, including one already held.
        if (radius <= 0) return;
        double move = Math.max(2.0, radius * CORRUPTION_REANCHOR_FRACTION);
        boolean samePos = this.corruptionAnchor != null && this.corruptionAnchor.distSqr(pos) <= move * move;
        boolean fieldDone = this.corruptionField == null || this.corruptionField.isFinished();
        // && binds tighter than ||, so moving beyond the re-anchor distance rebuilds at once,
        // while a finished field at the same spot waits for the retry tick.
        if (!samePos || fieldDone && this.f_19797_ >= this.corruptionRetryTick) {
            this.corruptionAnchor = pos;
            this.corruptionField = new InvaderSporeField(pos, radius,
                    OvergrownVegetationConfig.COMMON.sporophyllCorruptionIntervalTicks.get(), this.random);
            this.corruptionRetryTick = this.f_19797_ + CORRUPTION_RETRY_TICKS;
        }
        if (this.corruptionField != null) {
            // Spread gets the current position each step, not the anchor.
            this.corruptionField.spread(level, pos);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        float before = this.getHealth();
        boolean hurt = super.hurt(source, amount);
        if (hurt && this.level() instanceof ServerLevel level) {
            // Counts health actually lost rather than the requested amount; at 3 health a
            // 10-damage hit adds only 3, and a hit fully cancelled adds nothing.
            float dealt = before - this.getHealth();
            if (dealt > 0) {
                this.damageSinceSummon += dealt;
                trySummonGuards(level, source);
            }
        }
        return hurt;
    }

    /**
     * 累计伤害每达到一次阈值就扣除阈值并尝试召唤一批 {@code arbora}；
     * 自身 16 格内侵害实体数达上限时这次召唤作废。
     */
    private void trySummonGuards(ServerLevel level, DamageSource source) {
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        double summonDamage = config.sporophyllSummonDamage.get();
        int summonCount = config.sporophyllSummonCount.get();
        if (summonDamage <= 0.0 || summonCount <= 0) {
            // 召唤被禁用：不积累伤害
            this.damageSinceSummon = 0f;
            return;
        }
        // With threshold 20 and 45 accumulated, the loop runs twice and leaves 5.
        while (this.damageSinceSummon >= summonDamage) {
            this.damageSinceSummon -= (float) summonDamage;
            // A crowded check still spends the threshold, so that damage is lost, not deferred.
            if (nearbyCrowded(level, config.sporophyllSummonNearbyCap.get())) continue;
            // Feedback plays only when at least one arbora was actually spawned.
            if (summonGroup(level, summonCount, source) > 0) {
                level.sendParticles(ModParticles.FINE_SPORE.get(), this.getX(),
                        this.getY(0.7), this.getZ(), 40, 1.2, 0.6, 1.2, 0.02);
                level.playSound(null, this.blockPosition(), SoundEvents.SCULK_CATALYST_BLOOM,
                        this.getSoundSource(), 1.2f, 0.7f);
            }
        }
    }

    /** 自身 16 格内侵害实体数达阈值（{@code <= 0} 禁用 near-cap）。 */
    private boolean nearbyCrowded(ServerLevel level, int cap) {
        if (cap <= 0) return false;
        int count = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(16.0))) {
            if (MobGroup.of(e.getType()) != null) {
                if (++count >= cap) return true;
            }
        }
        return false;
    }

    /**
     * 召一批守卫，返回实际生成数。自身在有空位的地面蜂群中时逐只生成并加入该群，
     * 否则以召唤来源生成一个新群。只有最后的攻击者是侵害目标时才把它传给守卫。
     */
    private int summonGroup(ServerLevel level, int count, DamageSource source) {
        LivingEntity target = this.getLastHurtByMob();
        // 仅当攻击者存活且是侵害目标时才继承
        boolean inheritTarget = target != null && target.isAlive()
                && Predation.isInvaderTarget(this, target);
        Swarm swarm = SwarmManager.get(this);
        // Joining needs a ground swarm with room for the whole batch; otherwise the batch becomes
        // a new swarm.
        boolean joinSwarm = swarm != null && swarm.kind() == Swarm.Kind.GROUND
                && SwarmManager.hasRoom(swarm, count);
        if (joinSwarm) {
            int spawned = 0;
            for (int i = 0; i < count; i++) {
                ArboraEntity guard = summonArbora(level);
                // Failed placements are skipped without retrying, so the returned count can be
                // lower than requested.
                if (guard == null) continue;
                spawned++;
                // 加入结果为 null 时直接设目标，否则按群体受击处理
                if (SwarmManager.join(guard, swarm) == null) {
                    if (inheritTarget && Predation.isInvaderTarget(guard, target)) {
                        guard.setTarget(target);
                    }
                } else if (inheritTarget && source.getEntity() == target) {
                    SwarmManager.onMemberHurt(guard, source);
                }
            }
            return spawned;
        }
        List<EntityType<? extends Mob>> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) members.add(ModEntities.ARBORA.get());
        // Builds a new swarm of count arbora with SUMMON origin, passing the attacker only when
        // inheritance passed, and returns the number of members actually created.
        return SwarmSpawner.spawn(level, this.blockPosition(), members,
                SwarmOrigin.SUMMON, "", inheritTarget ? target : null).members().size();
    }

    @Nullable
    private ArboraEntity summonArbora(ServerLevel level) {
        BlockPos at = this.blockPosition();
        // nextInt(9) − 4 gives an offset from −4 to 4 on each horizontal axis.
        int x = at.getX() + this.random.nextInt(9) - 4;
        int z = at.getZ() + this.random.nextInt(9) - 4;
        // Takes the surface height at that column, ignoring leaves, so guards land on top of
        // terrain.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // This rejects, for example, a spot on a cliff 5 blocks above the sporophyll's feet.
        if (Math.abs(y - at.getY()) > 4) return null; // 高差过大：放弃这只
        BlockPos pos = new BlockPos(x, y, z);
        if (!SpawnFit.fits(level, ModEntities.ARBORA.get(), pos)) return null;
        ArboraEntity guard = ModEntities.ARBORA.get().create(level, null, pos,
                MobSpawnType.MOB_SUMMONED, false, false);
        // Returns null when creation fails or the level refuses the entity, so callers count only
        // guards that were really added.
        return guard != null && level.addFreshEntity(guard) ? guard : null;
    }

    @Override
    public void tick() {
        super.tick();
        // Cap spores are purely visual and only spawn client-side.
        if (this.level().isClientSide()) spawnCapSpores();
    }

    /** 客户端在帽面圆盘内随机生成下落的孢子粒子。 */
    private void spawnCapSpores() {
        if (this.isInvisible()) return;
        double scale = this.getScale();
        double capX, capY, capZ;
        if (this.capPosition != null) {
            capX = this.capPosition.x;
            capZ = this.capPosition.z;
            capY = this.capPosition.y;
        } else {
            // 沿身体朝向前移 CAP_FORWARD
            float rad = this.f_20883_ * Mth.DEG_TO_RAD;
            capX = this.getX() - Mth.sin(rad) * CAP_FORWARD * scale;
            capZ = this.getZ() + Mth.cos(rad) * CAP_FORWARD * scale;
            capY = this.getY() + CAP_HEIGHT * scale;
        }
        double radius = CAP_RADIUS * scale;
        for (int i = 0; i < CAP_SPORES_PER_TICK; i++) {
            double theta = this.random.nextDouble() * Math.PI * 2;
            // Taking the square root of the random value spreads points evenly over the disc area
            // instead of bunching them at the centre.
            double rDist = Math.sqrt(this.random.nextDouble()) * radius;
            double x = capX + Math.cos(theta) * rDist;
            // Drops each spore up to 0.3 blocks below the cap centre.
            double y = capY - this.random.nextDouble() * 0.3;
            double z = capZ + Math.sin(theta) * rDist;
            // The throttle can reject a spore, so fewer than CAP_SPORES_PER_TICK may appear.
            if (!ParticleThrottle.allowFineSpore(x, y, z, this.random)) continue;
            this.level().addParticle(ModParticles.FINE_SPORE.get(),
                    x, y, z, 0, -0.01, 0);
        }
    }

    /** 设置帽面世界坐标。 */
    public void setCapPosition(Vec3 capPosition) {
        this.capPosition = capPosition;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (this.level() instanceof ServerLevel level) {
            // Uses the position at removal time, before the superclass removes the entity.
            SporophyllAura.forget(level, this.blockPosition());
        }
        super.remove(reason);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A single controller named "main" with a 4-tick transition picks run over walk above
        // speed 0.12, and idle otherwise.
        registrar.add(new AnimationController<>(this, "main", 4, state -> {
            if (MobAnimation.isWalking(state)) {
                return state.setAndContinue(MobAnimation.isFasterThan(state, 0.12) ? RUN_ANIM : WALK_ANIM);
            }
            return state.setAndContinue(IDLE_ANIM);
        }));
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SCULK_CATALYST_BLOOM;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SCULK_BLOCK_BREAK;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SCULK_CATALYST_BREAK;
    }

    @Override
    protected float getSoundVolume() {
        return 0.7f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.MOSS_STEP, 0.2f, 0.8f);
    }
}
