// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.ConfiguredFeature (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A feature with its configuration (a record in the host). */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** A configured feature as a data file writes it: the feature's id under "type", its configuration under "config". */
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = BuiltInRegistries.<Feature<?>>registry(Registries.FEATURE).byNameCodec()
            .dispatch(ConfiguredFeature::feature, Feature::configuredCodec);

    public FC f_65378_() { return config; }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return feature.place(new FeaturePlaceContext<>(Optional.empty(), level, generator, random, origin, config));
    }
    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) { return place(level, generator, random, origin); }
}
