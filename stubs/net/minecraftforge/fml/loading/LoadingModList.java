// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.LoadingModList (plain host stand-in, not the real class).
package net.minecraftforge.fml.loading;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/** The mod files found before loading; the stand-in host adds the one mod it loads. */
public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private final Map<String, ModFileInfo> files = new ConcurrentHashMap<>();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public void add(ModFileInfo file) {
        files.put(file.moduleName(), file);
    }

    public ModFileInfo getModFileById(String modid) {
        return files.get(modid);
    }
}
