package com.veltera.overgrownvegetation.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A thin sheet of cave growth lying flat against one face of its support: a ceiling (FACING UP),
 * a wall, or a floor. FACING points at the supporting block. Subclasses add their own properties
 * by calling up to {@link #m_7926_}.
 */
public class CaveSheetBlock extends Block {

    /** The side the supporting block is on. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /** A one-pixel sheet against each side. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        SHAPES.put(Direction.UP, Block.m_49796_(0, 15, 0, 16, 16, 16));
        SHAPES.put(Direction.DOWN, Block.m_49796_(0, 0, 0, 16, 1, 16));
        SHAPES.put(Direction.NORTH, Block.m_49796_(0, 0, 0, 16, 16, 1));
        SHAPES.put(Direction.SOUTH, Block.m_49796_(0, 0, 15, 16, 16, 16));
        SHAPES.put(Direction.WEST, Block.m_49796_(0, 0, 0, 1, 16, 16));
        SHAPES.put(Direction.EAST, Block.m_49796_(15, 0, 0, 16, 16, 16));
    }

    public CaveSheetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.m_61143_(FACING));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The sheet lies against the face that was clicked, so it faces the clicked block.
        BlockState state = this.m_49966_().m_61124_(FACING, context.m_43719_().m_122424_());
        return state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(FACING);
        BlockPos support = pos.m_121945_(facing);
        // The support's face turned toward the sheet must be sturdy.
        return level.m_8055_(support).m_60783_(level, support, facing.m_122424_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the support's side can take the sheet down.
        if (direction == state.m_61143_(FACING) && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
