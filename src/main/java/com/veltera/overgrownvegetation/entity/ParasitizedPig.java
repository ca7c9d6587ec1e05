/*
 * Defines the parasitized pig, a monster subclass with four fixed attribute values, the pig
 * species entry and three fixed stock sound events.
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

public class ParasitizedPig extends AbstractParasitizedMonster {

    public ParasitizedPig(EntityType<? extends ParasitizedPig> type, Level level) {
        super(type, level);
    }

    /**
     * Same four keys as the chicken and villager, with pig-specific values on the Monster base
     * builder.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 10.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 35.0D);
    }

    @Override
    public G1Species species() {
        return G1Species.PIG;
    }

    /**
     * Each hook returns one fixed event, and the DamageSource argument is ignored.
     */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12233_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12235_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12234_; }
}
