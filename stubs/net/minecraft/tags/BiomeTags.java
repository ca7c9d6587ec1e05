// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BiomeTags (plain host stand-in, not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** Biome tag keys (ids in the minecraft namespace, named after their fields). */
public final class BiomeTags {
    private BiomeTags() {}

    private static TagKey<Biome> create(String name) { return TagKey.create(Registries.BIOME, new ResourceLocation("minecraft", name)); }

    public static final TagKey<Biome> f_207602_ = create("f_207602_");
    public static final TagKey<Biome> f_207603_ = create("f_207603_");
    public static final TagKey<Biome> f_207605_ = create("f_207605_");
    public static final TagKey<Biome> f_207606_ = create("f_207606_");
}
