// Stand-in for Minecraft 1.20.1's net.minecraft.world.SimpleMenuProvider (plain host stand-in, not the real class).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;

public final class SimpleMenuProvider implements MenuProvider {
    private final Component title;
    private final MenuConstructor menuConstructor;

    public SimpleMenuProvider(MenuConstructor constructor, Component title) { this.menuConstructor = constructor; this.title = title; }
    @Override public Component getDisplayName() { return title; }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return menuConstructor.createMenu(id, inventory, player); }
}
