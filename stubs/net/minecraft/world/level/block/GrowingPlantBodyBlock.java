// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.GrowingPlantBodyBlock (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class GrowingPlantBodyBlock extends GrowingPlantBlock implements BonemealableBlock {

    protected GrowingPlantBodyBlock(BlockBehaviour.Properties properties, Direction growthDirection, VoxelShape shape, boolean scheduleFluidTicks) {
        super(properties, growthDirection, shape, scheduleFluidTicks);
    }

    @Override
    protected Block m_7777_() { return this; }

    protected BlockState updateHeadAfterConvertedFromBody(BlockState body, BlockState head) { return m_142644_(body, head); }
    protected BlockState m_142644_(BlockState body, BlockState head) { return head; }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (dir == growthDirection.getOpposite() && !state.canSurvive(level, pos)) level.scheduleTick(pos, this, 1);
        if (dir == growthDirection && !neighbor.is(this) && !neighbor.is(getHeadBlock())) {
            // The new head here is always the default state, at age 0. Minecraft instead uses the
            // head's placement state, whose age is random below 25.
            return updateHeadAfterConvertedFromBody(state, getHeadBlock().defaultBlockState());
        }
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }
}
