// Stand-in for Forge 1.20.1's net.minecraftforge.client.ConfigScreenHandler (plain host stand-in, not the real class).
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    /** Makes the mod's config screen over the given parent screen. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
