// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Tiers (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public enum Tiers implements Tier {
    WOOD(0, 59, 2.0F, 0.0F, 15), STONE(1, 131, 4.0F, 1.0F, 5), IRON(2, 250, 6.0F, 2.0F, 14),
    DIAMOND(3, 1561, 8.0F, 3.0F, 10), GOLD(0, 32, 12.0F, 0.0F, 22), NETHERITE(4, 2031, 9.0F, 4.0F, 15);
    private final int level, uses, enchantmentValue; private final float speed, damage;
    Tiers(int level, int uses, float speed, float damage, int ench) { this.level = level; this.uses = uses; this.speed = speed; this.damage = damage; this.enchantmentValue = ench; }
    @Override public int m_6609_() { return uses; }
    @Override public float m_6624_() { return speed; }
    @Override public float m_6631_() { return damage; }
    @Override public int m_6604_() { return level; }
    @Override public int m_6601_() { return enchantmentValue; }
    /**
     * The repair ingredient is always empty here; the game's tiers name one, such as diamonds.
     */
    @Override public Ingredient m_6282_() { return Ingredient.EMPTY; }
}
