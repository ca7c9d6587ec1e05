/*
 * Encodes a snapshot of the current hazard event as one byte for the event kind followed by three
 * longs. STREAM_CODEC pairs the private write method with the buffer constructor, and both handle
 * the fields in the same order. Receivers turn the byte back into a WorldEventKind through
 * eventKind, which passes -1 or any other index straight to WorldEventKind.byIndex.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.worldevent.WorldEventKind;

import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * S→C：当前危险事件快照。
 *
 * <p>{@link #kind} 用 byte 编码 {@link WorldEventKind} 的索引，{@link #NONE} 用 -1 表示「无事件」。
 * {@link #start}/{@link #end} 是事件的起止时间。
 *
 * <p>{@link #dayTime} 给客户端用，与 {@link WeatherPayload#dayTime} 同义。
 */
public record WorldEventPayload(byte kind, long start, long end, long dayTime)
        implements CustomPacketPayload {

    /** 「当前无事件」快照。 */
    public static final WorldEventPayload NONE = new WorldEventPayload((byte) -1, 0L, 0L, 0L);

    public static final CustomPacketPayload.Type<WorldEventPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("world_event"));

    public static final StreamCodec<FriendlyByteBuf, WorldEventPayload> STREAM_CODEC =
            StreamCodec.ofMember(WorldEventPayload::write, WorldEventPayload::new);

    private WorldEventPayload(FriendlyByteBuf buf) {
        // The four reads run left to right in the same order write uses: kind, start, end,
        // dayTime. Reordering either side shifts every long that follows.
        this(buf.readByte(), buf.readLong(), buf.readLong(), buf.readLong());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeLong(start);
        buf.writeLong(end);
        buf.writeLong(dayTime);
    }

    /** 按 {@link #kind} 查事件类型，可能为 null。 */
    @Nullable
    public WorldEventKind eventKind() { return WorldEventKind.byIndex(kind); }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
