/*
 * Builds a toast from translation keys ending in on or off plus .title and .body. It shows the
 * toast only when the setting actually flipped, and then for just two of the four combinations of
 * the new value and TerrainShaderSwitch.stripped().
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.shader.TerrainShaderSwitch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * 描画設定の変更後に再起動が必要なことをトーストで知らせる。
 */
public final class RenderTierNotice {

    private static final String KEY = "gui.overgrown_vegetation.render_tier_restart.";

    private RenderTierNotice() {}

    /**
     * 視覚効果の設定が変わり、かつ地形シェーダーの状態と食い違う場合だけ再起動を促すトーストを出す。
     */
    public static void afterChange(boolean visualBefore, boolean visualAfter) {
        if (visualBefore == visualAfter) {
            return;
        }
        boolean stripped = TerrainShaderSwitch.stripped();
        String body;
        // New value true with stripped true gives on. New value false with stripped false gives
        // off. The two mixed cases return without a toast.
        if (visualAfter || stripped) {
            if (!visualAfter || !stripped) {
                return; // シェーダーの状態が既に設定と一致している
            }
            body = "on";
        } else {
            body = "off";
        }

        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                Component.m_237115_(KEY + body + ".title"),
                Component.m_237115_(KEY + body + ".body"));
    }
}
