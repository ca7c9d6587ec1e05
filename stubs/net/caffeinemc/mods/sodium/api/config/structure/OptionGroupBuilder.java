// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.structure;

/** Builds a group of options shown together on a page. */
public interface OptionGroupBuilder {
    OptionGroupBuilder addOption(OptionBuilder option);
}
