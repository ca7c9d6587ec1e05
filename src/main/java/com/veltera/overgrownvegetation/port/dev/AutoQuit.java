package com.veltera.overgrownvegetation.port.dev;

import com.veltera.overgrownvegetation.port.PortConst;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * DEV ONLY — logs the first time the title screen is reached and, <b>only when the JVM is launched with
 * {@code -Dov.autoQuit=title}</b>, then stops the client.
 */
public final class AutoQuit {
    private AutoQuit() {}

    private static boolean reached;

    public static void init() {
        MinecraftForge.EVENT_BUS.addListener(AutoQuit::onScreen);
    }

    private static void onScreen(final ScreenEvent.Init.Post event) {
        // Only the first title-screen init counts. Later returns to the title screen never log or
        // quit again, because reached stays set even when the property is absent.
        if (reached || !(event.getScreen() instanceof TitleScreen)) return;
        reached = true;
        PortConst.LOGGER.info("[ov-dev] title screen reached");
        // Without the exact property value "title", the client keeps running.
        if (!"title".equals(System.getProperty("ov.autoQuit"))) return;
        PortConst.LOGGER.info("[ov-dev] ov.autoQuit=title -> stopping the client");
        Minecraft.m_91087_().m_91395_();
    }
}
