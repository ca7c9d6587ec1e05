/*
 * Per-level saved data holding one byte of swamp flood progress for each of the 256 columns in a
 * chunk. get fetches or creates the single instance from the level's data storage, using load to
 * rebuild it from the "chunks" list and save to write it back. columns hands out the stored array,
 * creating a zeroed one on first use, while peek only reads.
 */
package com.veltera.overgrownvegetation.corruption;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * 沼の浸水の進捗。チャンクごとに 16×16 列の値(1列=1byte)を保存する。
 */
public final class SwampFloodProgress extends OvSavedData {
    private static final String NAME = "overgrown_vegetation_swamp_flood";
    /**
     * 16 × 16 = 256 bytes per chunk; on load, arrays of any other length are discarded.
     */
    private static final int BYTES = 16 * 16;

    /**
     * Keyed by ChunkPos.toLong(), so one entry exists per chunk.
     */
    private final Long2ObjectOpenHashMap<byte[]> chunks = new Long2ObjectOpenHashMap<>();

    public static SwampFloodProgress get(ServerLevel level) {
        return OvSavedData.computeIfAbsent(level.getDataStorage(),
                new OvSavedData.Factory<>(SwampFloodProgress::new, SwampFloodProgress::load, null), NAME);
    }

    private SwampFloodProgress() {
    }

    private static SwampFloodProgress load(CompoundTag tag, HolderLookup.Provider lookup) {
        SwampFloodProgress out = new SwampFloodProgress();
        ListTag list = tag.getList("chunks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            byte[] columns = entry.getByteArray("columns");
            // 長さ違い・全て0の項目は読まない
            if (columns.length == BYTES && !allZero(columns)) {
                out.chunks.put(entry.getLong("pos"), columns);
            }
        }
        return out;
    }

    private static boolean allZero(byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        // Every entry is written, including arrays that have gone back to all zero; those are
        // dropped again on the next load.
        for (var entry : chunks.long2ObjectEntrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", entry.getLongKey());
            t.putByteArray("columns", entry.getValue());
            list.add(t);
        }
        tag.put("chunks", list);
        return tag;
    }

    /** チャンクの列の値。無ければ作る。 */
    public byte[] columns(ChunkPos chunk) {
        // Returns the stored array itself, so callers' writes to it change what save later writes.
        return chunks.computeIfAbsent(chunk.toLong(), key -> new byte[BYTES]);
    }

    /** チャンクの列の値。無ければ作らずにnull。 */
    public @Nullable byte[] peek(ChunkPos chunk) {
        // Null for a chunk that columns has not created and that load did not restore.
        return chunks.get(chunk.toLong());
    }
}
