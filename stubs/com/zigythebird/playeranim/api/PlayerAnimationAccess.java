// Stand-in for the player animation library's com.zigythebird.playeranim.api.PlayerAnimationAccess (plain stand-in, not the real class).
package com.zigythebird.playeranim.api;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Looks up a player's animation layers, making each from its registered factory on first use. */
public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, Map<ResourceLocation, Object>> LAYERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    /** The player's layer under id, or null when no factory is registered for it. */
    public static Object getPlayerAnimationLayer(AbstractClientPlayer player, ResourceLocation id) {
        Map<ResourceLocation, Object> layers = LAYERS.computeIfAbsent(player, p -> new HashMap<>());
        Object layer = layers.get(id);
        if (layer == null) {
            layer = PlayerAnimationFactory.ANIMATION_DATA_FACTORY.create(id, player);
            if (layer != null) layers.put(id, layer);
        }
        return layer;
    }
}
