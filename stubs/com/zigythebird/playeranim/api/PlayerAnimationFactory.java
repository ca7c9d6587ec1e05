// Stand-in for the player animation library's com.zigythebird.playeranim.api.PlayerAnimationFactory (plain stand-in, not the real class).
package com.zigythebird.playeranim.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Registered layer factories: each player gets one layer per id, made by the factory on first use. */
public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    private record Entry(int priority, Function<AbstractClientPlayer, Object> factory) {}

    private final Map<ResourceLocation, Entry> factories = new LinkedHashMap<>();

    public void registerFactory(ResourceLocation id, int priority, Function<AbstractClientPlayer, Object> factory) {
        factories.put(id, new Entry(priority, factory));
    }

    /** Makes the layer registered under id for this player, or null when none is registered. */
    Object create(ResourceLocation id, AbstractClientPlayer player) {
        Entry entry = factories.get(id);
        return entry == null ? null : entry.factory().apply(player);
    }
}
