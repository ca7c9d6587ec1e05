/*
 * At client setup, registers a config screen factory on this mod's container. The Forge mod list's
 * config button then opens VisualSettingsScreen, with the current screen as its parent. If the
 * container is not found, nothing is registered.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.difficulty.VisualSettingsScreen;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * クライアント限定のライフサイクル購読（コンフィグ画面の登録口）。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class OvergrownVegetationClientMod {
    private OvergrownVegetationClientMod() {
    }

    /**
     * The factory ignores the client argument and passes only the parent screen on.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Forge の MOD 一覧の設定ボタンから外観設定の画面を開く
        ModList.get().getModContainerById("overgrown_vegetation").ifPresent(container ->
                container.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                        () -> new ConfigScreenHandler.ConfigScreenFactory(
                                (client, parent) -> new VisualSettingsScreen(parent))));
    }
}
