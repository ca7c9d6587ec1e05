// Stand-in for Forge 1.20.1's net.minecraftforge.registries.ForgeRegistries (plain host stand-in, not the real class).
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidType;

public class ForgeRegistries {
    public static final class Keys {
        /** Forge's own registry of fluid types; the host makes it and posts its RegisterEvent. */
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = ResourceKey.createRegistryKey(new ResourceLocation("forge:fluid_type"));
    }
}
