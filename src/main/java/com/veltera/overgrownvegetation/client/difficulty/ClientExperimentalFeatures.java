/*
 * Mirrors the server's experimental-feature flag on the client: accept applies each received
 * payload and logout forces it back to disabled, with the creative tab cached parameters cleared
 * only when setClient returns true.
 */
package com.veltera.overgrownvegetation.client.difficulty;

import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.mixin.client.CreativeModeTabsAccessor;
import com.veltera.overgrownvegetation.network.ExperimentalFeaturesPayload;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;

/**
 * サーバから届いた実験的機能の状態をクライアント側に反映する。
 *
 * <p>状態が変わったらクリエイティブタブのキャッシュを捨て、次の参照で作り直させる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientExperimentalFeatures {
    private ClientExperimentalFeatures() {
    }

    public static void accept(ExperimentalFeaturesPayload payload) {
        // A false result from setClient leaves the cached tab parameters untouched, so no rebuild
        // happens.
        if (ExperimentalFeatures.setClient(payload.enabled())) {
            CreativeModeTabsAccessor.overgrown_vegetation$setCachedParameters(null);
        }
    }

    /** ログアウト時に無効へ戻す。 */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Uses the same reset as accept, so tabs built while the flag was on are dropped after
        // disconnecting.
        if (ExperimentalFeatures.setClient(false)) {
            CreativeModeTabsAccessor.overgrown_vegetation$setCachedParameters(null);
        }
    }
}
