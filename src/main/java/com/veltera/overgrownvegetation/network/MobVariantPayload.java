/*
 * Syncs a variant number per entity. write sends entityId and then variant as VarInts, and the
 * private buffer constructor reads them in the same order. STREAM_CODEC ties the two together, and
 * type() reports TYPE, keyed by the mob_variant id.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;

/**
 * Syncs entity {@code entityId}'s {@code variant} to clients.
 */
public record MobVariantPayload(int entityId, int variant) implements CustomPacketPayload {

    public static final Type<MobVariantPayload> TYPE =
            new Type<>(OvergrownVegetation.id("mob_variant"));

    public static final StreamCodec<FriendlyByteBuf, MobVariantPayload> STREAM_CODEC =
            StreamCodec.ofMember(MobVariantPayload::write, MobVariantPayload::new);

    private MobVariantPayload(FriendlyByteBuf buf) {
        // The first VarInt read is the entity id, matching write's order.
        this(buf.readVarInt(), buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeVarInt(variant);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
