package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.network.SiegeBarragePayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

/**
 * Client-side store of siege barrage shots, fed by {@link SiegeBarragePayload}. Each entry is kept
 * for {@link #SHOT_TICKS} game ticks and then dropped.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientSiegeBarrage {
    /** How long a shot is kept, in game ticks. */
    public static final int SHOT_TICKS = 7;

    /** One shot between two endpoints, kept alive for {@link #SHOT_TICKS}. */
    public record Shot(Vec3 from, Vec3 to, long startGameTime) {}

    private static final List<Shot> SHOTS = new ArrayList<>();

    public static void onShot(final SiegeBarragePayload payload) {
        // The start time comes from the payload, not from local receive time. A shot already older
        // than SHOT_TICKS is dropped on the next tick.
        SHOTS.add(new Shot(payload.from(), payload.to(), payload.startGameTime()));
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        // With no shots, the level is not checked at all.
        if (SHOTS.isEmpty()) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            SHOTS.clear();
            return;
        }
        final long gameTime = mc.level.getGameTime();
        final Iterator<Shot> it = SHOTS.iterator();
        while (it.hasNext()) {
            // A shot stays for ages 0 to 7 and is removed once its age exceeds SHOT_TICKS.
            if (gameTime - it.next().startGameTime > SHOT_TICKS) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        SHOTS.clear();
    }

    public static List<Shot> shots() {
        // The live list, which this class changes as shots arrive and expire.
        return SHOTS;
    }

    private ClientSiegeBarrage() {}
}
