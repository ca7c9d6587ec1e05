// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.network.chat.Component;

/** Builds one page of option groups. */
public interface OptionPageBuilder {
    OptionPageBuilder setName(Component name);

    OptionPageBuilder addOptionGroup(OptionGroupBuilder group);
}
