// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;

/** Builds a drop-down option over the constants of an enum. */
public interface EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder {
    EnumOptionBuilder<E> setName(Component name);

    EnumOptionBuilder<E> setTooltip(Component tooltip);

    EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> names);

    /** The values offered, asked again whenever the screen is built; the argument is the screen's option state. */
    EnumOptionBuilder<E> setAllowedValuesProvider(Function<Object, Set<E>> allowed);

    EnumOptionBuilder<E> setDefaultValue(E value);

    EnumOptionBuilder<E> setBinding(Consumer<E> save, Supplier<E> load);

    /** Run after changed values were applied, to write them to disk. */
    EnumOptionBuilder<E> setStorageHandler(Runnable storage);

    EnumOptionBuilder<E> setImpact(OptionImpact impact);
}
