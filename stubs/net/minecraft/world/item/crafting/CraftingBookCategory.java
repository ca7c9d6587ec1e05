// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.CraftingBookCategory (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory { BUILDING, REDSTONE, EQUIPMENT, MISC }
