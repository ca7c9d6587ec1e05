package com.veltera.overgrownvegetation.defense;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Clears the defense blocks' process-global registries -- {@link RepellentLamps}, {@link GunTurrets},
 * {@link GunTurretClaims}, {@link SporeAlarms} and {@link BeamShields} -- when the server stops. Their state is keyed on
 * block positions, which repeat across worlds, so it must not outlive the world it was registered in.
 */
@EventBusSubscriber(modid = "overgrown_vegetation", bus = EventBusSubscriber.Bus.GAME)
public final class DefenseLifecycle {
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // In single player one JVM runs a new integrated server per world. Without these clears,
        // the next world would inherit the previous world's entries.
        RepellentLamps.clearAll();
        GunTurrets.clearAll();
        GunTurretClaims.clearAll();
        SporeAlarms.clearAll();
        BeamShields.clearAll();
    }

    private DefenseLifecycle() {
    }
}
