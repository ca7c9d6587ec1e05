// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ForcedChunksSavedData (plain host stand-in, not the real class).
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** The chunks kept loaded by force, saved with the level. */
public class ForcedChunksSavedData extends SavedData {
    private final LongSet chunks = new LongOpenHashSet();

    public static ForcedChunksSavedData load(CompoundTag tag) {
        ForcedChunksSavedData d = new ForcedChunksSavedData();
        for (long l : tag.getLongArray("Forced")) d.chunks.add(l);
        return d;
    }
    public static ForcedChunksSavedData m_151483_(CompoundTag tag) { return load(tag); }

    public LongSet getChunks() { return chunks; }
    public LongSet m_46116_() { return getChunks(); }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Forced", chunks.toLongArray());
        return tag;
    }
}
