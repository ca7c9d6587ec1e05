// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ChestMenu (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest-like menu of 9 columns over a container, above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        // Unlike Minecraft, this stub does not check that the container holds at least rows times
        // 9 slots.
        super(type, id);
        this.container = container; this.containerRows = rows;
        container.startOpen(inventory.player);
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int y = (rows - 4) * 18;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + y));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 161 + y));
    }
    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3); }
    public static ChestMenu m_39237_(int id, Inventory inventory, Container container) { return threeRows(id, inventory, container); }
    public Container m_39261_() { return container; }
    @Override public boolean m_6875_(Player player) { return container.stillValid(player); }
    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int size = containerRows * 9;
        if (index < size ? !moveItemStackTo(stack, size, slots.size(), true) : !moveItemStackTo(stack, 0, size, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
    @Override public void m_6877_(Player player) { container.stopOpen(player); }
}
