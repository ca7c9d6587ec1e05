// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biomes (plain host stand-in, not the real class).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> f_48209_ = NETHER_WASTES;
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = key("soul_sand_valley");
    public static final ResourceKey<Biome> f_48199_ = SOUL_SAND_VALLEY;
    public static final ResourceKey<Biome> CRIMSON_FOREST = key("crimson_forest");
    public static final ResourceKey<Biome> f_48200_ = CRIMSON_FOREST;
    public static final ResourceKey<Biome> WARPED_FOREST = key("warped_forest");
    public static final ResourceKey<Biome> f_48201_ = WARPED_FOREST;
    public static final ResourceKey<Biome> BASALT_DELTAS = key("basalt_deltas");
    public static final ResourceKey<Biome> f_48175_ = BASALT_DELTAS;

    private Biomes() {}

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, new ResourceLocation(name));
    }

    /** The registered holder of a biome key (registering a plain biome under it the first time). */
    public static synchronized Holder<Biome> holder(ResourceKey<Biome> key) {
        // The public Biomes holds only keys. Here, a key's first lookup registers a Biome with
        // temperature 0.8 and downfall 0.4, which rains because 0.8 is not below 0.15.
        Registry<Biome> reg = BuiltInRegistries.registry(Registries.BIOME);
        if (!reg.containsKey(key)) Registry.register(reg, key, new Biome(0.8F, 0.4F));
        return reg.getHolderOrThrow(key);
    }
}
