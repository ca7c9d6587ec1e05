// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.GrowingPlantHeadBlock (plain host stand-in, not the real class).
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

/**
 * Unlike Minecraft's head block, this stub has no performBonemeal and no placement state with a
 * random age. Bonemeal passes only the validity check below and never grows the plant.
 */
public abstract class GrowingPlantHeadBlock extends GrowingPlantBlock implements BonemealableBlock {

    public static final IntegerProperty AGE = BlockStateProperties.AGE_25;
    public static final IntegerProperty f_53924_ = AGE;
    private final double growPerTickProbability;

    protected GrowingPlantHeadBlock(BlockBehaviour.Properties properties, Direction growthDirection, VoxelShape shape, boolean scheduleFluidTicks, double growPerTickProbability) {
        super(properties, growthDirection, shape, scheduleFluidTicks);
        this.growPerTickProbability = growPerTickProbability;
        registerDefaultState(defaultBlockState().setValue(AGE, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.add(AGE);
    }

    @Override
    protected GrowingPlantHeadBlock m_7272_() { return this; }

    @Override
    public boolean m_6724_(BlockState state) { return state.getValue(AGE) < 25; }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(AGE) < 25 && random.nextDouble() < growPerTickProbability) {
            BlockPos next = pos.relative(growthDirection);
            if (canGrowInto(level.getBlockState(next))) level.setBlockAndUpdate(next, getGrowIntoState(state, random));
        }
    }

    protected BlockState getGrowIntoState(BlockState state, RandomSource random) { return m_214070_(state, random); }
    protected BlockState m_214070_(BlockState state, RandomSource random) { return state.cycle(AGE); }
    protected BlockState updateBodyAfterConvertedFromHead(BlockState head, BlockState body) { return m_142643_(head, body); }
    protected BlockState m_142643_(BlockState head, BlockState body) { return body; }
    protected boolean canGrowInto(BlockState state) { return m_5971_(state); }
    protected abstract boolean m_5971_(BlockState state);
    protected abstract int m_213627_(RandomSource random);

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (dir == growthDirection.getOpposite() && !state.canSurvive(level, pos)) level.scheduleTick(pos, this, 1);
        if (dir == growthDirection && (neighbor.is(this) || neighbor.is(getBodyBlock()))) {
            return updateBodyAfterConvertedFromHead(state, getBodyBlock().defaultBlockState());
        }
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) {
        return canGrowInto(level.getBlockState(pos.relative(growthDirection)));
    }
}
