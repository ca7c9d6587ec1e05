package com.veltera.overgrownvegetation.defense;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * Clears the defense blocks' process-global registries -- {@link RepellentLamps}, {@link GunTurrets},
 * {@link GunTurretClaims}, {@link SporeAlarms} and {@link BeamShields} -- when the server stops. Their state is keyed on
 * block positions, which repeat across worlds, so it must not outlive the world it was registered in.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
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
