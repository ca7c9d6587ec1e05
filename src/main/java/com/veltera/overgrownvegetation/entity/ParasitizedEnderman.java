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
import net.minecraft.world.phys.AABB;

/**
 * Defines the parasitized enderman, a monster subclass that reports the enderman species and
 * returns fixed stock sounds. Its attack box is the parent's box widened sideways by REACH_EXTRA.
 */
public class ParasitizedEnderman extends AbstractParasitizedMonster {

    /** Extra horizontal reach added to each side of the attack box. */
    static final double REACH_EXTRA = 0.5D;

    public ParasitizedEnderman(EntityType<? extends ParasitizedEnderman> type, Level level) {
        super(type, level);
    }

    /**
     * Four values on the Monster base builder, with a higher f_22281_ of 7.0 than the smaller
     * animals here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 35.0D);
    }

    @Override
    public G1Species species() {
        return G1Species.ENDERMAN;
    }

    /**
     * Takes the parent's box and grows it by REACH_EXTRA on both x sides and both z sides, but not
     * on y. A box 0.6 wide on each horizontal axis becomes 1.6 wide, and its height stays the
     * same.
     */
    @Override
    protected AABB getAttackBoundingBox() {
        // Swells only horizontally
        return super.getAttackBoundingBox().m_82377_(REACH_EXTRA, 0.0D, REACH_EXTRA);
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11899_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11849_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11900_; }
}
