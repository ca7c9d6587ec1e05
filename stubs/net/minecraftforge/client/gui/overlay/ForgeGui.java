// Stand-in for Forge 1.20.1's net.minecraftforge.client.gui.overlay.ForgeGui (plain host stand-in, not the real class).
package net.minecraftforge.client.gui.overlay;

/** The in-game HUD handed to overlays; the stand-in host draws no HUD. */
public class ForgeGui {
    /** How high the bars on the left and on the right of the hotbar already reach. */
    public int leftHeight = 39;
    public int rightHeight = 39;
}
