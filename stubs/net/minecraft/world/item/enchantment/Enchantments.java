// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantments (plain host stand-in, not the real class).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** 1.20.1 runtime names hold the enchantments; the 1.21 names are keys into the enchantment registry, which holds those the mod looks up. */
public class Enchantments {
    public static final Enchantment f_44981_ = new Enchantment("minecraft:silk_touch", 1, false) { };
    public static final Enchantment f_44963_ = new Enchantment("minecraft:binding_curse", 1, true) { };
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> POWER = key("power");

    static {
        Registry.register(BuiltInRegistries.registry(Registries.ENCHANTMENT), BINDING_CURSE.location(), f_44963_);
    }

    private static ResourceKey<Enchantment> key(String id) { return ResourceKey.create(Registries.ENCHANTMENT, new ResourceLocation("minecraft", id)); }
}
