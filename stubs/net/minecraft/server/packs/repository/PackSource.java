// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.PackSource (plain host stand-in, not the real class).
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    PackSource DEFAULT = () -> "default";
    PackSource BUILT_IN = () -> "built-in";
    PackSource f_10528_ = BUILT_IN;
    String name();
}
