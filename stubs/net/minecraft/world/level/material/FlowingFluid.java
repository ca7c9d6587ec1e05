// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FlowingFluid (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;

/**
 * A fluid that has a source and a flowing form. The stand-in keeps the states and their amounts;
 * it does not spread the fluid.
 */
public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");
    public static final BooleanProperty f_75947_ = FALLING;
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    public abstract Fluid getFlowing();
    public abstract Fluid getSource();

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }
    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }
    public FluidState m_76068_(boolean falling) { return getSource(falling); }

    @Override
    public float getOwnHeight(FluidState state) { return state.getAmount() / 9.0F; }

    @Override
    public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) { return Vec3.ZERO; }

    /** Whether the state is this fluid's source. */
    private boolean m_76096_(FluidState state) { return state.getType().isSame(this) && state.isSource(); }
    /** Whether the fluid passes between the two blocks: neither of the faces they share is sturdy. */
    private boolean m_76061_(net.minecraft.core.Direction direction, BlockGetter level, BlockPos pos, BlockState state, BlockPos adjacentPos, BlockState adjacentState) {
        return !state.isFaceSturdy(level, pos, direction) && !adjacentState.isFaceSturdy(level, adjacentPos, direction.getOpposite());
    }
    /** Whether the block can take the fluid in: a liquid container that accepts it, or a block that does not block motion. */
    private boolean m_75972_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        if (state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlockContainer container) return container.canPlaceLiquid(level, pos, state, fluid);
        return !state.blocksMotion();
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING); }
}
