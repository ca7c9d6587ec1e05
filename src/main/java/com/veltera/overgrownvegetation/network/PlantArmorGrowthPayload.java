/*
 * Carries two integers, a tick count and a stage, as a network payload. The codec encodes with
 * write and decodes with the private buffer constructor, each handling two VarInts in the same
 * order.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;

/** 服务端下发植物甲当前生长进度。 */
public record PlantArmorGrowthPayload(int ticks, int stage) implements CustomPacketPayload {

    /**
     * Identifier this payload type is registered under; type() returns this same instance.
     */
    public static final CustomPacketPayload.Type<PlantArmorGrowthPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("plant_armor_growth"));

    public static final StreamCodec<FriendlyByteBuf, PlantArmorGrowthPayload> STREAM_CODEC =
            StreamCodec.ofMember(PlantArmorGrowthPayload::write, PlantArmorGrowthPayload::new);

    private PlantArmorGrowthPayload(FriendlyByteBuf buf) {
        // Read order must match write: ticks first, then stage. VarInts stay short for small
        // non-negative values, but a negative int takes five bytes.
        this(buf.readVarInt(), buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(ticks);
        buf.writeVarInt(stage);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
