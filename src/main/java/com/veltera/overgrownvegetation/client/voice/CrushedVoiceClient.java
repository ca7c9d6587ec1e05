/*
 * Turns a received payload into a CrushedVoiceInstance, carrying its sound, source, position,
 * volume, pitch, mode, small flag, strength and seed, and passes it to m_120367_ on
 * Minecraft.m_91087_().m_91106_().
 */
package com.veltera.overgrownvegetation.client.voice;

import com.veltera.overgrownvegetation.network.CrushedVoicePayload;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** 汚した声を鳴らす。 */
@OnlyIn(Dist.CLIENT)
public final class CrushedVoiceClient {
    private CrushedVoiceClient() { }

    /** 受け取った内容で、加工した声を鳴らす。 */
    public static void play(CrushedVoicePayload payload) {
        Minecraft.m_91087_().m_91106_().m_120367_(new CrushedVoiceInstance(
            payload.sound(), payload.source(), payload.x(), payload.y(), payload.z(), payload.volume(), payload.pitch(),
            payload.mode(), payload.small(), payload.strength(), payload.seed()));
    }
}
