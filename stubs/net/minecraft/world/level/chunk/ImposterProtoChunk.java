// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ImposterProtoChunk (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A loaded chunk seen as a chunk in generation; reads and writes go to the wrapped chunk. */
public class ImposterProtoChunk extends ChunkAccess {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), wrapped.level);
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() { return wrapped; }
    public LevelChunk m_62768_() { return getWrapped(); }

    @Override public BlockState getBlockState(BlockPos pos) { return wrapped.getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return wrapped.getFluidState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return wrapped.getBlockEntity(pos); }
    @Override public LevelChunkSection[] getSections() { return wrapped.getSections(); }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        return allowWrites ? wrapped.setBlockState(pos, state, isMoving) : null;
    }
}
