package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Defines the parasitized warden, the heaviest of these monster subclasses, which reports the
 * warden species and adds a step height entry through PortAttributes. It returns fixed stock
 * sounds, and its steps play far louder than any other class here.
 */
public class ParasitizedWarden extends AbstractParasitizedMonster {

    public ParasitizedWarden(EntityType<? extends ParasitizedWarden> type, Level level) {
        super(type, level);
    }

    /**
     * Seven entries, and f_22276_, f_22281_ and f_22282_ are the highest values among these
     * classes. The step height base comes from PortAttributes.stepHeightBase, as it does for the
     * golem.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 250.0D)
                .m_22268_(Attributes.f_22281_, 20.0D)
                .m_22268_(Attributes.f_22282_, 1.5D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 35.0D)
                .m_22268_(PortAttributes.STEP_HEIGHT.get(), PortAttributes.stepHeightBase(1.0D)); // step height 1
    }

    @Override
    public G1Species species() {
        return G1Species.WARDEN;
    }

    /**
     * Each hook returns one fixed event, and the DamageSource argument is ignored.
     */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_215776_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_215763_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_215779_; }
    /** Warden step sound at 10.0 volume */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // The block arguments are ignored. The volume of 10.0 compares with 1.0 for golem steps
        // and 0.15 for skeleton and spider steps.
        this.m_5496_(SoundEvents.f_215773_, 10.0F, 1.0F);
    }
}
