/*
 * Carries one snapshot of the siege boss's render state to the client: body position and orbit
 * values, health, neck angles, two beam states, a tentacle volley and death-animation values. The
 * instance `write` and the private buffer constructor define the wire format together, and each
 * handles the fields in the same order. The nested `BeamState` and `TentacleVolley` records write
 * and read themselves inline at their place in that sequence. `inactive()` supplies a ready
 * default for when no siege is running.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** ボス本体・ビーム等の描画状態同期。襲撃が終了したかは {@link #active} で、
 * 死亡演出の状態は {@link #dying}/{@link #deathAt} で共有する。 */
public record SiegeBossStatePayload(boolean active, double centerX, double centerY, double centerZ,
                                    float radius, float altitude, float speed, int elapsed,
                                    float scale, float health, float maxHealth,
                                    float neckYaw, float neckPitch, float approach, float minRadius,
                                    BeamState flower, BeamState tentacle,
                                    TentacleVolley volley, float deathAt, float deathGroundY)
        implements CustomPacketPayload {

    public static final Type<SiegeBossStatePayload> TYPE =
            new Type<>(OvergrownVegetation.id("siege_boss_state"));

    /**
     * Encoding goes through the instance `write` and decoding through the private buffer
     * constructor, so the two must keep identical field order and types or every later field is
     * misread.
     */
    public static final StreamCodec<FriendlyByteBuf, SiegeBossStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(SiegeBossStatePayload::write, SiegeBossStatePayload::new);

    /** 死亡演出中か。{@link #deathAt} は未死亡では負値。 */
    public boolean dying() {
        // A `deathAt` of exactly 0 already counts as dying; `inactive()` uses -1 so that `dying()`
        // is false.
        return deathAt >= 0F;
    }

    public record BeamState(int phase, int elapsed, int chargeTicks, int fireTicks, int recoverTicks,
                            int index, Vec3 target) {

        /**
         * The idle state uses 0 for phase, elapsed and index, 1 for all three tick durations, and
         * the origin as target.
         */
        public static final BeamState IDLE = new BeamState(0, 0, 1, 1, 1, 0, Vec3.ZERO);

        private static BeamState read(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so this reads six varints then
            // three target doubles, in the order `write` sends them.
            return new BeamState(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(phase);
            buf.writeVarInt(elapsed);
            buf.writeVarInt(chargeTicks);
            buf.writeVarInt(fireTicks);
            buf.writeVarInt(recoverTicks);
            buf.writeVarInt(index);
            buf.writeDouble(target.x);
            buf.writeDouble(target.y);
            buf.writeDouble(target.z);
        }
    }

    public record TentacleVolley(int[] indices, Vec3[] targets) {
        public static final TentacleVolley EMPTY = new TentacleVolley(new int[0], new Vec3[0]);

        public int size() {
            // Taking the shorter length keeps `write` inside both arrays; for example, 3 indices
            // and 2 targets send 2 entries and drop the third index.
            return Math.min(indices.length, targets.length);
        }

        private static TentacleVolley read(FriendlyByteBuf buf) {
            // The single count prefix sets both array lengths, so a decoded volley always has
            // equally long arrays.
            int count = buf.readVarInt();
            int[] indices = new int[count];
            Vec3[] targets = new Vec3[count];
            for (int i = 0; i < count; i++) {
                indices[i] = buf.readVarInt();
                // Each entry is an index varint followed by the target's x, y and z doubles,
                // matching the per-entry order in `write`.
                targets[i] = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            }
            return new TentacleVolley(indices, targets);
        }

        private void write(FriendlyByteBuf buf) {
            // Writing `size()` rather than either array length keeps the prefix equal to the
            // number of entries actually written.
            int count = size();
            buf.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                buf.writeVarInt(indices[i]);
                buf.writeDouble(targets[i].x);
                buf.writeDouble(targets[i].y);
                buf.writeDouble(targets[i].z);
            }
        }
    }

    private SiegeBossStatePayload(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation makes this the read order: the boolean, centre
        // doubles, floats and `elapsed` varint, then flower beam, tentacle beam, volley and the
        // two death floats.
        this(buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                BeamState.read(buf), BeamState.read(buf), TentacleVolley.read(buf),
                buf.readFloat(), buf.readFloat());
    }

    public static SiegeBossStatePayload inactive() {
        // Besides `active` being false, scale and `minRadius` are 1, both beams are
        // `BeamState.IDLE`, the volley is empty, and `deathAt` is -1.
        return new SiegeBossStatePayload(false, 0D, 0D, 0D, 0F, 0F, 0F, 0, 1F,
                0F, 0F, 0F, 0F, 0F, 1F, BeamState.IDLE, BeamState.IDLE, TentacleVolley.EMPTY, -1F, 0F);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeDouble(centerX);
        buf.writeDouble(centerY);
        buf.writeDouble(centerZ);
        buf.writeFloat(radius);
        buf.writeFloat(altitude);
        buf.writeFloat(speed);
        buf.writeVarInt(elapsed);
        buf.writeFloat(scale);
        buf.writeFloat(health);
        buf.writeFloat(maxHealth);
        buf.writeFloat(neckYaw);
        buf.writeFloat(neckPitch);
        buf.writeFloat(approach);
        buf.writeFloat(minRadius);
        // The two beams and the volley are written inline here, in the same flower, tentacle,
        // volley order the constructor reads them.
        flower.write(buf);
        tentacle.write(buf);
        volley.write(buf);
        // The death values come after the variable-length volley, so their position depends on the
        // volley's entry count.
        buf.writeFloat(deathAt);
        buf.writeFloat(deathGroundY);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
