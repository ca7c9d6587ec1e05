// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.WallTorchBlock (plain host stand-in, not the real class).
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

/**
 * The shapes, the support check and the neighbour update match the game's wall torch, but it lacks
 * choosing its facing on placement, rotate and mirror, and the flame particles set off toward the
 * wall.
 */
public class WallTorchBlock extends TorchBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public WallTorchBlock(BlockBehaviour.Properties properties, ParticleOptions flameParticle) {
        super(properties, flameParticle);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    public WallTorchBlock(net.minecraft.core.particles.SimpleParticleType flameParticle, BlockBehaviour.Properties properties) {
        this(properties, flameParticle);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.add(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(FACING)) {
            case NORTH -> Block.box(5.5, 3, 11, 10.5, 13, 16);
            case SOUTH -> Block.box(5.5, 3, 0, 10.5, 13, 5);
            case WEST -> Block.box(11, 3, 5.5, 16, 13, 10.5);
            default -> Block.box(0, 3, 5.5, 5, 13, 10.5);
        };
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction d = state.getValue(FACING);
        BlockPos behind = pos.relative(d.getOpposite());
        return level.getBlockState(behind).isFaceSturdy(level, behind, d);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return dir.getOpposite() == state.getValue(FACING) && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }
}
