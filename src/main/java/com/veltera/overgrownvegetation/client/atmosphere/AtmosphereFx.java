/*
 * Handles debug packets for the atmosphere effects on the client. An action code either forces one
 * effect at the local player or prints the effects' states to chat.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.atmosphere.sound.FarPresenceSound;
import com.veltera.overgrownvegetation.network.AtmosphereFxPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * 雰囲気系のデバッグ用パケットの受け口。演出を強制して起こしたり、
 * 各演出の状態をチャットに出したりする。
 */
public final class AtmosphereFx {

    public static void accept(AtmosphereFxPayload msg) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Packets that arrive while there is no local player are dropped.
        if (player == null) return;

        // Codes 0, 1, 3, 4 and 5 each force one effect; 2 falls through default to the status
        // report below, and any other code does nothing.
        switch (msg.action()) {
            case 0 ->
                SporeGale.force(player.m_20185_(), player.m_20189_());
            case 1 -> GlowNight.force(msg.arg());
            case 3 ->
                player.m_5661_(Component.m_237113_(PassingShadow.force(150.0)), false);
            case 4 ->
                player.m_5661_(Component.m_237113_(FogFigures.force("", 0.0)), false);
            case 5 ->
                player.m_5661_(Component.m_237113_(FarPresenceSound.force("")), false);
            default -> {
            }
        }

        if (msg.action() == 2) {
            // 演出がオフのときはその旨を添える
            String t = Atmosphere.enabled(mc.f_91073_) ? "" : "(雰囲気の演出がオフ: 何も出ない)";
            player.m_5661_(Component.m_237113_(SporeGale.describe() + t), false);
            player.m_5661_(Component.m_237113_(GlowNight.describe(mc.f_91073_)), false);
            player.m_5661_(Component.m_237113_(CloudShadows.describe()), false);
            player.m_5661_(Component.m_237113_(PassingShadow.describe()
                + " / " + FogFigures.describe()
                + " / " + FarPresenceSound.describe()), false);
        }
    }

    private AtmosphereFx() {
    }
}
