package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The survival HUD values:
 *
 * <ul>
 *   <li>{@code exposure}   — the player's current exposure
 *   <li>{@code stage}      — the current stage
 *   <li>{@code stageProgress} — progress through the current stage
 *   <li>{@code fatigue}    — the player's fatigue
 *   <li>{@code effectsFrom}— the threshold from which effects apply
 * </ul>
 */
public record SurvivalHudPayload(float exposure, int stage, float stageProgress,
                                 float fatigue, float effectsFrom) implements CustomPacketPayload {

    public static final Type<SurvivalHudPayload> TYPE = new Type<>(OvergrownVegetation.id("survival_hud"));

    public static final StreamCodec<FriendlyByteBuf, SurvivalHudPayload> STREAM_CODEC =
            StreamCodec.ofMember(SurvivalHudPayload::write, SurvivalHudPayload::new);

    private SurvivalHudPayload(FriendlyByteBuf buf) {
        this(buf.readFloat(), buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeFloat(exposure);
        buf.m_130130_(stage);
        buf.writeFloat(stageProgress);
        buf.writeFloat(fatigue);
        buf.writeFloat(effectsFrom);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
