/*
 * Sends a cue packet to every player in the server's list whenever the phase advances to 1 or
 * higher. onPhaseChanged filters the event and loops over the players, while payloadFor builds one
 * player's packet. That packet carries a horizontal unit vector toward the nearest overgrown chunk
 * centre, falling back to the nearest giant tree origin. It carries no direction when neither
 * exists or when the player's dimension key differs from Level.f_46428_.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.network.PhaseCuePayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 阶段推进时的提示：向每个在线玩家下发 {@link PhaseCuePayload}，
 * 其中带有离该玩家最近的林地区块（没有时退回最近的古树原点）的方向。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhaseCues {

    private PhaseCues() {}

    /** 阶段推进到 1 及以上时，给所有在线玩家各发一个提示包。 */
    @SubscribeEvent
    public static void onPhaseChanged(PhaseEvents.PhaseChanged event) {
        if (!event.advanced() || event.newPhase() < 1) return;
        ServerLevel level = event.overworld();
        PhaseData data = PhaseData.get(level);

        // 进入第一阶段时打上标记。
        boolean quiet = event.newPhase() == 1;
        // quiet is computed once per event and copied unchanged into every player's payload.
        for (var player : level.m_7654_().m_6846_().m_11314_()) {
            PacketDistributor.sendToPlayer(player,
                payloadFor(player, data, event.newPhase(), quiet));
        }
    }

    /** 给单个玩家算提示包：不在主世界或找不到目标时不带方向。 */
    public static PhaseCuePayload payloadFor(ServerPlayer player, PhaseData data, int newPhase,
                                             boolean quiet) {
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            return new PhaseCuePayload(newPhase, false, 0f, 0f, quiet);
        }
        // 先找最近的林地区块中心，没有林地时退回最近的古树原点。
        double px = player.m_20185_(), pz = player.m_20189_();
        // A one-slot array lets the lambda update the running minimum. A distSq still at
        // Double.MAX_VALUE afterwards means nothing was found.
        final double[] best = {Double.MAX_VALUE, 0, 0};   // {distSq, dx, dz}
        data.forEachOvergrownChunk(key -> {
            // Chunk coordinates become the chunk's centre block, so chunk 3 gives 3 * 16 + 8 = 56.
            // Only X and Z count, so height never affects which target wins.
            double dx = ChunkPos.m_45592_(key) * 16 + 8 - px;
            double dz = ChunkPos.m_45602_(key) * 16 + 8 - pz;
            double d2 = dx * dx + dz * dz;
            if (d2 < best[0]) { best[0] = d2; best[1] = dx; best[2] = dz; }
        });
        if (best[0] == Double.MAX_VALUE) {
            // Origins are packed with X in the upper 32 bits and Z in the lower 32, and casting
            // each half to int restores the signed coordinate.
            for (long packed : data.giantTreeOriginSnapshot()) {
                double dx = (int) (packed >> 32) - px;
                double dz = (int) packed - pz;
                double d2 = dx * dx + dz * dz;
                if (d2 < best[0]) { best[0] = d2; best[1] = dx; best[2] = dz; }
            }
        }
        if (best[0] == Double.MAX_VALUE) {
            return new PhaseCuePayload(newPhase, false, 0f, 0f, quiet);
        }

        double dist = Math.sqrt(best[0]);
        // 目标就在身边（12 格内）时不给水平方向。
        if (dist < 12.0) {
            return new PhaseCuePayload(newPhase, true, 0f, -1f, quiet);
        }
        // Dividing by the distance normalises the offset: dx 30 and dz 40 give dist 50 and
        // direction (0.6, 0.8).
        return new PhaseCuePayload(newPhase, true,
            (float) (best[1] / dist), (float) (best[2] / dist), quiet);
    }
}
