// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentHelper (plain host stand-in, not the real class).
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** The level of the enchantment in the stack's "Enchantments" list (0 when absent). */
    public static int getItemEnchantmentLevel(Enchantment ench, ItemStack stack) {
        if (stack.isEmpty() || stack.getTag() == null) return 0;
        ListTag list = stack.getTag().getList("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            if (ench.getId().equals(t.getString("id"))) return Math.max(0, Math.min(255, t.getInt("lvl")));
        }
        return 0;
    }
    public static int m_44843_(Enchantment ench, ItemStack stack) { return getItemEnchantmentLevel(ench, stack); }
    public static boolean hasBindingCurse(ItemStack stack) { return getItemEnchantmentLevel(Enchantments.f_44963_, stack) > 0; }
    public static boolean m_44924_(ItemStack stack) { return hasBindingCurse(stack); }
    /** 1.21: damage after the weapon's enchantment effects (the stand-in's enchantments have none). */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) { return damage; }
}
