// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.FMLPaths (plain host stand-in, not the real class).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Folders of the running game: the game folder is the user.dir folder (the working directory unless the launcher moved it), configs are in its config/. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path game = Paths.get(System.getProperty("user.dir", "")).toAbsolutePath().normalize();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
