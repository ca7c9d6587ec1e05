/*
 * Carries a block position, a ground Y and a power value from server to client. The private buffer
 * constructor is the decoder and reads the three fields in the order write emits them. Java
 * evaluates the this(...) arguments left to right, which keeps the position read before groundY
 * and power.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public record ForestLightningPayload(BlockPos pos, int groundY, float power)
        implements CustomPacketPayload {

    public static final Type<ForestLightningPayload> TYPE =
            new Type<>(OvergrownVegetation.id("forest_lightning"));

    public static final StreamCodec<FriendlyByteBuf, ForestLightningPayload> STREAM_CODEC =
            StreamCodec.ofMember(ForestLightningPayload::write, ForestLightningPayload::new);

    private ForestLightningPayload(FriendlyByteBuf buf) {
        this(buf.m_130135_(), buf.m_130242_(), buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(groundY);
        buf.writeFloat(power);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
