// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AmethystClusterBlock (plain host stand-in, not the real class).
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
 * Only the shape per facing and the waterlogged fluid are given. Unlike the public block, it never
 * needs a sturdy face behind it to survive, and it does not take its facing or water from
 * placement.
 */
public class AmethystClusterBlock extends Block implements SimpleWaterloggedBlock {

    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final DirectionProperty f_152006_ = FACING;
    private final int height;
    private final int aabbOffset;

    public AmethystClusterBlock(int height, int aabbOffset, BlockBehaviour.Properties properties) {
        super(properties);
        this.height = height;
        this.aabbOffset = aabbOffset;
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false).setValue(FACING, Direction.UP));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.add(WATERLOGGED, FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        int o = aabbOffset, h = height;
        return switch (state.getValue(FACING)) {
            case NORTH -> Block.box(o, o, 16 - h, 16 - o, 16 - o, 16);
            case SOUTH -> Block.box(o, o, 0, 16 - o, 16 - o, h);
            case EAST -> Block.box(0, o, o, h, 16 - o, 16 - o);
            case WEST -> Block.box(16 - h, o, o, 16, 16 - o, 16 - o);
            case UP -> Block.box(o, 0, o, 16 - o, h, 16 - o);
            default -> Block.box(o, 16 - h, o, 16 - o, 16, 16 - o);
        };
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.m_5888_(state);
    }
}
