/*
 * Places and maintains the rooted fern block, whose state holds only a waterlogged flag; yaw and
 * the other per-plant data live in the block entity created for each position. The block needs a
 * sturdy upward face below it. When an update from below breaks that support and the block below
 * holds water, the block stays and a one-tick scheduled tick passes the position to
 * SporeSprouts.resettleRooted. Without water below, the fern becomes water or air instead. On the
 * server, replacing the fern with another block reports the position to
 * SporeSprouts.addRootedPoint, and a player's break first notifies
 * SporeFieldServer.onSproutRemoved.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A Blightfern's rooted form. Its state carries only the waterlogged flag - the spawn yaw and the
 * other per-plant data live in {@link BlightFernRootedBlockEntity}.
 */
public class BlightFernRootedBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {
    /**
     * A 10x12x10-pixel box, centred, 12 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 12, 13);

    /**
     * Reuses the standard waterlogged property, so it behaves like other waterloggable blocks.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    public BlightFernRootedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts dry; placement and stateFor set the real flag.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(WATERLOGGED);
    }

    /** The state for this position: waterlogged when water is there. */
    public BlockState stateFor(LevelReader level, BlockPos pos) {
        // The fluid type is compared with water, so the flag only follows the fluid already at
        // pos.
        return this.m_49966_().m_61124_(WATERLOGGED, level.m_6425_(pos).m_76152_() == Fluids.f_76193_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Goes through stateFor so a fern placed into water is waterlogged from the start.
        return this.stateFor(context.m_43725_(), context.m_8083_());
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // A waterlogged fern reports a water source state; a dry one reports whatever the parent
        // gives.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Support is the block below being sturdy on its UP face.
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // While waterlogged, each update schedules a water tick at the water fluid's own
            // delay, so the surrounding water keeps flowing.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        // Only a change below can remove support, so other directions skip this check.
        if (direction == Direction.DOWN && !this.m_7898_(state, level, pos)) {
            // With water below, an unsupported fern is resettled on the next tick; otherwise it pops off.
            if (neighborState.m_60819_().m_205070_(FluidTags.f_13131_)) {
                // The test reads the fluid in the neighbour below, not this block's own water;
                // returning the unchanged state keeps the fern in place until the scheduled tick
                // runs.
                level.m_186460_(pos, this, 1);
                return state;
            }
            // A waterlogged fern leaves a water block behind, and a dry one becomes air.
            return state.m_61143_(WATERLOGGED) ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled ticks for this block, including the one queued above, hand the whole
        // resettling to SporeSprouts with just the level and position.
        SporeSprouts.resettleRooted(level, pos);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.m_6807_(state, level, pos, newState, moved);
        // Only when the fern is really gone, not when just its own state changed.
        if (level instanceof ServerLevel serverLevel && !newState.m_60713_(this)) {
            // Player breaks also reach this, since breaking replaces the fern, so both this and
            // the break hook below report the same removal.
            SporeSprouts.addRootedPoint(serverLevel, pos);
        }
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.f_46443_) {
            // The spore field learns of a player's break before the parent's break handling runs.
            SporeFieldServer.onSproutRemoved(pos);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // A new entity per placement; its yaw stays unset until plant is called.
        return new BlightFernRootedBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED draws nothing by itself: this is a GeckoLib plant.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
