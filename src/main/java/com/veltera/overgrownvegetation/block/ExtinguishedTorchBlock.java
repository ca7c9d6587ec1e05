/*
 * Unlit floor and wall torch blocks that keep the torch shapes but override the display-tick hook
 * with an empty body. extinguishedStateFor maps a lit floor or wall torch state to the matching
 * unlit state, carrying over the wall torch's f_61374_ value.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * 火の消えた松明(床置きと壁掛け)。
 */
public class ExtinguishedTorchBlock extends TorchBlock {

    public ExtinguishedTorchBlock(BlockBehaviour.Properties props) {
        // The superclass constructor requires a particle type, but the overridden m_214162_ below
        // emits nothing.
        super(props, ParticleTypes.f_123762_);
    }

    // 灯っていないのでパーティクルを出さない。
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    /**
     * Wall-mounted counterpart with the same empty display-tick override; extinguishedStateFor
     * checks for it so an unlit wall torch is not mapped again.
     */
    public static class Wall extends WallTorchBlock {
        public Wall(BlockBehaviour.Properties props) {
            super(props, ParticleTypes.f_123762_);
        }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        }
    }

    /** 普通の松明/壁松明に対応する、同じ向きの消えた松明のblockstateを返す。対象外はnull。 */
    @Nullable
    public static BlockState extinguishedStateFor(BlockState torch) {
        Block block = torch.m_60734_();
        // Checked first because ExtinguishedTorchBlock extends TorchBlock and Wall extends
        // WallTorchBlock; without it, an unlit torch would map to an unlit state again.
        if (block instanceof ExtinguishedTorchBlock || block instanceof Wall) {
            return null;
        }
        // The wall test must come before the TorchBlock test, because WallTorchBlock is a
        // TorchBlock subclass and would otherwise lose its f_61374_ orientation.
        if (block instanceof WallTorchBlock) {
            return ModBlocks.EXTINGUISHED_WALL_TORCH.get().m_49966_().m_61124_(
                    BlockStateProperties.f_61374_, torch.m_61143_(BlockStateProperties.f_61374_));
        }
        if (block instanceof TorchBlock) {
            // Floor torches carry no f_61374_ value here, so the unlit default state is returned.
            return ModBlocks.EXTINGUISHED_TORCH.get().m_49966_();
        }
        // Any block that is not a torch yields null.
        return null;
    }
}
