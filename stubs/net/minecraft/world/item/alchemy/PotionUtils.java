// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.PotionUtils (plain host stand-in, not the real class).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** A potion item's potion, kept as its id in the stack's "Potion" tag. */
public class PotionUtils {
    public static ItemStack setPotion(ItemStack stack, Potion potion) {
        var id = BuiltInRegistries.POTION.getKey(potion);
        stack.getOrCreateTag().putString("Potion", id == null ? "minecraft:empty" : id.toString());
        return stack;
    }
}
