/*
 * Keeps the locker's items in a 27-slot NonNullList, which getItems and setItems expose to the
 * base container class. createMenu wraps this container in a three-row chest menu, whose 27 slots
 * line up with SLOTS. Saving writes the list with ContainerHelper. Loading first rebuilds an empty
 * list of the container's size and then fills it from the tag.
 */
package com.veltera.overgrownvegetation.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ammunition locker's store: 27 slots behind a chest menu. The base's warehouse keeps its
 * rounds here first; automation reaches it through the item handler {@link BaseBlocks} registers.
 */
public class AmmoCrateBlockEntity extends BaseContainerBlockEntity {

    /**
     * This matches the 27 container slots of the three-row chest menu that createMenu opens.
     */
    public static final int SLOTS = 27;

    /**
     * Every slot starts as ItemStack.EMPTY, never null. setItems and loadAdditional replace the
     * whole list rather than editing it.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    public AmmoCrateBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the registered AMMO_CRATE_ENTITY entry, so that entry must already
        // be registered when a crate entity is constructed.
        super(BaseBlocks.AMMO_CRATE_ENTITY.get(), pos, state);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.overgrown_vegetation.ammo_crate");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return ChestMenu.threeRows(id, inventory, this);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Starting from a fresh empty list means slots absent from the tag end up empty instead of
        // keeping stacks from before the load.
        this.items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, this.items, registries);
    }
}
