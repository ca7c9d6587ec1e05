/*
 * Tracks rooted G1 outposts on the front as saved records and keeps one live mob per record. Swarm
 * and front code call tryOutpost and rootDefenders to convert swarm heads into records, paying
 * capital through payRooting, and takeRootedFromUnits moves rooted heads out of units for free.
 * tick then spawns missing mobs via ensureReal, and witherSwallowed drops expired records and
 * refunds part of their stored price. The death and join listeners keep records and live mobs
 * matched through the KEY id tag and the remembered UUID. Records survive through save and load,
 * while the infection tally and the counters are static and never saved.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FrontTable;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.director.ForestUpkeep;
import com.veltera.overgrownvegetation.director.G1Fate;
import com.veltera.overgrownvegetation.horde.UnitPurpose;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.spawn.EnemySpawns;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 前線の前哨: G1 の根付いた形を前線の地表に置き、その記録と実体を保つ。2 つの顔:
 * <ul>
 *   <li><b>踏み出す</b> (EXPAND): 侵攻スワームの頭数が、通ったセルの近くに根付く。</li>
 *   <li><b>守る</b> (DEFEND): 着いた守備部隊の一部が、その場に根付く。</li>
 * </ul>
 * 根付きの代金は資本から払い、萎れるか呑まれると代金の一部が資本へ返る。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrontOutposts extends OvSavedData {
    /**
     * Name under which the record is stored in the data storage used by get.
     */
    public static final String ID = "overgrown_vegetation_front_outposts";
    /**
     * The load side ignores the registry provider and goes straight to load(tag).
     */
    public static final Factory<FrontOutposts> FACTORY =
            new Factory<>(FrontOutposts::new, (t, p) -> load(t), null);
    /** 実物に付ける前哨番号の印。 */
    public static final String KEY = "ov_front_outpost";

    /** 前哨の顔。 */
    public enum Kind { EXPAND, DEFEND }

    /**
     * One outpost record; coordinates are block positions, and the record outlives its mob, which
     * is recreated from it when missing.
     */
    public static final class Post {
        final int id;
        final int x, z;
        /** 紐づく前線。 */
        final int front;
        /**
         * Registry id of the rooted mob to spawn.
         */
        final ResourceLocation type;
        /**
         * Full unit price at placement; refunds in witherSwallowed are a share of this, not of the
         * smaller sum actually paid.
         */
        final double price;
        final Kind kind;
        /** 出身のスワーム ID (テスト用の前哨は -1)。 */
        final long unit;
        /** EXPAND の置き先セル番地 (cx << 32 | cz)。DEFEND は Long.MIN_VALUE。 */
        final long cell;
        /** 置いた時刻 (DEFEND の萎れは最後に攻められた時刻との遅い方から測る)。 */
        final long at;
        /** 実体の UUID (まだ実体が無ければ null)。 */
        @Nullable UUID real;
        /**
         * Reset to 0 whenever the mob is found, so only consecutive misses count toward
         * REAL_MISS_SECONDS.
         */
        int miss; // 実体不在が続いた回数

        Post(int id, int x, int z, int front, ResourceLocation type, double price,
             Kind kind, long unit, long cell, long at) {
            this.id = id; this.x = x; this.z = z; this.front = front; this.type = type;
            this.price = price; this.kind = kind; this.unit = unit; this.cell = cell; this.at = at;
        }

        public int x() { return x; }
        public int z() { return z; }
        public Kind kind() { return kind; }
        public ResourceLocation type() { return type; }
        @Nullable public UUID real() { return real; }
    }

    /**
     * Live list in insertion order; ids are unique through nextId, and posts() exposes it
     * directly.
     */
    private final List<Post> posts = new ArrayList<>();
    /**
     * Saved as "Next", so ids are not reused after a reload.
     */
    private int nextId = 1;

    /** スワームごとの累計感染数 (tryOutpost で根付かせる本数の元手)。保存はしない。 */
    private static final Long2IntOpenHashMap INFECTED = new Long2IntOpenHashMap();
    /**
     * Non-positive counts are ignored, so the tally only grows here; tryOutpost lowers it by the
     * heads it roots.
     */
    public static void noteInfected(long swarmId, int n) { if (n > 0) INFECTED.addTo(swarmId, n); }
    /**
     * Clears only the tally; the static counters are kept.
     */
    static void clearStatics() { INFECTED.clear(); }

    /** スワームの累計感染数。 */
    public static int infectedOf(long swarmId) { return INFECTED.get(swarmId); }

    /**
     * Running counters for stats and describe; static and unsaved, so they start at zero each run.
     */
    public static long rootedExpand, rootedDefend, rootedMoved, withered, witheredDefend, killed, realLost;
    public static double paid, refunded;

    static {
        // 前哨の代金をオーバーワールドの森の維持費へ載せる
        ForestUpkeep.addFeed((level, sink) -> {
            // Only the dimension Level.f_46428_ feeds upkeep, and each post adds its full price
            // tagged with whether its position is in the forest.
            if (level.m_7654_() == null || level.m_46472_() != Level.f_46428_) return;
            for (Post p : get(level.m_7654_()).posts) sink.add(p.price, ForestEconomy.inForest(level, p.x, p.z));
        });
    }

    public List<Post> posts() { return posts; }

    /**
     * Every caller shares one instance, stored in the data storage of the level from m_129783_,
     * whatever level is passed elsewhere.
     */
    public static FrontOutposts get(MinecraftServer server) {
        DimensionDataStorage st = server.m_129783_().m_8895_();
        return st.m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    private Post add(int x, int z, int front, ResourceLocation type, double price,
                     Kind kind, long unit, long cell, long at) {
        // Post-increment hands out the current id, so the first post gets 1.
        Post p = new Post(nextId++, x, z, front, type, price, kind, unit, cell, at);
        posts.add(p);
        m_77762_();
        return p;
    }

    /** 同じセルに立つ EXPAND の前哨の本数 (セルあたり上限の判定用)。 */
    private int countAtCell(long cell) {
        int n = 0;
        for (Post p : posts) if (p.kind == Kind.EXPAND && p.cell == cell) n++;
        return n;
    }

    /** この部隊から根付いた DEFEND の前哨の本数 (部隊上限の判定用)。 */
    private int countFrom(long unit) {
        int n = 0;
        for (Post p : posts) if (p.kind == Kind.DEFEND && p.unit == unit) n++;
        return n;
    }

    /** スワームの種 → 根付いた形の種。G1 種でなければ null。 */
    @Nullable
    static EntityType<?> rootedOf(ResourceLocation typeId) {
        // Matches by registry entity type, not by id text, against each G1Species.
        EntityType<?> base = BuiltInRegistries.f_256780_.m_7745_(typeId);
        for (G1Species s : G1Species.values())
            if (s.entityType() == base) return G1Fate.rootedTypeOf(s);
        return null;
    }

    /** 根付きの代金 (単価 − 大口侵攻の基本額) を資本から払う。払うと予備を割るか、
     * 払えなければ -1。 */
    private static double payRooting(ServerLevel level, EntityType<?> rooted) {
        // Charge is unit price minus stage-zero large-raid cost scaled by price factor, floored at
        // 0; e.g. unit 30, cost 10, factor 1.5 gives 30 − 15 = 15.
        double basePay = DesignData.director().largeRaid.costStageZero * ForestEconomy.priceFactor();
        double disc = Math.max(0, ForestUpkeep.unitPrice(rooted, false) - basePay);
        ForestDirector d = ForestDirector.get(level);
        // Refuses before paying if the charge would take available capital below the front
        // reserve, returning -1 like a failed payment.
        if (d.available(level) - disc < FrontDirector.reserve(level)) return -1;
        if (!d.tryPayUnit(level, disc, disc, true)) return -1;
        paid += disc;
        return disc;
    }

    /** 侵攻スワームの頭数を、通ったセル (cx, cz) の近くに EXPAND の前哨として根付かせる。
     * 前線から outpostMinTreeBlocks 未満では根付かず、累計感染数が outpostAfterInfected に届いてから、
     * 1 セルあたり outpostMaxPerCell 本まで。返り値 = 根付かせた本数。 */
    public int tryOutpost(ServerLevel level, VirtualHordes.Swarm sw, @Nullable Fronts.Front front,
                          int cx, int cz) {
        FrontTable ft = DesignData.front();
        // No front or a non-positive per-cell cap means nothing can root.
        if (front == null || ft.outpostMaxPerCell <= 0) return 0;
        if (!DirectorGates.open(level, DirectorGates.Gate.ROOTED)) return 0;
        // A cell spans 4×4 chunks; this is the centre block of its middle chunk, e.g. cx = 1 gives
        // (4 + 2) × 16 + 8 = 104.
        double px = (cx * 4 + 2) * 16.0 + 8.0, pz = (cz * 4 + 2) * 16.0 + 8.0;
        double dx = px - front.x, dz = pz - front.z;
        // Squared distances avoid a square root; e.g. outpostMinTreeBlocks 64 needs dx² + dz² of
        // at least 4096.
        if (dx * dx + dz * dz < ft.outpostMinTreeBlocks * ft.outpostMinTreeBlocks) return 0;
        int infected = INFECTED.get(sw.id());
        if (infected < ft.outpostAfterInfected) return 0;
        // cz is masked so a negative cz does not fill the high bits; cx = 1, cz = -1 packs to
        // 0x00000001FFFFFFFF.
        long cell = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        // Bounded by both the tally and the cell's free slots, e.g. tally 5, cap 3, one post
        // already there gives n = 2; a full cell gives n ≤ 0 and the loop exits at once.
        int n = Math.min(infected, ft.outpostMaxPerCell - countAtCell(cell));
        RandomSource r = level.m_213780_();
        long now = level.m_46467_();
        int spawned = 0;
        // 根付いた形のある種から順に根付かせ、代金が払えなくなったらやめる。
        outer:
        for (var en : new ArrayList<>(sw.counts().entrySet())) {
            if (spawned >= n) break;
            EntityType<?> rooted = rootedOf(en.getKey());
            if (rooted == null) continue;
            while (spawned < n && sw.counts().getOrDefault(en.getKey(), 0) > 0) {
                // A failed payment ends both loops, and the heads already rooted stay counted.
                if (payRooting(level, rooted) < 0) { n = spawned; break outer; }
                sw.takeHeadsOf(en.getKey(), 1);
                // Random offset of up to 12 blocks each way around the cell centre.
                add(Mth.m_14107_(px) + r.m_188503_(25) - 12, Mth.m_14107_(pz) + r.m_188503_(25) - 12,
                        sw.front(), BuiltInRegistries.f_256780_.m_7981_(rooted),
                        ForestUpkeep.unitPrice(rooted, false), Kind.EXPAND, sw.id(), cell, now);
                spawned++;
                rootedExpand++;
            }
        }
        if (spawned > 0) {
            // Spends the tally so the same infections cannot root again in a later cell.
            INFECTED.put(sw.id(), infected - spawned);
            VirtualHordes.get(level.m_7654_()).touch();
        }
        return spawned;
    }

    /** 前線に着いた DEFEND スワームの一部を、その場に DEFEND の前哨として根付かせる。
     * 部隊あたり rootedPerUnit 本、部隊の rootedMaxShare の割合まで。増援中の部隊と
     * 踏み出し所にいる部隊は根付かない。返り値 = 根付かせた本数。 */
    public int rootDefenders(ServerLevel level, VirtualHordes hordes, Fronts.Front front) {
        FrontTable ft = DesignData.front();
        if (ft.rootedPerUnit <= 0) return 0;
        if (!DirectorGates.open(level, DirectorGates.Gate.ROOTED)) return 0;
        RandomSource r = level.m_213780_();
        long now = level.m_46467_();
        int total = 0;
        boolean stop = false; // 代金が払えなくなったら全体をやめる
        // Besides the front check in ofFront, the swarm's own front is tested again, along with
        // purpose, arrival and a non-empty size.
        for (VirtualHordes.Swarm sw : hordes.ofFront(front.id)) {
            if (stop) break;
            if (sw.front() != front.id || sw.purpose() != UnitPurpose.DEFEND
                    || !sw.arrived() || sw.size() <= 0) continue;
            if (FrontDirector.reinforcing(sw.id())) continue;
            // 踏み出し所にいる部隊は根付かない。
            if (FrontDirector.atFormingSpot(level, front, sw.x(), sw.z())) continue;
            // Posts already rooted from this swarm count against its cap.
            int current = countFrom(sw.id());
            // size + current rebuilds the size before rooting, since rooted heads left the swarm;
            // e.g. share 0.25, size 6, current 2 gives cap 2, so nothing more roots.
            int cap = (int) Math.floor(ft.rootedMaxShare * (sw.size() + current));
            int n = 0;
            for (var en : new ArrayList<>(sw.counts().entrySet())) {
                if (stop || n >= ft.rootedPerUnit || current + n >= cap) break;
                EntityType<?> rooted = rootedOf(en.getKey());
                if (rooted == null) continue;
                while (n < ft.rootedPerUnit && current + n < cap
                        && sw.counts().getOrDefault(en.getKey(), 0) > 0) {
                    // stop also ends the entry loop at its next check and the swarm loop at the
                    // top, so one failed payment halts rooting for this front.
                    if (payRooting(level, rooted) < 0) { stop = true; break; }
                    sw.takeHeadsOf(en.getKey(), 1);
                    add(Mth.m_14107_(sw.x()) + r.m_188503_(13) - 6, Mth.m_14107_(sw.z()) + r.m_188503_(13) - 6,
                            front.id, BuiltInRegistries.f_256780_.m_7981_(rooted),
                            ForestUpkeep.unitPrice(rooted, false), Kind.DEFEND, sw.id(), Long.MIN_VALUE, now);
                    n++;
                    rootedDefend++;
                }
            }
            total += n;
        }
        if (total > 0) hordes.touch();
        return total;
    }

    /** 部隊に混じった根付いた形の頭数をすべて抜き、部隊の周りに 5×5 並びの
     * DEFEND の前哨として置く (代金は取らない)。 */
    public void takeRootedFromUnits(ServerLevel level, VirtualHordes hordes) {
        long now = level.m_46467_();
        boolean moved = false;
        for (VirtualHordes.Swarm sw : hordes.swarms()) {
            // Only unit swarms with heads are searched; rooted forms are moved without payment.
            if (!sw.unit() || sw.size() <= 0) continue;
            for (var en : new ArrayList<>(sw.counts().entrySet())) {
                if (!FrontDirector.isRootedForm(en.getKey())) continue;
                double price = ForestUpkeep.unitPrice(
                        BuiltInRegistries.f_256780_.m_7745_(en.getKey()), false);
                // Uses the count actually taken, which may be less than the entry's value.
                int took = sw.takeHeadsOf(en.getKey(), en.getValue());
                for (int i = 0; i < took; i++) {
                    // Offsets step by 2 from -4 to 4 on each axis, e.g. i = 7 gives x +0, z -2;
                    // past 25 heads the grid repeats the same spots.
                    add(Mth.m_14107_(sw.x()) + (i % 5) * 2 - 4, Mth.m_14107_(sw.z()) + ((i / 5) % 5) * 2 - 4,
                            sw.front(), en.getKey(), price, Kind.DEFEND, sw.id(), Long.MIN_VALUE, now);
                    rootedMoved++;
                }
                moved |= took > 0;
            }
        }
        if (moved) hordes.touch();
    }

    /** 前哨を実体にする (チャンクが読み込まれ、エンティティが動く位置の前哨だけ)。 */
    public void tick(ServerLevel level) {
        // Runs every post each call; ensureReal skips those outside loaded, ticking positions.
        for (Post p : posts) ensureReal(level, p);
    }

    /** 実体が続けてこの回数見つからなければ、実体を失ったとみなして作り直す。
     * 前哨は実体の UUID で管理されるので、チャンクを往復しても二重に実体化しない。 */
    static final int REAL_MISS_SECONDS = 10;

    void ensureReal(ServerLevel level, Post p) {
        // Height 64 is only used to test the column; the spawn height comes from the surface
        // finder.
        if (level.m_7726_().m_7131_(p.x >> 4, p.z >> 4) == null
                || !level.m_143340_(new BlockPos(p.x, 64, p.z))) return;
        if (p.real != null) {
            if (level.m_8791_(p.real) != null) { p.miss = 0; return; }
            // Short absences are tolerated; only after REAL_MISS_SECONDS calls in a row is the mob
            // treated as lost.
            if (++p.miss < REAL_MISS_SECONDS) return; // 数回の不在は見逃す
            p.miss = 0;
            p.real = null;
            realLost++;
            m_77762_();
        }
        ResourceLocation rl = p.type;
        EntityType<?> et = BuiltInRegistries.f_256780_.m_7745_(rl);
        BlockPos surf = TreeCanopyGroundFinder.findSpawnSurface(level, p.x, p.z);
        // No usable surface or no created mob leaves real null, so the next tick tries again.
        if (surf == null) return;
        Mob m = EnemySpawns.create(level, et, surf, MobSpawnType.EVENT, level.m_213780_());
        if (m == null) return;
        // The post id on the mob lets onDeath and onJoin find the record.
        m.getPersistentData().m_128405_(KEY, p.id);
        m.m_21530_();
        // The UUID is only remembered when the level accepted the mob.
        if (level.m_7967_(m)) { p.real = m.m_20148_(); m_77762_(); }
    }

    /** 萎れた前哨を空ける。EXPAND は周り outpostWitherDepthBlocks の全チャンクが密林に呑まれたとき、
     * DEFEND は置いてから、または前線が最後に攻められてから outpostDefendWitherDays 経ったとき。
     * 代金の outpostRefundShare を資本へ返す。返り値 = 返した総額。 */
    public double witherSwallowed(ServerLevel level) {
        FrontTable ft = DesignData.front();
        PhaseData phase = PhaseData.get(level);
        // Depth in blocks becomes a chunk radius of at least 1, e.g. 40 blocks gives ceil(2.5) =
        // 3.
        int r = Math.max(1, (int) Math.ceil(ft.outpostWitherDepthBlocks / 16.0));
        double refundSum = 0;
        int dropped = 0;
        long now = level.m_46467_();
        // Days become ticks at 24000 per day, e.g. 2.5 days gives 60000.
        long defendAfter = (long) (ft.outpostDefendWitherDays * 24000.0);
        for (var it = posts.iterator(); it.hasNext();) {
            Post p = it.next();
            if (p.kind == Kind.DEFEND) {
                // The clock restarts at the later of placement and the front's last attack, so a
                // defended front keeps its posts.
                if (now - Math.max(p.at,
                        FrontDirector.lastAttacked(p.front)) < defendAfter) continue;
                witheredDefend++;
            } else if (!swallowed(phase, p.x >> 4, p.z >> 4, r)) continue;
            // A zero or negative share gives nothing back to capital, but the post is still
            // removed.
            double refund = p.price * ft.outpostRefundShare;
            if (refund > 0) ForestDirector.get(level).refund(level, refund);
            refundSum += refund;
            if (p.real != null) {
                var ent = level.m_8791_(p.real);
                if (ent != null) ent.m_146870_(); // 萎れた前哨は実体も消す
            }
            // Removes through the iterator so the list can shrink safely while looping.
            it.remove();
            withered++;
            dropped++;
        }
        refunded += refundSum;
        if (dropped > 0) m_77762_();
        return refundSum;
    }

    /** チャンク (cx, cz) の周り半径 chunkRadius の円内がすべて密林 (isOvergrownKey) なら true。
     *  一枚でも呑まれていなければ false。 */
    static boolean swallowed(PhaseData phase, int cx, int cz, int chunkRadius) {
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++)
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                // Keeps only chunks inside the circle, e.g. radius 3 skips corner (3, 3) since 18
                // > 9.
                if (dx * dx + dz * dz > chunkRadius * chunkRadius) continue;
                if (!phase.isOvergrownKey(ChunkPos.m_45589_(cx + dx, cz + dz))) {
                    return false;
                }
            }
        return true;
    }

    private @Nullable Post byId(int id) {
        for (Post p : posts) if (p.id == id) return p;
        return null;
    }

    // ===== 実物の死・チャンク戻りを前哨の記録へ合わせる =====

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity().m_9236_() instanceof ServerLevel sl)) return;
        if (sl.m_46472_() != Level.f_46428_ || !e.getEntity().getPersistentData().m_128441_(KEY)) return;
        FrontOutposts u = get(sl.m_7654_());
        int id = e.getEntity().getPersistentData().m_128451_(KEY);
        // A killed post is dropped without any refund.
        if (u.posts.removeIf(p -> p.id == id)) { killed++; u.m_77762_(); }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        if (sl.m_46472_() != Level.f_46428_ || !e.loadedFromDisk()
                || !e.getEntity().getPersistentData().m_128441_(KEY)) return;
        FrontOutposts u = get(sl.m_7654_());
        Post p = u.byId(e.getEntity().getPersistentData().m_128451_(KEY));
        // A post with no remembered UUID lets the loaded mob in without recording it.
        if (p == null || (p.real != null && !p.real.equals(e.getEntity().m_20148_()))) {
            e.setCanceled(true); // 記録に無い / 別の実体を覚えている前哨は戻さない
        }
    }

    /** 集計: {本数, EXPAND, DEFEND, 実物, 根付き展開, 根付き防殿, 前進から移送, 萎れた数, 倒された数, 返った価値}。 */
    public static String stats(ServerLevel level) {
        // Counts come from the saved list, the other figures from the static counters.
        FrontOutposts u = get(level.m_7654_());
        int e = 0, d = 0, real = 0;
        for (Post p : u.posts) {
            if (p.kind == Kind.EXPAND) e++; else d++;
            if (p.real != null) real++;
        }
        return u.posts.size() + "," + e + "," + d + "," + real + "," + rootedExpand + ","
                + rootedDefend + "," + rootedMoved + "," + withered + "," + killed + ","
                + String.format(Locale.ROOT, "%.1f", refunded);
    }

    /**
     * Human-readable summary in the same Japanese wording as the rest of the mod.
     */
    public static String describe(ServerLevel level) {
        FrontOutposts u = get(level.m_7654_());
        return String.format(Locale.ROOT,
                "根付きの前哨: %d(実物 %s)・根付いた 広げる %d・守り %d・前の部隊から %d・枯れた %d(返した %.0f)・倒された %d",
                u.posts.size(), u.posts.stream().filter(p -> p.real != null).count(),
                rootedExpand, rootedDefend, rootedMoved, withered, refunded, killed);
    }

    /**
     * Also clears the static infection tally, but neither nextId nor the counters.
     */
    public void clearForTests() {
        posts.clear();
        INFECTED.clear();
        m_77762_();
    }

    /**
     * Test posts use unit -1 and no cell; this overload places a DEFEND post at time 0.
     */
    public Post addForTests(int x, int z, int front, ResourceLocation type, double price) {
        return add(x, z, front, type, price, Kind.DEFEND, -1L, Long.MIN_VALUE, 0L);
    }

    public Post addForTests(int x, int z, int front, ResourceLocation type, double price,
                            Kind kind, long at) {
        return add(x, z, front, type, price, kind, -1L, Long.MIN_VALUE, at);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag list = new ListTag();
        for (Post p : posts) {
            CompoundTag o = new CompoundTag();
            o.m_128405_("Id", p.id);
            o.m_128405_("X", p.x);
            o.m_128405_("Z", p.z);
            o.m_128405_("Front", p.front);
            o.m_128359_("Type", p.type.toString());
            o.m_128347_("Price", p.price);
            o.m_128359_("Kind", p.kind.name());
            o.m_128356_("Unit", p.unit);
            o.m_128356_("Cell", p.cell);
            o.m_128356_("At", p.at);
            if (p.real != null) o.m_128362_("Real", p.real);
            list.add(o);
        }
        tag.m_128365_("Posts", list);
        tag.m_128405_("Next", nextId);
        return tag;
    }

    public static FrontOutposts load(CompoundTag tag) {
        FrontOutposts u = new FrontOutposts();
        for (Tag t : tag.m_128437_("Posts", 10)) { // 10 = CompoundTag
            CompoundTag o = (CompoundTag) t;
            ResourceLocation rl = ResourceLocation.m_135820_(o.m_128461_("Type"));
            // Entries whose type id does not parse are skipped rather than failing the load.
            if (rl == null) continue;
            Kind kind;
            try { kind = Kind.valueOf(o.m_128461_("Kind")); }
            catch (IllegalArgumentException ex) { kind = Kind.DEFEND; }
            Post p = new Post(o.m_128451_("Id"), o.m_128451_("X"), o.m_128451_("Z"), o.m_128451_("Front"),
                    rl, o.m_128459_("Price"), kind, o.m_128454_("Unit"), o.m_128454_("Cell"),
                    o.m_128454_("At"));
            if (o.m_128403_("Real")) p.real = o.m_128342_("Real");
            u.posts.add(p);
        }
        // A missing or zero "Next" reads as 0, so ids restart from 1.
        u.nextId = Math.max(1, tag.m_128451_("Next"));
        return u;
    }
}
