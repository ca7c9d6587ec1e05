/*
 * Builds phase state packets from PhaseData and sends them to clients. sendToAll always sends and
 * records the packet's key. tickProgress resends only when the key differs from the last one
 * recorded. The login handler sends straight to the joining player and leaves the recorded key
 * untouched.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.network.PhaseStatePayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 向客户端下发阶段状态（阶段、段位、进度、强度）。
 *
 * <p>增量发送只在阶段、段位或进度的百分档变化时才发包。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhaseSync {

    private PhaseSync() {}

    /**
     * Long.MIN_VALUE has the sign bit set, which no key built from a non-negative phase has, so
     * the first tickProgress sends.
     */
    private static long lastSentKey = Long.MIN_VALUE;

    /** 由当前阶段数据构造下发包；阶段 < 1 时进度为 -1。 */
    static PhaseStatePayload payload(PhaseData data) {
        PhaseTable table = DesignData.phases();
        int phase = data.getPhase();
        double progress = phase < 1
            ? -1.0 : table.stageProgress(phase, data.getPoints());
        double strength = PhaseStages.strength(table, phase, data.getStage(), phase);
        return new PhaseStatePayload(phase, data.getStage().ordinal(),
            (float) progress, (float) strength);
    }

    /** 阶段、段位与进度百分档打包成的比较键。 */
    private static long key(PhaseStatePayload payload) {
        int p = payload.progress() < 0 ? -1 : (int) Math.floor(payload.progress() * 100);
        // Example: phase 2, stage 1 and progress 0.456 give p = 45 and the key (2 << 32) | (1 <<
        // 16) | 45. A p of -1 masks to 0xFFFF, so "no progress" stays distinct from 0 percent.
        return ((long) payload.phase() << 32) | ((long) payload.stage() << 16) | (p & 0xFFFFL);
    }

    public static void sendToAll(MinecraftServer server, PhaseData data) {
        PhaseStatePayload payload = payload(data);
        lastSentKey = key(payload);
        PacketDistributor.sendToAllPlayers(payload);
    }

    /** 检查阶段/段位/进度百分档是否变了；变了才发包。 */
    static void tickProgress(MinecraftServer server, PhaseData data) {
        PhaseStatePayload payload = payload(data);
        long key = key(payload);
        // Progress changes within the same whole percent leave the key equal, so no packet is sent
        // for them.
        if (key == lastSentKey) return;

        lastSentKey = key;
        PacketDistributor.sendToAllPlayers(payload);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, payload(PhaseData.get(sp.m_284548_())));
        }
    }

}
