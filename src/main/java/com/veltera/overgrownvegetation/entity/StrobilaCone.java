/*
 * Handles a thrown cone projectile. On an entity hit, the server deals directDamage to the struck
 * entity, crediting the owner when the owner is a LivingEntity. On impact, the server spawns a
 * spore cloud at the hit point, deposits spores into the field at that block, and removes the
 * cone. passesThrough removes parasitized and plant-side entities from the set it can hit.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeCloud;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModCrawlers;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Strobila 球果抛射体：命中实体造成直击伤害；落点生成小范围孢子云并沉积孢子场，之后自身消失。
 */
public class StrobilaCone extends ThrowableItemProjectile {
    public static final float CLOUD_RADIUS = 2.0F;
    public static final int CLOUD_TICKS = 60;
    /**
     * Dose rate of the landing cloud, which lasts CLOUD_TICKS with radius CLOUD_RADIUS.
     */
    public static final double CLOUD_DOSE_PER_SECOND = 100.0;
    /** 落点沉积量占孢子场萌发阈值的百分比。 */
    public static final double DEPOSIT_PERCENT = 15.0;
    /**
     * Fallback used when DesignData has no strobila/cone/damage value.
     */
    public static final float DIRECT_DAMAGE = 23.0f;

    public StrobilaCone(EntityType<? extends StrobilaCone> type, Level level) {
        super(type, level);
    }

    public StrobilaCone(Level level, LivingEntity thrower) {
        super(ModCrawlers.STROBILA_CONE.get(), thrower, level);
    }

    /** 寄生体与植物侧生物不会被击中。 */
    public static boolean passesThrough(Entity e) {
        return e instanceof ParasitizedMob
                || (e instanceof LivingEntity l && SporeExposureTracker.isPlantSide(l));
    }

    @Override
    protected boolean m_5603_(Entity e) {
        // An entity must pass the base check and must not be exempt under passesThrough.
        return super.m_5603_(e) && !passesThrough(e);
    }

    @Override
    protected Item m_7881_() {
        // SPORE_SAC is reported as this projectile's item.
        return ModItems.SPORE_SAC.get();
    }

    public static float directDamage() {
        return (float) DesignData.actions().num("strobila", "cone", "damage", DIRECT_DAMAGE);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (this.m_9236_().m_5776_()) {
            return;
        }
        Entity owner = this.m_19749_();
        // The damage source is built from the cone and the owner, or null when the owner is not a
        // LivingEntity.
        hit.m_82443_().m_6469_(this.m_269291_().m_269299_(this,
                owner instanceof LivingEntity l ? l : null), directDamage());
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // Runs only on the server and only while the cone is not already removed.
        if (this.m_9236_() instanceof ServerLevel sl && !this.m_213877_()) {
            Vec3 at = hit.m_82450_();
            G1SporeCloud.spawn(sl, at, CLOUD_RADIUS, CLOUD_TICKS, CLOUD_DOSE_PER_SECOND,
                    -1, 0, false, this.m_19749_(), false);
            // Deposits into the block containing the hit point, an amount equal to DEPOSIT_PERCENT
            // of the current germination threshold.
            SporeFieldServer.depositPoint(sl, BlockPos.m_274446_(at),
                    DesignData.sporeField().field().germThreshold * DEPOSIT_PERCENT / 100.0);
            this.m_146870_();
        }
    }
}
