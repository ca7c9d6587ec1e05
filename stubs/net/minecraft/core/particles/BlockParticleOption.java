// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.BlockParticleOption (plain host stand-in, not the real class).
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A block particle with its block state. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;
    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) { this.type = type; this.state = state; }
    @Override public ParticleType<BlockParticleOption> getType() { return type; }
    public BlockState getState() { return state; }
}
