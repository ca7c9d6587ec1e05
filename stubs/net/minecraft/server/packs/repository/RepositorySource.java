// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.RepositorySource (plain host stand-in, not the real class).
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Offers packs to a repository. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
