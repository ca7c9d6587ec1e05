// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potions (plain host stand-in, not the real class).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Potions {
    public static final Holder<Potion> HARMING = BuiltInRegistries.POTION.wrapAsHolder(
        Registry.register(BuiltInRegistries.POTION, new ResourceLocation("minecraft", "harming"), new Potion("harming")));
}
