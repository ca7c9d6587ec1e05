/*
 * Defines a waterloggable branch block whose state holds one boolean per side plus a thick flag,
 * and whose collision shape is a centered cube with an arm toward each side flagged true.
 * Placement reads all six neighbors through connectedState, while a neighbor change recomputes
 * only the side it names; both use the tag test in connectsTo. Shapes are not built per state:
 * shapeOf packs the six side flags and the thick flag into a 7-bit mask and builds each distinct
 * shape once into a shared, synchronized cache.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.ModTags;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A branch segment: a cube core with an arm toward every connected side,
 * using {@link PipeBlock}'s six direction properties. Thick branches have a
 * 6 wide core and arms, thin ones 4.
 */
public class BranchJointBlock extends Block implements SimpleWaterloggedBlock {

    /**
     * These are the same property objects held in PipeBlock's direction-to-property map, which
     * connectedState, the neighbor update and shapeOf look up by direction; separately created
     * properties would not match those lookups.
     */
    public static final BooleanProperty NORTH = PipeBlock.f_55148_;
    public static final BooleanProperty EAST = PipeBlock.f_55149_;
    public static final BooleanProperty SOUTH = PipeBlock.f_55150_;
    public static final BooleanProperty WEST = PipeBlock.f_55151_;
    public static final BooleanProperty UP = PipeBlock.f_55152_;
    public static final BooleanProperty DOWN = PipeBlock.f_55153_;
    /**
     * True selects the 6 wide core and arms; placement sets it to the negation of the flag read
     * from the placing context.
     */
    public static final BooleanProperty THICK = BooleanProperty.m_61465_("thick");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /**
     * Widths are in sixteenths of a block; buildShape centers them, so a width of 6 leaves 5 on
     * each side and a width of 4 leaves 6.
     */
    public static final int THICK_CORE = 6;
    public static final int THICK_ARM = 6;
    public static final int THIN_CORE = 4;
    public static final int THIN_ARM = 4;

    /**
     * Keyed by the mask from shapeOf, so it holds at most 128 entries (six side bits plus the
     * thick bit); filled lazily, and every access synchronizes on the map itself.
     */
    private static final Map<Integer, VoxelShape> SHAPES = new HashMap<>();

    public BranchJointBlock(Properties properties) {
        super(properties);
        // Default state has no arms, is thick and is dry.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(NORTH, false).m_61124_(EAST, false).m_61124_(SOUTH, false)
                .m_61124_(WEST, false).m_61124_(UP, false).m_61124_(DOWN, false)
                .m_61124_(THICK, true).m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(NORTH, EAST, SOUTH, WEST, UP, DOWN, THICK, WATERLOGGED);
    }

    /**
     * Only blocks in this tag make a new arm appear; the neighbor update adds a leaf exception for
     * arms that already exist.
     */
    public static boolean connectsTo(BlockState state) {
        return state.m_204336_(ModTags.BRANCH_CONNECTABLE);
    }

    /**
     * Computes the state for {@code pos}: an arm toward every connectable
     * neighbor, waterlogged when the position holds water.
     */
    public static BlockState connectedState(BlockGetter level, BlockPos pos, BlockState state) {
        BlockState result = state;
        // All six sides are overwritten, so any arms in the incoming state are discarded.
        for (Direction direction : Direction.values()) {
            BlockState neighbor = level.m_8055_(pos.m_121945_(direction));
            result = result.m_61124_(PipeBlock.f_55154_.get(direction), connectsTo(neighbor));
        }
        // The position counts as water only when its fluid type is exactly the fluid this block
        // reports when waterlogged.
        return result.m_61124_(WATERLOGGED, level.m_6425_(pos).m_76152_() == Fluids.f_76193_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The base state carries only the thick choice; arms and water come from the surroundings.
        BlockState base = this.m_49966_().m_61124_(THICK, !context.m_7078_());
        return connectedState(context.m_43725_(), context.m_8083_(), base);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.m_61143_(WATERLOGGED)) {
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }

        // Only the side facing the changed neighbor is recomputed; the other five arms keep their
        // current values.
        BooleanProperty side = PipeBlock.f_55154_.get(direction);
        // an arm that already reaches leaves is kept, even though leaves do not connect on their own
        boolean host = state.m_61143_(side)
                && (neighbor.m_60734_() instanceof OvergrownLeavesBlock
                || neighbor.m_204336_(BlockTags.f_13035_));
        // Example: an arm already pointing at an OvergrownLeavesBlock stays, but a leaf appearing
        // beside a side without an arm adds none unless that leaf is also in BRANCH_CONNECTABLE.
        boolean connects = connectsTo(neighbor) || host;
        return state.m_61124_(side, connects);
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Uses the same cached shape as shapeOf, so collision follows the arms exactly.
        return shapeOf(state);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // True only while the block is dry.
        return !state.m_61143_(WATERLOGGED);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Reports the block as not passable for every computation type.
        return false;
    }

    // MAIN METHODS: shape

    /** Shapes are cached by a mask: one bit per direction with an arm, plus {@link #THICK_BIT}. */
    public static VoxelShape shapeOf(BlockState state) {
        // Bit i marks an arm toward the i-th entry of Direction.values(), and bit 6 marks
        // thickness. Example: a thick joint with arms only toward values()[0] and values()[1]
        // gives 64 | 1 | 2 = 67.
        int mask = state.m_61143_(THICK) ? THICK_BIT : 0;
        Direction[] directions = Direction.values();
        for (int i = 0; i < directions.length; i++) {
            if (state.m_61143_(PipeBlock.f_55154_.get(directions[i]))) {
                mask |= 1 << i;
            }
        }
        // computeIfAbsent on a plain HashMap is not thread-safe, so lookup and insertion share the
        // map's lock and each mask is built once.
        synchronized (SHAPES) {
            return SHAPES.computeIfAbsent(mask, BranchJointBlock::buildShape);
        }
    }

    /**
     * Sits just above the six side bits, so it never overlaps them.
     */
    private static final int THICK_BIT = 1 << 6;

    private static VoxelShape buildShape(int mask) {
        boolean thickCore = (mask & THICK_BIT) != 0;
        // Offset of the core from each face: (16 - 6) / 2 = 5 when thick and (16 - 4) / 2 = 6 when
        // thin, so the thick core spans 5 to 11 on every axis.
        double core = (16 - (thickCore ? THICK_CORE : THIN_CORE)) / 2.0;
        double arm = (16 - (thickCore ? THICK_ARM : THIN_ARM)) / 2.0;

        VoxelShape shape = Block.m_49796_(core, core, core, 16 - core, 16 - core, 16 - core);
        Direction[] directions = Direction.values();
        for (int i = 0; i < directions.length; i++) {
            // The bit order must match shapeOf's loop over the same Direction.values(), or arms
            // would land on the wrong sides.
            if ((mask & (1 << i)) == 0) {
                continue;
            }
            VoxelShape arms = switch (directions[i]) {
                // Each arm runs from the core's face out to the block edge on its side, with the
                // arm width on the other two axes; a thick UP arm spans 5,11,5 to 11,16,11.
                case UP -> Block.m_49796_(arm, 16 - core, arm, 16 - arm, 16, 16 - arm);
                case DOWN -> Block.m_49796_(arm, 0, arm, 16 - arm, core, 16 - arm);
                case SOUTH -> Block.m_49796_(arm, arm, 16 - core, 16 - arm, 16 - arm, 16);
                case NORTH -> Block.m_49796_(arm, arm, 0, 16 - arm, 16 - arm, core);
                case EAST -> Block.m_49796_(16 - core, arm, arm, 16, 16 - arm, 16 - arm);
                case WEST -> Block.m_49796_(0, arm, arm, core, 16 - arm, 16 - arm);
            };
            shape = Shapes.m_83110_(shape, arms);
        }
        return shape.m_83296_();
    }
}
