// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestServer (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** A server that runs game tests. */
public class GameTestServer extends MinecraftServer {
    public GameTestServer(Path worldDirectory) { super(worldDirectory); }
}
