// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.ExternalButtonOptionBuilder (plain stand-in, not the real class).
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Builds a button that opens another screen; the consumer gets the options screen to return to. */
public interface ExternalButtonOptionBuilder extends OptionBuilder {
    ExternalButtonOptionBuilder setName(Component name);

    ExternalButtonOptionBuilder setTooltip(Component tooltip);

    ExternalButtonOptionBuilder setScreenConsumer(Consumer<Screen> opener);
}
