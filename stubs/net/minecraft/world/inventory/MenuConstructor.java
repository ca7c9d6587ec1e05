// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuConstructor (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu createMenu(int id, Inventory inventory, Player player);
}
