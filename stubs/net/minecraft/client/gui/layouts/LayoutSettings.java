// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.layouts.LayoutSettings (plain host stand-in, not the real class).
package net.minecraft.client.gui.layouts;

public interface LayoutSettings {
}
