// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;

/** Builds an on/off option. */
public interface BooleanOptionBuilder extends OptionBuilder {
    BooleanOptionBuilder setName(Component name);

    BooleanOptionBuilder setTooltip(Component tooltip);

    BooleanOptionBuilder setDefaultValue(boolean value);

    BooleanOptionBuilder setBinding(Consumer<Boolean> save, Supplier<Boolean> load);

    /** Run after changed values were applied, to write them to disk. */
    BooleanOptionBuilder setStorageHandler(Runnable storage);

    BooleanOptionBuilder setImpact(OptionImpact impact);
}
