/*
 * Defines the parasitized cow, a monster subclass with five fixed attribute values, the cow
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

public class ParasitizedCow extends AbstractParasitizedMonster {

    public ParasitizedCow(EntityType<? extends ParasitizedCow> type, Level level) {
        super(type, level);
    }

    /**
     * Compared with the pig, it adds an f_22282_ entry of 0.5 and lowers f_22279_ from 0.25 to
     * 0.2.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 10.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22282_, 0.5D)
                .m_22268_(Attributes.f_22279_, 0.2D)
                .m_22268_(Attributes.f_22277_, 35.0D);
    }

    @Override
    public G1Species species() {
        return G1Species.COW;
    }

    /**
     * Each hook returns one fixed event, and the DamageSource argument is ignored.
     */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11830_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11832_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11831_; }
}
