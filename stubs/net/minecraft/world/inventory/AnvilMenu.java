// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AnvilMenu (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends ItemCombinerMenu {
    public AnvilMenu(int id, Inventory inventory, ContainerLevelAccess access) { super(MenuType.ANVIL, id, inventory, access); }
    @Override public void createResult() { }
}
