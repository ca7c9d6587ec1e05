/*
 * Chest block entity tied to the mod's registered overgrown chest type, which only changes the
 * default container title to a translation key.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Chest block entity of the overgrown chest, with its own container name.
 */
public class OvergrownChestBlockEntity extends ChestBlockEntity {

    public OvergrownChestBlockEntity(BlockPos pos, BlockState state) {
        // The registry supplier is read at construction, so the type must be registered before any
        // instance is created.
        super(ModBlockEntities.OVERGROWN_CHEST.get(), pos, state);
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("container.overgrown_vegetation.overgrown_chest");
    }
}
