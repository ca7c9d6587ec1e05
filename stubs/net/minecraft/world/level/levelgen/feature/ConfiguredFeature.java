// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.ConfiguredFeature (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A feature with its configuration (a record in the host). */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    public FC f_65378_() { return config; }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return feature.place(new FeaturePlaceContext<>(Optional.empty(), level, generator, random, origin, config));
    }
    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) { return place(level, generator, random, origin); }
}
