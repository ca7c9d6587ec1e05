// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.moddiscovery.ModFileInfo (plain host stand-in, not the real class).
package net.minecraftforge.fml.loading.moddiscovery;

/** The description of one mod file. */
public class ModFileInfo {
    private final String modId;
    private final ModFile file;

    public ModFileInfo(String modId, ModFile file) {
        this.modId = modId;
        this.file = file;
    }

    public String moduleName() {
        return modId;
    }

    public ModFile getFile() {
        return file;
    }
}
