package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Beard lichen hanging under trunks and leaves. A one-block strand is SHORT; a two-block strand
 * is a TOP holding a TIP below it. KIND picks the fine or tufted look.
 */
public class BeardLichenBlock extends Block {

    /** Fine strands or a tuft. */
    public enum Kind implements StringRepresentable {
        FINE("fine"), TUFT("tuft");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    /** Which block of the strand this is. */
    public enum Part implements StringRepresentable {
        /** The upper block of a two-block strand. */
        TOP("top"),
        /** A strand one block long. */
        SHORT("short"),
        /** The lower block of a two-block strand. */
        TIP("tip");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    public static final EnumProperty<Kind> KIND = EnumProperty.m_61587_("kind", Kind.class);
    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);

    /** The upper blocks hang from the cell top; the tip ends a little above the cell bottom. */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 16, 13);
    private static final VoxelShape TIP_SHAPE = Block.m_49796_(3, 4, 3, 13, 16, 13);

    public BeardLichenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(KIND, Kind.FINE).m_61124_(PART, Part.SHORT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(KIND, PART);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(PART) == Part.TIP ? TIP_SHAPE : SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos above = pos.m_7494_();
        BlockState aboveState = level.m_8055_(above);
        // A tip hangs from the top of its own strand.
        if (state.m_61143_(PART) == Part.TIP) {
            return aboveState.m_60713_(this) && aboveState.m_61143_(PART) == Part.TOP;
        }
        // The first block hangs from leaves, a hanging-only block or any sturdy underside.
        return aboveState.m_204336_(BlockTags.f_13035_) || aboveState.m_204336_(ModTags.GROWTH_HANGING_ONLY)
                || aboveState.m_60783_(level, above, Direction.DOWN);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (direction == Direction.UP && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        // A top whose tip is gone is a one-block strand again.
        if (direction == Direction.DOWN && state.m_61143_(PART) == Part.TOP
                && !(neighborState.m_60713_(this) && neighborState.m_61143_(PART) == Part.TIP)) {
            return state.m_61124_(PART, Part.SHORT);
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
