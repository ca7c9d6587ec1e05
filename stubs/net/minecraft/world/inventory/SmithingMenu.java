// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.SmithingMenu (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class SmithingMenu extends ItemCombinerMenu {
    public SmithingMenu(int id, Inventory inventory, ContainerLevelAccess access) { super(MenuType.SMITHING, id, inventory, access); }
    @Override public void createResult() { }
}
