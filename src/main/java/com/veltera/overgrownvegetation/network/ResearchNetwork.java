/*
 * Registers the research channel. Bench view state and tree sync go to the client screen and
 * ClientResearch, and bench actions and unlock requests come back for the ServerPlayer in the
 * packet context. Actions are filtered in a fixed order (server player, then CLOSE, then reach,
 * then bench block entity) before START or CANCEL run.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.ClientResearch;
import com.veltera.overgrownvegetation.client.research.ResearchScreen;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;
import com.veltera.overgrownvegetation.research.Research;
import com.veltera.overgrownvegetation.research.ResearchBenchBlockEntity;
import com.veltera.overgrownvegetation.research.ResearchLogic;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Research wiring: state goes to the client screen, actions come back to the server, which takes
 * the acting player from the {@code ServerPlayer} of the packet context.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ResearchNetwork {
    /**
     * Compared directly against the m_20238_ result, so a value above 64 drops the request; 64 is
     * 8 squared.
     */
    private static final double REACH_SQ = 64.0; // 8 blocks * 8
    private ResearchNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("research-1");
        r.playToClient(ResearchStatePayload.TYPE, ResearchStatePayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> ResearchScreen.accept(p)));
        r.playToServer(ResearchActionPayload.TYPE, ResearchActionPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    // A context without a ServerPlayer gets no response at all, for any action.
                    if (!(c.player() instanceof ServerPlayer player)) return;
                    // CLOSE skips the reach and bench checks, so the screen closes from any
                    // distance, even with no bench block entity at the position.
                    if (p.action() == ResearchActionPayload.CLOSE) { Research.closeScreen(player); return; }
                    if (player.m_20238_(p.bench().m_252807_()) > REACH_SQ) return;
                    // A missing block entity, or one of another type, fails instanceof, so the
                    // action is dropped silently.
                    if (!(player.m_9236_().m_7702_(p.bench()) instanceof ResearchBenchBlockEntity)) return;
                    if (p.action() == ResearchActionPayload.START) {
                        Component msg = Research.start(player, p.bench(), p.node());
                        // A null result from Research.start means nothing is shown to the player.
                        if (msg != null) player.m_5661_(msg, true);
                    } else if (p.action() == ResearchActionPayload.CANCEL
                            && Research.cancelOnBench(player.f_8924_, player.m_284548_(), p.bench()))
                        player.m_5661_(Component.m_237115_("research.overgrown_vegetation.cancelled"), true);
                }));
        // The research table's tree: the node list and state go to the client, unlock requests
        // come back and are checked by ResearchLogic.
        r.playToClient(ResearchSyncPayload.TYPE, ResearchSyncPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> ClientResearch.accept(p)));
        r.playToServer(ResearchUnlockPayload.TYPE, ResearchUnlockPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    // Unlock requests get no reach check here; only the ServerPlayer test runs
                    // before ResearchLogic.tryUnlock.
                    if (c.player() instanceof ServerPlayer player) ResearchLogic.tryUnlock(player, p.nodeId());
                }));
    }
}
