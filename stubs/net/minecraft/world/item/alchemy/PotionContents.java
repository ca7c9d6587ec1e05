// Stand-in for Minecraft 1.21's net.minecraft.world.item.alchemy.PotionContents (plain host stand-in, not the real class).
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 1.21: a potion (and extra effects) carried by a stack. */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }
    /** A stack of the item naming the potion in its tag ("Potion"). */
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack s = new ItemStack(item);
        potion.unwrapKey().ifPresent(k -> s.getOrCreateTag().putString("Potion", k.location().toString()));
        return s;
    }
}
