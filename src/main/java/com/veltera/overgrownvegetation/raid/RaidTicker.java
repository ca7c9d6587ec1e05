package com.veltera.overgrownvegetation.raid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RaidTicker {

    /** Game ticks between raid updates in the overworld. */
    static final int INTERVAL = 100;

    private RaidTicker() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Raids only advance in the overworld.
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        // 100 game ticks is 5 seconds at 20 ticks per second. Each update (raids, then the small-raid
        // schedule) runs once per interval, after the level's own tick.
        if (level.getGameTime() % INTERVAL != 0) {
            return;
        }
        RaidData.get(level).tick(level);
        SmallRaidData.get(level).tick(level);
    }
}
