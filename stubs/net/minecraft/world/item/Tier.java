// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Tier (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

/** Tool material. Each member has its 1.21 name and its 1.20.1 runtime name; each defaults to the other. */
public interface Tier {
    default int m_6609_() { return getUses(); }
    default float m_6624_() { return getSpeed(); }
    default float m_6631_() { return getAttackDamageBonus(); }
    default int m_6604_() { return getLevel(); }
    default int m_6601_() { return getEnchantmentValue(); }
    default Ingredient m_6282_() { return getRepairIngredient(); }
    default int getUses() { return m_6609_(); }
    default float getSpeed() { return m_6624_(); }
    default float getAttackDamageBonus() { return m_6631_(); }
    /** 1.20.1 mining level (1.21 tiers give the blocks they cannot mine instead). */
    default int getLevel() { return 0; }
    default int getEnchantmentValue() { return m_6601_(); }
    default Ingredient getRepairIngredient() { return m_6282_(); }
    /** 1.21: the blocks this tier cannot mine for drops. */
    default net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> getIncorrectBlocksForDrops() { return null; }
}
