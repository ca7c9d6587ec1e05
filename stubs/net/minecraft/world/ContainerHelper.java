// Stand-in for Minecraft 1.20.1's net.minecraft.world.ContainerHelper (plain host stand-in, not the real class).
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** Saves a list of stacks under "Items", each with its "Slot" byte, and loads it back. */
public class ContainerHelper {
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items) { return saveAllItems(tag, items, true); }
    public static CompoundTag m_18973_(CompoundTag tag, NonNullList<ItemStack> items) { return saveAllItems(tag, items); }
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, boolean alwaysPut) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty()) {
                CompoundTag t = new CompoundTag();
                t.putByte("Slot", (byte) i);
                s.save(t);
                list.add(t);
            }
        }
        if (!list.isEmpty() || alwaysPut) tag.put("Items", list);
        return tag;
    }
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) { return saveAllItems(tag, items); }
    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = tag.getList("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.of(t));
        }
    }
    public static void m_18980_(CompoundTag tag, NonNullList<ItemStack> items) { loadAllItems(tag, items); }
    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) { loadAllItems(tag, items); }
    /** Splits up to amount off the stack in the slot; EMPTY for a bad slot, an empty stack or amount 0. */
    public static ItemStack removeItem(java.util.List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0 ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }
    /** Takes the whole stack out of the slot, leaving it empty. */
    public static ItemStack takeItem(java.util.List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack taken = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return taken;
    }
}
