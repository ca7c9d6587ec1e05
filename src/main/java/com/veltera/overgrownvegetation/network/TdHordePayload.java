/*
 * Sends the client a per-swarm summary of the tower-defence horde: position, heading, speed,
 * travel, an air flag and the number of units of each entity type. The static `write` and `read`
 * mirror each other. Each writes a swarm count, then for each swarm its fixed fields, a type count
 * and type/count pairs. `read` rejects swarm or type counts outside its limits by throwing
 * `DecoderException` before allocating lists.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import net.minecraft.world.entity.EntityType;

/** TD 進行中の群れを、群れ毎に種別・座標・個体数の集計だけクライアントへ同期する。 */
public record TdHordePayload(List<Swarm> swarms) implements CustomPacketPayload {

    /** 1 群れぶんの描画・追従用集計。 */
    public record Swarm(int id, double x, float y, double z, float dirX, float dirZ, float speed, float travel, boolean air,
                        List<Count> counts) {
    }

    /** 群れ内の 1 種別ぶんの個体数。 */
    public record Count(EntityType<?> type, int count) {
    }

    public static final Type<TdHordePayload> TYPE = new Type<>(OvergrownVegetation.id("td_horde"));

    /** 受信時に受け入れる群れ数の上限。 */
    public static final int MAX_SWARMS = 256;
    /**
     * Caps the type/count entries accepted per swarm when reading, alongside `MAX_SWARMS`.
     */
    private static final int MAX_COUNTS = 64;

    /**
     * Entity types are sent through a codec built from the `ENTITY_TYPE` registry instead of being
     * written by hand.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, EntityType<?>> ENTITY_TYPE =
            ByteBufCodecs.registry(Registries.ENTITY_TYPE);

    public static final StreamCodec<RegistryFriendlyByteBuf, TdHordePayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> write(buf, payload), TdHordePayload::read);

    private static void write(RegistryFriendlyByteBuf buf, TdHordePayload payload) {
        // The limits are not applied on this side, so a payload with more than 256 swarms or 64
        // types in a swarm is still written but makes the receiver's `read` throw.
        buf.writeVarInt(payload.swarms.size());
        for (Swarm swarm : payload.swarms) {
            // The id is written as a fixed four-byte int; y goes as a float while x and z go as
            // doubles.
            buf.writeInt(swarm.id());
            buf.writeDouble(swarm.x());
            buf.writeFloat(swarm.y());
            buf.writeDouble(swarm.z());
            buf.writeFloat(swarm.dirX());
            buf.writeFloat(swarm.dirZ());
            buf.writeFloat(swarm.speed());
            buf.writeFloat(swarm.travel());
            buf.writeBoolean(swarm.air());
            // A varint prefix gives how many type/count pairs follow for this swarm.
            buf.writeVarInt(swarm.counts().size());
            for (Count count : swarm.counts()) {
                ENTITY_TYPE.encode(buf, count.type());
                buf.writeVarInt(count.count());
            }
        }
    }

    private static TdHordePayload read(RegistryFriendlyByteBuf buf) {
        int swarmCount = buf.readVarInt();
        // 壊れたパケットで巨大ループに入らぬよう上限で止める
        if (swarmCount < 0 || swarmCount > MAX_SWARMS) {
            throw new DecoderException("TD の群れが多すぎる: " + swarmCount);
        }
        // Because the count was checked first, this preallocation is bounded by `MAX_SWARMS`.
        List<Swarm> swarms = new ArrayList<>(swarmCount);
        for (int index = 0; index < swarmCount; index++) {
            int id = buf.readInt();
            double x = buf.readDouble();
            float y = buf.readFloat();
            double z = buf.readDouble();
            float dirX = buf.readFloat();
            float dirZ = buf.readFloat();
            float speed = buf.readFloat();
            float travel = buf.readFloat();
            boolean air = buf.readBoolean();
            int typeCount = buf.readVarInt();
            // Applies the same check to each swarm's type list; 64 is accepted and 65 throws.
            if (typeCount < 0 || typeCount > MAX_COUNTS) {
                throw new DecoderException("TD の群れの種が多すぎる: " + typeCount);
            }
            List<Count> counts = new ArrayList<>(typeCount);
            for (int i = 0; i < typeCount; i++) {
                // Arguments are evaluated left to right, so the type is decoded before its count,
                // matching `write`.
                counts.add(new Count(ENTITY_TYPE.decode(buf), buf.readVarInt()));
            }
            swarms.add(new Swarm(id, x, y, z, dirX, dirZ, speed, travel, air, counts));
        }
        return new TdHordePayload(swarms);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
