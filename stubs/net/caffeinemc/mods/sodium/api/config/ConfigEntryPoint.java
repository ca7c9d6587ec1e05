// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** A mod's entry into the renderer's options screen: it is handed a builder to add its own pages. */
public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
