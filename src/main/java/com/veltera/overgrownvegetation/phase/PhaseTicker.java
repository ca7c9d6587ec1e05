package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the overworld's phase ledger on a fixed server-tick cadence and pushes progress
 * to clients. When a server stops, waits out any pending ledger writes.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhaseTicker {
    /** How often (in server ticks) the ledger steps. 100 ticks ≈ 5 seconds. */
    private static final int INTERVAL = 100;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels post this event too; only the server level owns and saves the ledger.
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        if (sl.dimension() != Level.OVERWORLD) return;
        // Steps only when game time is a multiple of INTERVAL, so at ticks 0, 100, 200 and so on.
        // Other dimensions never step it.
        if (sl.getGameTime() % INTERVAL != 0) return;

        PhaseData data = PhaseData.get(sl);
        // Advance the ledger before syncing, so clients receive the progress from this step.
        data.tick(sl);
        PhaseSync.tickProgress(sl.getServer(), data);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drain the final phase ledger written during the stop.
        PhaseData.awaitLedgerWrites();
    }

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private PhaseTicker() {}
}
