/*
 * Defines a horizontally facing root piece whose collision shape depends on its facing and on one
 * of seven parts. Each part lists boxes in a facing-independent frame; a static initializer maps
 * them into the block frame for each of the four horizontal facings and stores all 28 shapes, so a
 * shape request is two map reads. Placement sets only the facing, and rotation and mirroring
 * change only the facing while leaving the part as it is.
 */
package com.veltera.overgrownvegetation.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin buttress root piece facing a horizontal direction; its shape is
 * built from the boxes of its {@code part}.
 */
public class CordaitesButtressBlock extends Block {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);

    public enum Part implements StringRepresentable {
        /**
         * Example: BIG is a full-height box over the first half along the facing axis, followed by
         * a 12 high box over the second half.
         */
        BIG("big", new double[][]{{0, 8, 0, 16}, {8, 16, 0, 12}}),
        MID("mid", new double[][]{{0, 8, 0, 9}, {8, 16, 0, 6}}),
        /**
         * The third box adds only a top band, 12 to 16 high, over the first 6 along the axis.
         */
        NEAR("near", new double[][]{{0, 8, 0, 12}, {8, 16, 0, 9}, {0, 6, 12, 16}}),
        TIP("tip", new double[][]{{0, 8, 0, 4}, {8, 16, 0, 2}}),
        CLIMB("climb", new double[][]{{0, 6, 0, 16}}),
        CLIMB_TOP("climb_top", new double[][]{{0, 4, 0, 8}}),
        DROP("drop", new double[][]{{0, 6, 0, 16}, {6, 16, 0, 5}});

        private final String name;
        /** Each box is {from, to} along the facing axis and {bottom, top} vertically. */
        final double[][] boxes;

        Part(String name, double[][] boxes) {
            this.name = name;
            this.boxes = boxes;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    public static final double THICKNESS = 4.0;

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<Direction, Map<Part, VoxelShape>> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Map<Part, VoxelShape> parts = new EnumMap<>(Part.class);
            for (Part part : Part.values()) {
                // Starts from an empty shape and unions each box of the part into it.
                VoxelShape shape = Shapes.m_83040_();
                for (double[] box : part.boxes) {
                    shape = Shapes.m_83110_(shape, box(facing, box[0], box[1], box[2], box[3]));
                }
                parts.put(part, shape);
            }
            SHAPES.put(facing, parts);
        }
    }

    /**
     * A 4 wide box from {@code a} to {@code b} along the facing axis and from
     * {@code y1} to {@code y2} vertically, mapped into the block frame of the
     * {@code facing} variant.
     */
    private static VoxelShape box(Direction facing, double a, double b, double y1, double y2) {
        // The box is centered across the facing, from 6 to 10 on the perpendicular horizontal
        // axis. Along the facing axis, 0 is always the edge opposite the facing and 16 the edge
        // the block faces; NORTH and WEST mirror the values as 16 - b to 16 - a. Example: NORTH
        // with from 0 to 8 covers z from 8 to 16.
        double left = 6, right = 10;
        return switch (facing) {
            case NORTH -> Block.m_49796_(left, y1, 16 - b, right, y2, 16 - a);
            case SOUTH -> Block.m_49796_(left, y1, a, right, y2, b);
            case WEST -> Block.m_49796_(16 - b, y1, left, 16 - a, y2, right);
            // Only EAST reaches this branch, since the initializer passes horizontal facings only.
            default -> Block.m_49796_(a, y1, left, b, y2, right);
        };
    }

    public CordaitesButtressBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state faces NORTH as a TIP piece.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH).m_61124_(PART, Part.TIP));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, PART);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The part stays at the default TIP; only the facing comes from the context.
        return this.m_49966_().m_61124_(FACING, context.m_8125_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Both maps are filled for every horizontal facing and every part, so this lookup never
        // misses.
        return SHAPES.get(state.m_61143_(FACING)).get(state.m_61143_(PART));
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // Returns true for every state.
        return true;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only the facing turns; the part and its box layout are unchanged.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is converted into a rotation chosen for the current facing, and the state is
        // rotated by it, so the part is kept here too.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
