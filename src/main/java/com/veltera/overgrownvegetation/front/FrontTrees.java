/*
 * Turns money and hostile mobs into giant trees. On a timer, findSites adds a rebuild site for
 * each dead giant-tree origin, and a new site in each dense cell of overgrown chunks that lies
 * outside the range of living trees. Each tick then walks every site through FUNDING, GROWING and
 * READY. While funding, a site draws on the director's treasury through a capped allowance and on
 * BUILD swarms pulled from the nearest front. While growing, it keeps a tagged HiveNode alive.
 * When ready, it places or revives the tree once its column is loaded. Killing that node stops the
 * site and puts its cell on a cooldown.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FrontTable;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestUpkeep;
import com.veltera.overgrownvegetation.entity.HiveNodeEntity;
import com.veltera.overgrownvegetation.horde.UnitPurpose;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.worldgen.GiantTreePlanner;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * フロントの資金で巨大樹を建てる。overgrown チャンクの塊ごとにサイトを置き (死んだ巨大樹は建て直しサイト)、
 * 金庫と BUILD 群の Mob で {@code treeCost} を払い終えたら {@code treeGrowDays} の間 HiveNode が育て、
 * 育ち終えたら設置する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrontTrees extends OvSavedData {

    /**
     * Saved-data name under which the single instance lives in the overworld's data storage; get
     * reuses it each time.
     */
    public static final String ID = "overgrown_vegetation_front_trees";
    /**
     * The loader ignores the holder provider and reads only the tag.
     */
    public static final OvSavedData.Factory<FrontTrees> FACTORY =
            new OvSavedData.Factory<>(FrontTrees::new, (tag, provider) -> load(tag), null);
    /**
     * Persistent-data key on a growing HiveNode that holds the site id, so onDeath can find which
     * site the node served.
     */
    public static final String SITE_KEY = "ov_tree_site";

    /**
     * A site only moves forward FUNDING → GROWING → READY. It leaves the list when it is placed,
     * when it is stopped, or after its third failed sapling.
     */
    public enum State {
        /** 巨大樹のコストを払っている状態 */
        FUNDING,
        /** 支払い済み・育成中 */
        GROWING,
        /** 育ち終え、読み込まれたら設置する状態 */
        READY
    }

    /**
     * One planned tree. Block coordinates x/z are its anchor; for a rebuild the anchor is the dead
     * tree's origin.
     */
    public static final class Site {
        /**
         * Unique within this saved data; taken from nextId and never reused, because load raises
         * nextId above every stored id.
         */
        final long id;
        final int x;
        final int z;

        /** 建て直し対象の死んだ巨大樹の原点キー。新設は {@link Long#MIN_VALUE} */
        final long rebuildOf;

        State state = State.FUNDING;
        /**
         * Cost still owed. It starts at treeCost and can drop below zero, because useArrived
         * subtracts whole head prices. For example, 5 left minus a 20-value head gives -15.
         */
        double remaining;
        /**
         * NaN until funding completes; GROWING compares elapsed days against it.
         */
        double growStartDay = Double.NaN;

        /** 育成中の HiveNode */
        @Nullable
        UUID node;

        /** 設置の失敗回数 (3 回で諦める) */
        int failures;

        /**
         * rebuildOf must be Long.MIN_VALUE for a new tree, since rebuild() tests exactly that
         * value.
         */
        Site(long id, int x, int z, long rebuildOf, double remaining) {
            this.id = id;
            this.x = x;
            this.z = z;
            this.rebuildOf = rebuildOf;
            this.remaining = remaining;
        }

        public long id() {
            return id;
        }

        public int x() {
            return x;
        }

        public int z() {
            return z;
        }

        public State state() {
            return state;
        }

        public double remaining() {
            return remaining;
        }

        public boolean rebuild() {
            return rebuildOf != Long.MIN_VALUE;
        }

        /** このサイトへ向かう BUILD 群の hunt に入れる印 */
        public UUID group() {
            // The fixed high word and the site id in the low word make a tag distinct per site.
            // BUILD swarms carry it as their hunt, which is how callBuilders, useArrived and
            // releaseBuilders find this site's swarms.
            return new UUID(0x54524545L, id);
        }
    }

    /**
     * Kept in creation order, so ids ascend along the list. tick, place and stop remove from it,
     * so loops that may remove iterate over a copy.
     */
    private final List<Site> sites = new ArrayList<>();
    /** セルキー → 再び起工できるゲーム時刻 */
    private final Long2LongOpenHashMap stopped = new Long2LongOpenHashMap();
    /**
     * Starts at 1; each addSite takes the current value and advances it.
     */
    private long nextId = 1L;
    /** 金庫から払える枠 (treeCost まで貯まる) */
    private double allowance;

    /** 起工したサイトの累計 */
    public static long started;
    /** 建て直しサイトの累計 */
    public static long rebuilt;
    /** 払い終えたサイトの累計 */
    public static long builtByBudget;
    /** サイトへ注いだ Mob の頭数 */
    public static long usedHeads;
    /** 止められたサイトの累計 */
    public static long stoppedCount;
    /** 建てた本数 */
    public static long placed;
    /** サイトへ注いだ Mob の値の累計 */
    public static double usedValue;
    /** テスト用の設置差し替え */
    @Nullable
    public static Consumer<Site> placeForTests;
    /** 塊ごとに試す候補チャンクの数 */
    private static final int SITE_PICKS = 4;

    // =============================================================== 公開照会

    /** フロントごとに最も古い FUNDING サイトの id */
    Set<Long> activeSites(ServerLevel level) {
        // Result keys are front ids. Sites with no front near them all share the key -1, so
        // together they count as one front.
        Fronts frontIndex = Fronts.get(level.m_7654_());
        // Per front, keeps the FUNDING site with the smallest id, which is the oldest one. Only
        // these sites draw treasury money in tick.
        Map<Long, Site> nearest = new HashMap<>();
        for (Site site : this.sites) {
            if (site.state != State.FUNDING) {
                continue;
            }
            Fronts.Front near = frontIndex.nearest(site.x, site.z, -1);
            long key = near != null ? near.id : -1L;
            Site best = nearest.get(key);
            if (best == null || site.id < best.id) {
                nearest.put(key, site);
            }
        }
        Set<Long> out = new HashSet<>();
        for (Site site : nearest.values()) {
            out.add(site.id);
        }
        return out;
    }

    /** READY サイトの樹キー (rebuild は rebuildOf 原点、新設は x/z を詰めたもの) */
    public static long[] pendingTreeKeys(ServerLevel level) {
        // When the feature is off, no site is reported as pending, so the counts and range checks
        // below see only real trees.
        if (!active(level)) {
            return new long[0];
        }
        List<Site> all = get(level.m_7654_()).sites;
        long[] out = new long[all.size()];
        int n = 0;
        for (Site site : all) {
            if (site.state != State.READY) {
                continue;
            }
            // New sites pack x into the high 32 bits and z into the low 32 bits. The mask keeps a
            // negative z from filling the high word with ones; x = 3, z = -1 gives
            // 0x00000003FFFFFFFF. Rebuilds reuse the origin key, which the callers below unpack
            // the same way.
            out[n++] = site.rebuild() ? site.rebuildOf : (((long) site.x) << 32) | (site.z & 0xffffffffL);
        }
        // The array was sized for every site, so it is trimmed to the n READY entries.
        return Arrays.copyOf(out, n);
    }

    public static FrontTrees get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public List<Site> sites() {
        return this.sites;
    }

    // =============================================================== ゲート

    public static boolean active(ServerLevel level) {
        // Runs only when the front director is on and forest trees are enabled. Game-test servers
        // are excluded unless the tick-in-tests switch is set.
        return FrontDirector.enabled()
                && DesignData.front().treesByForest
                && (FrontDirector.tickInGameTests || !(level.m_7654_() instanceof GameTestServer));
    }

    /** 生きた巨大樹の本数に、生きた原点と重ならない READY サイトを足したもの */
    public static int livingTreeCount(ServerLevel level) {
        // Counts living trees plus READY sites that are not already a living origin. A READY
        // rebuild of a dead origin therefore counts as one more tree before it is revived.
        PhaseData data = PhaseData.get(level);
        int living = data.livingGiantTreeCount();
        LongOpenHashSet seeds = new LongOpenHashSet();
        for (long seedKey : data.giantTreeOriginSnapshot()) {
            if (!data.isGiantTreeDead(seedKey)) {
                seeds.add(seedKey);
            }
        }
        for (long key : pendingTreeKeys(level)) {
            if (!seeds.contains(key)) {
                living++;
            }
        }
        return living;
    }

    /** 座標が生きた巨大樹か READY サイトの treeManageBlocks 圏内か */
    public static boolean managed(ServerLevel level, double x, double z) {
        PhaseData data = PhaseData.get(level);
        double radius = DesignData.front().treeManageBlocks;
        for (long seedKey : data.giantTreeOriginSnapshot()) {
            if (data.isGiantTreeDead(seedKey)) {
                continue;
            }
            // Unpacks the origin key as in pendingTreeKeys and measures from the block centre,
            // hence the +0.5 on each axis.
            double dx = (int) (seedKey >> 32) + 0.5 - x;
            double dz = (int) seedKey + 0.5 - z;
            // Compares squared distances inclusively, so a point exactly treeManageBlocks away
            // counts as managed.
            if (dx * dx + dz * dz <= radius * radius) {
                return true;
            }
        }
        for (long seedKey : pendingTreeKeys(level)) {
            double dx = (int) (seedKey >> 32) + 0.5 - x;
            double dz = (int) seedKey + 0.5 - z;
            if (dx * dx + dz * dz <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    public static boolean visionLimited(ServerLevel level) {
        // Same gate as active, but keyed on the managed-only vision switch.
        return FrontDirector.enabled()
                && DesignData.front().treeVisionOnlyManaged
                && (FrontDirector.tickInGameTests || !(level.m_7654_() instanceof GameTestServer));
    }

    // =============================================================== tick

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once a second, on the tick whose count mod 20 is 11, rather than every tick. That
        // is why tick() assumes one elapsed second.
        if (server.m_129921_() % 20 != 11) {
            return;
        }
        ServerLevel level = server.m_129783_();
        if (!active(level)) {
            return;
        }
        FrontTrees trees = get(server);
        // Site discovery runs on the same phase but only every treeCheckSeconds. For example, 30
        // seconds means ticks where count mod 600 equals 11.
        if (server.m_129921_() % (int) (DesignData.front().treeCheckSeconds * 20.0) == 11) {
            trees.findSites(level);
        }
        trees.tick(level);
    }

    // =============================================================== 発見

    public void findSites(ServerLevel level) {
        FrontTable aiTable = DesignData.front();
        PhaseData data = PhaseData.get(level);
        // Game time in ticks; cooldowns in stopped are compared against it.
        long now = level.m_46467_();
        long[] primariesSnapshot = data.giantTreeOriginSnapshot();

        // 死んだ巨大樹は建て直しサイトにする
        for (long key : primariesSnapshot) {
            // Skips living origins and dead ones that already have a rebuild site, so each dead
            // tree gets at most one.
            if (!data.isGiantTreeDead(key) || siteFor(key) != null) {
                continue;
            }
            // Origin keys carry block x in the high word and block z in the low word.
            int x = (int) (key >> 32);
            int z = (int) key;
            if (stoppedAt(x, z, now)) {
                continue;
            }
            addSite(level, x, z, key);
            rebuilt++;
        }

        // 生きた巨大樹の圏内チャンクは塊に入れない
        int cellChunks = aiTable.treeCellChunks;
        // Converts the managed radius to whole chunks, rounding up. For example, 40 blocks gives
        // ceil(2.5) = 3, and a disk of chunk offsets with dx²+dz² ≤ 9 around each living origin is
        // excluded.
        int forestRadius = (int) Math.ceil(aiTable.treeManageBlocks / 16.0);
        LongOpenHashSet forestChunks = new LongOpenHashSet();
        for (long key : primariesSnapshot) {
            if (data.isGiantTreeDead(key)) {
                continue;
            }
            // Arithmetic shift by 4 turns block coordinates into chunk coordinates, with negatives
            // rounded down.
            int cx = (int) (key >> 32) >> 4;
            int cz = (int) key >> 4;
            for (int dx = -forestRadius; dx <= forestRadius; dx++) {
                for (int dz = -forestRadius; dz <= forestRadius; dz++) {
                    if (dx * dx + dz * dz <= forestRadius * forestRadius) {
                        forestChunks.add(ChunkPos.m_45589_(cx + dx, cz + dz));
                    }
                }
            }
        }

        // セルごとに overgrown チャンクを数え、重心を取る
        Long2IntOpenHashMap cellCount = new Long2IntOpenHashMap();
        Long2LongOpenHashMap cellSumX = new Long2LongOpenHashMap();
        Long2LongOpenHashMap cellSumZ = new Long2LongOpenHashMap();
        // First pass over overgrown chunks: bucket each into a cell of treeCellChunks ×
        // treeCellChunks chunks, with floorDiv for negatives, and sum its chunk coordinates for a
        // centroid.
        data.forEachOvergrownChunk(chunk -> {
            if (forestChunks.contains(chunk)) {
                return;
            }
            int chunkX = ChunkPos.m_45592_(chunk);
            int chunkZ = ChunkPos.m_45602_(chunk);
            long cell = ChunkPos.m_45589_(Math.floorDiv(chunkX, cellChunks), Math.floorDiv(chunkZ, cellChunks));
            cellCount.addTo(cell, 1);
            cellSumX.addTo(cell, chunkX);
            cellSumZ.addTo(cell, chunkZ);
        });
        long seed = level.m_7328_();
        double jitterMax = aiTable.treeSiteJitterBlocks;
        Long2ObjectOpenHashMap<double[]> cellCentre = new Long2ObjectOpenHashMap<>();
        for (Long2IntMap.Entry entry : cellCount.long2IntEntrySet()) {
            long cell = entry.getLongKey();
            int count = entry.getIntValue();
            // Cells with fewer than treeClusterChunks overgrown chunks get no centre, so later
            // passes ignore them.
            if (count < aiTable.treeClusterChunks) {
                continue;
            }
            // Mean chunk coordinate, turned into the block centre of that chunk. For example,
            // chunks at x 10, 11 and 12 average 11, which becomes 11*16+8 = 184.
            double cx = (double) cellSumX.get(cell) / count * 16.0 + 8.0;
            double cz = (double) cellSumZ.get(cell) / count * 16.0 + 8.0;
            // Angle and distance come from the world seed and cell key, so the same cell jitters
            // the same way on every scan.
            double angle = hash01(seed, cell, 1) * Math.PI * 2.0;
            // √ で一様円盤
            double dist = Math.sqrt(hash01(seed, cell, 2)) * jitterMax;
            // Jittered centre in block coordinates; chunks are ranked by distance from it in the
            // next pass.
            cellCentre.put(cell, new double[] {cx + Math.cos(angle) * dist, cz + Math.sin(angle) * dist});
        }

        // 各セルでジッタ点に近い順に SITE_PICKS 個の overgrown チャンク
        Long2ObjectOpenHashMap<long[]> topK = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<double[]> topKDist = new Long2ObjectOpenHashMap<>();
        if (!cellCentre.isEmpty()) {
            final int k = SITE_PICKS;
            // Second pass keeps, per cell, the SITE_PICKS nearest chunks to the jittered centre.
            // Unused slots hold Long.MIN_VALUE with distance Double.MAX_VALUE.
            data.forEachOvergrownChunk(chunk -> {
                if (forestChunks.contains(chunk)) {
                    return;
                }
                int cx = ChunkPos.m_45592_(chunk);
                int cz = ChunkPos.m_45602_(chunk);
                long cell = ChunkPos.m_45589_(Math.floorDiv(cx, cellChunks), Math.floorDiv(cz, cellChunks));
                double[] c = cellCentre.get(cell);
                if (c == null) {
                    return;
                }
                double dx = cx * 16.0 + 8.0 - c[0];
                double dz = cz * 16.0 + 8.0 - c[1];
                // Squared distance is enough because only the order matters.
                double d = dx * dx + dz * dz;
                long[] keys = topK.computeIfAbsent(cell, ignoredLong -> {
                    long[] arr = new long[k];
                    Arrays.fill(arr, Long.MIN_VALUE);
                    return arr;
                });
                double[] disArr = topKDist.computeIfAbsent(cell, ignoredLong -> {
                    double[] arr = new double[k];
                    Arrays.fill(arr, Double.MAX_VALUE);
                    return arr;
                });
                // Insertion into the ascending list: the first slot farther than d shifts
                // everything after it down one, dropping the last, and takes the new chunk.
                for (int i = 0; i < k; i++) {
                    if (d < disArr[i]) {
                        for (int j = k - 1; j > i; j--) {
                            disArr[j] = disArr[j - 1];
                            keys[j] = keys[j - 1];
                        }
                        disArr[i] = d;
                        keys[i] = chunk;
                        break;
                    }
                }
            });
        }

        // 濃いセルから順に、水の上でない最初の候補だけ試す
        List<Long> order = new ArrayList<>(cellCentre.keySet());
        order.sort(Comparator.comparingInt(cell -> -cellCount.get((long) cell)));
        for (long cell : order) {
            long[] candidates = topK.get(cell);
            if (candidates == null) {
                continue;
            }
            for (long key : candidates) {
                // A MIN_VALUE slot marks the end of the filled candidates.
                if (key == Long.MIN_VALUE) break;
                int chunkX = ChunkPos.m_45592_(key);
                int chunkZ = ChunkPos.m_45602_(key);
                // Offsets the site by floor((h-0.5)*12) blocks from the chunk centre, which lies
                // in -6..5, so the spot stays inside the chunk.
                int x = chunkX * 16 + 8 + (int) Math.floor((hash01(seed, key, 3) - 0.5) * 12.0);
                int z = chunkZ * 16 + 8 + (int) Math.floor((hash01(seed, key, 4) - 0.5) * 12.0);
                if (onWater(level, x, z)) {
                    continue;
                }
                // Only the first candidate not on water is considered. If it is too close to
                // another tree or site, or its cell is cooling down, the cell adds nothing this
                // scan because of the break below.
                if (!tooClose(level, data, x, z) && !stoppedAt(x, z, now)) {
                    addSite(level, x, z, Long.MIN_VALUE);
                }
                break;
            }
        }
    }

    /** (seed, key, salt) から [0,1) を決定的に */
    static double hash01(long seed, long key, int salt) {
        // Mixes seed, key and salt with multiply and xor-shift steps. Different salts give
        // independent values for one key.
        long h = seed * 0x9E3779B97F4A7C15L + key * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** 巨大樹の間隔半径: 座標ごとのハッシュで min〜max の半分の間 */
    public static double spacingRadius(long seed, int x, int z) {
        // Each tree or site claims a radius between half the min and half the max spacing, fixed
        // per coordinate. With min 60 and max 100 that is 30 to 50 blocks.
        FrontTable ft = DesignData.front();
        double min = ft.treeSpacingMinBlocks * 0.5;
        double max = ft.treeSpacingMaxBlocks * 0.5;
        return min + (max - min) * hash01(seed, ChunkPos.m_45589_(x, z), 7);
    }

    /** その地点のバイオームが海か川か。例外は陸扱い */
    static boolean onWater(ServerLevel level, int x, int z) {
        try {
            var chunks = level.m_7726_();
            // Samples the generator's biome source at quart resolution (block >> 2) at a fixed
            // quart height of 16, so it reflects generated biomes rather than the live chunk.
            var biome = chunks.m_8481_().m_62218_().m_203407_(x >> 2, 16, z >> 2, chunks.m_214994_().m_224579_());
            return biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207605_);
        } catch (RuntimeException bad) {
            return false;
        }
    }

    /** 巨大樹の原点・既存サイトのどれかと間隔半径の和より近いか */
    public boolean tooClose(ServerLevel level, PhaseData data, int x, int z) {
        long seed = level.m_7328_();
        // Two spots clash when closer than the sum of their own spacing radii. The test is strict,
        // so exactly touching is allowed. Dead origins count too, so a new site never sits on a
        // rebuild spot.
        double radius = spacingRadius(seed, x, z);
        for (long seedKey : data.giantTreeOriginSnapshot()) {
            int sx = (int) (seedKey >> 32);
            int sz = (int) seedKey;
            double other = radius + spacingRadius(seed, sx, sz);
            double dx = sx - x;
            double dz = sz - z;
            if (dx * dx + dz * dz < other * other) {
                return true;
            }
        }
        for (Site site : this.sites) {
            double other = radius + spacingRadius(seed, site.x, site.z);
            double dx = site.x - x;
            double dz = site.z - z;
            if (dx * dx + dz * dz < other * other) {
                return true;
            }
        }
        return false;
    }

    private boolean stoppedAt(int x, int z, long now) {
        long cell = cellKey(x, z);
        // A cell stays blocked until game time passes the stored tick.
        return this.stopped.containsKey(cell) && this.stopped.get(cell) > now;
    }

    private static long cellKey(int x, int z) {
        // Uses the same cell grid as findSites, but from block coordinates. For example,
        // treeCellChunks 8 gives 128-block cells, and x = -1 falls in cell -1.
        int cell = DesignData.front().treeCellChunks * 16;
        return ChunkPos.m_45589_(Math.floorDiv(x, cell), Math.floorDiv(z, cell));
    }

    // =============================================================== サイト

    /** 死んだ巨大樹の原点キーに対する建て直しサイト */
    @Nullable
    Site siteFor(long rebuildOf) {
        // Linear search; the origin key identifies the rebuild, and new sites never match because
        // they hold MIN_VALUE.
        for (Site site : this.sites) {
            if (site.rebuildOf == rebuildOf) {
                return site;
            }
        }
        return null;
    }

    public Site addSite(ServerLevel level, int x, int z, long rebuildOf) {
        // Every site starts owing the full treeCost, whether new or a rebuild.
        Site site = new Site(this.nextId++, x, z, rebuildOf, DesignData.front().treeCost);
        this.sites.add(site);
        started++;
        // Marks the data dirty so the new site is saved.
        m_77762_();
        ForestDirector.get(level).note(String.format(Locale.ROOT,
                rebuildOf != Long.MIN_VALUE ? "巨大樹を建て直す(%d, %d)。残り %.0f" : "巨大樹を建てる(%d, %d)。残り %.0f",
                x, z, site.remaining));
        return site;
    }

    // ---- 資金 ----

    public void tick(ServerLevel level) {
        tick(level, 1.0);
    }

    /** 経過秒つきの tick */
    public void tick(ServerLevel level, double dtSeconds) {
        VirtualHordes hordes = VirtualHordes.get(level.m_7654_());
        double nowDay = PhaseData.clockNow(level) / 24000.0;
        ForestDirector director = ForestDirector.get(level);
        FrontTable table = DesignData.front();
        // The allowance grows by the tree share of treasury income per elapsed second and is
        // capped at one tree's cost, so idle time never banks more than one tree.
        this.allowance = Math.min(table.treeCost,
                this.allowance + table.treeIncomeShare * ForestDirector.incomePerSecond(level) * dtSeconds);
        // Computed before the loop, so sites leaving FUNDING this tick do not hand their turn to
        // another front's site until the next tick.
        Set<Long> active = activeSites(level);
        // Iterates a copy because place can remove the site from the list.
        for (Site site : new ArrayList<>(this.sites)) {
            switch (site.state) {
                case FUNDING -> {
                    // 到着済み BUILD 群の Mob をサイトへ注ぐ
                    useArrived(level, hordes, site);
                    // Non-active sites still consume arrived builders. They skip treasury money,
                    // but they may still finish if builders alone paid them off.
                    if (!active.contains(site.id) && site.remaining > 1e-6) {
                        continue;
                    }
                    // Pays the smallest of what is owed, the allowance and the treasury balance.
                    // For example, owing 500 with an allowance of 200 and 300 available pays 200.
                    // Nothing changes unless tryPay succeeds.
                    double want = Math.min(site.remaining, Math.min(this.allowance, director.available(level)));
                    if (want > 0.0 && director.tryPay(level, want)) {
                        site.remaining -= want;
                        this.allowance -= want;
                    }
                    // The 1e-6 tolerance absorbs floating-point leftovers. A negative remaining
                    // from overshooting builders also completes here.
                    if (site.remaining <= 1e-6) {
                        site.state = State.GROWING;
                        site.growStartDay = nowDay;
                        // Finished sites send their BUILD swarms back to defence; unfinished ones
                        // top up the builders en route.
                        releaseBuilders(level, hordes, site);
                        builtByBudget++;
                    } else {
                        callBuilders(level, hordes, site);
                    }
                }
                case GROWING -> {
                    // Keeps a HiveNode at the site every tick, so a despawned or unloaded node is
                    // replaced while loaded.
                    ensureGrowingNode(level, site);
                    // Elapsed time is in days of the phase clock (24000 ticks each).
                    if (nowDay - site.growStartDay >= DesignData.front().treeGrowDays) {
                        site.state = State.READY;
                    }
                }
                case READY -> {
                    // Waits until the site's column at y 64 is loaded before placing.
                    if (level.m_143340_(new BlockPos(site.x, 64, site.z))) {
                        place(level, site);
                    }
                }
            }
        }
        // Marks dirty every pass because remaining, allowance and state may have changed.
        m_77762_();
    }

    /** 向かっている BUILD 群で足りない分だけ、最寄りフロントから群を引き抜いて差し向ける */
    void callBuilders(ServerLevel level, VirtualHordes hordes, Site site) {
        // Counts the value already heading here, so builders are not over-called for the same
        // debt.
        double onTheWay = 0.0;
        for (VirtualHordes.Swarm swarm : hordes.swarms()) {
            if (swarm.purpose() == UnitPurpose.BUILD && site.group().equals(swarm.hunt())) {
                onTheWay += value(swarm);
            }
        }
        double missing = site.remaining - onTheWay;
        if (missing <= 0.0) {
            return;
        }
        Fronts frontIndex = Fronts.get(level.m_7654_());
        Long2IntOpenHashMap real = FrontDirector.realByUnit(level);
        Fronts.Front front = frontIndex.nearest(site.x, site.z, -1);
        if (front == null) {
            return;
        }
        int raidable = FrontRaids.raidable(hordes, front, real);
        if (raidable <= 0) {
            return;
        }
        // Heads wanted are the missing value over the front's average price per head, rounded up
        // and capped by what the front can spare. For example, 95 missing at 20 per head asks for
        // 5.
        if (pullBuilders(level, hordes, front, real,
                Math.min(raidable, (int) Math.ceil(missing / Math.max(1.0, averagePrice(hordes, front)))),
                DesignData.front().unitMax(DirectorGates.phase(level)), site) > 0) {
            m_77762_();
        }
    }

    /** フロントの群の 1 体あたりの値。群が無ければ largeRaid の既定値 */
    private static double averagePrice(VirtualHordes hordes, Fronts.Front front) {
        double sum = 0.0;
        int heads = 0;
        // Skips swarms whose own front field differs from the front asked about.
        for (VirtualHordes.Swarm swarm : hordes.ofFront(front.id)) {
            if (swarm.front() != front.id) {
                continue;
            }
            sum += value(swarm);
            heads += swarm.size();
        }
        // Falls back to the stage-zero large-raid cost when the front has no heads.
        return heads > 0 ? sum / heads : DesignData.director().largeRaid.costStageZero;
    }

    static double value(VirtualHordes.Swarm swarm) {
        double sum = 0.0;
        for (Map.Entry<ResourceLocation, Integer> entry : swarm.counts().entrySet()) {
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(entry.getKey());
            // Sums each mob type's unit price times its head count.
            sum += ForestUpkeep.unitPrice(type, FrontDirector.isG1(type)) * entry.getValue();
        }
        return sum;
    }

    /**
     * EXPAND 群を先に、近い順に頭を抜いて BUILD 群へ移す。DEFEND 群は守りの下限を割らない分だけ。
     * 抜いた頭数を返す。
     */
    static int pullBuilders(ServerLevel level, VirtualHordes hordes, Fronts.Front front, Long2IntOpenHashMap real,
            int want, int unitMax, Site site) {
        FrontTable table = DesignData.front();
        int total = 0;
        int defending = 0;
        List<VirtualHordes.Swarm> donors = new ArrayList<>();
        for (VirtualHordes.Swarm swarm : hordes.ofFront(front.id)) {
            if (swarm.front() != front.id) {
                continue;
            }
            // Head totals include the live entities counted in real for that swarm, but only
            // virtual heads (size) can be taken.
            int heads = swarm.size() + real.get(swarm.id());
            total += heads;
            if (swarm.purpose() == UnitPurpose.DEFEND) {
                defending += heads;
            }
            if ((swarm.purpose() == UnitPurpose.DEFEND || swarm.purpose() == UnitPurpose.EXPAND) && swarm.size() > 0) {
                donors.add(swarm);
            }
        }
        // Defence must keep at least unitMin heads or the quiet-time defend share of all heads,
        // whichever is larger. For example, 40 heads at share 0.3 keeps ceil(12) = 12.
        int keep = Math.max(table.unitMin, (int) Math.ceil(table.defendShareQuiet * total));
        // EXPAND donors come first, then each group is ordered by squared distance to the site.
        donors.sort(Comparator.comparingInt((VirtualHordes.Swarm s) -> s.purpose() == UnitPurpose.EXPAND ? 0 : 1)
                .thenComparingDouble(s -> (s.x() - site.x) * (s.x() - site.x)
                        + (s.z() - site.z) * (s.z() - site.z)));
        long now = level.m_46467_();
        int taken = 0;
        VirtualHordes.Swarm unit = null;
        for (VirtualHordes.Swarm donor : donors) {
            if (taken >= want) {
                break;
            }
            int spare = donor.size();
            if (donor.purpose() == UnitPurpose.DEFEND) {
                // A DEFEND donor gives only what is above the keep floor. When defending is at or
                // below keep, spare is not positive and the donor is skipped.
                spare = Math.min(spare, defending - keep);
            }
            int left = Math.min(spare, want - taken);
            while (left > 0) {
                // Heads go into one BUILD unit at a time, spawned at the current donor's position
                // and aimed at the site. A new one opens when it reaches unitMax, and the open
                // unit carries over to later donors.
                if (unit == null || unit.size() >= unitMax) {
                    unit = hordes.newUnit(donor.x(), donor.y(), donor.z(), front.id, UnitPurpose.BUILD, now);
                    unit.setHunt(site.group());
                    unit.assign(UnitPurpose.BUILD, site.x + 0.5, site.z + 0.5, now);
                }
                int step = Math.min(left, unitMax - unit.size());
                // The drop in the donor's paid total from takeHeads is credited to the new unit,
                // so upkeep already paid travels with the heads.
                double paidBefore = donor.paid();
                LinkedHashMap<ResourceLocation, Integer> heads = donor.takeHeads(step);
                int moved = heads.values().stream().mapToInt(Integer::intValue).sum();
                // Stops on this donor if it yields nothing, which avoids an endless loop.
                if (moved <= 0) {
                    break;
                }
                for (Map.Entry<ResourceLocation, Integer> entry : heads.entrySet()) {
                    unit.addHeads(entry.getKey(), entry.getValue(), 0.0);
                }
                unit.paidAdd(paidBefore - donor.paid());
                if (donor.purpose() == UnitPurpose.DEFEND) {
                    defending -= moved;
                }
                left -= moved;
                taken += moved;
            }
        }
        // Marks the hordes changed once after all transfers.
        hordes.touch();
        return taken;
    }

    /** 到着した BUILD 群の頭を 1 体ずつ値に換えて残額から引く */
    void useArrived(ServerLevel level, VirtualHordes hordes, Site site) {
        // Iterates a copy of the swarm list while taking heads out of swarms.
        for (VirtualHordes.Swarm swarm : new ArrayList<>(hordes.swarms())) {
            if (swarm.purpose() != UnitPurpose.BUILD || !site.group().equals(swarm.hunt()) || !swarm.arrived()
                    || site.remaining <= 0.0) {
                continue;
            }
            // Takes one head at a time and subtracts its full price, so the last head can
            // overshoot below zero. Heads left after the debt is met stay in the swarm until
            // releaseBuilders.
            while (swarm.size() > 0 && site.remaining > 1e-6) {
                for (Map.Entry<ResourceLocation, Integer> entry : swarm.takeHeads(1).entrySet()) {
                    EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(entry.getKey());
                    double price = ForestUpkeep.unitPrice(type, FrontDirector.isG1(type));
                    site.remaining -= price;
                    usedValue += price;
                    usedHeads++;
                }
            }
            hordes.touch();
        }
    }

    /** サイトの BUILD 群をフロントの守りへ戻す */
    void releaseBuilders(ServerLevel level, VirtualHordes hordes, Site site) {
        Fronts frontIndex = Fronts.get(level.m_7654_());
        for (VirtualHordes.Swarm swarm : hordes.swarms()) {
            if (swarm.purpose() != UnitPurpose.BUILD || !site.group().equals(swarm.hunt())) {
                continue;
            }
            Fronts.Front front = frontIndex.byId(swarm.front());
            // Sends each swarm to a defence post of its front. If the front no longer exists, it
            // stays where it is and defends.
            double[] post = front != null ? FrontDirector.post(level, front, level.m_213780_())
                    : new double[] {swarm.x(), swarm.z()};
            // Clearing the hunt detaches the swarm from this site, so later value sums no longer
            // count it.
            swarm.setHunt(null);
            swarm.assign(UnitPurpose.DEFEND, post[0], post[1], level.m_46467_());
        }
        hordes.touch();
    }

    // ---- 育成 ----

    /** 地表が読み込まれていれば、育成用の HiveNode が居なければ置く */
    void ensureGrowingNode(ServerLevel level, Site site) {
        BlockPos pos = surface(level, site);
        // Needs a loaded surface; otherwise the node waits for a later tick.
        if (pos == null || !level.m_143340_(pos)) {
            return;
        }
        // A stored node that still resolves in this level means nothing needs doing. An id that no
        // longer resolves leads to a fresh node.
        if (site.node != null && level.m_8791_(site.node) != null) {
            return;
        }
        HiveNodeEntity node = ModEntities.HIVE_NODE.get().m_20615_(level);
        if (node == null) {
            return;
        }
        node.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Tags the node with the site id before adding it, so its death can be traced back to the
        // site.
        node.getPersistentData().m_128356_(SITE_KEY, site.id);
        if (level.m_7967_(node)) {
            // The id is kept only if the level accepted the entity.
            site.node = node.m_20148_();
        }
    }

    /** サイトの地表。建て直しは幹の原点から 10 ブロックずらす。チャンクが無ければ null */
    @Nullable
    static BlockPos surface(ServerLevel level, Site site) {
        // Rebuild anchors are the trunk origin, so the surface is sought 10 blocks east of it.
        int x = site.x + (site.rebuild() ? 10 : 0);
        // Returns null unless the chunk is already available, so no chunk is loaded or generated
        // here.
        if (level.m_7726_().m_7131_(x >> 4, site.z >> 4) == null) {
            return null;
        }
        return TreeCanopyGroundFinder.findSpawnSurface(level, x, site.z);
    }

    void place(ServerLevel level, Site site) {
        PhaseData data = PhaseData.get(level);
        // A test hook replaces placement entirely but still counts as placed below.
        if (placeForTests != null) {
            placeForTests.accept(site);
        } else if (site.rebuild()) {
            Entity node = site.node != null ? level.m_8791_(site.node) : null;
            if (node == null) {
                ensureGrowingNode(level, site);
                node = site.node != null ? level.m_8791_(site.node) : null;
            }
            if (node != null) {
                // Removing the tag means the revived tree's node can die later without stopping a
                // site that no longer exists. The node's position is then recorded as a hive node.
                node.getPersistentData().m_128473_(SITE_KEY);
                data.recordHiveNode(node.m_20183_());
            }
            data.reviveGiantTree(site.rebuildOf);
        } else {
            BlockPos pos = surface(level, site);
            if (pos == null) {
                return;
            }
            // For a new tree the growing node is discarded and removed from the hive-node records
            // before the sapling goes in.
            Entity node = site.node != null ? level.m_8791_(site.node) : null;
            if (node != null) {
                data.removeHiveNode(node.m_20183_());
                node.m_146870_();
                site.node = null;
            }
            BlockState state = ModBlocks.GIANT_OVERGROWN_SAPLING.get().m_49966_();
            level.m_7731_(pos, state, 3);
            if (state.m_60734_() instanceof SaplingBlock block) {
                // Grows the sapling from stage 1, which may build the tree at once or hand it to
                // the giant-tree planner.
                block.m_222000_(level, pos, state.m_61124_(SaplingBlock.f_55973_, 1), level.m_213780_());
            }
            // 苗木のままで生成も走っていなければ育たなかった
            boolean stillSapling = level.m_8055_(pos).m_60713_(state.m_60734_())
                    && !GiantTreePlanner.inFlightAt(level, pos);
            // Each failed attempt returns and is retried on the next tick while READY. The third
            // failure clears the sapling and drops the site, without a cooldown on its cell.
            if (stillSapling) {
                if (++site.failures < 3) {
                    return;
                }
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                this.sites.remove(site);
                m_77762_();
                ForestDirector.get(level).note(String.format(Locale.ROOT,
                        "巨大樹が育たなかった(%d, %d)。この所はやめる", site.x, site.z));
                return;
            }
        }
        // Success in either branch removes the site and logs it.
        placed++;
        this.sites.remove(site);
        m_77762_();
        ForestDirector.get(level).note(String.format(Locale.ROOT, "巨大樹を%s(%d, %d)",
                site.rebuild() ? "建て直した" : "建てた", site.x, site.z));
    }

    /** 育成中の HiveNode が倒されたらそのサイトを止める */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Only overworld HiveNodes carrying the site tag matter. Nodes whose tag was removed at
        // rebuild placement are ignored.
        if (entity instanceof HiveNodeEntity && entity.m_9236_() instanceof ServerLevel level
                && level.m_46472_() == Level.f_46428_) {
            if (!entity.getPersistentData().m_128441_(SITE_KEY)) {
                return;
            }
            FrontTrees trees = get(level.m_7654_());
            long siteId = entity.getPersistentData().m_128454_(SITE_KEY);
            // Iterates a copy because stop removes the site from the list.
            for (Site site : new ArrayList<>(trees.sites)) {
                if (site.id == siteId) {
                    trees.stop(level, site);
                }
            }
        }
    }

    public void stop(ServerLevel level, Site site) {
        this.sites.remove(site);
        // The site's cell is blocked for treeStopCooldownDays days of game ticks. For example, 2
        // days block it until now + 48000.
        this.stopped.put(cellKey(site.x, site.z),
                level.m_46467_() + (long) (DesignData.front().treeStopCooldownDays * 24000.0));
        // Builders still heading to the stopped site return to defence.
        releaseBuilders(level, VirtualHordes.get(level.m_7654_()), site);
        stoppedCount++;
        m_77762_();
        ForestDirector.get(level).note(String.format(Locale.ROOT,
                "育ち途中のハイヴノードが倒され、巨大樹が止まった(%d, %d)", site.x, site.z));
    }

    public static String describe(ServerLevel level) {
        FrontTrees trees = get(level.m_7654_());
        // The lifetime counters are static, so they are shared across saves and are not written by
        // save.
        StringBuilder builder = new StringBuilder(String.format(Locale.ROOT,
                "巨大樹: %s・建てる所 %d・これまで 始めた %d(建て直し %d)・予算で払い終えた %d・使った Mob %d 体(%.0f)・止められた %d・建てた %d",
                active(level) ? "入" : "切", trees.sites.size(), started, rebuilt, builtByBudget, usedHeads, usedValue,
                stoppedCount, placed));
        for (Site site : trees.sites) {
            builder.append(String.format(Locale.ROOT, " / #%d (%d, %d) %s 残り %.0f", site.id, site.x, site.z,
                    site.state.name(), site.remaining));
        }
        return builder.toString();
    }

    /**
     * Test hook; note that tick caps the allowance again at treeCost.
     */
    public void allowanceForTests(double allowance) {
        this.allowance = allowance;
    }

    public void readyForTests(Site site) {
        site.state = State.READY;
    }

    /**
     * Static counters are left as they are.
     */
    public void clearForTests() {
        this.sites.clear();
        this.allowance = 0.0;
        this.stopped.clear();
        m_77762_();
    }

    // =============================================================== 保存

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag siteList = new ListTag();
        for (Site site : this.sites) {
            CompoundTag siteTag = new CompoundTag();
            siteTag.m_128356_("Id", site.id);
            siteTag.m_128405_("X", site.x);
            siteTag.m_128405_("Z", site.z);
            siteTag.m_128356_("Of", site.rebuildOf);
            siteTag.m_128359_("State", site.state.name());
            siteTag.m_128347_("Left", site.remaining);
            // Writes NaN for sites that never started growing; load reads it back unchanged.
            siteTag.m_128347_("Grow", site.growStartDay);
            if (site.node != null) {
                siteTag.m_128362_("Node", site.node);
            }
            siteList.add(siteTag);
        }
        tag.m_128365_("Sites", siteList);
        ListTag stoppedList = new ListTag();
        for (Long2LongMap.Entry entry : this.stopped.long2LongEntrySet()) {
            CompoundTag stopTag = new CompoundTag();
            stopTag.m_128356_("K", entry.getLongKey());
            stopTag.m_128356_("U", entry.getLongValue());
            stoppedList.add(stopTag);
        }
        tag.m_128365_("Stopped", stoppedList);
        tag.m_128356_("NextId", this.nextId);
        tag.m_128347_("Allow", this.allowance);
        return tag;
    }

    public static FrontTrees load(CompoundTag tag) {
        FrontTrees trees = new FrontTrees();
        // Defaults to 1 when the tag is missing; raised below past every loaded site id.
        trees.nextId = Math.max(1L, tag.m_128454_("NextId"));
        trees.allowance = tag.m_128459_("Allow");
        // Type 10 is the compound tag type; entries of other types are not returned.
        for (Tag nbt : tag.m_128437_("Sites", 10)) {
            CompoundTag siteTag = (CompoundTag) nbt;
            Site site = new Site(siteTag.m_128454_("Id"), siteTag.m_128451_("X"), siteTag.m_128451_("Z"),
                    siteTag.m_128454_("Of"), siteTag.m_128459_("Left"));
            try {
                site.state = State.valueOf(siteTag.m_128461_("State"));
            } catch (IllegalArgumentException unknown) {
                site.state = State.FUNDING;
            }
            site.growStartDay = siteTag.m_128459_("Grow");
            // A missing node id leaves node null, so ensureGrowingNode spawns a new one while
            // GROWING.
            if (siteTag.m_128403_("Node")) {
                site.node = siteTag.m_128342_("Node");
            }
            trees.sites.add(site);
            trees.nextId = Math.max(trees.nextId, site.id + 1);
        }
        for (Tag nbt : tag.m_128437_("Stopped", 10)) {
            CompoundTag stopTag = (CompoundTag) nbt;
            // Cooldown entries are restored as stored, keyed by cell with the game tick they
            // expire at.
            trees.stopped.put(stopTag.m_128454_("K"), stopTag.m_128454_("U"));
        }
        return trees;
    }
}
