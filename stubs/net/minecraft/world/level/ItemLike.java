// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ItemLike (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item. The two names call each other: an implementation overrides one. */
public interface ItemLike {
    default Item asItem() { return m_5456_(); }
    default Item m_5456_() { return asItem(); }
}
