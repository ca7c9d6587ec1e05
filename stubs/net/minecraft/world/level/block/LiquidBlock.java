// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LiquidBlock (plain host stand-in, not the real class).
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

public class LiquidBlock extends Block {

    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    protected final net.minecraft.world.level.material.FlowingFluid fluid;

    public LiquidBlock(net.minecraft.world.level.material.FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
        registerDefaultState(defaultBlockState().setValue(LEVEL, 0));
    }

    public LiquidBlock(Supplier<? extends net.minecraft.world.level.material.FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        this(fluid.get(), properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.add(LEVEL);
    }


    /** Newly placed, or a neighbour changed: the fluid ticks after its delay. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        // Tests the old state and skips the lava and water mixing check, while Minecraft schedules
        // on any placement unless that check has turned the liquid into obsidian, cobblestone or
        // basalt.
        if (!oldState.is(this)) level.scheduleTick(pos, state.getFluidState().getType(), fluid.getTickDelay(level));
    }
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block changed, BlockPos from, boolean moving) {
        // Minecraft runs the same mixing check here before scheduling, and this stub does not.
        level.scheduleTick(pos, state.getFluidState().getType(), fluid.getTickDelay(level));
    }

    /** Level 0 is the source; 1-7 flowing with less and less; 8 and up falling. */
    @Override
    public FluidState m_5888_(BlockState state) {
        int level = state.getValue(LEVEL);
        if (level == 0) return fluid.getSource(false);
        return fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }

    @Override
    public net.minecraft.world.level.block.RenderShape m_7514_(BlockState state) { return net.minecraft.world.level.block.RenderShape.INVISIBLE; }
}
