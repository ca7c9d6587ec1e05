/*
 * Stationary, goal-less nest core mob. On its first server tick it rolls a NestBuffs stat, unless
 * one was loaded from save, and registers it under its UUID. When it dies it removes that entry
 * and turns its spore node back into air if the block there is still a spore node. The stat and
 * spore-node position are saved to NBT; the registered flag is not. On the client it emits spore
 * particles on about one tick in six. GeckoLib drives a looping idle animation.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.nest.NestBuffs;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 母巢之核。不攻击、不移动，在服务端注册一个 {@link NestBuffs} 词条，
 * 留在原地直至被击杀；死亡时移除词条，孢子节点一并清除。
 */
public class NestCoreEntity extends PathfinderMob implements GeoEntity, ParasitizedMob {

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");

    /**
     * Per-instance animation cache that GeckoLib reads through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** 掷定后存档，避免重新加载后重骰出不同词条。 */
    @Nullable
    private NestBuffs.Stat stat;
    /** 孢子节点载体的坐标；死亡时据此清除。 */
    @Nullable
    private BlockPos sporeNode;
    /**
     * Not saved: after a reload the core registers again on its first server tick, reusing the
     * saved stat.
     */
    private boolean registered;

    public NestCoreEntity(EntityType<? extends NestCoreEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the core from despawning.
        this.setPersistenceRequired();
        this.setNoGravity(true);
        this.xpReward = MobStats.xpReward("nest_core", 40);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(
                Mob.createMobAttributes(), "nest_core");
    }

    /** 记下载体坐标（死亡时一并清理）。 */
    public void setSporeNode(BlockPos pos) {
        // An immutable copy means a mutable position passed in cannot shift the stored one later.
        this.sporeNode = pos.immutable();
    }


    @Override
    protected void registerGoals() {
        // 不注册任何 Goal：不攻击、不移动
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel serverLevel) {
            if (!registered) {
                // stat may already hold a value from readAdditionalSaveData, so only a fresh core
                // rolls a new one.
                if (stat == null) {
                    stat = NestBuffs.roll(this.random);
                }
                // Keyed by UUID so that die can remove the same entry.
                NestBuffs.add(serverLevel, this.getUUID(), stat);
                registered = true;
            }
        } else if (this.level().isClientSide && this.random.nextInt(6) == 0) {
            // 客户端：偶尔飘出一点孢子粒子
            this.level().addParticle(ParticleTypes.SPORE_BLOSSOM_AIR,
                    this.getX() + (this.random.nextDouble() - 0.5),
                    this.getY() + 0.6,
                    this.getZ() + (this.random.nextDouble() - 0.5),
                    0, 0.01, 0);
        }
    }

    @Override
    public void die(DamageSource source) {
        // Cleanup runs before super.die.
        if (this.level() instanceof ServerLevel serverLevel) {
            NestBuffs.remove(serverLevel, this.getUUID());
            // The block check stops the core from erasing a block that has since replaced the
            // spore node.
            if (sporeNode != null && serverLevel.getBlockState(sporeNode).is(ModBlocks.SPORE_NODE.get())) {
                serverLevel.setBlockAndUpdate(sporeNode, Blocks.AIR.defaultBlockState());
            }
        }
        super.die(source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (stat != null) {
            // Stored by enum name; readAdditionalSaveData parses it back with valueOf.
            tag.putString("Stat", stat.name());
        }
        if (sporeNode != null) {
            tag.putLong("SporeNode", sporeNode.asLong());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Stat")) {
            try {
                // An unknown name leaves stat null, so the next server tick rolls a new one.
                stat = NestBuffs.Stat.valueOf(tag.getString("Stat"));
            } catch (IllegalArgumentException ignored) {
                stat = null;
            }
        }
        // If the key is absent, any previous position is cleared.
        sporeNode = tag.contains("SporeNode") ? BlockPos.of(tag.getLong("SporeNode")) : null;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean isPushable() {
        // 不可推动
        return false;
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SLIME_HURT;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SLIME_DEATH;
    }


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks into the idle loop, which is the only animation ever set.
        controllers.add(new AnimationController<>(this, "main", 5, state -> state.setAndContinue(IDLE_ANIM)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
