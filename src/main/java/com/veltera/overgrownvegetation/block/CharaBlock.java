package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * An underwater plant stacked up to three blocks high; each block knows its
 * position in the stack through {@code part}.
 */
public class CharaBlock extends Block implements LiquidBlockContainer {

    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);

    public static final EnumProperty<Kind> KIND = EnumProperty.m_61587_("kind", Kind.class);

    /**
     * 12 pixels wide and centred (2 to 14), at full height.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 16, 14);

    public CharaBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(PART, Part.SINGLE).m_61124_(KIND, Kind.A));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(PART, KIND);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        FluidState fluid = context.m_43725_().m_6425_(context.m_8083_());
        // Returning null refuses placement unless the position holds a source of that fluid.
        return fluid.m_192917_(Fluids.f_76193_) && fluid.m_76170_() ? this.m_49966_() : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Part part = state.m_61143_(PART);
        BlockPos below = pos.m_7495_();
        BlockState floor = level.m_8055_(below);
        // the base needs a sturdy floor; every other cell needs the cell below it in the same stack
        boolean hooked = part.index == 0
                ? floor.m_60783_(level, below, Direction.UP) && !floor.m_60713_(Blocks.f_50450_)
                : floor.m_60713_(this) && floor.m_61143_(PART) == part.previous();
        if (!hooked) {
            return false;
        }
        // The top cell has nothing above it to check.
        if (part.isTop()) {
            return true;
        }
        // below the top, the next cell of the stack must still be above
        BlockState above = level.m_8055_(pos.m_7494_());
        // A missing or mismatched cell makes its neighbors fail this check in turn, so a broken
        // stack comes apart.
        return above.m_60713_(this) && above.m_61143_(PART) == part.next();
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState other,
                              LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        // An unsupported cell becomes the default state of the same block placeStack requires at
        // every cell.
        return !state.m_60710_(level, pos) ? Blocks.f_49990_.m_49966_()
                : super.m_7417_(state, dir, other, level, pos, otherPos);
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76193_.m_76068_(false);
    }

    /**
     * Like m_7361_, this refuses every fluid. The held fluid always comes from m_5888_ as a
     * source.
     */
    @Override
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    // MAIN METHODS: stacking

    /**
     * Places a stack of {@code height} (clamped to 1-3) cells of one kind
     * upward from {@code pos}, if every cell is still water source and the
     * floor below is sturdy.
     *
     * @return whether the stack was placed.
     */
    public static boolean placeStack(LevelAccessor level, BlockPos pos, int height, Kind kind, Block shell) {
        // For example, a height of 5 gives 3 and a height of 0 gives 1.
        int count = Mth.m_14045_(height, 1, 3);
        Part[] parts = Part.stack(count);
        // Every cell is checked before any is written, so a failed check leaves the level
        // unchanged.
        for (int i = 0; i < count; i++) {
            FluidState fluid = level.m_6425_(pos.m_6630_(i));
            if (!level.m_8055_(pos.m_6630_(i)).m_60713_(Blocks.f_49990_) || !fluid.m_76170_()) {
                return false;
            }
        }
        // shell must define PART and KIND, because both are set on its default state.
        BlockState shape = shell.m_49966_().m_61124_(PART, parts[0]).m_61124_(KIND, kind);
        // Like the water check, this runs before any write, so a false result places nothing.
        if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            // Cells are placed bottom to top with flag 3, which updates neighbors and notifies
            // clients.
            level.m_7731_(pos.m_6630_(i), shape.m_61124_(PART, parts[i]), 3);
        }
        return true;
    }

    /**
     * Position in an upward stack, and how many cells the whole stack is.
     */
    public enum Part implements StringRepresentable {
        SINGLE("single", 0, 1),
        BOTTOM_OF_2("bottom_of_2", 0, 2),
        TOP_OF_2("top_of_2", 1, 2),
        BOTTOM_OF_3("bottom_of_3", 0, 3),
        MIDDLE_OF_3("middle_of_3", 1, 3),
        TOP_OF_3("top_of_3", 2, 3);

        private final String name;

        /** Distance from the stack's base, and how many cells the stack has. */
        public final int index;

        public final int height;

        Part(String name, int index, int height) {
            this.name = name;
            this.index = index;
            this.height = height;
        }

        /** This cell's vertical extent as fractions of the whole stack. */
        public float[] swayRange() {
            // For example, TOP_OF_3 gives {2/3, 1} and SINGLE gives {0, 1}.
            return new float[]{(float) index / (float) height, (float) (index + 1) / (float) height};
        }

        /** Whether this cell is the top of its stack. */
        public boolean isTop() {
            return index == height - 1;
        }

        /** The cell under this one in the same stack. */
        Part previous() {
            // For a base cell there is no index -1, so this returns SINGLE. m_7898_ only calls it
            // above the base.
            return of(index - 1, height);
        }

        /** The cell above this one in the same stack. */
        Part next() {
            // For a top cell this returns SINGLE. m_7898_ only calls it below the top.
            return of(index + 1, height);
        }

        static Part of(int index, int height) {
            for (Part part : values()) {
                if (part.index == index && part.height == height) {
                    return part;
                }
            }
            // This is the fallback for any index and height pair that has no constant.
            return SINGLE;
        }

        /** Bottom-to-top parts of a fresh stack of the given height. */
        static Part[] stack(int height) {
            // Only heights 1 to 3 give a real stack. stack(2) is {BOTTOM_OF_2, TOP_OF_2}, while
            // other heights produce all SINGLE entries.
            Part[] parts = new Part[height];
            for (int i = 0; i < height; i++) {
                parts[i] = of(i, height);
            }
            return parts;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    /** Visual variant of the plant. */
    public enum Kind implements StringRepresentable {
        A("a"),
        B("b");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }
}
