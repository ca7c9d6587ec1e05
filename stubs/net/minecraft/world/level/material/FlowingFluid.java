// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FlowingFluid (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;

/**
 * A fluid that has a source and a flowing form. On its scheduled tick a flowing state takes what its neighbours now give
 * it, and the fluid spreads: down where it can, else sideways, losing its drop-off each block.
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

    /** How much less the fluid has one block further sideways. */
    protected abstract int getDropOff(LevelReader level);
    /** Whether a place between two sources of the fluid, over solid ground or a source, becomes a source. */
    protected abstract boolean canConvertToSource(Level level);

    @Override
    protected void tick(Level level, BlockPos pos, FluidState state) {
        if (!state.isSource()) {
            FluidState now = getNewLiquid(level, pos, level.getBlockState(pos));
            if (now.isEmpty()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                return;
            }
            if (now != state) {
                state = now;
                level.setBlock(pos, now.createLegacyBlock(), Block.UPDATE_ALL);
                level.scheduleTick(pos, now.getType(), getTickDelay(level));
            }
        }
        spread(level, pos, state);
    }

    /** Down into the block below where the fluid can go there; otherwise into the sides {@link #getSpread} gives. */
    protected void spread(Level level, BlockPos pos, FluidState state) {
        BlockState here = level.getBlockState(pos);
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        FluidState down = getNewLiquid(level, belowPos, below);
        if (canSpreadTo(level, pos, here, Direction.DOWN, belowPos, below, down)) {
            spreadTo(level, belowPos, below, down);
            return;
        }
        for (Map.Entry<Direction, FluidState> e : getSpread(level, pos, here).entrySet()) {
            BlockPos n = pos.relative(e.getKey());
            spreadTo(level, n, level.getBlockState(n), e.getValue());
        }
    }

    /** The sides the fluid at pos flows into, each with the fluid it would get there. */
    protected Map<Direction, FluidState> getSpread(Level level, BlockPos pos, BlockState state) {
        Map<Direction, FluidState> spread = new EnumMap<>(Direction.class);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            BlockState ns = level.getBlockState(n);
            FluidState f = getNewLiquid(level, n, ns);
            if (canSpreadTo(level, pos, state, d, n, ns, f)) spread.put(d, f);
        }
        return spread;
    }

    /**
     * The fluid the place pos gets from its neighbours: falling from above, a source between two sources (where the
     * fluid makes sources), else the most of its sides less the drop-off, or none.
     */
    protected FluidState getNewLiquid(Level level, BlockPos pos, BlockState state) {
        int most = 0, sources = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            BlockState ns = level.getBlockState(n);
            FluidState nf = ns.getFluidState();
            if (nf.getType().isSame(this) && m_76061_(d, level, pos, state, n, ns)) {
                if (nf.isSource()) sources++;
                most = Math.max(most, nf.getAmount());
            }
        }
        if (sources >= 2 && canConvertToSource(level)) {
            BlockState below = level.getBlockState(pos.below());
            if (below.isSolid() || m_76096_(below.getFluidState())) return getSource(false);
        }
        BlockPos abovePos = pos.above();
        BlockState above = level.getBlockState(abovePos);
        if (above.getFluidState().getType().isSame(this) && m_76061_(Direction.UP, level, pos, state, abovePos, above)) return getFlowing(8, true);
        int amount = most - getDropOff(level);
        return amount <= 0 ? Fluids.EMPTY.defaultFluidState() : getFlowing(amount, false);
    }

    /** Whether fluid flows from (fromPos, fromState) towards dir into toPos: it passes, the place holds it and has less. */
    private boolean canSpreadTo(Level level, BlockPos fromPos, BlockState fromState, Direction dir, BlockPos toPos, BlockState toState, FluidState fluid) {
        if (fluid.isEmpty()) return false;
        FluidState there = toState.getFluidState();
        if (!there.isEmpty() && (!there.getType().isSame(this) || there.isSource() || there.getAmount() >= fluid.getAmount() && !fluid.isSource())) return false;
        return m_76061_(dir, level, fromPos, fromState, toPos, toState) && m_75972_(level, toPos, toState, fluid.getType());
    }

    /** Puts the fluid into the place: into a liquid container, else in place of the block (which drops what it holds). */
    private void spreadTo(Level level, BlockPos pos, BlockState state, FluidState fluid) {
        if (state.getBlock() instanceof LiquidBlockContainer container) {
            container.placeLiquid(level, pos, state, fluid);
            return;
        }
        if (!state.isAir() && !state.liquid()) level.destroyBlock(pos, true);
        level.setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
    }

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
