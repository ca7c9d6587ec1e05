package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A <em>Stigmaria</em> root segment. It grows in one of eight horizontal directions and tapers
 * over three stages; the diagonal directions use a centred square column.
 */
public class StigmariaBlock extends Block {
    /** Growth direction as an octant 0–7: {@code 0 = -Z, 2 = +X, 4 = +Z, 6 = -X}, odd values diagonal. */
    public static final IntegerProperty DIRECTION = IntegerProperty.m_61631_("direction", 0, 7);
    /** Taper stage 0–2; each stage is lower and narrower than the one before. */
    public static final IntegerProperty STAGE = IntegerProperty.m_61631_("stage", 0, 2);
    /** Adds a full-height part on the side the root grows from. */
    public static final BooleanProperty DROP = BooleanProperty.m_61465_("drop");

    /** Depth, in pixels, of the full-height part added when {@link #DROP} is set. */
    public static final double DROP_DEPTH = 9.0;

    /** Heights, in pixels, of the three stages. */
    public static final double[] HEIGHT = {9, 6, 3.5};
    /** Widths, in pixels, of the three stages. */
    public static final double[] WIDTH = {12, 11, 10};

    /**
     * Indexed [direction][stage][drop], matching DIRECTION 0–7, STAGE 0–2 and DROP false/true, so
     * a state lookup can never go out of bounds.
     */
    private static final VoxelShape[][][] SHAPES = new VoxelShape[8][3][2];
    static {
        // Runs over the three stages; stage picks the HEIGHT/WIDTH entry and the stage slot for all
        // eight directions.
        for (int stage = 0; stage < 3; stage++) {
            double height = HEIGHT[stage];
            // Centres the stage's width on the block, e.g. width 12 gives 2..14 and width 10 gives
            // 3..13.
            double lo = 8 - WIDTH[stage] / 2, hi = 8 + WIDTH[stage] / 2;
            // The last stage only fills the half of the block it grows from.
            double start = stage == 2 ? 8 : 0;
            // Direction 0 (-Z) spans the full Z depth, or z 8..16 at the last stage.
            SHAPES[0][stage][0] = Block.m_49796_(lo, 0, start, hi, height, 16);
            SHAPES[2][stage][0] = Block.m_49796_(0, 0, lo, 16 - start, height, hi);
            SHAPES[4][stage][0] = Block.m_49796_(lo, 0, 0, hi, height, 16 - start);
            SHAPES[6][stage][0] = Block.m_49796_(start, 0, lo, 16, height, hi);
            // With DROP set, a full-height part is added on the side the root grows from.
            SHAPES[0][stage][1] = Shapes.m_83110_(SHAPES[0][stage][0], Block.m_49796_(lo, 0, 16 - DROP_DEPTH, hi, 16, 16));
            // The drop part is DROP_DEPTH deep, e.g. x 0..9 here, and for -Z it is z 7..16.
            SHAPES[2][stage][1] = Shapes.m_83110_(SHAPES[2][stage][0], Block.m_49796_(0, 0, lo, DROP_DEPTH, 16, hi));
            SHAPES[4][stage][1] = Shapes.m_83110_(SHAPES[4][stage][0], Block.m_49796_(lo, 0, 0, hi, 16, DROP_DEPTH));
            SHAPES[6][stage][1] = Shapes.m_83110_(SHAPES[6][stage][0], Block.m_49796_(16 - DROP_DEPTH, 0, lo, 16, 16, hi));
            // Diagonal directions use a centred square column, with or without DROP.
            VoxelShape column = Block.m_49796_(4, 0, 4, 12, height, 12);
            // Odd octants ignore DROP, so both drop slots get the same column.
            for (int diag = 1; diag < 8; diag += 2) {
                SHAPES[diag][stage][0] = column;
                SHAPES[diag][stage][1] = column;
            }
        }
    }

    public StigmariaBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state is the -Z octant, thickest stage, and no drop part.
        m_49959_(f_49792_.m_61090_().m_61124_(DIRECTION, 0).m_61124_(STAGE, 0).m_61124_(DROP, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(DIRECTION, STAGE, DROP);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement maps through directionOf, so it only ever yields an even (cardinal) octant;
        // diagonals come from elsewhere.
        return m_49966_().m_61124_(DIRECTION, directionOf(context.m_8125_()));
    }

    /** The octant direction for a facing ({@code 0=-Z, 2=+X, 4=+Z, 6=-X}). */
    public static int directionOf(Direction facing) {
        // UP, DOWN and NORTH all fall to 0 (-Z).
        return switch (facing) {
            case EAST -> 2;
            case SOUTH -> 4;
            case WEST -> 6;
            default -> 0;
        };
    }

    /** The one-block {@code {dx, dz}} step along a direction octant. */
    public static int[] step(int direction) {
        // Octants step clockwise from -Z; any value outside 1–7 falls to {0, -1}. Each call
        // returns a new array.
        return switch (direction) {
            case 1 -> new int[]{1, -1};
            case 2 -> new int[]{1, 0};
            case 3 -> new int[]{1, 1};
            case 4 -> new int[]{0, 1};
            case 5 -> new int[]{-1, 1};
            case 6 -> new int[]{-1, 0};
            case 7 -> new int[]{-1, -1};
            default -> new int[]{0, -1};
        };
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean dropped = state.m_61143_(DROP);
        // Shape for the current direction, stage and drop flag.
        return SHAPES[state.m_61143_(DIRECTION)][state.m_61143_(STAGE)][dropped ? 1 : 0];
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Counted in clockwise quarter turns; counter-clockwise is three of them.
        int extra = switch (rotation) {
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
            default -> 0;
        };
        // Each quarter turn is two octants, e.g. 7 turned CLOCKWISE_90 gives (7 + 2) % 8 = 1.
        return state.m_61124_(DIRECTION, (state.m_61143_(DIRECTION) + extra * 2) % 8);
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        int direction = state.m_61143_(DIRECTION);
        return switch (mirror) {
            // Flips Z and keeps X, e.g. 0 becomes 4, 2 stays 2, and 1 {1,-1} becomes 3 {1,1}. The
            // % 8 keeps 12 - 0 in range.
            case LEFT_RIGHT -> state.m_61124_(DIRECTION, (12 - direction) % 8);
            // Flips X and keeps Z, e.g. 2 becomes 6, 1 becomes 7. The % 8 turns 8 - 0 back into 0.
            case FRONT_BACK -> state.m_61124_(DIRECTION, (8 - direction) % 8);
            default -> state;
        };
    }
}
