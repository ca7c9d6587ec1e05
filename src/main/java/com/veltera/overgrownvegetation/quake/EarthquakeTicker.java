/*
 * Advances the active earthquakes at the end of every level tick, but only for the server-side
 * overworld, by handing the level to its EarthquakeData, where trigger registers new quakes.
 */
package com.veltera.overgrownvegetation.quake;

import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * サーバーのオーバーワールドで毎tick、進行中の地割れ演出を進める。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EarthquakeTicker {

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Other dimensions are skipped, so quakes only progress in the overworld.
        if (level.m_46472_() != Level.f_46428_) return;
        EarthquakeData.get(level).tick(level);
    }

    private EarthquakeTicker() {}
}
