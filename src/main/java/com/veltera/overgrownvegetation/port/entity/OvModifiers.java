package com.veltera.overgrownvegetation.port.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

/**
 * Derives a stable modifier UUID from a modifier id (so the same modifier can be added and later removed
 * by the same key) and provides a factory for the modifier itself.
 */
public final class OvModifiers {
    private OvModifiers() {}

    /** Stable, namespaced UUID derived from the modifier id. */
    public static UUID uuid(final ResourceLocation id) {
        // A name-based UUID, so the same id always gives the same UUID across calls and runs. This
        // is what lets has, get and remove find a modifier that create added earlier.
        return UUID.nameUUIDFromBytes(("overgrown_vegetation:modifier/" + id).getBytes(StandardCharsets.UTF_8));
    }

    public static AttributeModifier create(final ResourceLocation id, final double value, final AttributeModifier.Operation operation) {
        // The id string is also used as the modifier's name.
        return new AttributeModifier(uuid(id), id.toString(), value, operation);
    }

    /** Whether an instance already carries this modifier id. */
    public static boolean has(final AttributeInstance instance, final ResourceLocation id) {
        // The lookup is by the derived UUID only. A modifier with the same name but another UUID
        // is not found.
        return instance.m_22111_(uuid(id)) != null;
    }

    @Nullable
    public static AttributeModifier get(final AttributeInstance instance, final ResourceLocation id) {
        return instance.m_22111_(uuid(id));
    }

    public static void remove(final AttributeInstance instance, final ResourceLocation id) {
        instance.m_22120_(uuid(id));
    }
}
