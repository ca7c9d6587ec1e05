/*
 * Groups moving, role-bearing mobs near each player into external crawler packs on a fixed tick
 * interval. onLevelTick calls run for each non-spectator player with a shared identity set, so a
 * mob reached through several players is classified once per tick. run bins eligible mobs by grid
 * cell, with leaders standing for their packs and loose moving mobs listed apart; then packs in
 * the same cell merge, loose mobs join the neediest nearby pack, and leftovers may form new packs.
 * Counters and timing feed describe().
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerPack;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 【群れ合流】
 * {@link SpawnTable.Merge#intervalTicks} ごとに、各プレイヤー周りの移動中 Mob を
 * セル（{@link SpawnTable.Merge#cellBlocks}）に束ね、次の順で群れを整える:
 *
 *   1. 外部群れ同士の合流: 同セル内でリーダー間が {@link SpawnTable.Merge#joinBlocks} 以内なら
 *      {@link CrawlerPack#mergeExternal} で一つにまとめる。
 *   2. 単独個体の合流: 近傍 3×3 セルの外部群れのうち、その個体の役割が最も不足している群れへ
 *      {@link CrawlerPack#addExternal} で加える。
 *   3. 新規結成: 残った単独個体が joinBlocks 以内に {@link SpawnTable.Merge#minMobs} 体以上
 *      揃えば {@link CrawlerPack#formExternal} で新しい群れにする。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PackMerger {

    private PackMerger() {}

    /** 運用計測: 新規群れ結成 */
    public static long formed;
    /** 運用計測: 群れへ加えた個体数 */
    public static long added;
    /** 運用計測: 群れ同士の合流回数 */
    public static long merged;
    /** 走査タイミング実測: 回数 */
    public static long runs;
    /** 走査タイミング実測: 累計ナノ秒（平均=nanos/runs） */
    public static long nanos;

    /** テスト用: GameTestServer 上でも tick 処理を走らせる */
    public static boolean tickInGameTests;

    /** テスト用: セル幅上書き（null=設計値） */
    public static Double cellOverride;

    /**
     * Acts only in the overworld, skips GameTestServers unless tickInGameTests is set, and runs
     * only on ticks that are a multiple of intervalTicks.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) return;
        if (!tickInGameTests && level.m_7654_() instanceof GameTestServer) return;
        SpawnTable.Merge cfg = DesignData.spawns().merge;
        if (!cfg.enabled || level.m_46467_() % cfg.intervalTicks != 0) return;
        Set<Mob> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            run(level, p.m_20185_(), p.m_20186_(), p.m_20189_(), seen);
        }
    }

    /** 合流対象か: 生存・名前なし・非騎乗・役割あり・非アンカー。未起動の濃霧ロアーは除く */
    static boolean eligible(Mob m) {
        if (!m.m_6084_() || m.m_8077_() || m.m_20159_()) return false;
        if (DirectorHooks.roleOf(m.m_6095_()) == null) return false;
        if (CrawlerPack.anchored(m)) return false;
        // A fog lurker counts only once it carries the woke latch, so run never puts a dormant
        // lurker into a pack; mobs without the lurker tag pass.
        return !m.m_19880_().contains(FogLurkers.TAG) || m.m_19880_().contains(FogLurkers.WOKE_TAG);
    }

    /** 移動中か: プレイヤーを標的にしているか、マーチ中 */
    static boolean moving(Mob m) {
        return m.m_5448_() instanceof Player
                || PlantMarch.active(m);
    }

    /** 外部群れに属さず移動中 */
    static boolean loose(Mob m) {
        return CrawlerPack.externalOf(m) == null && moving(m);
    }

    /** 1 プレイヤー周りの走査。seen は同じ tick の全プレイヤーで共有し、同じ個体を二度扱わない */
    public static void run(ServerLevel level, double px, double py, double pz, Set<Mob> seen) {
        // Time from here to the end of run is added to nanos, and runs counts the calls.
        long t0 = System.nanoTime();
        SpawnTable.Merge cfg = DesignData.spawns().merge;
        // Cell width; e.g. with 16, x −0.5 lands in cell −1 and 15.9 in cell 0, because cell()
        // floors.
        double cell = cellOverride != null ? cellOverride : cfg.cellBlocks;
        double join2 = cfg.joinBlocks * cfg.joinBlocks;
        // Box spans scanBlocks horizontally and a fixed 32 blocks above and below the player.
        AABB box = new AABB(px - cfg.scanBlocks, py - 32, pz - cfg.scanBlocks,
                px + cfg.scanBlocks, py + 32, pz + cfg.scanBlocks);
        Map<Long, List<Mob>> loose = new HashMap<>();
        Map<Long, List<CrawlerPack>> ext = new HashMap<>();
        for (Mob m : level.m_6443_(Mob.class, box,
                x -> DirectorHooks.roleOf(x.m_6095_()) != null)) {
            if (!seen.add(m)) continue; // この tick で他プレイヤー経由ですでに分類済み
            // アンカー中の個体は外部群れから外し、合流対象にしない
            if (CrawlerPack.anchored(m)) {
                // Anchored mobs leave their pack here, before the eligibility check, because
                // eligible() rejects them and this is the only place they are taken out.
                if (CrawlerPack.externalOf(m) != null) CrawlerPack.leaveExternal(level, m);
                continue;
            }
            if (!eligible(m)) continue;
            long k = cell(m.m_20185_(), m.m_20189_(), cell);
            CrawlerPack ep = CrawlerPack.externalOf(m);
            if (ep != null) {
                // Only a pack's leader registers it, so each pack enters ext once, keyed by the
                // leader's cell.
                if (ep.leader() == m) ext.computeIfAbsent(k, x -> new ArrayList<>(2)).add(ep);
            } else if (loose(m)) {
                loose.computeIfAbsent(k, x -> new ArrayList<>()).add(m);
            }
        }
        // 外部群れ同士の合流（同セル・リーダー間 joinBlocks 以内）
        for (List<CrawlerPack> list : ext.values()) {
            // Only pairs within one cell are tried; packs in neighbouring cells are never merged,
            // however close their leaders are.
            for (int i = 0; i < list.size(); i++) {
                for (int j = i + 1; j < list.size(); j++) {
                    CrawlerPack pa = list.get(i);
                    CrawlerPack pb = list.get(j);
                    // Skips a pack already emptied by an earlier merge in this loop.
                    if (pa.size() == 0 || pb.size() == 0) continue;
                    if (pa.leader().m_20280_(pb.leader()) > join2) continue;
                    CrawlerPack one = CrawlerPack.mergeExternal(level, pa, pb);
                    // The returned pack goes to slot i so later pairs compare against the merged
                    // pack, and the other pack goes to slot j, where the size check skips it once
                    // emptied.
                    list.set(i, one);
                    list.set(j, one == pa ? pb : pa);
                    merged++;
                }
            }
            list.removeIf(p -> p.size() == 0); // 空になった群れを払う
        }
        // 単独個体を近傍セルの外部群れへ（役割が最も不足する群れを選ぶ）
        List<Mob> spare = new ArrayList<>();
        for (List<Mob> group : loose.values()) {
            for (Mob seed : group) {
                // The role ordinal indexes both the ratio array and the role counts in deficit().
                int k = DirectorHooks.roleOf(seed.m_6095_()).ordinal();
                long sk = cell(seed.m_20185_(), seed.m_20189_(), cell);
                CrawlerPack join = null;
                double best = Double.NEGATIVE_INFINITY;
                // Unpacks the cell key: the high 32 bits are the x cell, the low 32 cast to int
                // are the z cell.
                int sx = (int) (sk >> 32), sz = (int) sk;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        List<CrawlerPack> near = ext.get(key(sx + dx, sz + dz));
                        if (near == null) continue;
                        for (CrawlerPack p : near) {
                            // Besides lying in one of the nine cells, the pack's leader must be
                            // within joinBlocks of the mob.
                            if (p.size() == 0 || p.leader().m_20280_(seed) > join2) continue;
                            double def = deficit(p, k, cfg.ratio);
                            // best starts at negative infinity, so any pack in range is chosen
                            // even with a negative deficit; strict greater-than keeps the first
                            // pack found on ties.
                            if (def > best) { best = def; join = p; }
                        }
                    }
                }
                if (join != null) {
                    CrawlerPack.addExternal(level, join, seed);
                    added++;
                } else {
                    spare.add(seed);
                }
            }
        }
        // 残りから新規群れを結成（役割順に並べ、joinBlocks 以内に minMobs 体以上揃えば）
        spare.sort(Comparator.comparingInt(m -> DirectorHooks.roleOf(m.m_6095_()).ordinal()));
        // Sorting by role ordinal decides which mob seeds a group first; a taken mob can neither
        // seed nor join another group.
        Set<Mob> taken = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Mob seed : spare) {
            if (taken.contains(seed)) continue;
            List<Mob> pack = new ArrayList<>();
            pack.add(seed);
            // Members need only be within joinBlocks of the seed, so two members can be up to
            // twice joinBlocks apart.
            for (Mob o : spare) {
                if (o != seed && !taken.contains(o)
                        && o.m_20280_(seed) <= join2) pack.add(o);
            }
            // A group too small leaves all its mobs untaken, so they can still join a later seed's
            // group.
            if (pack.size() < cfg.minMobs) continue;
            taken.addAll(pack);
            CrawlerPack.formExternal(level, pack);
            formed++;
            // added also counts members of new packs, not just mobs added to existing ones.
            added += pack.size();
        }
        runs++;
        nanos += System.nanoTime() - t0;
    }

    /** 欠員量 = ratio 比から見た role の不足 */
    static double deficit(CrawlerPack p, int role, int[] ratio) {
        // Result is (size + 1) · ratio[role] / total − count[role], the role's fair share after
        // one more member minus what it has; e.g. ratio {2,1}, counts {1,2}, role 0 gives 4 · 2 /
        // 3 − 1 ≈ 1.67.
        int total = 0;
        for (int r : ratio) total += r;
        // A zero or negative ratio sum returns 0 instead of dividing by it.
        if (total <= 0) return 0;
        int[] c = p.roleCounts();
        int size = 0;
        for (int n : c) size += n;
        return (size + 1) * (double) ratio[role] / total - c[role];
    }

    static long cell(double x, double z, double cell) {
        // Floor rather than an int cast, so negative coordinates fall into the cell below.
        return key((int) Math.floor(x / cell), (int) Math.floor(z / cell));
    }

    static long key(int x, int z) {
        // Masking z to 32 bits stops a negative z from filling the x half with sign bits; e.g. x
        // 1, z −1 gives 0x1_FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    /** 運用計測の1行要約 */
    public static String describe() {
        // The average in milliseconds is nanos / 1e6 / runs, shown as 0 before any run.
        return String.format(Locale.ROOT,
                "まとめ: 作った群れ %d・足した個体 %d・群れどうし %d・1 回 平均 %.3f ms(%d 回)",
                formed, added, merged, runs == 0 ? 0.0 : nanos / 1_000_000.0 / runs, runs);
    }
}
