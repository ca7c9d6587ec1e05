// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BaseFireBlock (plain host stand-in, not the real class).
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

public abstract class BaseFireBlock extends Block {

    public BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The fire state to place at pos: plain fire (the stand-in has no soul fire). */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return ((FireBlock) Blocks.FIRE).getStateForPlacement(level, pos);
    }
    public static BlockState m_49245_(BlockGetter level, BlockPos pos) { return getState(level, pos); }

    /** Whether fire may be placed at pos: the place is air and the fire could stand there. */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction dir) {
        return level.getBlockState(pos).isAir() && getState(level, pos).canSurvive(level, pos);
    }
    public static boolean m_49255_(Level level, BlockPos pos, Direction dir) { return canBePlacedAt(level, pos, dir); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Block.box(0, 0, 0, 16, 1, 16); }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return net.minecraft.world.phys.shapes.Shapes.empty(); }
}
