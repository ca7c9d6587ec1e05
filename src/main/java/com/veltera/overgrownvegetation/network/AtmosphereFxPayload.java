/*
 * Carries a one-shot client effect as two ints: an action code from the six constants and an
 * argument that the receiver interprets. The codec writes action and then arg with m_130130_, and
 * the private constructor reads them back with m_130242_ in the same order.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/** A one-shot client effect: an action code and its argument. */
public record AtmosphereFxPayload(int action, int arg) implements CustomPacketPayload {
    /**
     * Action codes 0 to 5; they are plain ints, so the codec passes any value through.
     */
    public static final int GALE = 0;
    public static final int GLOW_NIGHT = 1;
    public static final int STATUS = 2;
    public static final int SCARY_SHADOW = 3;
    public static final int SCARY_FIGURE = 4;
    public static final int SCARY_FAR_SOUND = 5;

    public static final CustomPacketPayload.Type<AtmosphereFxPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("atmosphere_fx"));
    public static final StreamCodec<FriendlyByteBuf, AtmosphereFxPayload> STREAM_CODEC =
            StreamCodec.ofMember(AtmosphereFxPayload::write, AtmosphereFxPayload::new);

    private AtmosphereFxPayload(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the first read fills action and
        // the second fills arg, matching the order that write uses.
        this(buf.m_130242_(), buf.m_130242_());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(this.action);
        buf.m_130130_(this.arg);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
