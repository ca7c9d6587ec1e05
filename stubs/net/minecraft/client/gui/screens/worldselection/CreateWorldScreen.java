// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (plain host stand-in, not the real class).
package net.minecraft.client.gui.screens.worldselection;

import java.util.Optional;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;

    public CreateWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
    }

    /** The "Game" tab: game mode, difficulty and cheats. */
    class GameTab {
    }

    /** Opens the folder for the new world; there is no world storage on the client here. */
    private Optional<LevelStorageSource.LevelStorageAccess> createNewWorldDirectory() {
        return Optional.empty();
    }
}
