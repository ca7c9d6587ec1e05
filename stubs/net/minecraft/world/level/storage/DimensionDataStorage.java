// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (plain host stand-in, not the real class).
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name: held in memory, read from and written to a folder when there is one. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage() {
        this(null);
    }

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public DimensionDataStorage(File dataFolder, com.mojang.datafixers.DataFixer fixer, net.minecraft.core.HolderLookup.Provider registries) {
        this(dataFolder);
    }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    /** The data under the name: held, else read from its file, else made new (and held). */
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T t = get(load, name);
        if (t != null) return t;
        T made = create.get();
        set(name, made);
        return made;
    }
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { return computeIfAbsent(load, create, name); }

    /** The data under the name, held or read from its file; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData held = cache.get(name);
        if (held == null && !cache.containsKey(name)) {
            held = readSavedData(load, name);
            cache.put(name, held);
        }
        return (T) held;
    }
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) { return get(load, name); }

    private <T extends SavedData> T readSavedData(Function<CompoundTag, T> load, String name) {
        if (dataFolder == null) return null;
        File f = file(name);
        if (!f.exists()) return null;
        try {
            CompoundTag root = NbtIo.read(f);
            return load.apply(root.getCompound("data"));
        } catch (IOException e) {
            return null;
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes the dirty data to the folder (nothing without a folder). */
    public void save() {
        if (dataFolder == null) return;
        dataFolder.mkdirs();
        cache.forEach((name, data) -> {
            if (data != null) data.save(file(name));
        });
    }
    public void m_78151_() { save(); }
}
