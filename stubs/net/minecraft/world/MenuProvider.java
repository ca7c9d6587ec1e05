// Stand-in for Minecraft 1.20.1's net.minecraft.world.MenuProvider (plain host stand-in, not the real class).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    /**
     * Both names default to each other, unlike Minecraft's abstract methods, so an implementer
     * overriding neither name of a pair recurses until StackOverflowError.
     */
    default Component getDisplayName() { return m_5446_(); }
    default Component m_5446_() { return getDisplayName(); }
    default AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return m_7208_(id, inventory, player); }
    default AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return createMenu(id, inventory, player); }
}
