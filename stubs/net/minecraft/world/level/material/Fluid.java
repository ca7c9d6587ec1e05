// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** A kind of fluid; its states carry the amount (and for flowing fluids whether it falls). */
public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> b = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(b);
        this.stateDefinition = b.create(Fluid::defaultFluidState, FluidState::new);
        this.defaultFluidState = stateDefinition.any();
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {}

    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }
    public final FluidState m_76145_() { return defaultFluidState(); }
    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }

    public boolean isSame(Fluid other) { return other == this; }
    public boolean m_6212_(Fluid other) { return isSame(other); }
    public boolean is(TagKey<Fluid> tag) { return Fluids.inTag(this, tag); }

    public abstract boolean isSource(FluidState state);
    public abstract int getAmount(FluidState state);
    public abstract BlockState createLegacyBlock(FluidState state);
    public abstract float getOwnHeight(FluidState state);
    public abstract int getTickDelay(LevelReader level);
    public int m_6718_(LevelReader level) { return getTickDelay(level); }
    public abstract Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state);
    /**
     * This stub always gives the state's own height. In Minecraft, a flowing fluid counts as full
     * height, 1, when the same fluid lies above it.
     */
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) { return getOwnHeight(state); }
    protected void tick(Level level, BlockPos pos, FluidState state) {}
    protected boolean isEmpty() { return false; }
}
