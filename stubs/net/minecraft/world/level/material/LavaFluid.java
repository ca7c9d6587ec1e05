// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.LavaFluid (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class LavaFluid extends FlowingFluid {
    @Override public Fluid getFlowing() { return Fluids.FLOWING_LAVA; }
    @Override public Fluid getSource() { return Fluids.LAVA; }
    /**
     * Fixed at 30 here; Minecraft uses 10 in an ultra-warm dimension.
     */
    @Override public int getTickDelay(LevelReader level) { return 30; }
    @Override public boolean isSame(Fluid other) { return other == Fluids.LAVA || other == Fluids.FLOWING_LAVA; }
    /**
     * Fixed at 2 here; Minecraft uses 1 in an ultra-warm dimension.
     */
    @Override protected int getDropOff(LevelReader level) { return 2; }
    /**
     * Always false here; Minecraft reads the lava source conversion game rule instead.
     */
    @Override protected boolean canConvertToSource(net.minecraft.world.level.Level level) { return false; }

    @Override
    public BlockState createLegacyBlock(FluidState state) {
        int amount = state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.getValue(FALLING) ? 8 : 0);
        return Blocks.LAVA.defaultBlockState().setValue(LiquidBlock.LEVEL, Math.min(amount, 15));
    }

    public static class Source extends LavaFluid {
        @Override public boolean isSource(FluidState state) { return true; }
        @Override public int getAmount(FluidState state) { return 8; }
    }

    public static class Flowing extends LavaFluid {
        public Flowing() {
            registerDefaultState(stateDefinition.any().setValue(LEVEL, 7));
        }

        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            builder.add(LEVEL);
        }

        @Override public boolean isSource(FluidState state) { return false; }
        @Override public int getAmount(FluidState state) { return state.getValue(LEVEL); }
    }
}
