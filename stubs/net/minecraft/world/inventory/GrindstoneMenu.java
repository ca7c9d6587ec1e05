// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.GrindstoneMenu (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class GrindstoneMenu extends AbstractContainerMenu {
    public GrindstoneMenu(int id, Inventory inventory) { super(MenuType.GRINDSTONE, id); }
}
