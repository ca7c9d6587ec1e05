// Stand-in for Forge 1.20.1's net.minecraftforge.client.IItemDecorator (plain host stand-in, not the real class).
package net.minecraftforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Draws extra decorations on an item in a slot; returns whether it changed the render state. */
@FunctionalInterface
public interface IItemDecorator {
    boolean render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
