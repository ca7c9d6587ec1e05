// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A chunk that belongs to a level: setting a state runs the old block's removal and the new one's placing. */
public class LevelChunk extends ChunkAccess implements net.minecraftforge.common.capabilities.ICapabilityProviderImpl<LevelChunk> {
    final Level level;
    /** The places in this chunk whose block gives off light. */
    final it.unimi.dsi.fastutil.longs.LongSet lightSources = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /** Forge's capabilities of the chunk (attached on first use through AttachCapabilitiesEvent). */
    private final net.minecraftforge.common.capabilities.CapabilityProvider.AsField<LevelChunk> capabilities =
            new net.minecraftforge.common.capabilities.CapabilityProvider.AsField<>(LevelChunk.class, this);

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        return capabilities.getCapability(cap, side);
    }

    public Level getLevel() { return level; }
    public Level m_62953_() { return getLevel(); }

    public FluidState m_62814_(int x, int y, int z) { return getFluidState(x, y, z); }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        LevelChunkSection section = sections[getSectionIndex(y)];
        int lx = pos.getX() & 15, ly = y & 15, lz = pos.getZ() & 15;
        BlockState old = section.setBlockState(lx, ly, lz, state);
        if (old == state) return null;
        if (state.getLightEmission() > 0) lightSources.add(pos.asLong()); else lightSources.remove(pos.asLong());
        Block block = state.getBlock();
        boolean hadEntity = old.hasBlockEntity();
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, isMoving);
        } else if (!old.is(block) && hadEntity) {
            level.removeBlockEntity(pos);
        }
        if (!section.getBlockState(lx, ly, lz).is(block)) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, isMoving);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) block).newBlockEntity(pos, state);
                if (be != null) addAndRegisterBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        setUnsaved(true);
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        if (be == null) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock eb) {
                be = eb.newBlockEntity(pos.immutable(), state);
                if (be != null) addAndRegisterBlockEntity(be);
            }
        } else if (be.isRemoved()) {
            blockEntities.remove(pos);
            return null;
        }
        return be;
    }
    @Override public BlockEntity m_7702_(BlockPos pos) { return getBlockEntity(pos); }

    /** The light-giving places of this chunk, as packed positions. */
    public it.unimi.dsi.fastutil.longs.LongSet lightSources() { return lightSources; }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public Map<BlockPos, BlockEntity> m_62954_() { return getBlockEntities(); }

    /** Puts the block entity in this chunk, bound to the level (replacing one at the same place). */
    public void addAndRegisterBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        updateBlockEntityTicker(be);
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
        removeBlockEntityTicker(pos);
    }

    /** Places whose block entity ticks (its ticker comes from the block state each tick). */
    private final java.util.Set<BlockPos> tickers = new java.util.HashSet<>();
    private void updateBlockEntityTicker(BlockEntity be) { tickers.add(be.getBlockPos().immutable()); }
    private void removeBlockEntityTicker(BlockPos pos) { tickers.remove(pos); }
    /** Whether the block entity at pos has its ticker. */
    public boolean hasTicker(BlockPos pos) { return tickers.contains(pos); }
}
