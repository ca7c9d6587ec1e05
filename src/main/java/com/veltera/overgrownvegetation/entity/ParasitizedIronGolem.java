package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Defines the parasitized iron golem, a heavy monster subclass that reports the golem species,
 * skips fall handling and adds a step height entry through PortAttributes. It plays stock sounds
 * for its steps and for melee hits that land. The m_7515_ hook that the other classes override is
 * left inherited here.
 */
public class ParasitizedIronGolem extends AbstractParasitizedMonster {

    public ParasitizedIronGolem(EntityType<? extends ParasitizedIronGolem> type, Level level) {
        super(type, level);
    }

    /**
     * Seven entries; the step height value is built by PortAttributes.stepHeightBase from 1.0
     * rather than being set to 1.0 directly.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22281_, 15.0D)
                .m_22268_(Attributes.f_22282_, 1.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 35.0D)
                .m_22268_(PortAttributes.STEP_HEIGHT.get(), PortAttributes.stepHeightBase(1.0D));
    }

    @Override
    public G1Species species() {
        return G1Species.IRON_GOLEM;
    }

    /**
     * Returns false without calling super, so the inherited fall handling is skipped.
     */
    @Override public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) { return false; }

    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12008_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12059_; }

    /** Stock golem step sound — reused for the parasitized variant */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // The pos and state arguments are ignored, so every step plays the same sound at volume 1
        // and pitch 1 on any block.
        this.m_5496_(SoundEvents.f_12010_, 1.0F, 1.0F);
    }

    /** Stock golem attack sound, played for parasitized melee hits */
    @Override
    public boolean m_7327_(Entity target) {
        // The result of super decides the sound: when it returns false nothing plays, and that
        // false is passed back unchanged.
        boolean hit = super.m_7327_(target);
        if (hit) {
            playAttackSound();
        }
        return hit;
    }

    /**
     * Public, so other code can play the same attack sound outside m_7327_.
     */
    public void playAttackSound() {
        this.m_5496_(SoundEvents.f_12057_, 1.0F, 1.0F);
    }
}
