/*
 * Defines the parasitized chicken, a lightly built monster subclass that reports the chicken
 * species. It skips the inherited fall handling, lowers the pitch value it inherits and returns
 * fixed stock sounds.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.corpse.G1Species;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class ParasitizedChicken extends AbstractParasitizedMonster {

    public ParasitizedChicken(EntityType<? extends ParasitizedChicken> type, Level level) {
        super(type, level);
    }

    /**
     * Only four values are overridden on the Monster base builder.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 4.0D)
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 35.0D);
    }

    @Override
    public G1Species species() {
        return G1Species.CHICKEN;
    }

    /**
     * Returns false without calling super, so the inherited fall handling never runs, whatever the
     * distance.
     */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Scales whatever the parent returns by 0.7, so a parent value of 1.0 becomes 0.7.
     */
    @Override
    public float m_6100_() {
        return super.m_6100_() * 0.7F;
    }

    /**
     * Fixed stock events, and the DamageSource argument is ignored.
     */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11750_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11753_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11751_; }
}
