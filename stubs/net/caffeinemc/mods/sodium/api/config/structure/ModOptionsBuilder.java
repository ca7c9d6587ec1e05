// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.structure;

/** A mod's section of the options screen, holding its pages. */
public interface ModOptionsBuilder {
    ModOptionsBuilder addPage(OptionPageBuilder page);
}
