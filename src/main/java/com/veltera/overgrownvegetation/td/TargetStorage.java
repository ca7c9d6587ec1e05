package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.menu.TargetStorageMenu;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The target block's item store: {@link TargetStorageMenu#PAGES} pages of
 * {@link TargetStorageMenu#PAGE_SLOTS} slots, saved with the block entity under "Items".
 */
public final class TargetStorage {

    public static final int SIZE = TargetStorageMenu.PAGES * TargetStorageMenu.PAGE_SLOTS;
    /** Players farther than this (squared, from the block's centre) can no longer use the menu. */
    private static final double MAX_USE_DISTANCE_SQR = 64.0;

    private final TargetBlockEntity owner;
    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    public TargetStorage(TargetBlockEntity owner) {
        this.owner = owner;
    }

    public int getContainerSize() {
        return SIZE;
    }

    public ItemStack getItem(int index) {
        return index >= 0 && index < SIZE ? items.get(index) : ItemStack.EMPTY;
    }

    public ItemStack removeItem(int index, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, index, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    public ItemStack removeItemNoUpdate(int index) {
        return ContainerHelper.takeItem(items, index);
    }

    public void setItem(int index, ItemStack stack) {
        if (index < 0 || index >= SIZE) return;
        items.set(index, stack);
        setChanged();
    }

    public int getMaxStackSize() {
        return Container.LARGEST_MAX_STACK_SIZE;
    }

    public void setChanged() {
        owner.setChanged();
    }

    public boolean stillValid(Player player) {
        return !owner.isRemoved() && player.distanceToSqr(owner.getBlockPos().getCenter()) <= MAX_USE_DISTANCE_SQR;
    }

    public void clearContent() {
        items.clear();
        setChanged();
    }

    /**
     * Puts as much of {@code stack} as fits, starting at {@code start} and wrapping around: first
     * onto matching stacks, then into empty slots. Returns what is left (EMPTY when all went in);
     * {@code stack} itself is not changed.
     */
    public ItemStack insert(ItemStack stack, int start) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        int from = Math.floorMod(start, SIZE);
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int n = 0; n < SIZE && !rest.isEmpty(); n++) {
                int i = (from + n) % SIZE;
                ItemStack here = items.get(i);
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, rest)) {
                    int move = Math.min(rest.getCount(), Math.min(here.getMaxStackSize(), getMaxStackSize()) - here.getCount());
                    if (move > 0) {
                        here.grow(move);
                        rest.shrink(move);
                    }
                } else if (pass == 1 && here.isEmpty()) {
                    int move = Math.min(rest.getCount(), Math.min(rest.getMaxStackSize(), getMaxStackSize()));
                    items.set(i, rest.split(move));
                }
            }
        }
        if (rest.getCount() != stack.getCount()) setChanged();
        return rest;
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        items.clear();
        ContainerHelper.loadAllItems(tag, items, provider);
    }

    public void save(CompoundTag tag, HolderLookup.Provider provider) {
        ContainerHelper.saveAllItems(tag, items, provider);
    }
}
