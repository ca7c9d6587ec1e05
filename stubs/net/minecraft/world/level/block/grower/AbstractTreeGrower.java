// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.grower.AbstractTreeGrower (plain host stand-in, not the real class).
package net.minecraft.world.level.block.grower;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** Grows a sapling into the configured feature its key names. */
public abstract class AbstractTreeGrower {
    protected ResourceKey<ConfiguredFeature<?, ?>> getConfiguredFeature(RandomSource random, boolean hasFlowers) { return m_213888_(random, hasFlowers); }
    /**
     * This gives null, whereas the real method is abstract. A grower that overrides neither name
     * therefore grows nothing.
     */
    protected ResourceKey<ConfiguredFeature<?, ?>> m_213888_(RandomSource random, boolean hasFlowers) { return null; }

    /** Swaps the sapling for the tree; the sapling comes back when the feature does not place. */
    public boolean growTree(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random) {
        return m_213817_(level, generator, pos, state, random);
    }
    public boolean m_213817_(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random) {
        // hasFlowers is always false here. The real grower asks whether flowers stand near pos.
        ResourceKey<ConfiguredFeature<?, ?>> key = getConfiguredFeature(random, false);
        if (key == null) return false;
        return placeFeature(level, generator, pos, state, random, key, pos);
    }

    static boolean placeFeature(ServerLevel level, ChunkGenerator generator, BlockPos saplingPos, BlockState state, RandomSource random,
                                ResourceKey<ConfiguredFeature<?, ?>> key, BlockPos origin) {
        Registry<ConfiguredFeature<?, ?>> reg = level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE);
        Optional<? extends Holder<ConfiguredFeature<?, ?>>> holder = reg.getHolder(key);
        if (holder.isEmpty()) return false;
        BlockState air = level.getFluidState(saplingPos).createLegacyBlock();
        level.setBlock(saplingPos, air, 4);
        if (holder.get().value().place(level, generator, random, origin)) {
            if (level.getBlockState(saplingPos) == air) level.sendBlockUpdated(saplingPos, state, air, 2);
            return true;
        }
        level.setBlock(saplingPos, state, 4);
        return false;
    }
}
