package com.veltera.overgrownvegetation.client.difficulty;

import com.veltera.overgrownvegetation.network.WorldDifficultyRequestPayload;
import com.veltera.overgrownvegetation.network.WorldDifficultySyncPayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client plumbing for the world-difficulty screen: the create-world button, the pause-screen button and the
 * request/answer exchange with the server.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientWorldDifficulty {
    /** The pause screen a request is waiting on. {@code null} outside a request. */
    @Nullable
    private static Screen waitingParent;

    private ClientWorldDifficulty() {
    }

    /** The difficulty button for the create-world screen, opening the draft that screen is editing. */
    public static LeafIconButton createWorldButton() {
        return new LeafIconButton(0, 0, button -> openFromCreateWorld());
    }

    private static void openFromCreateWorld() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Both patterns must match: the shown screen must be a create-world screen that also
        // implements the draft interface. Otherwise the click does nothing.
        if (!(minecraft.f_91080_ instanceof CreateWorldScreen createWorld)
                || !(createWorld instanceof CreateWorldDifficultyDraft draft)) {
            return;
        }

        minecraft.m_91152_(WorldDifficultyScreen.forCreateWorld(createWorld, draft.overgrownvegetation$difficultyDraft()));
    }

    /** {@code true} while there is a level and a connection to a server. */
    public static boolean inWorld() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ != null && minecraft.m_91403_() != null;
    }

    /**
     * Asks the server for this world's difficulty. The screen opens when the answer comes back. Does nothing
     * outside a world.
     */
    public static void request(Screen waitingParent) {
        if (!inWorld()) return;
        // Only one request is tracked. A second request before the answer replaces the parent, so
        // the answer opens over whichever screen asked last, if it is still shown.
        ClientWorldDifficulty.waitingParent = waitingParent;
        PacketDistributor.sendToServer(WorldDifficultyRequestPayload.INSTANCE);
    }

    /**
     * Adds the difficulty button to the pause screen, left of the "Options..." button on the same row.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof PauseScreen pauseScreen)) return;

        // The Options button is found by its translation key, so the lookup works in any language.
        // If it is absent, no difficulty button is added.
        AbstractWidget options = findButton(event.getListenersList(), "menu.options");
        if (options == null) return;

        // Same row as Options with a 4 px gap. For example, Options at x=100 puts this button at
        // 100 - 20 - 4 = 76.
        LeafIconButton button = new LeafIconButton(
                options.m_252754_() - LeafIconButton.SIZE - 4,
                options.m_252907_(),
                b -> request(pauseScreen));

        GuiEventListener listener = button;
        event.addListener(listener);
    }

    /** The server's answer: opens the screen if the requesting screen is still the one shown. */
    public static void accept(WorldDifficultySyncPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen parent = waitingParent;
        // The field is cleared before the check, so a stale or repeated answer never opens a
        // screen later.
        waitingParent = null;

        // The player may have moved on while the answer was in flight; drop it then.
        if (parent == null || minecraft.f_91080_ != parent) return;
        minecraft.m_91152_(WorldDifficultyScreen.forServer(parent, payload));
    }

    /** Finds the widget whose message is the translation of the given key. */
    @Nullable
    private static AbstractWidget findButton(java.util.List<GuiEventListener> children, String key) {
        for (var child : children) {
            if (!(child instanceof AbstractWidget widget)) continue;
            // Widgets whose message is not translatable can never match and are skipped.
            if (!(widget.m_6035_().m_214077_() instanceof TranslatableContents trans)) continue;
            if (key.equals(trans.m_237508_())) return widget;
        }
        return null;
    }
}
