// Stand-in for Forge 1.20.1's net.minecraftforge.fml.ModContainer (plain host stand-in, not the real class).
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final ModFileInfo modFileInfo;
    private final IModInfo modInfo;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new LinkedHashMap<>();

    public ModContainer(String modId, String version, ModFileInfo modFileInfo) {
        this.modId = modId;
        this.modFileInfo = modFileInfo;
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public Object getVersion() {
                return version;
            }
        };
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public String getModId() {
        return modId;
    }

    public ModFileInfo getModFileInfo() {
        return modFileInfo;
    }

    /**
     * The extension is stored but nothing in this stub reads it back, unlike Forge, whose
     * ModContainer hands it out again through getCustomExtension.
     */
    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }
}
