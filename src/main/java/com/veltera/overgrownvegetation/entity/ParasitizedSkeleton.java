package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;
import com.veltera.overgrownvegetation.corpse.G1Species;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Defines the parasitized skeleton, a monster subclass that reports the skeleton species. A newly
 * spawned one always ends up holding an item in its main hand, and when it inherits from a
 * corrupted corpse block entity it takes that block's held item instead. Steps play quietly, and
 * the other sounds are fixed stock events.
 */
public class ParasitizedSkeleton extends AbstractParasitizedMonster {

    public ParasitizedSkeleton(EntityType<? extends ParasitizedSkeleton> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 35.0D);
    }

    @Override
    public G1Species species() {
        return G1Species.SKELETON;
    }

    @Override
    public @Nullable SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        // Super runs first, so any main-hand item it sets is kept. The default item is filled in
        // only when the hand is still empty afterwards, and the parent's spawn data is returned
        // unchanged.
        SpawnGroupData result = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        if (m_21205_().m_41619_()) {
            // A fresh stack of one item is created on each spawn, so no instance shares it.
            m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        }
        return result;
    }

    /**
     * Overwrites the main hand unconditionally, so it replaces the default set in m_6518_ and
     * leaves the hand empty if the corpse held nothing.
     */
    @Override
    public void inheritCorpse(CorruptedCorpseBlockEntity be) {
        // Equip a copy so the entity never shares the block entity's stack
        this.m_8061_(EquipmentSlot.MAINHAND, be.heldItem().m_41777_());
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12423_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12381_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12424_; }
    /** Skeleton step sound at 0.15 volume */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // The pos and state arguments are ignored, so every step sounds the same on any block.
        this.m_5496_(SoundEvents.f_12383_, 0.15F, 1.0F);
    }
}
