// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.structure;

/** Any option builder that can be put into a group. */
public interface OptionBuilder {
}
