// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.resources.ResourceLocation;

/** Hands out the builders for a mod's options, groups and pages. */
public interface ConfigBuilder {
    <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(ResourceLocation id, Class<E> type);

    BooleanOptionBuilder createBooleanOption(ResourceLocation id);

    ExternalButtonOptionBuilder createExternalButtonOption(ResourceLocation id);

    OptionGroupBuilder createOptionGroup();

    OptionPageBuilder createOptionPage();

    /** The options section of the calling mod. */
    ModOptionsBuilder registerOwnModOptions();
}
