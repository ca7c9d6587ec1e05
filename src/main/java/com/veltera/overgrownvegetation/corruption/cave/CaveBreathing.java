/*
 * Lets cave openings in one dimension breathe spores in or out, based on the prevailing wind and
 * the horizontal direction each opening faces. Chunk-load events queue chunks that have not been
 * measured. Level ticks drain that queue under a tick budget, scan each ready chunk once for a
 * mouth, and record it in the per-level saved Data. Every intervalTicks, breathe runs over the
 * recorded mouths and any open fissure outlets. Inhaling mouths pass a share to neighbouring cave
 * chunks, and exhaling mouths release an amount scaled by dirtiness. The per-mouth soak values are
 * published to CaveBreathField in one batch.
 */
package com.veltera.overgrownvegetation.corruption.cave;

import com.veltera.overgrownvegetation.corruption.fissure.FissureData;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.spore.field.CaveBreathField;
import com.veltera.overgrownvegetation.spore.field.CaveMouths;
import com.veltera.overgrownvegetation.spore.field.MyceliumSeep;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 洞窟の「息づき」。風向きと穴(開口部)の向きに応じて、開口部が地上の胞子を
 * 吸い込んだり、地下に溜まったものを吐き出したりする。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveBreathing {
    private CaveBreathing() {}

    /**
     * Per-level saved state. measured holds every chunk key that has been scanned, whether or not
     * a mouth was found. mouths and yaw are parallel maps keyed by the same chunk key, so a key
     * present in one should be present in the other.
     */
    public static final class Data extends OvSavedData {
        static final String ID = "overgrown_vegetation_cave_breath";
        static final Factory<Data> FACTORY = new Factory<>(Data::new, (tag, provider) -> load(tag), null);

        /** 測定済みチャンク(穴を見つけたかどうかを問わず)=測定は最初の1回だけ */
        final LongOpenHashSet measured = new LongOpenHashSet();
        /** 開口部チャンク → 穴の位置 */
        final Long2LongOpenHashMap mouths = new Long2LongOpenHashMap();
        /** 開口部チャンク → 穴が向いている方角(水平・ラジアン) */
        final Long2FloatOpenHashMap yaw = new Long2FloatOpenHashMap();

        public static Data get(ServerLevel level) {
            return level.m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
        }

        /** 開口部(穴)の登録数 */
        public int mouthCount() {
            return this.mouths.size();
        }

        /**
         * 開口部を登録し、呼吸に参加させる(そのチャンクは測定済みになる)。
         */
        public void putMouth(long chunkKey, BlockPos mouth, double outwardYaw) {
            // Marking the chunk measured first means a later queue pass skips it, so a scan cannot
            // overwrite a mouth placed by hand.
            this.measured.add(chunkKey);
            this.mouths.put(chunkKey, mouth.m_121878_());
            this.yaw.put(chunkKey, (float) outwardYaw);
            this.m_77762_();
        }

        /** 開口部を呼吸の対象から外す */
        public void removeMouth(long chunkKey) {
            // The key stays in measured, so the chunk is never rescanned and the mouth does not
            // come back on its own.
            this.mouths.remove(chunkKey);
            this.yaw.remove(chunkKey);
            this.m_77762_();
        }

        static Data load(CompoundTag tag) {
            Data data = new Data();
            for (long key : tag.m_128467_("Measured")) {
                data.measured.add(key);
            }
            // The three arrays are parallel by index. If their lengths differ, only the first
            // min(length) entries are read and the rest are dropped.
            long[] keys = tag.m_128467_("MouthKeys");
            long[] mouths = tag.m_128467_("MouthPos");
            int[] yaws = tag.m_128465_("MouthYaw");
            for (int i = 0; i < Math.min(keys.length, Math.min(mouths.length, yaws.length)); i++) {
                data.mouths.put(keys[i], mouths[i]);
                // Yaw is stored as raw float bits, so the value, including NaN for shafts,
                // round-trips exactly.
                data.yaw.put(keys[i], Float.intBitsToFloat(yaws[i]));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.m_128388_("Measured", this.measured.toLongArray());
            // One keySet snapshot fixes the order, which keeps MouthKeys, MouthPos and MouthYaw
            // aligned index by index.
            LongCollection keys = this.mouths.keySet();
            long[] mouthArray = keys.toLongArray();
            long[] posArray = new long[mouthArray.length];
            int[] yawArray = new int[mouthArray.length];
            for (int i = 0; i < mouthArray.length; i++) {
                posArray[i] = this.mouths.get(mouthArray[i]);
                yawArray[i] = Float.floatToIntBits(this.yaw.get(mouthArray[i]));
            }
            tag.m_128388_("MouthKeys", mouthArray);
            tag.m_128388_("MouthPos", posArray);
            tag.m_128385_("MouthYaw", yawArray);
            return tag;
        }
    }

    // ── 吸入・排出量の計算 ────────────

    /**
     * 穴の向き(ラジアン)と風向から通気の強さを返す。正=吸う、負=吐く。
     * しきい値未満なら 0。向きが不明(NaN)なら昼は吐き、夜は吸う。
     */
    public static double flow(double yaw, double windX, double windZ,
                              double threshold, boolean day) {
        if (Double.isNaN(yaw)) { // 方向不明(縦穴など)
            return day ? -0.5 : 0.5; // 昼は吐き・夜は吸う
        }
        // This is the dot product of the wind with the unit vector the hole faces. Take yaw=π,
        // wind (1,0) and threshold 0.2: facing=-1, effective=1, normalized=0.8/0.8=1, and the
        // result is +1, so the hole inhales. With yaw=0 the same wind gives -1, so it exhales.
        double facing = windX * Math.cos(yaw) + windZ * Math.sin(yaw); // 穴の向き vs 風向
        double effective = Math.abs(facing);
        if (effective < threshold) {
            return 0.0;
        }
        // Rescales the part above the threshold to 0..1. The 0.05 floor keeps the divisor from
        // nearing zero when the threshold is near 1; for example, threshold 0.98 divides by 0.05,
        // not 0.02.
        double normalized = (effective - threshold) / Math.max(0.05, 1.0 - threshold);
        return facing > 0.0 ? -normalized : normalized; // 正:風上に向いた穴=吸う
    }

    /** 吸い込み量: 縦穴は風の強さに関係なく倍の係数で吸う */
    public static float soakFactor(double flow, boolean shaft, double windStrength, CaveTable.Breath breath) {
        // Only positive (inhaling) flow soaks, so an exhaling or still mouth returns 0.
        if (flow <= 0.0) {
            return 0.0F;
        }
        // Wind strength is clamped to 0..1.5, so a wind of 2.0 counts as 1.5. Shafts ignore the
        // wind and also get the extra ×2.
        double rate = shaft ? breath.shaftInhaleGain
                : breath.inhaleGain * Math.min(1.5, Math.max(0.0, windStrength));
        return (float) Math.max(0.0, rate * flow * (shaft ? 2.0 : 1.0));
    }

    /** 吐く量: 汚れ(0〜1)と開口部ボーナスと風の強さを掛けた1周期ぶん */
    public static double exhaleAmount(double flow, double dirt, boolean mouthSpot,
                                      double windStrength, CaveTable.Breath breath, double capacity) {
        // Nothing comes out when the flow is zero or inhaling, or when the chunk has no dirt.
        if (flow >= 0.0 || dirt <= 0.0) {
            return 0.0;
        }
        // The wind factor has a floor of 0.2, so a calm still exhales. For example, flow -0.5,
        // dirt 0.4, no outlet boost and wind 0.1 give rate = 0.5×0.4×1×0.2 = 0.04. With
        // intervalTicks 1200 the result is capacity × exhalePerDay × 0.04 × 0.05.
        double rate = -flow * dirt * (mouthSpot ? breath.outletBoost : 1.0)
                * Math.max(0.2, windStrength);
        // rate × capacity がこの周期の吐き戻し量(24000 tick あたり breath.exhalePerDay 分)
        return capacity * breath.exhalePerDay * rate * (Math.max(1, breath.intervalTicks) / 24000.0);
    }

    // ── サーバー側: 測定と呼吸 ────────────────

    private static final LongLinkedOpenHashSet QUEUE = new LongLinkedOpenHashSet();

    /**
     * Queues chunks that have not been measured. QUEUE is a linked set, so a chunk that loads
     * twice before it is processed appears once, and order stays first-in, first-out.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_
                || !(event.getChunk() instanceof LevelChunk chunk) || !DesignData.cave().breath.enabled) {
            return;
        }
        long key = chunk.m_7697_().m_45588_();
        if (!Data.get(level).measured.contains(key)) {
            QUEUE.add(key); // 測定は1チャンクにつき1回だけ
        }
    }

    /**
     * Runs only when breathing is enabled and the CAVE_DECOR budget allows a start. The finally
     * block always reports the work done to TickBudget, even if a step throws.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        CaveTable.Breath breath = DesignData.cave().breath;
        if (!breath.enabled || !TickBudget.mayStart(PerfJob.CAVE_DECOR)) {
            return;
        }
        long started = TickBudget.begin();
        int units = 0;
        try {
            Data data = Data.get(level);
            // At least one key is processed per tick, even if measuresPerTick is 0 or negative. A
            // key is removed before the chunk is checked. If the chunk is absent or not ready, the
            // key is dropped and stays unmeasured until a later chunk-load event queues it again.
            for (int i = 0; i < Math.max(1, breath.measuresPerTick) && !QUEUE.isEmpty(); i++) {
                long key = QUEUE.removeFirstLong();
                if (data.measured.contains(key)) {
                    continue;
                }
                LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
                if (chunk != null && CaveDecor.ready(level, ChunkPos.m_45592_(key), ChunkPos.m_45602_(key))) {
                    measure(level, data, chunk);
                    units++;
                }
            }
            // Breathing happens only on game times that are exact multiples of the interval. Its
            // mouth count is added to the budget units.
            if (level.m_46467_() % Math.max(1, breath.intervalTicks) == 0L) {
                units += breathe(level, data, breath);
            }
        } finally {
            TickBudget.end(PerfJob.CAVE_DECOR, started, units);
        }
    }

    /** チャンクを測定済みにし、穴が見つかれば開口部として登録する */
    static void measure(ServerLevel level, Data data, LevelChunk chunk) {
        long key = chunk.m_7697_().m_45588_();
        // The chunk is marked measured before the search, so a chunk with no opening is never
        // scanned again.
        data.measured.add(key);
        data.m_77762_();
        double[] hole = findMouth(level, chunk);
        if (hole == null) return;
        data.mouths.put(key, BlockPos.m_121882_((int) hole[0], (int) hole[1], (int) hole[2]));
        data.yaw.put(key, (float) hole[3]);
    }

    // findMouth の8方向走査用
    private static final int[][] DIRS8 = new int[][]{{1, 0}, {1, 1}, {0, 1}, {-1, 1},
            {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};

    /**
     * チャンク内の開口部=「外気に横向きにつながる空洞」を探す。
     * 2ブロックおきの列を走査し、最初に見つかった横穴の位置と外気側の方角を返す。
     * 横穴がなければ地表より深く落ち込んだ縦穴を方角不明(NaN)で返し、どちらもなければ null。
     */
    @Nullable
    static double[] findMouth(ServerLevel level, LevelChunk chunk) {
        int baseX = chunk.m_7697_().m_45604_();
        int baseZ = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        double[] shaft = null;
        // Samples odd offsets 1, 3, …, 15 on both axes, which makes 64 columns per chunk.
        for (int dx0 = 1; dx0 < 16; dx0 += 2) {
            for (int dz0 = 1; dz0 < 16; dz0 += 2) {
                int wx = baseX + dx0;
                int wz = baseZ + dz0;
                int surface = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dx0, dz0);
                int ground = CaveMouths.groundTop(chunk, wx, surface, wz, level.m_141937_());
                // Checks 11 levels, from the ground top down to ten below it. A candidate cell
                // must be air and must not be open, meaning it sits at or below the column's
                // MOTION_BLOCKING height.
                for (int y = ground; y >= ground - 10; y--) {
                    if (!air(level, cursor.m_122178_(wx, y, wz)) || open(level, wx, y, wz)) {
                        continue;
                    }
                    // 8方向それぞれ、空気を伝って7ブロック以内に外気が見えるかを調べる
                    for (int[] dir : DIRS8) {
                        int reach = 0;
                        // Walks up to 7 steps in this direction through air only. It stops at the
                        // first non-air cell, or succeeds at the first open cell.
                        for (int s = 1; s <= 7; s++) {
                            int sx = wx + dir[0] * s;
                            int sz = wz + dir[1] * s;
                            if (!air(level, cursor.m_122178_(sx, y, sz))) break;
                            if (open(level, sx, y, sz)) { reach = s; break; }
                        }
                        if (reach == 0) continue; // 外気が見えない方角=盲腸
                        // 背後(外気と逆側)にも3ブロック空間が続くか
                        int back = 0;
                        // Counts air cells among the three behind the candidate. All three must be
                        // air, so a cell with solid ground behind it is not a mouth.
                        for (int s = 1; s <= 3; s++) {
                            if (air(level, cursor.m_122178_(wx - dir[0] * s, y, wz - dir[1] * s))) back++;
                        }
                        if (back < 3) continue;
                        // The first qualifying direction wins, and the yaw points toward the open
                        // air. For example, dir (-1, 1) gives atan2(1, -1) = 3π/4.
                        return new double[]{wx, y, wz, Math.atan2(dir[1], dir[0])}; // 向きは外気の方角
                    }
                }
                // 横穴が見つからないときの予備: 地表が大きく落ち込んだ縦穴(方角不明)
                if (shaft == null && surface < ground - 4 && air(level, cursor.m_122178_(wx, surface + 1, wz))) {
                    shaft = new double[]{wx, ground, wz, Double.NaN};
                }
            }
        }
        return shaft;
    }

    private static boolean air(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return false;
        BlockState state = chunk.m_8055_(pos);
        // Returns false when the containing chunk is not loaded, so the scans treat unloaded
        // neighbours as solid.
        return state.m_60795_() || state.m_247087_() && state.m_60819_().m_76178_();
    }

    private static boolean open(ServerLevel level, int x, int y, int z) {
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        // Open means strictly above that column's MOTION_BLOCKING height. The >>4 and &15 steps
        // give the chunk and the local column correctly for negative coordinates as well.
        return chunk != null && y > chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
    }

    /**
     * 開口部ごとに風向きと穴の向きから吸う・吐くを決め、{@link CaveBreathField} に反映する。
     * 戻り値は走査した開口部の数(最低1)。
     */
    static int breathe(ServerLevel level, Data data, CaveTable.Breath breath) {
        // When there is no wind sample, the wind and ground strength are 0. A mouth with a known
        // facing then falls under any positive threshold and does nothing. Shafts still follow the
        // day/night rule.
        PrevailingWind.Sample sample = SporeFieldServer.windNow(level);
        double windX = sample == null ? 0.0 : sample.dirX;
        double windZ = sample == null ? 0.0 : sample.dirZ;
        double ground = sample == null ? 0.0 : sample.ground();
        boolean day = level.m_46461_();

        FissureData fissures = FissureData.get(level);
        // 開いた亀裂の出口も開口部として扱う
        Long2LongOpenHashMap mouths = new Long2LongOpenHashMap();
        Long2FloatOpenHashMap yawByMouth = new Long2FloatOpenHashMap();
        for (FissureData.Fissure fissure : fissures.fissures()) {
            if (fissure.state == FissureData.State.OPEN && fissure.outletMouth != null
                    && fissure.reachedMouth()) {
                long key = ChunkPos.m_45589_(fissure.outletMouth.m_123341_() >> 4, fissure.outletMouth.m_123343_() >> 4);
                mouths.put(key, fissure.outletMouth.m_121878_());
                yawByMouth.put(key, (float) fissure.outletYaw);
            }
        }
        LongOpenHashSet spots = new LongOpenHashSet(data.mouths.keySet());
        spots.addAll(mouths.keySet());

        Long2FloatOpenHashMap fresh = new Long2FloatOpenHashMap();
        double capacity = CaveBreathField.fullAt();
        int inhaling = 0, exhaling = 0, counted = 0;
        for (LongIterator it = spots.iterator(); it.hasNext(); ) {
            long spot = it.next();
            // When a chunk has both a saved mouth and a fissure outlet, the outlet's position and
            // yaw are used, and it also gets outletBoost on exhale.
            boolean outlet = mouths.containsKey(spot);
            BlockPos mouth = BlockPos.m_122022_(outlet ? mouths.get(spot) : data.mouths.get(spot));
            double outwardYaw = outlet ? yawByMouth.get(spot) : data.yaw.get(spot);
            int cx = ChunkPos.m_45592_(spot);
            int cz = ChunkPos.m_45602_(spot);
            // 結界に守られた開口部は息づかない
            if (level.m_7726_().m_7131_(cx, cz) != null
                    && RingWards.guarded(level, mouth)) { fresh.put(spot, 0f); continue; }
            double flow = flow(outwardYaw, windX, windZ, breath.flowThreshold, day);
            float soak = soakFactor(flow, Double.isNaN(outwardYaw), ground, breath);
            fresh.put(spot, soak);
            counted++;

            if (soak > 0.0F) {
                inhaling++;
                // 吸った分の一部を隣接する洞窟チャンクへ均等に分ける
                int sides = 0;
                long[] around = {ChunkPos.m_45589_(cx + 1, cz), ChunkPos.m_45589_(cx - 1, cz),
                        ChunkPos.m_45589_(cx, cz + 1), ChunkPos.m_45589_(cx, cz - 1)};
                for (long n : around) if (cave(fissures, data, n)) sides++;
                // The inward share is split evenly among the cave neighbours; with three of the
                // four, each gets inwardShare/3. With none, nothing is spread.
                if (sides > 0) {
                    for (long n : around) {
                        if (cave(fissures, data, n)) {
                            CaveBreathField.spreadUnder(cx, cz, ChunkPos.m_45592_(n), ChunkPos.m_45602_(n),
                                    breath.inwardShare / sides);
                        }
                    }
                }
            } else if (flow < 0.0) {
                // A mouth that reaches this branch has zero soak with negative flow. A positive
                // flow that soaks nothing, such as a non-shaft mouth in calm air, does neither.
                double exhale = exhaleAmount(flow, dirtiness(level, fissures, spot, capacity),
                        outlet, ground, breath, capacity);
                if (exhale > 0.0) {
                    CaveBreathField.exhale(cx, cz, exhale);
                    exhaling++;
                }
            }
        }

        // Every mouth in the loop has an entry in fresh, warded ones as 0, so the published map
        // covers every current mouth.
        CaveBreathField.publish(fresh, level.m_7328_(),
                breath.leyNearBlocks, breath.leyGermMax);

        last = String.format(Locale.ROOT,
                "\u53e3 %d(\u5165\u53e3 B %d)\u30fb\u5438\u3046 %d\u30fb\u5410\u304f %d\u30fb\u98a8 (%.2f, %.2f) \u5f37\u3055 %.2f\u30fb%s",
                counted, mouths.size(), inhaling, exhaling, windX, windZ, ground,
                day ? "\u663c" : "\u591c");
        // Returns at least 1, so a breathing pass always costs budget units even when there are no
        // mouths or all of them are warded.
        return Math.max(1, counted); // 走査した開口部の数=負荷の計上用
    }

    /** 洞窟チャンクの判定(亀裂データの種別が 2 か 3、または開口部が登録済み) */
    static boolean cave(FissureData fissures, Data data, long chunkKey) {
        // Chunks that fissures report as kind 2 or 3 count as cave, and so does any chunk with a
        // saved mouth. This decides where inhaled spores are shared.
        byte kind = fissures.known(chunkKey);
        return kind == 2 || kind == 3
                || data.mouths.containsKey(chunkKey);
    }

    /**
     * 汚れ=吐き出しの源(0〜1)。亀裂の台帳の適用量・菌糸の浸食度・
     * 胞子溜まりの地下量(満杯比)のうち最も大きいもの。
     */
    static double dirtiness(ServerLevel level, FissureData fissures, long chunkKey, double capacity) {
        double result = 0.0;
        FissureData.Cell cell = fissures.ledger().get(chunkKey);
        if (cell != null) {
            // Each missing source is skipped, and the result is the largest of those present. For
            // example, applied 64 gives 0.25 and a seep of 500000 ppm gives 0.5, so the result is
            // 0.5.
            result = Math.max(result, cell.applied / 256.0);
        }
        LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(chunkKey), ChunkPos.m_45602_(chunkKey));
        if (chunk != null) {
            result = Math.max(result, MyceliumSeep.progressPpm(chunk) / 1_000_000.0);
        }
        SporeFieldServer.Cell pool = SporeFieldServer.cell(ChunkPos.m_45592_(chunkKey), ChunkPos.m_45602_(chunkKey));
        if (pool != null && capacity > 0.0) {
            // The pool ratio is capped at 1 and skipped when capacity is not positive, which
            // avoids dividing by zero.
            result = Math.max(result, Math.min(1.0, pool.under() / capacity));
        }
        return Math.min(1.0, result);
    }

    /** 前回呼吸の診断(開口部の数・吸い/吐きの数・風・昼夜) */
    static volatile String last = "";
}
