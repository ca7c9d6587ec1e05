package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.network.ErosionPayload;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side store of each player's synced erosion percentage (from {@link ErosionPayload}),
 * keyed by entity id.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class ClientErosion {

    private static final Int2FloatOpenHashMap BY_ENTITY = new Int2FloatOpenHashMap();

    static {
        // Ids that were never synced read as 0.
        BY_ENTITY.defaultReturnValue(0.0F);
    }

    private ClientErosion() {
    }

    public static void accept(ErosionPayload payload) {
        // A percent of zero or less removes the entry, so the map only holds positive values.
        if (payload.percent() <= 0.0F) {
            BY_ENTITY.remove(payload.entityId());
        } else {
            BY_ENTITY.put(payload.entityId(), payload.percent());
        }
    }

    /** Synced erosion percent (0–100) for {@code player}, or 0 if never synced. */
    public static float percentOf(Player player) {
        return BY_ENTITY.get(player.getId());
    }

    /**
     * Erosion as a fraction clamped to {@code [0, 1]}: 0 at erosion 0 or with no data,
     * 1 at erosion 100.
     */
    public static float scaleOf(Player player) {
        // A percent of 150 gives 1, and 25 gives 0.25.
        return Math.min(1.0F, Math.max(0.0F, percentOf(player) / 100.0F));
    }

    /** Drop per-player erosion on disconnect so a stale value can't carry into the next world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BY_ENTITY.clear();
    }
}
