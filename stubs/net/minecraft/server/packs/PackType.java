// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.PackType (plain host stand-in, not the real class).
package net.minecraft.server.packs;

/** Client assets or server data. */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");
    private final String directory;
    PackType(String directory) { this.directory = directory; }
    public String getDirectory() { return directory; }
}
