package com.veltera.overgrownvegetation.siege;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/** Drives the siege forward one tick at a time. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SiegeTicker {

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are skipped, so only the server advances siege state.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The shell tracker ticks in every server level; the siege itself only in the overworld.
        ShellTracker.get(level).tick(level);
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        // Only overworld siege data is ticked. This matches the level that the command starts and
        // stops.
        SiegeData.get(level).tick(level);
    }

    private SiegeTicker() {
    }
}
