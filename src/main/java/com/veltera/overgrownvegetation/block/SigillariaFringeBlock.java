package com.veltera.overgrownvegetation.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A leaf fringe hanging off the edge of a canopy (sigillaria fringes, leaf tufts, tree fern
 * fronds, spore kelp fronds). FACING points at the block it hangs from. A CORNER fringe sits on a
 * horizontal diagonal of its leaf: the leaf is one step along FACING and one step counter-clockwise
 * from there. A fringe whose anchor is gone turns back into what it stood in.
 */
public class SigillariaFringeBlock extends OvergrownLeavesBlock {

    /** The side the anchoring block is on. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    /** Whether the fringe hangs off a diagonal corner instead of a face. */
    public static final BooleanProperty CORNER = BooleanProperty.m_61465_("corner");

    /** Half a block against each side. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        SHAPES.put(Direction.UP, Block.m_49796_(0, 8, 0, 16, 16, 16));
        SHAPES.put(Direction.DOWN, Block.m_49796_(0, 0, 0, 16, 8, 16));
        SHAPES.put(Direction.NORTH, Block.m_49796_(0, 0, 0, 16, 16, 8));
        SHAPES.put(Direction.SOUTH, Block.m_49796_(0, 0, 8, 16, 16, 16));
        SHAPES.put(Direction.WEST, Block.m_49796_(0, 0, 0, 8, 16, 16));
        SHAPES.put(Direction.EAST, Block.m_49796_(8, 0, 0, 16, 16, 16));
    }

    public SigillariaFringeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.DOWN).m_61124_(CORNER, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, CORNER);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.m_61143_(FACING));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A placed fringe hangs off the clicked block's face.
        BlockState state = this.m_49966_().m_61124_(FACING, context.m_43719_().m_122424_());
        return state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    /** The block this fringe hangs from. */
    private static BlockPos anchor(BlockState state, BlockPos pos) {
        Direction facing = state.m_61143_(FACING);
        BlockPos face = pos.m_121945_(facing);
        // Corners only ever face sideways, so the counter-clockwise step stays horizontal.
        return state.m_61143_(CORNER) && facing.m_122434_().m_122479_()
                ? face.m_121945_(facing.m_122428_()) : face;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockState held = level.m_8055_(anchor(state, pos));
        // Anything solid enough to be there holds it: air and open water do not.
        return !held.m_60795_() && !held.m_60713_(Blocks.f_49990_);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Face fringes hear their anchor's change here; corner fringes are checked by
        // checkCorners. A fallen fringe leaves its fluid behind (air on land, water for kelp).
        if (direction == state.m_61143_(FACING) && !state.m_60710_(level, pos)) {
            return state.m_60819_().m_76188_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    /**
     * Removes the corner fringes that hung off the block at {@code pos}. Corners sit diagonally to
     * their anchor, so no neighbour update reaches them when it goes.
     */
    public static void checkCorners(Level level, BlockPos pos) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // The inverse of anchor(): a corner at pos + side + clockwise(side) facing back with
            // -side reaches pos.
            BlockPos corner = pos.m_121945_(side).m_121945_(side.m_122427_());
            BlockState state = level.m_8055_(corner);
            if (state.m_60734_() instanceof SigillariaFringeBlock && state.m_61143_(CORNER)
                    && anchor(state, corner).equals(pos) && !state.m_60710_(level, corner)) {
                level.m_7731_(corner, state.m_60819_().m_76188_(), 3);
            }
        }
    }
}
