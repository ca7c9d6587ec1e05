// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.option.OptionImpact (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.option;

/** How much an option costs in frame time, as shown beside it. */
public enum OptionImpact {
    MEDIUM,
    HIGH
}
