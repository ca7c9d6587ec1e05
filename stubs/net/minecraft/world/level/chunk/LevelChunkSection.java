// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunkSection (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** One 16-high slice of a chunk: its block states and how many are not air. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonEmptyBlockCount;
    private int tickingBlockCount;

    public LevelChunkSection() {
        this.states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }
    public BlockState m_62982_(int x, int y, int z) { return getBlockState(x, y, z); }
    public FluidState getFluidState(int x, int y, int z) { return states.get(x, y, z).getFluidState(); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        if (old.isRandomlyTicking()) tickingBlockCount--;
        // Only randomly ticking blocks are counted here. Minecraft's section also counts fluid
        // states, and its isRandomlyTicking is true for a section holding only such fluids, where
        // this stub gives false.
        if (state.isRandomlyTicking()) tickingBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }
    public boolean m_188008_() { return hasOnlyAir(); }
    public boolean isRandomlyTicking() { return tickingBlockCount > 0; }

    public PalettedContainer<BlockState> getStates() { return states; }
    public PalettedContainer<BlockState> m_63019_() { return getStates(); }

    public boolean maybeHas(Predicate<BlockState> test) { return states.maybeHas(test); }
    public boolean m_63002_(Predicate<BlockState> test) { return maybeHas(test); }
}
