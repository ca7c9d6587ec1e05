// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.TitleScreen (plain host stand-in, not the real class).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }
}
