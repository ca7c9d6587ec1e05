// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.Feature (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelWriter;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** Something placed into the world at a position (trees, plants, structures of the mod). */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configCodec;

    public Feature(Codec<FC> configCodec) {
        this.configCodec = configCodec;
    }

    /** This feature with a configuration its codec reads from the "config" field. */
    public Codec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() {
        return configCodec.fieldOf("config").xmap(config -> new ConfiguredFeature<>(this, config), ConfiguredFeature::config).codec();
    }


    /** Places the feature. The two names call each other: a feature overrides one of them. */
    public boolean place(FeaturePlaceContext<FC> context) { return m_142674_(context); }
    public boolean m_142674_(FeaturePlaceContext<FC> context) { return place(context); }

    public boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return place(new FeaturePlaceContext<>(java.util.Optional.empty(), level, generator, random, origin, config));
    }

    protected void setBlock(LevelWriter level, BlockPos pos, BlockState state) { level.setBlock(pos, state, 3); }
}
