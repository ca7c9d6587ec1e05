/*
 * Defines the parasitized baby zombie, a monster subclass that sets its own attribute values and
 * reports the baby zombie species. It also hands the parent class a looping riding animation,
 * raises its voice pitch and returns fixed stock sounds.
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

import software.bernie.geckolib.core.animation.RawAnimation;

public class ParasitizedBabyZombie extends AbstractParasitizedMonster {

    public ParasitizedBabyZombie(EntityType<? extends ParasitizedBabyZombie> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from Monster's shared attribute builder and overrides five values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22284_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.345D) // 0.23 × 1.5
                .m_22268_(Attributes.f_22277_, 35.0D);
    }

    @Override
    public G1Species species() {
        return G1Species.BABY_ZOMBIE;
    }

    /**
     * Built once and shared by every instance, because the animation definition never changes.
     */
    private static final RawAnimation RIDE = RawAnimation.begin().thenLoop("ride");

    @Override
    protected RawAnimation ridingAnimation() {
        return RIDE;
    }

    /**
     * The difference of two draws from the same source is symmetric around zero, so the result
     * centres on 1.5 with a spread scaled by 0.2.
     */
    @Override public float m_6100_() { return (this.f_19796_.m_188501_() - this.f_19796_.m_188501_()) * 0.2F + 1.5F; }
    /**
     * Each sound hook returns one fixed event, and the hook taking a DamageSource ignores it.
     */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12598_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12608_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12603_; }
}
