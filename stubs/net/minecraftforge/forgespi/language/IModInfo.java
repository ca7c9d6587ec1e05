// Stand-in for Forge 1.20.1's net.minecraftforge.forgespi.language.IModInfo (plain host stand-in, not the real class).
package net.minecraftforge.forgespi.language;

/** What a mod's metadata declares about it. */
public interface IModInfo {
    String getModId();

    /** The declared version, printed as written in the metadata. */
    Object getVersion();
}
