// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity (plain host stand-in, not the real class).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/**
 * Data kept at one block. Saving goes save → saveAdditional(tag) → saveAdditional(tag, registries) and loading
 * load → loadAdditional(tag, registries), so that an override under either form is reached.
 */
public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    protected Level level;
    protected Level f_58857_;
    protected final BlockPos worldPosition;
    protected final BlockPos f_58858_;
    protected boolean remove;
    protected boolean f_58859_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type;
        this.worldPosition = pos.immutable();
        this.f_58858_ = this.worldPosition;
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockEntityType<?> m_58903_() { return getType(); }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockPos m_58899_() { return getBlockPos(); }
    public BlockState getBlockState() { return blockState; }
    public BlockState m_58900_() { return getBlockState(); }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public Level getLevel() { return level; }
    public Level m_58904_() { return getLevel(); }
    public void setLevel(Level level) { this.level = level; this.f_58857_ = level; }
    public boolean hasLevel() { return level != null; }

    public boolean isRemoved() { return remove; }
    public boolean m_58901_() { return isRemoved(); }
    public void setRemoved() { m_7651_(); }
    public void m_7651_() { this.remove = true; this.f_58859_ = true; invalidateCaps(); }
    public void clearRemoved() { m_6339_(); }
    public void m_6339_() { this.remove = false; this.f_58859_ = false; reviveCaps(); }

    /** Marks the chunk as changed (the stand-in keeps everything in memory). */
    public void setChanged() { m_6596_(); }
    /** Forge: asks the client to rebuild the block's model data (nothing to do on the server). */
    public void requestModelDataUpdate() { }
    /**
     * Only flags the chunk as unsaved, and does nothing without a level or a loaded chunk; the
     * game also tells the level that the block entity changed and refreshes comparator output
     * around a block that is not air.
     */
    public void m_6596_() {
        if (level != null && level.hasChunkAt(worldPosition)) level.getChunkAt(worldPosition).setUnsaved(true);
    }

    private HolderLookup.Provider registries() { return level != null ? level.registryAccess() : null; }

    // ---- saving ----
    public void load(CompoundTag tag) { m_142466_(tag); }
    public void m_142466_(CompoundTag tag) {
        if (tag.contains("ForgeData")) persistentData = tag.getCompound("ForgeData");
        if (tag.contains("ForgeCaps")) deserializeCaps(tag.getCompound("ForgeCaps"));
        loadAdditional(tag, registries());
    }
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    protected void saveAdditional(CompoundTag tag) { m_183515_(tag); }
    protected void m_183515_(CompoundTag tag) {
        saveAdditional(tag, registries());
        if (persistentData != null) tag.put("ForgeData", persistentData.copy());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.put("ForgeCaps", caps);
    }
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }
    public CompoundTag m_187482_() { return saveWithoutMetadata(); }
    public CompoundTag saveWithId() {
        CompoundTag tag = saveWithoutMetadata();
        var id = BlockEntityType.getKey(type);
        // A type with no registry key just leaves out the id here, where the game throws an
        // exception instead.
        if (id != null) tag.putString("id", id.toString());
        return tag;
    }
    public CompoundTag saveWithFullMetadata() {
        CompoundTag tag = saveWithId();
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    // ---- client sync (no client in the stand-in: the tags are made, nothing is sent) ----
    public CompoundTag getUpdateTag() { return m_5995_(); }
    public CompoundTag m_5995_() { return getUpdateTag(registries()); }
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public Packet<ClientGamePacketListener> getUpdatePacket() { return m_58483_(); }
    public Packet<ClientGamePacketListener> m_58483_() { return null; }
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.getTag();
        if (tag != null) load(tag);
    }
    public void handleUpdateTag(CompoundTag tag) { load(tag); }
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { handleUpdateTag(tag); }
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) { onDataPacket(net, pkt); }

    // ---- Forge's block entity extensions ----
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public AABB getRenderBoundingBox() { return new AABB(worldPosition.offset(-1, 0, -1), worldPosition.offset(2, 2, 2)); }
}
