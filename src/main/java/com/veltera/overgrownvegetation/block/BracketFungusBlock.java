/*
 * Describes a wall-mounted bracket fungus whose outline is a group of small shelves taken from one
 * of five layouts. A static block precomputes, for each horizontal facing and each layout, the
 * union of shelf boxes defined against a north-facing wall and turned by rotated. Because of that
 * precomputation, a shape lookup is just a map read and an array read. forWall chooses the layout
 * from a hash of the position, so any placement at the same spot gets the same layout. The block
 * needs a sturdy face on the wall behind it, and it becomes air when an update from that wall
 * finds the support gone.
 */
package com.veltera.overgrownvegetation.block;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decorative wall-mounted bracket fungus. Each {@link #LAYOUTS} entry is one arrangement of
 * shelves; the arrangement is picked from the position ({@link #forWall}), so neighbours vary.
 */
public class BracketFungusBlock extends HorizontalDirectionalBlock {

    /** Shelves per arrangement, each {x, y} in pixels: a shelf 4 wide, 1 high and 2 deep off the wall. */
    public static final int[][][] LAYOUTS = {
            {{7, 12}, {11, 2}, {1, 5}, {1, 13}, {9, 8}},
            {{2, 11}, {9, 13}, {10, 6}, {3, 3}, {6, 8}},
            {{0, 9}, {5, 12}, {11, 10}, {8, 4}, {2, 2}},
            {{4, 14}, {12, 12}, {1, 7}, {7, 5}, {11, 1}},
            {{6, 13}, {0, 12}, {12, 8}, {5, 6}, {1, 1}},
    };
    /**
     * Ranges over 0..4. Adding an arrangement to LAYOUTS widens this property, and so it widens
     * the set of block states.
     */
    public static final IntegerProperty LAYOUT = IntegerProperty.m_61631_("layout", 0, LAYOUTS.length - 1);

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Four horizontal facings times five layouts gives 20 precomputed shapes.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            VoxelShape[] shapes = new VoxelShape[LAYOUTS.length];
            for (int layout = 0; layout < LAYOUTS.length; layout++) {
                VoxelShape shape = Shapes.m_83040_();
                for (int[] ring : LAYOUTS[layout]) {
                    // Example: shelf {7, 12} facing NORTH becomes x 7..11, y 12..13, z 14..16,
                    // flush with the south edge, where the wall is.
                    shape = Shapes.m_83110_(shape, rotated(direction,
                            ring[0], ring[1], ring[1] + 1, 14.0, ring[0] + 4, 16.0));
                }
                // The union is simplified once here instead of on each lookup.
                shapes[layout] = shape.m_83296_();
            }
            SHAPES.put(direction, shapes);
        }
    }

    /** Turns a box given for NORTH to the given facing. */
    private static VoxelShape rotated(Direction direction, double x1, double y1, double y2,
                                      double z1, double x2, double z2) {
        return switch (direction) {
            // For a WEST-facing fungus, {7, 12} becomes x 14..16 and z 5..9, against the east
            // edge.
            case WEST -> Block.m_49796_(z1, y1, 16.0 - x2, z2, y2, 16.0 - x1);
            // For SOUTH, {7, 12} becomes x 5..9 and z 0..2, against the north edge.
            case SOUTH -> Block.m_49796_(16.0 - x2, y1, 16.0 - z2, 16.0 - x1, y2, 16.0 - z1);
            // For EAST, {7, 12} becomes x 0..2 and z 7..11, against the west edge.
            case EAST -> Block.m_49796_(16.0 - z2, y1, x1, 16.0 - z1, y2, x2);
            // NORTH uses the box as given; only horizontal facings are ever passed in.
            default -> Block.m_49796_(x1, y1, z1, x2, y2, z2);
        };
    }

    public BracketFungusBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH).m_61124_(LAYOUT, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, LAYOUT);
    }

    /** The bracket a given position grows, facing the given side. */
    public static BlockState forWall(Block block, Direction side, BlockPos pos) {
        // The position hash can be negative, so floorMod keeps the index in 0..4 where % would
        // not; for example, a hash of -3 gives 2.
        int layout = Math.floorMod(Mth.m_14057_(pos), LAYOUTS.length);
        return block.m_49966_().m_61124_(f_54117_, side).m_61124_(LAYOUT, layout);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction direction = context.m_43719_();
        // Clicking a top or bottom face places nothing. For a side face, the fungus faces away
        // from the clicked block, which becomes its wall.
        if (!direction.m_122434_().m_122479_()) return null;
        BlockState state = forWall(this, direction, context.m_8083_());
        // Yields null when the wall cannot hold it, so placement fails instead of dropping a bare
        // block.
        return state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction direction = state.m_61143_(f_54117_);
        BlockPos wall = pos.m_121945_(direction.m_122424_());
        // The wall must be sturdy on the face that points back toward this block.
        return level.m_8055_(wall).m_60783_(level, wall, direction);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only an update from the wall side re-checks support.
        if (direction == state.m_61143_(f_54117_).m_122424_() && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Pure lookup into the table built in the static block.
        return SHAPES.get(state.m_61143_(f_54117_))[state.m_61143_(LAYOUT)];
    }

    /** Lets skylight pass down through the block. */
    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
