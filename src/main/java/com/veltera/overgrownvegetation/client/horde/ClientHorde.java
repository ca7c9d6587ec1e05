/*
 * Keeps client copies of the marching groups the server sends and turns them into sprite positions
 * every frame. onPayload runs accept, which merges each incoming group into SWARMS, records how
 * far the old prediction drifted, starts a timed turn, and rebuilds members only when the per-type
 * counts change; any group missing from a payload is dropped. collect, called per frame, gets the
 * groups through swarms, which discards everything on a level change or when payloads stop. It
 * then extrapolates each center and heading, places members through HordeFormation, and hands near
 * sprites to HordeRenderer and far flying ones to FarSky. memberY and surface supply heights,
 * caching the ground per member column.
 */
package com.veltera.overgrownvegetation.client.horde;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.network.TdHordePayload;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.td.HordeFormation;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * クライアント側のTDモブ。サーバーから来た群れの中心を、クライアントで毎フレーム補間する。
 *
 * <p>高度は毎フレーム地面を走査せず、柱ごとに地面高をキャッシュして引く。
 *
 * <p>飛んでいるグループだけ、レンダ距離の外でも霧に溶かしたシルエットとして描く。歩兵は距離で切れる。
 */
public final class ClientHorde {

    /** これだけパケットが来なければ群れは掃く。 */
    private static final long STALE_TICKS = 100L;

    /** 届いた位置との誤差を抜ききる時間。 */
    private static final float SMOOTH_TICKS = 10f;

    /** 中心の向きはこの角速度で追う。 */
    private static final float TURN_DEGREES_PER_SECOND = 120f;

    /**
     * 120 degrees per second over 20 ticks is 6 degrees, about 0.1047 radians per tick, so a 90
     * degree turn takes 15 ticks.
     */
    private static final float TURN_PER_TICK = (float) Math.toRadians(TURN_DEGREES_PER_SECOND / 20.0);

    /**
     * Deepest the land scan in surface looks below the MOTION_BLOCKING top.
     */
    private static final int GROUND_SCAN = 48;

    /**
     * Keyed by the server's group id; accept replaces the whole contents on every payload.
     */
    private static final Int2ObjectOpenHashMap<Swarm> SWARMS = new Int2ObjectOpenHashMap<>();

    /**
     * Game tick of the last payload; swarms compares it with the clock to detect stale or rewound
     * time.
     */
    private static long lastReceived;
    /**
     * Level the stored groups belong to; both accept and swarms clear SWARMS when the current
     * level differs.
     */
    @Nullable
    private static ClientLevel lastLevel;

    private ClientHorde() {}

    /** 群れ1つ。x/zはサーバーから届いた中心で、そこへの誤差を減らしながら寄せる。 */
    static final class Swarm {
        final int id;

        /**
         * Center, altitude and motion as received at tick at; center extrapolates from here, and
         * travel caps how far it may advance.
         */
        double x;
        float y;
        double z;
        float dirX;
        float dirZ = 1f;
        float speed;
        float travel;
        boolean air;
        long at;

        /**
         * Offset from the old prediction to the newly received center, added back and faded out so
         * the drawn center doesn't jump.
         */
        double errX;
        double errZ;

        /**
         * A turn from headingFrom to headingTo, starting at turnAt and lasting turnTicks; heading
         * interpolates it.
         */
        float headingFrom;
        float headingTo;
        double turnAt;
        float turnTicks;

        int heads;
        List<TdHordePayload.Count> counts = List.of();
        List<Member> members = List.of();

        Swarm(int id) {
            this.id = id;
        }

        /** 外挿した中心位置。届いた時点の誤差はSMOOTH_TICKSかけて0へ減らす。 */
        void center(double now, double[] out) {
            // Elapsed time is clamped at 0 if now precedes at. With speed 0.5, travel 3 and
            // elapsed 8, advanced is min(3, 4) = 3 and the error keeps 1 - 8/10 = 0.2 of its size.
            double elapsed = Math.max(0.0, now - at);
            double advanced = Math.min((double) travel, speed * elapsed);
            double shrink = Math.max(0.0, 1.0 - elapsed / SMOOTH_TICKS);
            out[0] = x + dirX * advanced + errX * shrink;
            out[1] = z + dirZ * advanced + errZ * shrink;
        }

        /** headingFromからheadingToへ、turnTicksかけて回す。 */
        float heading(double now) {
            // Zero turn time is used for a group seen for the first time, and for a zero-angle
            // turn, so the target heading applies at once.
            if (turnTicks <= 0f) {
                return headingTo;
            }

            float turned = (float) Mth.clamp((now - turnAt) / turnTicks, 0.0, 1.0);
            // wrapDegrees picks the short way round: from 170° to -170° the raw change of -340°
            // wraps to 20°.
            return headingFrom + Mth.wrapDegrees((headingTo - headingFrom) * (180f / Mth.PI)) * (Mth.PI / 180f) * turned;
        }

        boolean marching(double now) {
            // True only while the distance covered is below travel; a speed of 0 never marches, so
            // no bob.
            return speed > 0f && (now - at) * speed < travel;
        }

        boolean air() {
            return air;
        }

        float y() {
            return y;
        }

        int heads() {
            return heads;
        }

        List<Member> members() {
            return members;
        }
    }

    /** 個体のクライアント側状態。地面高をここに溜める。 */
    static final class Member {
        final HordeFormation.Slot slot;

        /**
         * MIN_VALUE makes the first lookup miss the cache so surface runs its scan.
         */
        int groundX = Integer.MIN_VALUE;
        int groundZ;
        float groundY;

        Member(HordeFormation.Slot slot) {
            this.slot = slot;
        }

        EntityType<?> type() {
            return slot.type();
        }
    }

    /**
     * Any RuntimeException from accept drops every group and is logged, so a bad payload can't
     * leave half-merged state.
     */
    public static void onPayload(TdHordePayload payload) {
        try {
            accept(payload);
        } catch (RuntimeException e) {
            // 例外は握り潰して、群れをすべて捨てる
            SWARMS.clear();
            OvergrownVegetation.LOGGER.warn("TD の行進中の群れを受け取れない", e);
        }
    }

    private static void accept(TdHordePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;

        // With no level loaded, the payload is ignored.
        if (level == null) {
            return;
        }

        // ワールドを移ったら前の群れは捨てる
        if (level != lastLevel) {
            SWARMS.clear();
            lastLevel = level;
        }

        // Whole game ticks are stored as at, while collect reads fractional time, so the
        // extrapolation is smooth between ticks.
        long now = level.getGameTime();
        Int2ObjectOpenHashMap<Swarm> next = new Int2ObjectOpenHashMap<>();
        double[] predicted = new double[2];

        for (TdHordePayload.Swarm incoming : payload.swarms()) {
            // atan2(dirZ, dirX) gives the heading in radians so that cos and sin in collect
            // reproduce the direction.
            float newHeading = (float) Math.atan2(incoming.dirZ(), incoming.dirX());
            Swarm swarm = SWARMS.get(incoming.id());
            if (swarm == null) {
                swarm = new Swarm(incoming.id());
                // 初めて見る群れは回さず、届いた向きから始める
                swarm.headingFrom = newHeading;
                swarm.headingTo = newHeading;
                swarm.turnTicks = 0f;
            } else {
                // The prediction must come from the old state, before the fields below are
                // overwritten.
                swarm.center(now, predicted);
                // 誤差は外挿した推定点と新しい中心の差
                swarm.errX = predicted[0] - incoming.x();
                swarm.errZ = predicted[1] - incoming.z();

                // いま向いている向きから、今度の向きまでを角速度つきで結び直す
                float currentHeading = swarm.heading(now);
                // The absolute short-way angle sets the turn length: a quarter turn of π/2 divided
                // by TURN_PER_TICK gives 15 ticks.
                float turned = Math.abs(Mth.wrapDegrees((newHeading - currentHeading) * (180f / Mth.PI))) * (Mth.PI / 180f);
                swarm.headingFrom = currentHeading;
                swarm.headingTo = newHeading;
                swarm.turnAt = now;
                swarm.turnTicks = turned / TURN_PER_TICK;
            }

            swarm.x = incoming.x();
            swarm.y = incoming.y();
            swarm.z = incoming.z();
            swarm.dirX = incoming.dirX();
            swarm.dirZ = incoming.dirZ();
            // Negative speed or travel is clamped, so the center never extrapolates backwards.
            swarm.speed = Math.max(0f, incoming.speed());
            swarm.travel = Math.max(0f, incoming.travel());
            swarm.air = incoming.air();
            swarm.at = now;

            // counts starts as an empty list, so the first non-empty counts always build members.
            if (!swarm.counts.equals(incoming.counts())) {
                // 並びは種類ごとの数から決まるので、数が変わったときだけ組み直す
                swarm.counts = List.copyOf(incoming.counts());

                List<Member> rebuilt = new ArrayList<>();
                // Slots come from the group id and counts, and each Member starts with an empty
                // ground cache.
                for (HordeFormation.Slot slot : HordeFormation.slots(incoming.id(), incoming.counts())) {
                    rebuilt.add(new Member(slot));
                }

                swarm.members = rebuilt;
                swarm.heads = rebuilt.size();
            }

            // Only ids present in this payload go into next, which then replaces SWARMS.
            next.put(incoming.id(), swarm);
        }

        // 届かなかった群れは掃く
        SWARMS.clear();
        SWARMS.putAll(next);
        lastReceived = now;
    }

    /**
     * Called every frame; on a level change it clears and returns nothing for that frame.
     */
    static Collection<Swarm> swarms(ClientLevel level) {
        if (level != lastLevel) {
            SWARMS.clear();
            lastLevel = level;
            return List.of();
        }

        long now = level.getGameTime();

        // 古くなったときも、時計が戻ったときも捨てる
        if (!SWARMS.isEmpty() && (now - lastReceived > STALE_TICKS || now < lastReceived)) {
            SWARMS.clear();
        }

        // Returns the map's live values view, which later clears empty.
        return SWARMS.values();
    }

    /**
     * 各群れの各個体を描き始める。yawは個体でなく群れの進行方向で作る。
     */
    static void collect(ClientLevel level, Vec3 camPos, float partialTick, double maxDist, Frustum frustum,
                        boolean farSky) {
        Collection<Swarm> swarms = swarms(level);

        if (swarms.isEmpty()) {
            return;
        }

        // Squared distances avoid a square root per member.
        double maxDistSq = maxDist * maxDist;
        // Partial tick added for smooth motion between game ticks.
        double now = level.getGameTime() + partialTick;
        double[] pos = new double[2];
        // One mutable position is reused for every block lookup this frame.
        BlockPos.MutableBlockPos pooled = new BlockPos.MutableBlockPos();
        // FarSky reads the fog colour and sky darkness once per frame and exists only when farSky
        // is set.
        FarSky sky = farSky ? new FarSky(level, partialTick, maxDist) : null;

        for (Swarm swarm : swarms) {
            swarm.center(now, pos);

            float heading = swarm.heading(now);
            float fx = Mth.cos(heading);
            float fz = Mth.sin(heading);
            // One yaw per group from its heading, plus each slot's jitter at draw time.
            float yaw = HordeFormation.yaw(fx, fz);

            boolean bob = swarm.marching(now);

            for (Member member : swarm.members) {
                HordeFormation.Slot slot = member.slot;
                double x = HordeFormation.x(pos[0], fx, fz, slot);
                double z = HordeFormation.z(pos[1], fx, fz, slot);
                double xd = x - camPos.x;
                double zd = z - camPos.z;
                double horizontalSq = xd * xd + zd * zd;

                // The cheap horizontal test runs first so out-of-range ground members skip the
                // height lookup; the full 3D test follows below.
                if (horizontalSq > maxDistSq) {
                    // 飛んでいる群れだけ、レンダ距離の外でも遠景として描く
                    if (sky != null && swarm.air) {
                        sky.add(swarm, member, x, z, now, camPos, frustum, yaw, pooled);
                    }

                    continue;
                }

                HordeSprites.Sprite sprite = HordeSprites.forType(slot.type());

                if (sprite == null) {
                    // スプライトのない種は描かない
                    continue;
                }

                // Height is looked up only after a sprite exists, avoiding ground scans for types
                // that are never drawn.
                double y = memberY(level, swarm, member, x, z, now, bob, pooled);
                double yd = y - camPos.y;
                double distanceSq = horizontalSq + yd * yd;

                if (distanceSq > maxDistSq || !HordeRenderer.visible(frustum, sprite.sheet(), x, y, z, slot.scale())) {
                    continue;
                }

                HordeRenderer.add(sprite, x, y, z, yaw + slot.yawJitter(), slot.scale(), distanceSq);
            }
        }
    }

    /**
     * レンダ距離の外にいる飛行個体を、空の暗さと霧の色を混ぜたシルエットとして描く。
     * maxDrawより遠いものは、見た目の大きさを保ったまま視線方向の手前へ畳む。
     */
    private static final class FarSky {
        /** 空の暗さにかける係数。 */
        static final float SILHOUETTE = 0.45f;

        /**
         * limit is the normal draw range, which sets fade and haze; maxDraw bounds how far from
         * the camera a far sprite is placed.
         */
        final ClientLevel level;
        final double limit;
        final double maxDraw;
        final float[] fog;
        final float brightness;

        FarSky(ClientLevel level, float partialTick, double limit) {
            this.level = level;
            this.limit = limit;
            this.maxDraw = HordeRenderer.maxDrawDistance(Minecraft.getInstance());
            this.fog = RenderSystem.getShaderFogColor();
            this.brightness = level.getSkyDarken(partialTick);
        }

        void add(Swarm swarm, Member member, double x, double z, double now, Vec3 camPos, Frustum frustum,
                 float yaw, BlockPos.MutableBlockPos pooled) {
            double xd = x - camPos.x;
            double zd = z - camPos.z;
            double horizontal = Math.sqrt(xd * xd + zd * zd);
            // Members at a distance where fadeIn is zero or below are skipped before any sprite or
            // height work.
            float fadeIn = StormPuffs.fadeIn(horizontal, limit);
            if (fadeIn <= 0f) {
                return;
            }

            HordeSprites.Sprite sprite = HordeSprites.forType(member.type());
            if (sprite == null) {
                return;
            }

            // Far members pass bob as false, but flying members still get the air sway from
            // memberY.
            double yd = memberY(level, swarm, member, x, z, now, false, pooled) - camPos.y;
            double distance = Math.sqrt(horizontal * horizontal + yd * yd);
            // With maxDraw 256 and distance 512, pull is 0.5: the sprite is placed halfway along
            // the sight line at half scale, keeping its apparent size.
            double pull = distance > maxDraw ? maxDraw / distance : 1.0;
            double drawX = camPos.x + xd * pull;
            double drawY = camPos.y + yd * pull;
            double drawZ = camPos.z + zd * pull;
            float scale = (float) (member.slot.scale() * pull);

            if (!HordeRenderer.visible(frustum, sprite.sheet(), drawX, drawY, drawZ, scale)) {
                return;
            }

            // The colour starts at darkened sky and blends toward fog by haze: brightness 0.8
            // gives base 0.36, and fog red 0.7 at mix 0.5 gives 0.53, about 135.
            float mix = StormPuffs.haze(horizontal, limit);
            float base = brightness * SILHOUETTE;
            int alpha = Math.round(Mth.clamp(fadeIn, 0f, 1f) * 255f);
            int red = value(base + (fog[0] - base) * mix);
            int green = value(base + (fog[1] - base) * mix);
            int blue = value(base + (fog[2] - base) * mix);

            // Packed as alpha, red, green, blue, eight bits each.
            HordeRenderer.addFar(sprite, drawX, drawY, drawZ, yaw + member.slot.yawJitter(), scale,
                    alpha << 24 | red << 16 | green << 8 | blue);
        }

        private static int value(float v) {
            return Math.round(Mth.clamp(v, 0f, 1f) * 255f);
        }
    }

    /**
     * 個体の高さ。空は群れの高度と地面から決めて揺らし、陸は地面の高さに行軍中の上下を足す。
     */
    static double memberY(ClientLevel level, Swarm swarm, Member member, double x, double z, double now,
                          boolean bob, BlockPos.MutableBlockPos pooled) {
        HordeFormation.Slot slot = member.slot;

        // Flying members read only the heightmap top, falling back to six blocks below group
        // altitude when the chunk isn't loaded.
        if (swarm.air) {
            float ground = surface(level, member, x, z, swarm.y - 6f, pooled, true);
            // Sway is ±0.6 blocks with a period of about 78.5 ticks, offset per slot by phase.
            return HordeFormation.airY(swarm.y, ground, slot)
                    + Mth.sin((float) (now * 0.08) + slot.phase()) * 0.6f;
        }

        double y = surface(level, member, x, z, swarm.y, pooled, false);

        // 行軍中だけ上下する
        if (bob) {
            // Taking abs of the sine only lifts the member, by up to 0.06 times its scale, about
            // every 9 ticks.
            y += Math.abs(Mth.sin((float) (now * 0.35) + slot.phase())) * 0.06f * slot.scale();
        }

        return y;
    }

    /**
     * 柱ごとに1回だけ地面を走査してキャッシュする。陸では木の部分を飛ばし、その下の足場か液体を探す。
     *
     * @param heightmapOnly 空用。MOTION_BLOCKINGの頂をそのまま使い、柱の走査はしない。
     */
    private static float surface(ClientLevel level, Member member, double x, double z, float fallback,
                                 BlockPos.MutableBlockPos pooled, boolean heightmapOnly) {
        // The cache key is the block column, so moving within one block reuses the stored height.
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);

        if (bx == member.groundX && bz == member.groundZ) {
            return member.groundY;
        }

        // fallback stays when the chunk isn't loaded or the scan finds no ground within
        // GROUND_SCAN blocks.
        float y = fallback;

        // 読み込まれていないチャンクは見ず、fallbackを使う
        if (level.hasChunk(bx >> 4, bz >> 4)) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);

            if (!heightmapOnly) {
                // MOTION_BLOCKINGの頂から、木の部分を除いてGROUND_SCANまで下へ探す
                int floor = Math.max(level.getMinBuildHeight(), top - GROUND_SCAN);
                // Each step tests the block below by, so a hit returns by, the top face of that
                // ground block.
                for (int by = top; by > floor; by--) {
                    BlockState state = level.getBlockState(pooled.set(bx, by - 1, bz));

                    if (!TreeCanopyGroundFinder.isTreePart(state)
                            && (state.blocksMotion() || !state.getFluidState().isEmpty())) {
                        y = by;
                        break;
                    }
                }
            } else {
                y = top;
            }
        }

        // Even a fallback result is cached, so the column keeps it until the member moves to
        // another column.
        member.groundX = bx;
        member.groundZ = bz;
        member.groundY = y;
        return y;
    }

    /** 群れをすべて捨てる。 */
    public static void clear() {
        SWARMS.clear();
    }
}
