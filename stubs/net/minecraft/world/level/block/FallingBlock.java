// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FallingBlock (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class FallingBlock extends Block {

    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Placed, or a neighbour changed: the block checks two ticks later whether it falls. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        // The delay is fixed at 2 here, unlike Minecraft, which takes it from an overridable
        // getDelayAfterPlace that returns 2 by default.
        level.scheduleTick(pos, this, 2);
    }
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        level.scheduleTick(pos, this, 2);
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }
    /** With a free place below it (air, fire, a fluid or a replaceable block), the block falls as an entity. */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState below = level.getBlockState(pos.below());
        boolean free = below.isAir() || below.getBlock() instanceof BaseFireBlock || below.liquid() || below.canBeReplaced();
        // Here a block standing at exactly the minimum build height never falls, unlike Minecraft,
        // which compares with >= and lets it fall.
        if (free && pos.getY() > level.getMinBuildHeight()) net.minecraft.world.entity.item.FallingBlockEntity.fall(level, pos, state);
    }

    public int getDustColor(BlockState state, BlockGetter level, BlockPos pos) { return m_6248_(state, level, pos); }
    public int m_6248_(BlockState state, BlockGetter level, BlockPos pos) { return -16777216; }
}
