// Stand-in for Forge 1.20.1's net.minecraftforge.common.ForgeTier (plain host stand-in, not the real class).
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/** A tool tier made from plain values. */
public final class ForgeTier implements Tier {
    private final int level;
    private final int uses;
    private final float speed;
    private final float attackDamageBonus;
    private final int enchantmentValue;
    private final TagKey<Block> tag;
    private final Supplier<Ingredient> repairIngredient;

    public ForgeTier(int level, int uses, float speed, float attackDamageBonus, int enchantmentValue, TagKey<Block> tag,
            Supplier<Ingredient> repairIngredient) {
        this.level = level;
        this.uses = uses;
        this.speed = speed;
        this.attackDamageBonus = attackDamageBonus;
        this.enchantmentValue = enchantmentValue;
        this.tag = tag;
        this.repairIngredient = repairIngredient;
    }

    @Override
    public int m_6609_() {
        return uses;
    }

    @Override
    public float m_6624_() {
        return speed;
    }

    @Override
    public float m_6631_() {
        return attackDamageBonus;
    }

    @Override
    public int m_6604_() {
        return level;
    }

    @Override
    public int m_6601_() {
        return enchantmentValue;
    }

    @Override
    public Ingredient m_6282_() {
        return repairIngredient.get();
    }

    public TagKey<Block> getTag() {
        return tag;
    }
}
