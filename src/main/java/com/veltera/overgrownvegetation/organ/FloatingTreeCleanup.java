/*
 * Finds floating clusters of this mod's wood and leaves around a centre point and clears them. run
 * scans the chunks in range for tree blocks inside a horizontal circle and splits them into leaves
 * and other wood. It flood-fills the wood with group to sort clusters into kept, edge and
 * deferred. It then uses leafReach and touches to decide which deferred wood and which leaves go.
 * The visited set, the group list and one MutableBlockPos are reused across floods within a run.
 * Why optionally records details of decided clusters, and Result returns the counts.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * 半径内で地面につながっていない木部・葉の一つながりの塊を掃除する。
 * 塊の一端でも半径の端・未読み込みのチャンクに触れたら残す。
 */
public final class FloatingTreeCleanup {

    /**
     * Per-seed cap on flood size; a cluster that grows past it stops support probing and is kept untouched,
     * so huge connected canopies are never removed.
     */
    private static final int MAX_CLUSTER = 200_000;

    private FloatingTreeCleanup() {
    }

    /**
     * Seven mod blocks count by identity. Any other state counts only when it is in
     * BlockTags.f_13106_ or passes isLeaf, and its registry id's m_135827_ part is
     * "overgrown_vegetation". Tagged blocks from other namespaces are therefore never tree parts.
     * States passing m_60795_ return false before any of this.
     */
    static boolean isTreePart(BlockState state) {
        if (state.m_60795_()) return false;
        var block = state.m_60734_();
        if (block == ModBlocks.OVERGROWN_WOOD.get()
                || block == ModBlocks.OVERGROWN_LEAVES.get()
                || block == ModBlocks.GIANT_OVERGROWN_LOG.get()
                || block == ModBlocks.GIANT_OVERGROWN_CAMBIUM.get()
                || block == ModBlocks.GIANT_CANOPY_LEAVES.get()
                || block == ModBlocks.ROOT_ARCH_LOG.get()
                || block == ModBlocks.OVERGROWN_LOG.get()) return true;
        // それ以外でも、このmodの原木タグ・葉のブロックなら木の一部
        return (state.m_204336_(BlockTags.f_13106_) || isLeaf(state))
                && "overgrown_vegetation".equals(
                BuiltInRegistries.f_256975_.m_7981_(block).m_135827_());
    }

    /**
     * Block tag under the mod's own id, checked in isLeaf alongside BlockTags.f_13035_.
     */
    private static final TagKey<Block> MOD_LEAVES =
            TagKey.m_203882_(Registries.f_256747_, OvergrownVegetation.id("overgrown_leaves"));

    /** 葉扱い（葉タグ・modの葉タグ・modの葉ブロック）。 */
    static boolean isLeaf(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_) || state.m_204336_(MOD_LEAVES)
                || state.m_60713_(ModBlocks.OVERGROWN_LEAVES.get()) || state.m_60713_(ModBlocks.GIANT_CANOPY_LEAVES.get());
    }

    /**
     * A neighbour can only support a cluster if it fails m_60795_, passes m_280555_ and is not a
     * tree part. After that, either m_60838_ at that position or a namespace other than this mod's
     * is enough. A non-tree block from this mod that fails m_60838_ therefore holds nothing up.
     */
    static boolean supports(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_() || !state.m_280555_() || isTreePart(state)) return false;
        if (state.m_60838_(level, pos)) return true;
        // 全面の当たり判定がなくても、このmod以外のブロックなら支えとみなす
        var key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return !"overgrown_vegetation".equals(key.m_135827_());
    }

    /**
     * Short form: only clusters near a structure are candidates, and no statistics are gathered.
     */
    public static Result run(ServerLevel level, BlockPos center, int radius, boolean dryRun) {
        return run(level, center, radius, dryRun, false, null);
    }

    /**
     * @param everywhere 構造物の近くでない塊も消す対象にする
     */
    public static Result run(ServerLevel level, BlockPos center, int radius, boolean dryRun, boolean everywhere,
                             @Nullable Why why) {
        // Chunk range covering the square around the circle. For centre x 100 and radius 40 it
        // runs from 60>>4=3 to 140>>4=8. The arithmetic shift keeps negative coordinates in the
        // right chunk: -1>>4 is -1.
        int cx0 = (center.m_123341_() - radius) >> 4, cx1 = (center.m_123341_() + radius) >> 4;
        int cz0 = (center.m_123343_() - radius) >> 4, cz1 = (center.m_123343_() + radius) >> 4;
        LongOpenHashSet wood = new LongOpenHashSet();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // When m_7131_ returns null the chunk is skipped, so its blocks are never scanned;
                // clusters reaching into it get flagged atEdge later by group.
                var chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                var sections = chunk.m_7103_();
                for (int si = 0; si < sections.length; si++) {
                    var section = sections[si];
                    if (section == null || section.m_188008_()) continue;
                    // Sections that fail the m_63002_ test with isTreePart are skipped before the
                    // 4096-cell loop.
                    if (!section.m_63002_(FloatingTreeCleanup::isTreePart)) continue;
                    // m_151568_ maps the array index to a section Y, and shifting by 4 gives the
                    // block Y of that section's bottom layer.
                    int baseY = level.m_151568_(si) << 4;
                    for (int ly = 0; ly < 16; ly++) {
                        for (int dz = 0; dz < 16; dz++) {
                            for (int dx = 0; dx < 16; dx++) {
                                int x = (cx << 4) + dx, z = (cz << 4) + dz;
                                double ddx = x - center.m_123341_(), ddz = z - center.m_123343_();
                                // The circle is tested in X and Z only, so height is unlimited.
                                // With radius 40, a column at offset (30, 30) gives 1800 > 1600
                                // and is left out.
                                if (ddx * ddx + ddz * ddz > (double) radius * radius) continue;
                                if (isTreePart(section.m_62982_(dx, ly, dz)))
                                    wood.add(BlockPos.m_121882_(x, baseY + ly, z));
                            }
                        }
                    }
                }
            }
        }
        // 葉と、葉以外の木部に分ける
        LongOpenHashSet leafSet = new LongOpenHashSet();
        LongOpenHashSet floaters = new LongOpenHashSet();
        for (long packed : wood) {
            // State is re-read from the level to split leaves from the rest; floaters then holds
            // every non-leaf wood position, whether supported or not.
            if (isLeaf(level.m_8055_(mp.m_122188_(packed)))) leafSet.add(packed);
            else floaters.add(packed);
        }
        int scanned = wood.size();
        int clusters = 0, blocks = 0, kept = 0, edged = 0;
        LongOpenHashSet removals = new LongOpenHashSet();
        LongOpenHashSet survivors = new LongOpenHashSet();
        LongOpenHashSet woodFloaters = new LongOpenHashSet(); // 消す木部
        LongOpenHashSet visited = new LongOpenHashSet();
        LongArrayList group = new LongArrayList();
        // 支えがなく消す対象になりうる木部の塊（葉の判定まで保留）
        List<long[]> deferredWood = new ArrayList<>();
        // A snapshot array is iterated, and visited ensures each cluster floods once, from its
        // first unseen cell. The order of checks decides the counter: support or size wins over
        // edge, and edge wins over the structure test.
        for (long seed : floaters.toLongArray()) {
            if (visited.contains(seed)) continue;
            var flags = group(level, floaters, seed, visited, group, center, radius, true, mp);
            if (flags.tooBig || flags.supported) {
                survivors.addAll(group);
                kept++;
            } else if (flags.atEdge) {
                survivors.addAll(group);
                edged++;
            } else if (!everywhere && !nearStructure(level, group)) {
                survivors.addAll(group);
                kept++;
            } else {
                // Copied out because the next group call clears the shared list.
                deferredWood.add(group.toLongArray());
            }
        }
        // 残す木部から葉伝いに6マス以内の葉
        LongOpenHashSet sturdyReach = leafReach(leafSet, survivors, 6);
        boolean grew = false;
        // 保留塊：残す木の葉に触れれば残し、触れなければ消す
        for (long[] pack : deferredWood) {
            var pkg = LongArrayList.wrap(pack);
            // A deferred cluster with any cell face-adjacent to a leaf in sturdyReach is kept even
            // though nothing supports it.
            if (touches(pkg, sturdyReach)) {
                survivors.addAll(pkg);
                kept++;
                grew = true;
                if (why != null) why.add(level, "木部(支えのある木の葉に触れる・残す)", pkg, false);
            } else {
                woodFloaters.addAll(pkg);
                removals.addAll(pkg);
                clusters++;
                if (why != null) why.add(level, "木部(どこにもつながらない)", pkg, false);
            }
        }
        // Recomputed only when deferred clusters were kept, so their leaves also shield nearby
        // leaves in the two leaf passes below.
        if (grew) sturdyReach = leafReach(leafSet, survivors, 6);
        // 消す木部から6マス以内の葉のうち、残す木の葉の範囲にないものも消す
        for (long packed : leafReach(leafSet, woodFloaters, 6)) {
            if (!sturdyReach.contains(packed)) removals.add(packed);
        }
        // どの木部からも葉伝いに6マス以内に届かない葉
        LongOpenHashSet woodReach = leafReach(leafSet, floaters, 6);
        LongOpenHashSet lonelyLeaves = new LongOpenHashSet();
        for (long packed : leafSet) {
            if (!woodReach.contains(packed)) lonelyLeaves.add(packed);
        }
        // 孤立した葉の塊：残す木の葉に触れていなければ消す
        visited.clear();
        for (long seed : lonelyLeaves.toLongArray()) {
            if (visited.contains(seed)) continue;
            // Leaf clusters join only through face neighbours, since diagonal is false.
            var flags = group(level, lonelyLeaves, seed, visited, group, center, radius, false, mp);
            // Supported, oversized or edge leaf clusters are skipped without adding to kept or
            // edged.
            if (flags.tooBig || flags.supported || flags.atEdge) continue;
            if (!everywhere && !nearStructure(level, group)) continue;
            if (!touches(group, sturdyReach)) {
                removals.addAll(group);
                if (why != null) why.add(level, "葉(離れた塊)", group, true);
                clusters++;
            } else if (why != null) {
                why.add(level, "葉(樹冠の縁・残す)", group, true);
            }
        }
        // In a dry run nothing is written, but the counts and Why data are still produced. Each
        // removal places Blocks.f_50016_'s default state with flags 3.
        if (!dryRun) for (long packed : removals) {
            level.m_7731_(mp.m_122188_(packed), Blocks.f_50016_.m_49966_(), 3);
        }
        // Combines removed wood cells, leaves near removed wood and removed lonely leaf clusters,
        // with each position counted once by the set.
        blocks = removals.size();
        OvergrownVegetation.LOGGER.info(
                "FloatingTreeCleanup at {} r={}{}: 浮いた木 {} 塊・{} ブロック(木 {}・残した {}・端 {})",
                center, radius, dryRun ? "(数えただけ)" : "", clusters, blocks, scanned, kept, edged);
        return new Result(clusters, blocks, scanned, kept, edged);
    }

    /** 塊のどこかが leaves の一つに面で接するか。 */
    private static boolean touches(LongArrayList cells, LongOpenHashSet leaves) {
        for (int i = 0; i < cells.size(); i++) {
            long packed = cells.getLong(i);
            for (var dir : Direction.values()) {
                if (leaves.contains(BlockPos.m_121915_(packed, dir))) return true;
            }
        }
        return false;
    }

    /**
     * 判定した塊の内訳（種別ごとの数・ブロック組成・高さ帯・大きさ順の見本）。
     */
    public static final class Why {
        /**
         * Per kind: [cluster count, block count], in first-seen order.
         */
        public final Map<String, int[]> kinds = new LinkedHashMap<>();
        /**
         * Block path name counts summed over every recorded cluster.
         */
        public final Map<String, Integer> blocks = new HashMap<>();
        /** 種別ごとのブロック組成。 */
        public final Map<String, Map<String, Integer>> kindBlocks = new LinkedHashMap<>();
        /** 「どこにもつながらない」木部の塊に面で接する、葉以外のブロック。 */
        public final Map<String, Integer> touching = new HashMap<>();
        /** 器官ブロックから2マス以内にあった「どこにもつながらない」木部の塊の数。 */
        public int nearOrgan;
        public final int[] inBox = new int[2]; // [塊数, ブロック数]
        public final int[] height = new int[3]; // [≤8浮, ≤24浮, 高所]
        public final List<String> samples = new ArrayList<>();
        private final List<long[]> sizes = new ArrayList<>(); // [size, sampleIndex]

        /**
         * Records one decided cluster: kind totals, block mix by registry path, and, for
         * unconnected wood, organ proximity and the touching blocks. It then measures the drop
         * below the cluster and checks its bounding box against structures. Finally it stores a
         * sample line. cells must be non-empty, since the centroid divides by its size.
         */
        void add(ServerLevel level, String kind, LongArrayList cells, boolean leafCluster) {
            var k = kinds.computeIfAbsent(kind, x -> new int[2]);
            k[0]++;
            k[1] += cells.size();
            long sx = 0, sy = 0, sz = 0;
            int lo = Integer.MAX_VALUE, loY = Integer.MAX_VALUE, loZ = Integer.MAX_VALUE;
            int hi = Integer.MIN_VALUE, hiY = Integer.MIN_VALUE, hiZ = Integer.MIN_VALUE;
            var mix = new HashMap<String, Integer>();
            var mp = new BlockPos.MutableBlockPos();
            for (int i = 0; i < cells.size(); i++) {
                long packed = cells.getLong(i);
                int x = BlockPos.m_121983_(packed), y = BlockPos.m_122008_(packed), z = BlockPos.m_122015_(packed);
                sx += x;
                sy += y;
                sz += z;
                lo = Math.min(lo, x);
                loY = Math.min(loY, y);
                loZ = Math.min(loZ, z);
                hi = Math.max(hi, x);
                hiY = Math.max(hiY, y);
                hiZ = Math.max(hiZ, z);
                String name = BuiltInRegistries.f_256975_
                        .m_7981_(level.m_8055_(mp.m_122188_(packed)).m_60734_()).m_135815_();
                mix.merge(name, 1, Integer::sum);
                blocks.merge(name, 1, Integer::sum);
                kindBlocks.computeIfAbsent(kind, x2 -> new HashMap<>()).merge(name, 1, Integer::sum);
            }
            if (!leafCluster && kind.startsWith("木部(どこ")) {
                // 間引いた点の2マス以内に器官ブロックがあるか
                boolean near = false;
                // Samples about 32 evenly spaced cells, each against a 5x5x5 cube. The step is
                // size/32 but at least 1, so a 100-cell cluster steps by 3 and checks 34 cells.
                for (int i = 0; i < cells.size() && !near; i += Math.max(1, cells.size() / 32)) {
                    long p = cells.getLong(i);
                    for (int dx = -2; dx <= 2 && !near; dx++)
                        for (int dy = -2; dy <= 2 && !near; dy++)
                            for (int dz = -2; dz <= 2 && !near; dz++) {
                                var b = level.m_8055_(mp.m_122178_(
                                        BlockPos.m_121983_(p) + dx, BlockPos.m_122008_(p) + dy, BlockPos.m_122015_(p) + dz)).m_60734_();
                                if (b instanceof OrganTissueBlock
                                        || b instanceof OrganCoreBlock
                                        || b instanceof OrganVeinBlock)
                                    near = true;
                            }
                }
                if (near) nearOrgan++;
                // The cluster's own cells, so neighbours inside the cluster are not counted as
                // touching.
                var cellSet = new HashSet<Long>();
                for (int i = 0; i < cells.size(); i++) cellSet.add(cells.getLong(i));
                for (int i = 0; i < cells.size(); i++) {
                    long packed = cells.getLong(i);
                    for (var dir : Direction.values()) {
                        long n = BlockPos.m_121915_(packed, dir);
                        if (cellSet.contains(n)) continue;
                        var bs = level.m_8055_(mp.m_122188_(n));
                        if (bs.m_60795_() || isLeaf(bs)) continue;
                        touching.merge(BuiltInRegistries.f_256975_.m_7981_(
                                bs.m_60734_()).toString(), 1, Integer::sum);
                    }
                }
            }
            int n = cells.size();
            // Integer centroid, truncated toward zero. Long sums keep large clusters from
            // overflowing.
            int cx = (int) (sx / n), cy = (int) (sy / n), cz = (int) (sz / n);
            // 重心の列で、塊の最下段より下にある地面を探す
            int ground = loY;
            // Walks down the centroid column from just below the lowest cell. It stops at the
            // first state that fails m_60795_, is not a tree part and passes m_280555_. Without a
            // hit, ground ends one above m_141937_.
            for (int gy = loY - 1; gy > level.m_141937_(); gy--) {
                var bs = level.m_8055_(mp.m_122178_(cx, gy, cz));
                if (!bs.m_60795_() && !isTreePart(bs) && bs.m_280555_()) {
                    ground = gy;
                    break;
                }
                ground = gy;
            }
            // Example: lowest cell at y 70 and ground at y 60 gives 9, landing in the middle band.
            // Ground at y 69 gives 0. The column may lie under a different cell than the lowest
            // one.
            int depth = loY - ground - 1; // 塊最下段の下の空きマス数
            height[depth <= 8 ? 0 : depth <= 24 ? 1 : 2]++;
            // Structure test on the cluster's axis-aligned box built from the minimum and maximum
            // coordinates.
            boolean inStructure = !StructureFusion
                    .near(level, new BoundingBox(
                            lo, loY, loZ, hi, hiY, hiZ)).hits().isEmpty();
            if (inStructure) {
                inBox[0]++;
                inBox[1] += n;
            }
            // The two commonest block names with their counts, such as "a×40,b×3", joined by
            // commas.
            String mixTag = mix.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                    .limit(2).map(e -> e.getKey() + "×" + e.getValue())
                    .reduce((a, b) -> a + "," + b).orElse("");
            // sizes pairs each cluster size with its index in samples, so biggest can sort without
            // reordering samples.
            sizes.add(new long[]{n, samples.size()});
            samples.add(String.format(Locale.ROOT,
                    "%s %d 個 (%d,%d,%d) 下の地面まで %d%s %s",
                    kind, n, cx, cy, cz, depth, inStructure ? " 箱の中" : "", mixTag));
        }

        /** 大きい順に n 件の見本（種別＋大きさ＋場所＋ブロック上位2つ）。 */
        public List<String> biggest(int n) {
            // Descending by size. Stream sorting is stable on this ordered list, so ties keep
            // insertion order.
            return sizes.stream().sorted((a, b) -> Long.compare(b[0], a[0])).limit(n)
                    .map(x -> samples.get((int) x[1])).toList();
        }
    }

    /**
     * Flags from one flood: support found, edge or missing chunk reached, or size past
     * MAX_CLUSTER.
     */
    private static final class Group {
        boolean supported, atEdge, tooBig;
    }


    /**
     * Breadth-first flood over target from seed that fills group and marks visited. Cells join
     * through all 26 neighbours when diagonal is true, otherwise through 6. Face neighbours
     * outside target are probed for support until one is found or the cluster is too big. The
     * caller's visited set lets later seeds skip flooded cells.
     */
    private static Group group(ServerLevel level, LongOpenHashSet target, long seed, LongOpenHashSet visited,
                               LongArrayList group, BlockPos center, int radius, boolean diagonal, BlockPos.MutableBlockPos mp) {
        var out = new Group();
        group.clear();
        group.add(seed);
        visited.add(seed);
        // The group list doubles as the BFS queue. Past MAX_CLUSTER the flood still collects the
        // whole cluster, but stops probing neighbours for support.
        for (int gi = 0; gi < group.size(); gi++) {
            if (group.size() > MAX_CLUSTER) {
                out.tooBig = true;
            }
            long packed = group.getLong(gi);
            int x = BlockPos.m_121983_(packed), y = BlockPos.m_122008_(packed), z = BlockPos.m_122015_(packed);
            double rdx = x - center.m_123341_(), rdz = z - center.m_123343_();
            // A cell counts as edge when it lies beyond radius-1. With radius 40 that means beyond
            // 39, so the outer scanned ring marks its cluster.
            if (rdx * rdx + rdz * rdz > (double) (radius - 1) * (radius - 1)) out.atEdge = true;
            for (int ddx = -1; ddx <= 1; ddx++) {
                for (int ddy = -1; ddy <= 1; ddy++) {
                    for (int ddz = -1; ddz <= 1; ddz++) {
                        int dist = Math.abs(ddx) + Math.abs(ddy) + Math.abs(ddz);
                        // 斜めの隣は diagonal のときだけ辿る
                        if (dist == 0 || (!diagonal && dist > 1)) continue;
                        long np = BlockPos.m_121882_(x + ddx, y + ddy, z + ddz);
                        if (target.contains(np)) {
                            if (visited.add(np)) group.add(np);
                            continue;
                        }
                        // 面で接する隣だけを支えとして調べる
                        if (dist <= 1 && !out.supported && !out.tooBig) {
                            // Since + binds tighter than >>, this is (x+ddx)>>4. A missing chunk
                            // marks the edge and is not probed for support.
                            if (level.m_7726_().m_7131_(x + ddx >> 4, z + ddz >> 4) == null) {
                                out.atEdge = true;
                                continue;
                            }
                            mp.m_122178_(x + ddx, y + ddy, z + ddz);
                            var ns = level.m_8055_(mp);
                            // 同じ塊の一員は支えにならない
                            if (!target.contains(np) && !isTreePart(ns) && supports(level, mp, ns)) out.supported = true;
                        }
                    }
                }
            }
        }
        return out;
    }

    /** 塊から間引いた点のどれかが構造物から16マス以内か。 */
    private static boolean nearStructure(ServerLevel level, LongArrayList group) {
        // Checks about eight evenly spaced cells in X and Z only. A 20-cell group steps by 2 and
        // checks 10.
        for (int i = 0; i < group.size(); i += Math.max(1, group.size() / 8)) {
            long packed = group.getLong(i);
            if (StructureFusion.anyNear(
                    level, BlockPos.m_121983_(packed), BlockPos.m_122015_(packed), 16.0))
                return true;
        }
        return false;
    }

    /** sources の隣から葉伝いに steps マスまで到達した葉の集合。 */
    private static LongOpenHashSet leafReach(LongOpenHashSet leaves, LongOpenHashSet sources, int steps) {
        // The first round takes leaves face-adjacent to sources. Each later round moves one face
        // step through leaves, for steps-1 rounds, and reach.add stops revisits. Sources touching
        // no leaf give an empty set.
        LongOpenHashSet reach = new LongOpenHashSet();
        var frontier = new LongArrayList();
        for (long packed : sources) {
            for (var dir : Direction.values()) {
                long n = BlockPos.m_121915_(packed, dir);
                if (leaves.contains(n) && reach.add(n)) frontier.add(n);
            }
        }
        for (int d = 1; d < steps && !frontier.isEmpty(); d++) {
            var next = new LongArrayList();
            for (int i = 0; i < frontier.size(); i++) {
                long packed = frontier.getLong(i);
                for (var dir : Direction.values()) {
                    long n = BlockPos.m_121915_(packed, dir);
                    if (leaves.contains(n) && reach.add(n)) next.add(n);
                }
            }
            frontier = next;
        }
        return reach;
    }

    /**
     * edge counts wood clusters kept for reaching the edge. kept counts wood clusters kept for
     * support, size, distance from structures or touching kept leaves.
     */
    public record Result(int clusters, int blocks, int scanned, int kept, int edge) {
    }
}
