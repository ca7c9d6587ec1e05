/*
 * Gives the parasitized monster a wool colour that follows it from the corpse it rose from to
 * clients and to disk. The colour is one synced byte registered when entity data is defined.
 * inheritCorpse writes it once after the corpse is read. Save and load store the same dye id under
 * "Color", so a reloaded sheep shows the colour it had.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;
import com.veltera.overgrownvegetation.corpse.G1Species;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

/**
 * Parasitized sheep: keeps the wool colour of the corpse it rose from. The colour is synced to
 * clients and saved with the entity.
 */
public class ParasitizedSheep extends AbstractParasitizedMonster {

    /**
     * Holds the dye id as a byte rather than the DyeColor itself; getColor and setColor convert
     * between the two.
     */
    private static final EntityDataAccessor<Byte> COLOR = SynchedEntityData.m_135353_(
        ParasitizedSheep.class, EntityDataSerializers.f_135027_);

    public ParasitizedSheep(EntityType<? extends ParasitizedSheep> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 8.0)
            .m_22268_(Attributes.f_22281_, 3.0)
            .m_22268_(Attributes.f_22282_, 0.5)
            .m_22268_(Attributes.f_22279_, 0.23)
            .m_22268_(Attributes.f_22277_, 35.0);
    }

    @Override public G1Species species() { return G1Species.SHEEP; }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starts at id 0, which is white, so a sheep whose corpse carries no colour stays white.
        this.f_19804_.m_135372_(COLOR, (byte) 0);
    }

    public DyeColor getColor() {
        // Masking with 0xF keeps only the low four bits, so the id passed on is always in 0 to 15,
        // the range of the sixteen dye colours.
        return DyeColor.m_41053_(this.f_19804_.m_135370_(COLOR) & 0xF);
    }

    public void setColor(DyeColor color) {
        // Setting the synced value is what pushes the new colour to watching clients.
        this.f_19804_.m_135381_(COLOR, (byte) color.m_41060_());
    }

    @Override
    public void inheritCorpse(CorruptedCorpseBlockEntity corpse) {
        // a negative woolColor means the corpse carries no colour
        if (corpse.woolColor() >= 0) setColor(DyeColor.m_41053_(corpse.woolColor()));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stores the id as read from the synced byte, so load restores exactly what is shown now.
        tag.m_128344_("Color", (byte) getColor().m_41060_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag saved without "Color" reads as byte 0, so the sheep loads white.
        setColor(DyeColor.m_41053_(tag.m_128445_("Color")));
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12341_; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12343_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12342_; }
}
