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

/**
 * Defines the parasitized villager, a monster subclass with four fixed attribute values, the
 * villager species entry and three fixed stock sound events.
 */
public class ParasitizedVillager extends AbstractParasitizedMonster {

    public ParasitizedVillager(EntityType<? extends ParasitizedVillager> type, Level level) {
        super(type, level);
    }

    /**
     * Same four keys as the pig, with f_22276_ raised to 20.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 35.0D);
    }

    @Override
    public G1Species species() {
        return G1Species.VILLAGER;
    }

    /**
     * Each hook returns one fixed event, and the DamageSource argument is ignored.
     */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12615_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12646_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12645_; }
}
