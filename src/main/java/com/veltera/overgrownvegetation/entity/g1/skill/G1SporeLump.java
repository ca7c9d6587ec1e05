/*
 * A thrown sac that strikes a living entity other than its thrower. It heals parasitized monsters
 * and plant-side entities by `heal`, or passes `dose` to G1SporeDose for players and measured
 * mobs. Without setLoad both values stay 0, so heals are skipped and a dose of 0 is passed. On the
 * server, any impact, whether on an entity or a block, then bursts into spore particles and a
 * sound, and the lump removes itself.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** 孢子包：命中宿主 / 植被侧回血，命中玩家或受计量生物则灌入孢子剂量 */
public class G1SporeLump extends ThrowableItemProjectile {

    private double dose;
    private float heal;

    public G1SporeLump(EntityType<? extends G1SporeLump> type, Level level) {
        // This constructor builds a lump with no shooter and no load.
        super((EntityType) type, level);
    }

    public G1SporeLump(Level level, LivingEntity shooter) {
        // The shooter becomes the owner, which the hit handler uses to ignore the thrower.
        super(ModG1.SPORE_LUMP.get(), shooter, level);
    }

    public G1SporeLump setLoad(double dose, float heal) {
        this.dose = dose;
        this.heal = heal;
        return this;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SPORE_SAC.get();   // 渲染用孢子囊贴图
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        Entity hit = result.m_82443_();
        if (!(hit instanceof LivingEntity living) || hit == m_19749_()) return;
        // A living target in neither group, and not a player or measured mob, gets no effect.
        if (living instanceof AbstractParasitizedMonster || SporeExposureTracker.isPlantSide(living)) {
            // 宿主 / 植被侧 → 回血
            if (heal > 0f) living.m_5634_(heal);
        } else if (living instanceof Player || SporeExposureTracker.isMeasuredMob(living)) {
            G1SporeDose.add(living, dose);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The parent call runs first and dispatches entity hits to the handler above, so effects
        // land before the burst and removal below.
        super.m_6532_(result);
        if (m_9236_() instanceof ServerLevel sl) {
            // 落点散开孢子尘并移除自身
            sl.m_8767_(ModParticles.SPORE_JET.get(),
                    m_20185_(), m_20186_(), m_20189_(), 14, 0.20, 0.20, 0.20, 0.03);
            sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE,
                    0.8f, 0.7f);
            m_146870_();
        }
    }
}
