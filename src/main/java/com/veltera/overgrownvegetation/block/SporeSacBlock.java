/*
 * Spore sac that must hang under a block above it. It grows in one step from SMALL to LARGE by
 * random ticks. The stage selects the outline shape and decides whether random ticks are still
 * wanted. When the block above changes and no longer holds it, the sac turns into the default
 * state of Blocks.f_50016_.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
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
 * A spore sac hanging under a trunk or leaves. A SMALL sac swells to LARGE on random ticks; a
 * large sac no longer ticks.
 */
public class SporeSacBlock extends Block {

    /** How far the sac has swollen. */
    public enum Stage implements StringRepresentable {
        /**
         * Two stages; the string passed in is returned by m_7912_ as the value's serialized name.
         */
        SMALL("small"), LARGE("large");

        private final String name;

        Stage(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    /**
     * The property only has the values of Stage, so a sac is either SMALL or LARGE.
     */
    public static final EnumProperty<Stage> STAGE = EnumProperty.m_61587_("stage", Stage.class);

    /** Chance per random tick that a small sac swells. */
    private static final float GROW_CHANCE = 0.1F;

    /**
     * Small sac: 6 wide, hanging from the top face down to y 8.
     */
    private static final VoxelShape SMALL_SHAPE = Block.m_49796_(5, 8, 5, 11, 16, 11);
    /**
     * Large sac: 10 wide and reaching down to y 2, so it hangs lower than a small one.
     */
    private static final VoxelShape LARGE_SHAPE = Block.m_49796_(3, 2, 3, 13, 16, 13);

    public SporeSacBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New sacs start SMALL.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(STAGE, Stage.SMALL));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(STAGE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(STAGE) == Stage.SMALL ? SMALL_SHAPE : LARGE_SHAPE;
    }

    @Override
    public boolean m_6724_(BlockState state) {
        // Only a small sac has anything left to do.
        return state.m_61143_(STAGE) == Stage.SMALL;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The float draw must fall below 0.1 to swell, so on average one random tick in ten turns
        // a small sac large. The stage is checked again here, because the state passed in is not
        // assumed to be small.
        if (state.m_61143_(STAGE) == Stage.SMALL && random.m_188501_() < GROW_CHANCE) {
            // Flag 2 sends the change to clients without a neighbour update.
            level.m_7731_(pos, state.m_61124_(STAGE, Stage.LARGE), 2);
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The support is judged from the block above, since the sac hangs.
        BlockPos above = pos.m_7494_();
        BlockState aboveState = level.m_8055_(above);
        // Either tag holds the sac regardless of shape; anything else must have a sturdy downward
        // face.
        return aboveState.m_204336_(BlockTags.f_13035_) || aboveState.m_204336_(ModTags.GROWTH_HANGING_ONLY)
                || aboveState.m_60783_(level, above, Direction.DOWN);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change from above is checked, so side or floor changes never drop a sac even if
        // its support was already gone.
        return direction == Direction.UP && !state.m_60710_(level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
