// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.VideoSettingsScreen (plain host stand-in, not the real class).
package net.minecraft.client.gui.screens;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public VideoSettingsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.videoTitle"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    /** The options listed on the screen. */
    private static OptionInstance<?>[] options(Options options) {
        return new OptionInstance<?>[]{options.m_231929_(), options.m_231927_()};
    }
}
