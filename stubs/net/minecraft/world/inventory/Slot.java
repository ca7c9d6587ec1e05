// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.Slot (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x, y;
    public final Container f_40218_;
    public final int f_40220_, f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container; this.f_40218_ = container; this.slot = slot; this.x = x; this.y = y; this.f_40220_ = x; this.f_40221_ = y;
    }
    public boolean m_150651_(Player player) { return mayPickup(player) && mayPlace(getItem()); }
    public void m_269060_(ItemStack stack) { setByPlayer(stack); }
    public ItemStack getItem() { return m_7993_(); }
    public ItemStack m_7993_() { return container.getItem(slot); }
    public boolean hasItem() { return m_6657_(); }
    public boolean m_6657_() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { m_5852_(stack); }
    public void m_5852_(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setByPlayer(ItemStack stack) { set(stack); }
    public void setChanged() { m_6654_(); }
    public void m_6654_() { container.setChanged(); }
    public boolean mayPlace(ItemStack stack) { return m_5857_(stack); }
    public boolean m_5857_(ItemStack stack) { return true; }
    public boolean mayPickup(Player player) { return m_8010_(player); }
    public boolean m_8010_(Player player) { return true; }
    public int getMaxStackSize() { return m_6641_(); }
    public int m_6641_() { return container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return m_5866_(stack); }
    public int m_5866_(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    public ItemStack remove(int count) { return m_6201_(count); }
    public ItemStack m_6201_(int count) { return container.removeItem(slot, count); }
    public void onTake(Player player, ItemStack stack) { m_142406_(player, stack); }
    public void m_142406_(Player player, ItemStack stack) { setChanged(); }
    public boolean isActive() { return m_6659_(); }
    public boolean m_6659_() { return true; }
}
