package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * A voice to be played crushed on the client: the sound, its source and position, volume and
 * pitch, the crushing mode (0-3), whether it is a small voice, the crushing strength and the seed
 * the client's processing draws from.
 */
public record CrushedVoicePayload(ResourceLocation sound, SoundSource source, double x, double y, double z,
        float volume, float pitch, int mode, boolean small, float strength, long seed) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CrushedVoicePayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("crushed_voice"));

    public static final StreamCodec<FriendlyByteBuf, CrushedVoicePayload> STREAM_CODEC =
            StreamCodec.ofMember(CrushedVoicePayload::write, CrushedVoicePayload::new);

    private CrushedVoicePayload(FriendlyByteBuf buf) {
        this(buf.readResourceLocation(), buf.readEnum(SoundSource.class), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readByte(), buf.readBoolean(),
                buf.readFloat(), buf.readLong());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(sound);
        buf.writeEnum(source);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
        buf.writeByte(mode);
        buf.writeBoolean(small);
        buf.writeFloat(strength);
        buf.writeLong(seed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
