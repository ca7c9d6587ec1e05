package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.registry.ModG1;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Defines the parasitized spider, a monster subclass that reports the spider species and returns
 * fixed stock sounds. It refuses one effect that the parent might accept, and it ignores the
 * slowdown from two web blocks, the stock cobweb and the mod's rootsilk web. All other effects and
 * blocks go through the parent's handling.
 */
public class ParasitizedSpider extends AbstractParasitizedMonster {

    public ParasitizedSpider(EntityType<? extends ParasitizedSpider> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 16.0D)
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 35.0D);
    }

    @Override
    public G1Species species() {
        return G1Species.SPIDER;
    }

    /** Immune to poison */
    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // The && short-circuits, so for poison false is returned without asking super, and every
        // other effect gets the parent's answer.
        return effect.m_19544_() != MobEffects.f_19614_ && super.m_7301_(effect);
    }

    /** Cobwebs and rootsilk webs do not slow it down */
    @Override
    public void m_7601_(BlockState state, Vec3 motionMultiplier) {
        // For either web block super is skipped, so the motion multiplier the parent would apply
        // is never applied. Any other block state goes to the parent.
        if (!state.m_60713_(Blocks.f_50033_) && !state.m_60713_(ModG1.ROOTSILK_WEB.get())) {
            super.m_7601_(state, motionMultiplier);
        }
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12432_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12434_; }
    /**
     * Fixed events, and the DamageSource argument is ignored.
     */
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12433_; }
    /** Spider step sound at 0.15 volume */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // The pos and state arguments are ignored, so every step plays the same quiet sound on any
        // block.
        this.m_5496_(SoundEvents.f_12435_, 0.15F, 1.0F);
    }
}
