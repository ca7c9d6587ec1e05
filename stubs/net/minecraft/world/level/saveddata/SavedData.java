// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.saveddata.SavedData (plain host stand-in, not the real class).
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Data kept with a level and saved by name; marked dirty when it changed. Saving goes save(tag) → save(tag, registries). */
public abstract class SavedData {
    private boolean dirty;

    public CompoundTag save(CompoundTag tag) { return m_7176_(tag); }
    public CompoundTag m_7176_(CompoundTag tag) { return save(tag, RegistryAccess.BUILTIN); }
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void m_77762_() { setDirty(); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    /** Writes the data to the file when it is dirty. */
    public void save(File file) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag()));
        try {
            NbtIo.write(root, file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        setDirty(false);
    }
}
