// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.item.ItemColor (plain host stand-in, not the real class).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** The tint of an item stack for one tint index. */
@FunctionalInterface
public interface ItemColor {
    int m_92671_(ItemStack stack, int tintIndex);
}
