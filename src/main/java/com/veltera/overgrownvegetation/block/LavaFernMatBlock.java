/*
 * Defines a thin floating mat that sits on a lava or water source, or on either of two crust
 * blocks, and sinks when stood on. An entity on top moves it from NONE to UNSTABLE and schedules a
 * tick. After TILT_DELAY ticks it becomes FULL, losing its collision so occupants drop through.
 * After SUNK_TICKS more ticks it returns to NONE, 110 ticks after the first step. The mat refuses
 * any liquid, so its own cell stays fluid-free as survival requires.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Tilt;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LavaFernMatBlock extends Block implements LiquidBlockContainer {

    public static final EnumProperty<Tilt> TILT = BlockStateProperties.f_155996_;
    /**
     * Ticks from the first contact until the mat becomes FULL.
     */
    public static final int TILT_DELAY = 10;
    /**
     * Ticks the mat stays FULL before resetting to NONE.
     */
    public static final int SUNK_TICKS = 100;

    private static final VoxelShape SHAPE = Block.m_49796_(0D, 0D, 0D, 16D, 1D, 16D);
    /**
     * Half a pixel taller than the one-pixel collision box, making the mat easier to target.
     */
    private static final VoxelShape OUTLINE = Block.m_49796_(0D, 0D, 0D, 16D, 1.5D, 16D);

    public LavaFernMatBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_().m_61124_(TILT, Tilt.NONE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TILT);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return OUTLINE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(TILT) == Tilt.FULL ? Shapes.m_83040_() : SHAPE;
    }

    public static boolean canStandOn(LevelReader level, BlockPos pos) {
        FluidState fluidState = level.m_6425_(pos);
        // Only source blocks of lava or water count; flowing fluid gives no support.
        if (fluidState.m_76170_() && (fluidState.m_192917_(Fluids.f_76195_) || fluidState.m_192917_(Fluids.f_76193_))) {
            return true;
        } else {
            BlockState blockState = level.m_8055_(pos);
            return blockState.m_60713_(ModBlocks.COOLED_CRUST.get()) || blockState.m_60713_(ModBlocks.HEAT_CRYSTAL_CRUST.get());
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        FluidState fluidState = level.m_6425_(pos);
        // The mat's own position must hold no fluid, and the position below must pass canStandOn.
        return fluidState.m_76178_() && canStandOn(level, pos.m_7495_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below can end support, and failing then turns the mat into air during the
        // update.
        return direction == Direction.DOWN && !state.m_60710_(level, pos) ? Blocks.f_50016_.m_49966_() : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public boolean m_6044_(BlockGetter getter, BlockPos pos, BlockState state, Fluid fluid) { return false; }

    @Override
    public boolean m_7361_(LevelAccessor accessor, BlockPos pos, BlockState state, FluidState fluidState) {  return false; }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Contact while already tilting is ignored, so repeated steps do not restart the timer.
        if (level.f_46443_ || state.m_61143_(TILT) != Tilt.NONE) return;
        // Only entities standing on top of the mat start the tilt
        if (entity.m_20096_() && !(entity.m_20182_().f_82480_ < pos.m_123342_() + 0.03)) {
            // Example: with the mat at y 64, an entity resting on its one-pixel top sits near
            // 64.06, above the 64.03 bound, so it starts the tilt.
            level.m_7731_(pos, state.m_61124_(TILT, Tilt.UNSTABLE), 2);
            level.m_186460_(pos, this, TILT_DELAY);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        Tilt tiltState = state.m_61143_(TILT);
        // UNSTABLE becomes FULL and schedules the reset; any other non-NONE tilt, such as FULL,
        // returns to NONE and ends the cycle.
        if (tiltState == Tilt.UNSTABLE) {
            level.m_7731_(pos, state.m_61124_(TILT, Tilt.FULL), 2);
            level.m_5594_(null, pos, SoundEvents.f_144131_, SoundSource.BLOCKS, 1.0F, 0.8F + random.m_188501_() * 0.2F);
            level.m_186460_(pos, this, SUNK_TICKS);
        } else if (tiltState != Tilt.NONE) {
            level.m_7731_(pos, state.m_61124_(TILT, Tilt.NONE), 2);
            level.m_5594_(null, pos, SoundEvents.f_144132_, SoundSource.BLOCKS, 1.0F, 0.8F + random.m_188501_() * 0.2F);
        }

    }
}
