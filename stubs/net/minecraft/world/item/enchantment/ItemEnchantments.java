// Stand-in for Minecraft 1.21's net.minecraft.world.item.enchantment.ItemEnchantments (plain host stand-in, not the real class).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** 1.21: the enchantments on a stack with their levels. */
public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> enchantments;

    public ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) { this.enchantments = Map.copyOf(enchantments); }
    public int getLevel(Holder<Enchantment> ench) { return enchantments.getOrDefault(ench, 0); }
    public boolean isEmpty() { return enchantments.isEmpty(); }
    public int size() { return enchantments.size(); }
    /**
     * Ignores show and returns this, while 1.21 returns a copy that carries the tooltip flag.
     */
    public ItemEnchantments withTooltip(boolean show) { return this; }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> map = new LinkedHashMap<>();
        public Mutable(ItemEnchantments from) { map.putAll(from.enchantments); }
        public void set(Holder<Enchantment> ench, int level) { if (level <= 0) map.remove(ench); else map.put(ench, level); }
        public void upgrade(Holder<Enchantment> ench, int level) { if (level > 0) map.merge(ench, level, Math::max); }
    }
}
