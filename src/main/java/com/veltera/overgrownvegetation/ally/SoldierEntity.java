/*
 * Defines an allied soldier mob whose stats come from the SoldierKind given at construction and
 * whose AI is assembled in registerGoals: a shooting goal, door opening, drifting back to a
 * restricted home area, and target goals filtered by isFoe. guard binds the soldier to a site id
 * and a home radius; that id, home centre and radius are written to save data and restored on
 * load. Artillery soldiers also queue delayed mortar shells in tryMortar, and aiStep counts them
 * down on the server, detonating each after its flight time and damaging entities that pass
 * isTarget. Players and soldiers are refused both as attack targets and as set targets.
 */
package com.veltera.overgrownvegetation.ally;

import com.veltera.overgrownvegetation.base.build.EngineerWorkGoal;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.BlightWaterGrassEntity;
import com.veltera.overgrownvegetation.phase.MobGroup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 战士 — 各兵种共用实体，{@link SoldierKind} 决定数值。布防后在驻扎半径内驻守，会开门。 */
public class SoldierEntity extends PathfinderMob {
    /**
     * Synced flag, defined as false in defineSynchedData; SoldierShootGoal writes it through
     * setAiming and either side can read it with isAiming.
     */
    private static final EntityDataAccessor<Boolean> AIMING =
            SynchedEntityData.defineId(SoldierEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Fixed for the entity's lifetime; it supplies the per-kind stats and decides whether
     * tryMortar can fire (ARTILLERY only).
     */
    private final SoldierKind kind;
    /** 所属驻地 id。*/
    private int siteId;
    /** 迫击炮冷却（tick）。*/
    private int mortarCooldown;
    /** 在弹迫击炮（有飞行延迟）。 */
    private final List<Shell> shells = new ArrayList<>();

    /**
     * at is the landing point chosen at launch; ticks is a one-element array so the remaining
     * flight time can be decremented in place even though record components are final.
     */
    private record Shell(Vec3 at, int[] ticks) {
    }

    /**
     * Sets xpReward to 0, so killing a soldier gives no experience; the door flags are applied
     * only when this type's navigation is a GroundPathNavigation.
     */
    public SoldierEntity(EntityType<? extends SoldierEntity> type, Level level, SoldierKind kind) {
        super(type, level);
        this.kind = kind;
        this.xpReward = 0;
        if (getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanPassDoors(true);
        }
    }

    /**
     * Health, armor and speed vary by kind; the fixed ATTACK_DAMAGE of 3 is not what bullets deal,
     * since SoldierGun hurts with kind.damage.
     */
    public static AttributeSupplier.Builder attributes(SoldierKind kind) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, kind.maxHealth)
                .add(Attributes.ARMOR, kind.armor)
                .add(Attributes.MOVEMENT_SPEED, kind.speed)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D);
    }

    public SoldierKind kind() {
        return kind;
    }

    /** 所属驻地 id。*/
    public int siteId() {
        return siteId;
    }

    /**
     * 登记到驻地并布防：活动范围限制在 home 周围 radius 内，且不会被自动清除。
     */
    public void guard(int siteId, BlockPos home, int radius) {
        this.siteId = siteId;
        // The restriction is what MoveTowardsRestrictionGoal pulls the soldier back toward, and it
        // is what addAdditionalSaveData persists as "Home".
        restrictTo(home, radius);
        // Marks the soldier persistent here as well as in finalizeSpawn, so a guarded soldier is
        // kept even if it was created without going through finalizeSpawn.
        setPersistenceRequired();
    }

    /** 是否处于瞄准状态（同步到客户端）。*/
    public boolean isAiming() {
        return entityData.get(AIMING);
    }

    void setAiming(boolean aiming) {
        entityData.set(AIMING, aiming);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AIMING, false);
    }

    /**
     * Compares the entity type instead of the kind field because the Mob constructor calls
     * createNavigation and registerGoals before this.kind is assigned, so kind is still null at
     * that point.
     */
    private boolean engineerType() {
        return getType() == AllyEntities.type(SoldierKind.ENGINEER);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // 工程兵用专用寻路器；其余兵种照旧。
        return engineerType() ? new EngineerNavigation(this, level) : super.createNavigation(level);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence; SoldierShootGoal holds MOVE and LOOK, so while it runs it
        // keeps the priority 5 to 8 wander and look goals from running.
        goalSelector.addGoal(0, new FloatGoal(this));
        if (engineerType()) goalSelector.addGoal(1, new EngineerWorkGoal(this));
        if (engineerType()) goalSelector.addGoal(3, new OpenGateGoal(this));
        goalSelector.addGoal(2, new SoldierShootGoal(this));
        goalSelector.addGoal(3, new OpenDoorGoal(this, true));
        goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 0.9D));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // 受击反击（不反击战士与玩家）
        targetSelector.addGoal(1, new HurtByTargetGoal(this, SoldierEntity.class, Player.class).setAlertOthers());
        // 主动攻击 isFoe 判定的敌对生物，就近优先
        targetSelector.addGoal(2, new NearestFirstTargetGoal<>(this, Mob.class, 10, true, false, SoldierEntity::isFoe));
        // 主动攻击存活的枯萎蕨
        targetSelector.addGoal(3, new NearestFirstTargetGoal<>(this, BlightFernEntity.class, 10, true, false,
                e -> e.isAlive()));
    }

    /** 该打的敌对目标：怪物组成员，或原版敌对怪（除末影人/僵尸猪灵）；战士、玩家与死者除外。 */
    public static boolean isFoe(LivingEntity e) {
        // Exclusions come first, so a soldier, player, dead entity or blight plant is never a foe
        // even if it belongs to a MobGroup.
        if (e instanceof SoldierEntity || e instanceof Player || !e.isAlive()) return false;
        // 枯萎蕨与枯萎水草不算敌对目标
        if (e instanceof BlightFernEntity || e instanceof BlightWaterGrassEntity) return false;
        // Any MobGroup member counts as a foe whether or not it implements Enemy.
        if (MobGroup.of(e) != null) return true;
        return e instanceof Enemy && !(e instanceof EnderMan) && !(e instanceof ZombifiedPiglin);
    }

    /** 视线：同维度、128 格内，且 SoldierSight 判定两眼之间无遮挡。*/
    @Override
    public boolean hasLineOfSight(Entity entity) {
        // Different dimensions never count as visible; beyond 128 blocks between eye points the
        // ray test is skipped and the answer is false.
        if (entity.level() != this.level()) return false;
        Vec3 from = new Vec3(this.getX(), this.getEyeY(), this.getZ());
        Vec3 to = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        // A MISS result means SoldierSight found nothing blocking the segment between the two eye
        // positions.
        return SoldierSight.clip(level(), from, to, this).getType() == HitResult.Type.MISS;
    }

    /** 迫击炮伤害对象：敌对目标或存活的枯萎蕨。*/
    public static boolean isTarget(LivingEntity e) {
        // Wider than isFoe by exactly one case, living blight ferns, so mortar splash hits ferns;
        // water grass remains excluded.
        return isFoe(e) || (e instanceof BlightFernEntity && e.isAlive());
    }

    /** 不打玩家也不打友军。 */
    @Override
    public boolean canAttack(LivingEntity target) {
        // Refusing here keeps vanilla attack checks from accepting a player or soldier even if one
        // becomes a candidate.
        if (target instanceof Player || target instanceof SoldierEntity) return false;
        return super.canAttack(target);
    }

    /** 玩家/友军不会被设成目标（保持原目标不变）。 */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The call is ignored rather than clearing the target, so a soldier told to target a
        // player or ally keeps whatever it had.
        if (target instanceof Player || target instanceof SoldierEntity) return;
        super.setTarget(target);
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        data = super.finalizeSpawn(level, difficulty, spawnType, data);
        // 全军手持 HK416，不掉落
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(AllyItems.HK416.get()));
        // Drop chance 0 means the mainhand weapon never drops on death.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        setPersistenceRequired();
        return data;
    }

    /** 不因远离而消失（驻军不能悄悄跑掉）。 */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /** 火箭筒迫击炮：目标在 12–48 格内时向其脚下发射一枚延迟落地的炮弹；冷却中不发射。*/
    boolean tryMortar(LivingEntity target) {
        // Only ARTILLERY ever launches, and only once mortarCooldown has counted down to zero in
        // tickShells.
        if (kind != SoldierKind.ARTILLERY || mortarCooldown > 0) return false;
        // Shells are only advanced on the server in aiStep, so launching anywhere else would queue
        // shells that never land.
        if (!(level() instanceof ServerLevel level)) return false;
        double d = distanceTo(target);
        if (d < SoldierKind.MORTAR_MIN || d > SoldierKind.MORTAR_MAX) return false;
        // 落点散布随距离增大
        double miss = d * 0.06;
        Vec3 at = target.position().add(getRandom().nextGaussian() * miss, 0.0,
                getRandom().nextGaussian() * miss);
        // The shell lands MORTAR_FLIGHT (30) ticks later; the target may have moved away from at
        // by then.
        shells.add(new Shell(at, new int[]{SoldierKind.MORTAR_FLIGHT}));
        // This 120-tick mortar cooldown is separate from the goal's shot cooldown and only
        // decreases in tickShells.
        mortarCooldown = SoldierKind.MORTAR_COOLDOWN;
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE,
                2.0F, 0.6F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.6, getZ(), 6, 0.2, 0.3, 0.2, 0.02);
        return true;
    }

    private void tickShells(ServerLevel level) {
        // The mortar cooldown is decremented here, so it runs down only while aiStep runs on the
        // server.
        if (mortarCooldown > 0) mortarCooldown--;
        // Iterating from the end lets shells.remove(i) drop a landed shell without skipping the
        // next one.
        for (int i = shells.size() - 1; i >= 0; i--) {
            Shell s = shells.get(i);
            // Pre-decrement: a shell launched with 30 ticks detonates on the 30th call.
            if (--s.ticks()[0] > 0) continue;
            shells.remove(i);
            Vec3 c = s.at();
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.5, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.5, c.z, 12, 1.0, 0.5, 1.0, 0.05);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 1.1F);
            double r = SoldierKind.MORTAR_RADIUS;
            // The query box is a cube of half-width r around the impact; the distance check below
            // trims it to a sphere.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(r), SoldierEntity::isTarget)) {
                double dist = e.position().distanceTo(c);
                if (dist > r) continue;
                // Clearing invulnerableTime lets overlapping shells and gunfire in the same few
                // ticks each deal their damage.
                e.invulnerableTime = 0;
                // Damage falls linearly from 12 at the centre to 12 × 0.4 = 4.8 at the edge; for
                // example dist 1.75 with r 3.5 gives 12 × (1 − 0.3) = 8.4.
                e.hurt(level.damageSources().explosion(this, this),
                        (float) (SoldierKind.MORTAR_DAMAGE * (1.0 - 0.6 * dist / r)));
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Shells advance after the vanilla AI step, once per server tick.
        if (level() instanceof ServerLevel level) tickShells(level);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Site", siteId);
        if (hasRestriction()) {
            BlockPos c = getRestrictCenter();
            // The centre is saved together with the restriction radius truncated to an int;
            // nothing is written when no restriction is set.
            tag.putIntArray("Home", new int[]{c.getX(), c.getY(), c.getZ(), (int) getRestrictRadius()});
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing "Site" tag reads as 0.
        siteId = tag.getInt("Site");
        int[] home = tag.getIntArray("Home");
        // The restriction is restored only from a four-element array; an absent tag reads as an
        // empty array and leaves the soldier unrestricted.
        if (home.length == 4) restrictTo(new BlockPos(home[0], home[1], home[2]), home[3]);
    }
}
