package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlockEntities;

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
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An Arbora storage pod in a nest's storage room: a 27-slot store that starts with rolled loot and
 * that the nest's haulers file their plunder into ({@link #tryInsert}).
 */
public class ArboraStoragePodBlockEntity extends RandomizableContainerBlockEntity {

    public static final int SLOTS = 27;

    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    public ArboraStoragePodBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARBORA_STORAGE_POD.get(), pos, state);
    }

    /** Whether any slot can still take something: an empty slot or a stack below its limit. */
    public boolean hasRoom() {
        // Rolled first, so a pod full of unrolled loot does not look empty.
        unpackLootTable(null);
        for (ItemStack slot : items) {
            if (slot.isEmpty() || slot.getCount() < slot.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Files {@code stack} into the pod: first onto matching stacks, then into empty slots. The
     * argument is left untouched; what did not fit comes back.
     */
    public ItemStack tryInsert(ItemStack stack) {
        unpackLootTable(null);
        ItemStack rest = stack.copy();
        boolean changed = false;
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
                ItemStack slot = items.get(i);
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, rest)) {
                    int move = Math.min(slot.getMaxStackSize() - slot.getCount(), rest.getCount());
                    if (move > 0) {
                        slot.grow(move);
                        rest.shrink(move);
                        changed = true;
                    }
                } else if (pass == 1 && slot.isEmpty()) {
                    items.set(i, rest.split(Math.min(rest.getMaxStackSize(), rest.getCount())));
                    changed = true;
                }
            }
        }
        if (changed) {
            setChanged();
        }
        return rest;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.overgrown_vegetation.arbora_storage_pod");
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
        this.items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        // A pod whose loot is still unrolled keeps only the table and seed.
        if (!tryLoadLootTable(tag)) {
            ContainerHelper.loadAllItems(tag, this.items, registries);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!trySaveLootTable(tag)) {
            ContainerHelper.saveAllItems(tag, this.items, registries);
        }
    }
}
