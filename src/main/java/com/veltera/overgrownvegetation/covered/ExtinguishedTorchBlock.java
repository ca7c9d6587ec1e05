package com.veltera.overgrownvegetation.covered;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Extinguished variants of the torch and wall torch: no flame or smoke particles (animateTick is a
 * no-op).
 */
public class ExtinguishedTorchBlock extends TorchBlock
{
    public ExtinguishedTorchBlock(Properties properties)
    {
        // the particle is never spawned since animateTick does nothing
        super(ParticleTypes.SMOKE, properties);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random)
    {
        // no flame, no particles
    }

    /**
     * The extinguished wall torch.
     */
    public static class Wall extends WallTorchBlock
    {
        public Wall(Properties properties)
        {
            super(ParticleTypes.SMOKE, properties);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random)
        {
        }
    }

    /**
     * Maps a torch or wall torch state to its extinguished counterpart, copying the wall torch's
     * facing. Null for non-torch states and for states that are already extinguished.
     */
    @Nullable
    public static BlockState extinguishedStateFor(BlockState vanilla)
    {
        Block block = vanilla.getBlock();
        // Wall extends WallTorchBlock, not this class, so it needs its own check. This check must
        // come before the WallTorchBlock branch, or an extinguished wall torch would map to a
        // fresh extinguished wall torch.
        if (block instanceof ExtinguishedTorchBlock || block instanceof Wall)
        {
            return null;
        }
        // A wall torch is also a TorchBlock, so this branch must come first. If it came second,
        // wall torches would turn into standing torches and lose their facing.
        if (block instanceof WallTorchBlock)
        {
            return CoveredBlocks.EXTINGUISHED_WALL_TORCH.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING,
                    vanilla.getValue(BlockStateProperties.HORIZONTAL_FACING));
        }
        if (block instanceof TorchBlock)
        {
            // A standing torch has no facing, so the default state is enough.
            return CoveredBlocks.EXTINGUISHED_TORCH.get().defaultBlockState();
        }
        return null;
    }
}
