/*
 * Registers the channel that delivers CrushedVoicePayload from server to client under the
 * registrar name "voice-1" when the mod bus fires RegisterPayloadHandlersEvent. The handler does
 * no playback itself; it queues CrushedVoiceClient.play through context.enqueueWork.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.voice.CrushedVoiceClient;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 喊声广播通道：注册 S→C 的 {@link CrushedVoicePayload}，客户端在主线程交给 {@link CrushedVoiceClient} 播放。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoiceNetwork {
    private VoiceNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("voice-1")
                .playToClient(
                        CrushedVoicePayload.TYPE,
                        CrushedVoicePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> CrushedVoiceClient.play(payload))
                );
    }
}
