// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.DispenserMenu (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** A 3 by 3 container above the player's inventory. */
public class DispenserMenu extends AbstractContainerMenu {
    private final Container dispenser;

    /**
     * Unlike Minecraft, this stub does no container-size check and adds no shift-click handling,
     * so quick moves here return an empty stack.
     */
    public DispenserMenu(int id, Inventory inventory, Container container) {
        super(MenuType.GENERIC_3x3, id);
        this.dispenser = container;
        container.startOpen(inventory.player);
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) addSlot(new Slot(container, c + r * 3, 62 + c * 18, 17 + r * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
    }
    @Override public boolean m_6875_(Player player) { return dispenser.stillValid(player); }
    @Override public void m_6877_(Player player) { dispenser.stopOpen(player); }
}
