package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side sync of the overgrown layer and cover creep data: sends the data of a chunk when a
 * player starts watching it and flushes pending changes every level tick.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvergrownLayerInteraction {
    private OvergrownLayerInteraction() {}

    /** Sends the layer and creep data of a newly watched chunk to the player. */
    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        ServerPlayer player = event.getPlayer();
        LevelChunk chunk = event.getChunk();
        // A player who starts watching a chunk gets its full state at once, without waiting for a
        // change to be flushed.
        OvergrownLayerData.sendAll(player, chunk);
        CoverCreepData.sendAll(player, chunk);
    }

    /** Flushes pending layer and creep changes of a server level after each tick. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // This event fires for client levels too; only ServerLevel instances are flushed.
        if (event.getLevel() instanceof ServerLevel level) {
            OvergrownLayerData.flush(level);
            CoverCreepData.flush(level);
        }
    }
}
