// Stand-in for Minecraft 1.20.1's net.minecraft.world.SimpleContainer (plain host stand-in, not the real class).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) { this.size = size; this.items = NonNullList.withSize(size, ItemStack.EMPTY); }
    public SimpleContainer(ItemStack... stacks) { this.size = stacks.length; this.items = NonNullList.of(ItemStack.EMPTY, stacks); }

    public void addListener(ContainerListener l) { if (listeners == null) listeners = new ArrayList<>(); listeners.add(l); }
    @Override public int getContainerSize() { return size; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (!out.isEmpty()) setChanged();
        return out;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize()) stack.setCount(getMaxStackSize());
        setChanged();
    }
    @Override public void setChanged() { if (listeners != null) for (ContainerListener l : listeners) l.containerChanged(this); }
    @Override public void clearContent() { items.clear(); setChanged(); }
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        // This is one pass in slot order, so an empty slot 0 takes the whole stack even when slot
        // 1 already holds the same item; Minecraft tops up matching stacks first and only then
        // uses empty slots.
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) { items.set(i, rest.copy()); rest.setCount(0); }
            else if (ItemStack.isSameItemSameTags(s, rest)) {
                int move = Math.min(rest.getCount(), Math.min(getMaxStackSize(), s.getMaxStackSize()) - s.getCount());
                if (move > 0) { s.grow(move); rest.shrink(move); }
            }
        }
        if (rest.getCount() != stack.getCount()) setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
}
