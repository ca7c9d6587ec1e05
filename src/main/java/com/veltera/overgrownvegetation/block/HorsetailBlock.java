/*
 * Defines a waterloggable plant stem made of stacked blocks, each recording whether it is the
 * bottom, a middle or the top piece and whether it holds water. placeStem writes a whole stem in
 * one pass, while hand placement picks TOP or BOTTOM from the block below. Updates from the block
 * above swap TOP and MIDDLE so the highest piece stays TOP. A piece whose support fails schedules
 * a one-tick break with drops, so removing a lower piece breaks the stem upward one piece at a
 * time.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class HorsetailBlock extends Block implements SimpleWaterloggedBlock {

    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /**
     * A 10 by 10 pixel column centred in the block and spanning its full height; the outline
     * method shifts it by the state's position offset.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3D, 0D, 3D, 13D, 16D, 13D);

    public HorsetailBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(PART, Part.BOTTOM).m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(PART, WATERLOGGED);
    }

    public enum Part implements StringRepresentable {
        BOTTOM("bottom"),
        MIDDLE("middle"),
        TOP("top");

        private final String name;
        Part(String name) { this.name = name; }
        public String m_7912_() { return this.name; }
    }

    /**
     * Writes height pieces upward from pos, replacing whatever is there, with no survival checks
     * and flag 2 (notify clients only). Height 3 gives BOTTOM, MIDDLE, TOP; height 1 gives a lone
     * BOTTOM because i == 0 is tested first; zero or less writes nothing.
     */
    public static void placeStem(LevelAccessor level, BlockPos pos, int height, BlockState state) {
        for (int i = 0; i < height; i++) {
            BlockPos blockPos = pos.m_6630_(i);
            Part part = i == 0 ? Part.BOTTOM : (i == height-1) ? Part.TOP : Part.MIDDLE;

            // Only a water source makes a piece waterlogged; flowing water leaves it dry.
            boolean isWet = level.m_6425_(blockPos).m_192917_(Fluids.f_76193_) && level.m_6425_(blockPos).m_76170_();
            level.m_7731_(blockPos, state.m_61124_(PART, part).m_61124_(WATERLOGGED, isWet), 2);
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        Vec3 vec3 = state.m_60824_(getter, pos);
        return SHAPE.m_83216_(vec3.f_82479_, vec3.f_82480_, vec3.f_82481_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = ctx.m_8083_();

        BlockState belowState = ctx.m_43725_().m_8055_(pos.m_7495_());

        // Compares against the still-water type, so flowing water, which has a different fluid
        // type, does not waterlog the placed piece.
        boolean isWet = ctx.m_43725_().m_6425_(pos).m_76152_() == Fluids.f_76193_;

        // Placing on top of a horsetail yields TOP; the piece below, until then TOP, turns into
        // MIDDLE when its update from above runs.
        return this.m_49966_().m_61124_(PART, (belowState.m_60713_(this) ? Part.TOP : Part.BOTTOM)).m_61124_(WATERLOGGED, isWet);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos downPos = pos.m_7495_();
        BlockState downState = level.m_8055_(downPos);
        // A BOTTOM needs a block below that is not horsetail and has a sturdy upward face. Upper
        // pieces need a horsetail below; a TOP below becomes MIDDLE through its update from above.
        if (state.m_61143_(PART) == Part.BOTTOM) {
            return !downState.m_60713_(this) && downState.m_60783_(level, downPos, Direction.UP);
        } else {
            return downState.m_60713_(this);
        }
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // Keeps held water flowing outward by scheduling the usual water tick whenever a
            // neighbour changes.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }

        // Only a change below can remove support; the break is deferred to the scheduled tick
        // instead of happening inside the update.
        if (direction == Direction.DOWN && !state.m_60710_(level, pos)) {
            level.m_186460_(pos, this, 1);
        }
        // Example: breaking the top of a three-piece stem sends air to the MIDDLE below, which
        // returns as TOP; stacking a new piece on a TOP turns it into MIDDLE.
        if (direction == Direction.UP) {
            Part part = state.m_61143_(PART);
            if (part == Part.MIDDLE && !neighborState.m_60713_(this)) {
                return state.m_61124_(PART, Part.TOP);
            } else if (part == Part.TOP && neighborState.m_60713_(this)) {
                return state.m_61124_(PART, Part.MIDDLE);
            }
        }

        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Support is checked again at tick time, since the block below may have been restored
        // during the one-tick delay.
        if (!state.m_60710_(level, pos)) {
            level.m_46961_(pos, true);
        }
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // While waterlogged, the block reports a still water source.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter getter, BlockPos pos) {
        // Skylight passes through only when the block is dry.
        return !state.m_61143_(WATERLOGGED);
    }
}
