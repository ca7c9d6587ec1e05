// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ClickAction (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

public enum ClickAction { PRIMARY, SECONDARY }
