// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BiomeTags (plain host stand-in, not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** Biome tag keys in the minecraft namespace: each runtime-named field is the vanilla tag the mod's use of it shows. */
public final class BiomeTags {
    private BiomeTags() {}

    private static TagKey<Biome> create(String name) { return TagKey.create(Registries.BIOME, new ResourceLocation("minecraft", name)); }

    public static final TagKey<Biome> f_207602_ = create("is_deep_ocean");
    public static final TagKey<Biome> f_207603_ = create("is_ocean");
    public static final TagKey<Biome> f_207605_ = create("is_river");
    public static final TagKey<Biome> f_207606_ = create("is_mountain");
}
