// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SlotAccess (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack m_142196_();
    boolean m_142104_(ItemStack stack);
    default ItemStack get() { return m_142196_(); }
    default boolean set(ItemStack stack) { return m_142104_(stack); }
}
