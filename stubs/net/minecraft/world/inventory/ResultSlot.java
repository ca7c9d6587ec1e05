// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ResultSlot (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The output slot of a crafting grid: nothing may be placed in it; taking the result uses up one of each input. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player; this.craftSlots = craftSlots;
    }
    @Override public boolean m_5857_(ItemStack stack) { return false; }
    /** Counts the craft for the taker (the stand-in keeps no crafting statistics). */
    protected void checkTakeAchievements(ItemStack stack) { }
    @Override public void m_142406_(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack in = craftSlots.getItem(i);
            if (!in.isEmpty()) craftSlots.removeItem(i, 1);
        }
        super.m_142406_(player, stack);
    }
}
