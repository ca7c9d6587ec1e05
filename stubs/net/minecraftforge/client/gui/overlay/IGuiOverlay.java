// Stand-in for Forge 1.20.1's net.minecraftforge.client.gui.overlay.IGuiOverlay (plain host stand-in, not the real class).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
