// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.grower.AbstractMegaTreeGrower (plain host stand-in, not the real class).
package net.minecraft.world.level.block.grower;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A grower that makes a big tree from four saplings in a square, else a small one. */
public abstract class AbstractMegaTreeGrower extends AbstractTreeGrower {
    protected ResourceKey<ConfiguredFeature<?, ?>> getConfiguredMegaFeature(RandomSource random) { return m_213566_(random); }
    protected ResourceKey<ConfiguredFeature<?, ?>> m_213566_(RandomSource random) { return null; }

    /** Plants the big tree from the square whose north-west corner is pos + (x, 0, z). */
    public boolean placeMega(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random, int x, int z) {
        return m_222896_(level, generator, pos, state, random, x, z);
    }
    public boolean m_222896_(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random, int x, int z) {
        ResourceKey<ConfiguredFeature<?, ?>> key = getConfiguredMegaFeature(random);
        if (key == null) return false;
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos[] square = {pos.offset(x, 0, z), pos.offset(x + 1, 0, z), pos.offset(x, 0, z + 1), pos.offset(x + 1, 0, z + 1)};
        for (BlockPos p : square) level.setBlock(p, air, 4);
        if (placeFeature(level, generator, square[0], air, random, key, pos.offset(x, 0, z))) return true;
        for (BlockPos p : square) level.setBlock(p, state, 4);
        return false;
    }

    /** Whether the four places of the square at pos + (x, 0, z) all hold this sapling. */
    public static boolean isTwoByTwoSapling(BlockState state, BlockGetter level, BlockPos pos, int x, int z) {
        var b = state.getBlock();
        return level.getBlockState(pos.offset(x, 0, z)).is(b) && level.getBlockState(pos.offset(x + 1, 0, z)).is(b)
                && level.getBlockState(pos.offset(x, 0, z + 1)).is(b) && level.getBlockState(pos.offset(x + 1, 0, z + 1)).is(b);
    }
    public static boolean m_59998_(BlockState state, BlockGetter level, BlockPos pos, int x, int z) { return isTwoByTwoSapling(state, level, pos, x, z); }
}
