/*
 * Keeps a hanging root stem consistent as blocks around it change. A section stays only under
 * another section or under a block whose DOWN face is sturdy, and its TIP flag is recomputed from
 * whatever sits beneath it. On placement, KIND is copied from a section directly above, otherwise
 * the section starts as a bundle. Neighbour updates do the rest: a change from above re-checks
 * support and clears the section to air when support is gone, while a change from below only
 * rewrites TIP.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * One hanging aerial root section. It hangs from a sturdy under-face or from another section;
 * TIP marks a section with neither a root nor an {@link AerialRootPillarBlock} below it, and
 * KIND tells a "bundle" from a "single" strand.
 */
public class AerialRootBlock extends Block {
    /**
     * True by default, then rewritten on placement and on every update from below, so it always
     * reflects the block currently under this section.
     */
    public static final BooleanProperty TIP = BooleanProperty.m_61465_("tip");
    /** Whether this hanging section is bundled ("bundle") or solo ("single"). */
    public static final EnumProperty<Kind> KIND = EnumProperty.m_61587_("kind", Kind.class);

    /**
     * These names are the property values written into block states, so renaming one changes the
     * states stored with existing roots.
     */
    public enum Kind implements StringRepresentable {
        BUNDLE("bundle"), SINGLE("single");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    /**
     * A 10x16x10-pixel column: inset 3 pixels on x and z, full block height.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 16, 13);

    public AerialRootBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A lone bundle tip is the default, which matches a section with nothing below it.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(TIP, true).m_61124_(KIND, Kind.BUNDLE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TIP, KIND);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Within a stem the kind continues whatever the section above it is.
        BlockState above = context.m_43725_().m_8055_(context.m_8083_().m_7494_());
        // Example: placing under a SINGLE section gives SINGLE, while placing under stone gives
        // BUNDLE.
        Kind kind = above.m_60713_(this) ? above.m_61143_(KIND) : Kind.BUNDLE;
        return this.m_49966_().m_61124_(KIND, kind)
                .m_61124_(TIP, !this.continuesBelow(context.m_43725_().m_8055_(context.m_8083_().m_7495_())));
    }

    private boolean continuesBelow(BlockState below) {
        // The pillar block counts as a continuation too, so a stem that ends on a pillar is not a
        // tip.
        return below.m_60713_(this) || below.m_60713_(ModBlocks.AERIAL_ROOT_PILLAR.get());
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos above = pos.m_7494_();
        BlockState aboveState = level.m_8055_(above);
        // Any root section above is enough, whatever holds that section up; otherwise sturdiness
        // is tested on the block above at its own position, against its DOWN face.
        return aboveState.m_60713_(this) || aboveState.m_60783_(level, above, Direction.DOWN);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only an update from above can take away support, so no other direction re-checks it.
        if (direction == Direction.UP && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        if (direction == Direction.DOWN) {
            // A change below only flips TIP and never re-checks support, so removing the block
            // beneath leaves the section hanging with TIP set.
            return state.m_61124_(TIP, !this.continuesBelow(neighborState));
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
