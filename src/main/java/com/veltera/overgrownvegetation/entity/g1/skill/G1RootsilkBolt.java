/*
 * Implements a thrown projectile that carries a spore dose and a tangle duration, set through
 * setLoad() before launch. When it hits a living entity other than its owner, the target may block
 * the projectile's damage source; then only a sound plays. Otherwise the bolt adds the dose and
 * applies the tangle. When it hits a block, the bolt tries to place a rootsilk web in the
 * neighbouring block on the face it hit. The shared hit handler then shows debris, plays a thud
 * only if no web was placed, and discards the bolt; the hitEntity and webPlaced fields record the
 * outcome.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.block.RootsilkWebBlock;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * 絮丝弹:击中实体叠孢子剂量并缠绕（被格挡则只出声），击中方块在击中面外侧结网。
 *
 * <p>抛射物重力取 0.01，存活超过 60 tick 自行移除。</p>
 */
public class G1RootsilkBolt extends ThrowableItemProjectile {

    static final double GRAVITY = 0.01;
    /**
     * The server discards the bolt once its age exceeds this, that is at age 61.
     */
    static final int MAX_AGE = 60;
    static final double DROP_PER_BLOCK = 0.035;

    /**
     * Stays 0 until setLoad() is called, so an unloaded bolt adds no dose and applies zero tangle
     * ticks.
     */
    private double dose;
    private int slowTicks;
    private boolean hitEntity;
    private boolean webPlaced;

    public G1RootsilkBolt(EntityType<? extends G1RootsilkBolt> type, Level level) {
        super(type, level);
    }

    public G1RootsilkBolt(Level level, LivingEntity thrower) {
        // Records the thrower as owner; m_5790_ compares against the owner to skip it and to
        // choose the damage source.
        super(ModG1.ROOTSILK_BOLT.get(), thrower, level);
    }

    /** 发射时注入负载(孢子剂量与缠绕时长)。 */
    public G1RootsilkBolt setLoad(double dose, int slowTicks) {
        this.dose = dose;
        this.slowTicks = slowTicks;
        return this;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.PLANT_FIBER.get();
    }

    @Override
    protected float m_7139_() {
        return (float) GRAVITY;
    }

    /** 不命中孢囊果与植物侧生物。 */
    @Override
    protected boolean m_5603_(Entity target) {
        // Seed pods and plant-side living entities cannot be hit, so the bolt passes through them.
        if (target instanceof G1SeedPod) return false;
        if (target instanceof LivingEntity le && SporeExposureTracker.isPlantSide(le)) return false;
        return super.m_5603_(target);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().m_5776_() && this.f_19797_ > MAX_AGE) this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        // Non-living hits and hits on the owner stop here, after the superclass handling.
        if (!(hit.m_82443_() instanceof LivingEntity living) || living == this.m_19749_()) return;
        // The block test uses a thrower-attributed damage source when the owner is living, and an
        // ownerless one otherwise.
        if (living.m_21275_((this.m_19749_() instanceof LivingEntity thrower)
                ? this.m_269291_().m_269299_(this, thrower)
                : this.m_269291_().m_269390_(this, null))) {
            this.m_9236_().m_6263_(null, living.m_20185_(), living.m_20186_(), living.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.HOSTILE, 0.8F, 1.0F);
            return;
        }
        // Set only when the load is actually applied, so a blocked hit leaves hitEntity false.
        hitEntity = true;
        G1SporeDose.add(living, dose);
        G1Tangle.apply(living, slowTicks);
    }

    /** 测试入口:直接模拟命中实体。 */
    public void hitForTests(LivingEntity living) {
        // Runs only the entity branch; m_6532_ is not called, so the bolt is not discarded and
        // shows no debris.
        m_5790_(new EntityHitResult(living));
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Targets the block next to the hit face; hitting the top of (0,64,0) gives (0,65,0). The
        // return value of placeAt becomes webPlaced.
        webPlaced = RootsilkWebBlock.placeAt(level, hit.m_82425_().m_121945_(hit.m_82434_()));
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // The superclass dispatches to the entity and block handlers first, so webPlaced is
        // already set when it is checked below.
        super.m_6532_(hit);
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, ModG1.ROOTSILK_WEB.get().m_49966_()),
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 10, 0.2, 0.2, 0.2, 0.03);
        if (!webPlaced) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE, 0.8F, 0.8F);
        }
        // The bolt is removed after any hit, on the server side.
        this.m_146870_();
    }

    public boolean hitEntity() {
        return hitEntity;
    }

    public boolean webPlaced() {
        return webPlaced;
    }
}
