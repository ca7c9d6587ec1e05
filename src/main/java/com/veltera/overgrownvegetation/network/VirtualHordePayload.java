/*
 * Carries a server-to-client list of swarms, each with a position, a horizontal heading, a speed,
 * a starting index and counts per entity type. STREAM_CODEC is the only serialization path here.
 * Its writer and reader walk the same field order, and both cap the list at MAX_SWARMS swarms and
 * MAX_COUNTS counts per swarm, so a sender holding 300 swarms transmits only the first 256. Entity
 * types travel through TYPE_CODEC, a registry codec, rather than as raw strings.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;

/**
 * S→C：当前活动集群的快照。
 *
 * <p>每条 swarm：{@code long id, double x/y/z, float dirX/dirZ, float speed, int firstIndex, List<Count>}；
 * 每条 Count：实体类型（注册表 id）+ n。
 * 写出时最多 {@link #MAX_SWARMS} 条 swarm、每条最多 {@link #MAX_COUNTS} 个 Count，读入时同样截断。
 */
public record VirtualHordePayload(List<Swarm> swarms) implements CustomPacketPayload {

    public static final int MAX_SWARMS = 256;
    public static final int MAX_COUNTS = 16;

    public record Swarm(long id, double x, double y, double z, float dirX, float dirZ, float speed,
                        int firstIndex, List<Count> counts) {}

    public record Count(EntityType<?> type, int n) {}

    public static final CustomPacketPayload.Type<VirtualHordePayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("virtual_horde"));

    /**
     * Registry-backed codec used for every Count type on both sides, so each encoded type is read
     * back by the same codec in the same position.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, EntityType<?>> TYPE_CODEC =
            ByteBufCodecs.registry(Registries.f_256939_);

    public static final StreamCodec<RegistryFriendlyByteBuf, VirtualHordePayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // The length prefix is the already capped size, so the reader's loop count matches
                // exactly the number of swarms that follow.
                int sz = Math.min(MAX_SWARMS, p.swarms.size());
                buf.m_130130_(sz);
                for (int i = 0; i < sz; i++) {
                    Swarm s = p.swarms.get(i);
                    buf.writeLong(s.id);
                    buf.writeDouble(s.x); buf.writeDouble(s.y); buf.writeDouble(s.z);
                    buf.writeFloat(s.dirX); buf.writeFloat(s.dirZ);
                    buf.writeFloat(s.speed);
                    // firstIndex goes through the same m_130130_ call as the sizes, and the reader
                    // takes it back with m_130242_ at this exact point in the sequence.
                    buf.m_130130_(s.firstIndex);
                    int cn = Math.min(MAX_COUNTS, s.counts.size());
                    buf.m_130130_(cn);
                    for (int j = 0; j < cn; j++) {
                        TYPE_CODEC.encode(buf, s.counts.get(j).type());
                        buf.m_130130_(s.counts.get(j).n());
                    }
                }
            }, buf -> {
                // Every read below mirrors the writer one for one, so adding or reordering a field
                // on one side only shifts all later bytes and corrupts every following swarm.
                int sz = Math.min(MAX_SWARMS, buf.m_130242_());
                List<Swarm> out = new ArrayList<>(sz);
                for (int i = 0; i < sz; i++) {
                    long id = buf.readLong();
                    double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                    float dirX = buf.readFloat(), dirZ = buf.readFloat();
                    float speed = buf.readFloat();
                    int firstIndex = buf.m_130242_();
                    int cn = Math.min(MAX_COUNTS, buf.m_130242_());
                    List<Count> counts = new ArrayList<>(cn);
                    for (int j = 0; j < cn; j++) {
                        EntityType<?> ty = TYPE_CODEC.decode(buf);
                        // Each count is capped at 512 on receipt, so an incoming n of 900 becomes
                        // 512 in the decoded Count.
                        int n = Math.min(512, buf.m_130242_());
                        counts.add(new Count(ty, n));
                    }
                    out.add(new Swarm(id, x, y, z, dirX, dirZ, speed, firstIndex, counts));
                }
                return new VirtualHordePayload(out);
            });

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
