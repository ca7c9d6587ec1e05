/*
 * Records wakes left by boats and by living entities in water as they pass near floating film
 * blocks. Every 2 ticks on each server level, scan checks every entity, finds the film plane that
 * overlaps its bounding box, and stores a Point at that height. A point is stored when the entity
 * has moved far enough or enough time has passed since its last point. New points are grouped by
 * chunk and sent to the players tracking each chunk. Points are kept per level, indexed by chunk
 * for near and freshestNear, and by entity id for the last point. Every 100 ticks, expire drops
 * points older than LIFETIME and lowers count to match.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.block.FloatingFilmBlock;
import com.veltera.overgrownvegetation.network.FilmTrailPayload;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 浮遊フィルムの近くを通る船や水中の生き物の航跡を記録する。
 * <p>
 * 新しい航跡点はチャンクごとにまとめ、{@code FilmTrailPayload} でそのチャンクを追跡するプレイヤーへ送る。
 * 点は {@link #LIFETIME} tick を過ぎると消える。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FilmTrails {

    /** 航跡点の寿命（tick）。 */
    public static final int LIFETIME = 60 * 20;

    /** 航跡点の最小間隔（ブロック）。これより近ければ新しい点を記録しない。 */
    static final double STEP = 0.4;

    /** 同じエンティティが動かなくても新しい点を記録するまでの間隔（tick）。 */
    static final int REFRESH = LIFETIME / 30;

    /** 航跡を拾う間隔（tick）。 */
    static final int SCAN = 2;

    /** フィルム面より下にこの距離までエンティティが沈んでいても航跡を残す。 */
    public static final double UNDER = 1.5;

    /** フィルム面より上にこの距離までエンティティが浮いていても航跡を残す。 */
    public static final double OVER = 0.3;

    /** ブロック下端からフィルム面までの高さ。 */
    public static final double PLANE = 1.0 / 64.0;

    /** 航跡点。 */
    public record Point(double x, double y, double z, long time, float width, float strength, int owner, boolean ownerIsPlayer) {
        public Vec3 position() {
            return new Vec3(x, y, z);
        }
    }

    /**
     * Per-level store. byChunk holds every live point, last holds each owner's latest point, and
     * count is kept by record and expire instead of being recounted.
     */
    private static final class Data {
        /** チャンク鍵→そのチャンクの航跡点。 */
        final Long2ObjectOpenHashMap<List<Point>> byChunk = new Long2ObjectOpenHashMap<>();
        /** エンティティ ID→直近の航跡点。 */
        final Int2ObjectOpenHashMap<Point> last = new Int2ObjectOpenHashMap<>();
        /** 記録中の航跡点の数。 */
        int count;
    }

    /** レベルごとの航跡。弱参照なのでレベルが捨てられれば一緒に消える。 */
    private static final Map<ServerLevel, Data> LEVELS = new WeakHashMap<>();

    private FilmTrails() {}

    private static Data data(ServerLevel level) {
        // Only record and scan create a store. near, count and expire use get, so a query on a
        // quiet level adds no entry.
        return LEVELS.computeIfAbsent(level, l -> new Data());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        // With SCAN at 2, points are taken on even game ticks only.
        if (now % SCAN == 0L) {
            scan(level, now);
        }
        // Expiry runs every 100 ticks, so a point can outlive LIFETIME by up to 99 ticks. Callers
        // limit age themselves through maxAge in near.
        if (now % 100L == 0L) {
            expire(level, now);
        }
    }

    /** エンティティが航跡を残すか。船と、水中の生き物（防具立てと観戦者を除く）。 */
    public static boolean wakes(Entity entity) {
        if (entity.m_213877_()) {
            return false;
        }
        if (entity instanceof Boat) {
            return true;
        }
        // Anything that is not a boat must be a living entity, other than an armor stand, and must
        // be in water.
        if (!(entity instanceof LivingEntity) || entity instanceof ArmorStand || !entity.m_20069_()) {
            return false;
        }
        // 観戦モードのプレイヤーは航跡を残さない。
        return !(entity instanceof Player p && p.m_5833_());
    }

    /** 全エンティティを調べて新しい航跡点を記録し、チャンクごとにまとめて送る。 */
    private static void scan(ServerLevel level, long now) {
        Data data = data(level);
        Map<Long, List<Point>> fresh = null;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (Entity e : level.m_8583_()) {
            if (!wakes(e)) {
                continue;
            }
            // NaN means no film overlaps the entity's vertical band, so nothing is recorded for
            // it.
            double filmPlane = filmPlane(level, e.m_20191_(), probe);
            if (Double.isNaN(filmPlane)) {
                continue;
            }
            Point last = data.last.get(e.m_19879_());
            // 直近の点から少ししか動いておらず、間隔も短ければ記録しない。
            double x = e.m_20185_();
            double z = e.m_20189_();
            // The distance is compared squared against STEP², 0.16. REFRESH is 1200/30 = 40 ticks.
            // Example: 30 ticks after the last point, a move of 0.3 gives 0.09, which is below
            // 0.16, so it is skipped. At 40 ticks a point is recorded even if the entity has not
            // moved.
            if (last != null && now - last.time < REFRESH && Mth.m_211589_(x - last.x, z - last.z) < STEP * STEP) {
                continue;
            }
            // 強さ：上端がフィルム面にあれば 1、UNDER 以上沈めば 0.5。
            float strength = (float) (1.0 - 0.5 * Math.min(1.0, Math.max(0.0, filmPlane - e.m_20191_().f_82292_) / UNDER));
            // 幅はエンティティの横幅と強さから決める。
            float width = (float) Mth.m_14008_(e.m_20205_() * 0.5 + 0.15, 0.25, 1.2) * (0.6f + 0.4f * strength);
            // The point sits on the film plane, not at the entity's own height.
            Point point = new Point(x, filmPlane, z, now, width, strength, e.m_19879_(), e instanceof Player);
            record(level, point);
            if (fresh == null) {
                fresh = new HashMap<>();
            }
            // The chunk key uses the same floor(x)>>4 rule as record, so each batch goes to the
            // players tracking the chunk where the points are stored.
            fresh.computeIfAbsent(ChunkPos.m_45589_(Mth.m_14107_(x) >> 4, Mth.m_14107_(z) >> 4),
                    k -> new ArrayList<>()).add(point);
        }
        if (fresh != null) {
            for (var entry : fresh.entrySet()) {
                // Each chunk with new points gets one payload, sent only to the players tracking
                // that chunk.
                PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(entry.getKey()),
                        FilmTrailPayload.of(entry.getValue()));
            }
        }
    }

    /**
     * 当たり判定の近くにある浮遊フィルムの面の高さ。見つからなければ {@link Double#NaN}。
     */
    public static double filmPlane(ServerLevel level, AABB box, BlockPos.MutableBlockPos pos) {
        int minX = Mth.m_14107_(box.f_82288_);
        int maxX = Mth.m_14107_(box.f_82291_);
        int minZ = Mth.m_14107_(box.f_82290_);
        int maxZ = Mth.m_14107_(box.f_82293_);
        // The y range reaches OVER below the bottom of the box and UNDER above its top, so every
        // plane the band test could accept is checked.
        int minY = Mth.m_14107_(box.f_82289_ - OVER);
        int maxY = Mth.m_14107_(box.f_82292_ + UNDER);
        for (int y = minY; y <= maxY; y++) {
            double plane = y + PLANE;
            // A layer is skipped when the box top is at least UNDER below its plane, or when the
            // box bottom is at least OVER above it. Example: the plane at y 64 is 64.0156, so a
            // box whose bottom is at 64.5 (at or above 64.3156) is skipped.
            if (box.f_82292_ <= plane - UNDER || box.f_82289_ >= plane + OVER) {
                continue;
            }
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (level.m_8055_(pos.m_122178_(x, y, z)).m_60734_() instanceof FloatingFilmBlock) {
                        // Layers are searched from the bottom, so the lowest matching plane is
                        // returned. Any film block under the box's x/z footprint in that layer is
                        // enough.
                        return plane;
                    }
                }
            }
        }
        return Double.NaN;
    }

    /** 航跡点を記録し、持ち主の直近の点を更新する。 */
    public static void record(ServerLevel level, Point point) {
        Data data = data(level);
        data.byChunk.computeIfAbsent(ChunkPos.m_45589_(
                        Mth.m_14107_(point.x) >> 4, Mth.m_14107_(point.z) >> 4), k -> new ArrayList<>())
                .add(point);
        // This replaces the owner's previous latest point, and scan compares against it on the
        // next pass.
        data.last.put(point.owner, point);
        data.count++;
    }

    /** pos から水平距離 effectRadius 以内、maxAge tick 以内で、条件を満たす航跡点を返す。 */
    public static List<Point> near(ServerLevel level, Vec3 pos, double effectRadius, int maxAge,
            Predicate<Point> alive) {
        List<Point> out = new ArrayList<>();
        Data data = LEVELS.get(level);
        if (data == null) {
            return out;
        }
        long now = level.m_46467_();
        // The chunk range covers the square around pos. The exact circle and age are checked per
        // point below.
        int minCx = Mth.m_14107_(pos.f_82479_ - effectRadius) >> 4;
        int maxCx = Mth.m_14107_(pos.f_82479_ + effectRadius) >> 4;
        int minCz = Mth.m_14107_(pos.f_82481_ - effectRadius) >> 4;
        int maxCz = Mth.m_14107_(pos.f_82481_ + effectRadius) >> 4;
        double maxSq = effectRadius * effectRadius;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                List<Point> points = data.byChunk.get(ChunkPos.m_45589_(cx, cz));
                if (points == null) {
                    continue;
                }
                for (Point point : points) {
                    // Age and horizontal distance are compared squared before the alive predicate
                    // runs, so the predicate sees only points already in range.
                    if (now - point.time > maxAge || Mth.m_211589_(point.x - pos.f_82479_, point.z - pos.f_82481_) > maxSq) {
                        continue;
                    }
                    if (alive.test(point)) {
                        out.add(point);
                    }
                }
            }
        }
        return out;
    }

    /** {@link #near} のうち最も新しい点。無ければ null。 */
    @Nullable
    public static Point freshestNear(ServerLevel level, Vec3 pos, double effectRadius, int maxAge,
            Predicate<Point> alive) {
        Point best = null;
        for (Point point : near(level, pos, effectRadius, maxAge, alive)) {
            // Only a strictly newer time replaces best, so on a tie the point found first is kept.
            if (best == null || point.time > best.time) {
                best = point;
            }
        }
        return best;
    }

    /** 記録中の航跡点の数。 */
    public static int count(ServerLevel level) {
        Data data = LEVELS.get(level);
        return data == null ? 0 : data.count;
    }

    /** 寿命を過ぎた航跡点を消す。 */
    private static void expire(ServerLevel level, long now) {
        Data data = LEVELS.get(level);
        if (data == null) {
            return;
        }
        var it = data.byChunk.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            List<Point> points = it.next().getValue();
            int before = points.size();
            points.removeIf(point -> now - point.time > LIFETIME);
            // count goes down by exactly the number removed, which keeps it equal to the sum of
            // the list sizes.
            data.count -= before - points.size();
            if (points.isEmpty()) {
                // Empty chunk lists are removed, so byChunk keeps only chunks that still hold
                // points.
                it.remove();
            }
        }
        // Expired latest points are dropped too. An owner without one records a new point on its
        // next qualifying scan.
        data.last.values().removeIf(point -> now - point.time > LIFETIME);
    }
}
