/*
 * Draws distant giant trees as coarse voxel silhouettes beyond the fog, using state that tick
 * builds over many frames and render reads each frame. A few chunks per tick are checked for
 * giant-wood sections. Touching sections are grouped into trees, and one tree at a time is copied
 * into per-section voxel arrays, with buried wood and low leaves removed. A finished scan is
 * meshed on a background executor, and the result is uploaded to that tree's vertex buffer. All
 * fields are static and shared by tick and render; switching off fog quality or changing the level
 * clears them all.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongComparator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * 遠くの巨大樹を粗いボクセルのシルエットとしてフォグの向こうに描く。
 * 周りのチャンクから木の区画を集めて木ごとにまとめ、走査してメッシュを作り、VBO で描画する。
 */
final class GiantSilhouettes {
    /**
     * Static holder only; nothing creates instances.
     */
    private GiantSilhouettes() {
    }

    /** 1 ティックに調べるチャンク数。 */
    private static final int CHUNKS_PER_TICK = 6;

    /** 1 ティックに進める走査の段数。 */
    private static final int SECTIONS_PER_TICK = 8;

    /** 1 段で測る列の数。 */
    private static final int COLUMNS_PER_STEP = 64;

    /** 周りの地面の高さのうち、水面とみなす下からの割合。 */
    private static final double RIM_LOW = 0.2;

    /** 同じ木を再走査するまでのティック数。 */
    private static final int RESCAN_TICKS = 1200;

    /** モデルビュー行列に掛ける縮尺。 */
    private static final float PULL = 0.995F;

    // ====== ボクセルの種類 ======
    private static final byte EMPTY = 0;
    /**
     * These values double as mask kinds in Mesher.greedy, where 0 means no face, 1 a wood face and
     * 2 a leaf face, so kind == LEAF there selects the leaf colour.
     */
    private static final byte WOOD = 1;
    private static final byte LEAF = 2;
    /** 旧来の葉ブロック。走査の最後に葉か空に置き換える。 */
    private static final byte LEGACY_LEAF = 3;

    /**
     * Compared by identity each tick and in render; render draws nothing while the current level
     * is not this one.
     */
    private static ClientLevel trackedLevel;
    /**
     * Packed section keys whose section held at least one giant-wood block when last inspected;
     * inspectChunk adds and removes keys, sweep prunes distant ones, recluster reads them.
     */
    private static final LongOpenHashSet WOOD_SECTIONS = new LongOpenHashSet();
    /**
     * Each tree owns its vertex buffer, so a tree must be disposed before it is dropped from this
     * list.
     */
    private static final List<Tree> TREES = new ArrayList<>();
    /**
     * Never reset except by clear; taken with floorMod against the current area, so the sweep
     * keeps cycling when view distance changes and stays in range even after the counter overflows
     * to negative.
     */
    private static int sweepIndex;
    /**
     * Ticks until the next pruning pass; it starts at 0, so the first sweep prunes at once.
     */
    private static int forgetIn;
    /**
     * Set whenever WOOD_SECTIONS changes, and cleared only when recluster runs or clear empties
     * everything.
     */
    private static boolean dirty;
    /**
     * Counts down only while dirty is set; it starts at 0, so the first change reclusters on the
     * same tick.
     */
    private static int clusterIn;
    /**
     * Advances only while fog quality is on, and drives rescan timing and the log cadence.
     */
    private static long ticks;
    /**
     * Cached material colours, with -1 meaning not yet computed; a computed colour has only 24
     * bits set, so it can never equal -1.
     */
    private static int woodColor = -1;
    private static int leafColor = -1;

    /**
     * One clustered tree, tracking its sections, its scan in progress, its pending mesh and its
     * uploaded buffer.
     */
    private static final class Tree {
        /** この木に属する区画。 */
        LongOpenHashSet sections;
        /** 進行中の走査。 */
        Scan scan;
        /**
         * True for a new tree and after recluster sees a large change; scanStep clears it when a
         * scan finishes.
         */
        boolean needsScan = true;
        /**
         * Value of ticks when the last scan finished; scanStep starts another scan once
         * RESCAN_TICKS have passed.
         */
        long scannedAt;
        /** 最後にメッシュを作ったときのボクセルの署名。 */
        long builtSignature = Long.MIN_VALUE;
        /**
         * While non-null, scanStep will not start a new scan of this tree; uploadFinished or
         * dispose sets it back to null.
         */
        CompletableFuture<Mesh> pending;
        VertexBuffer vbo;
        /** メッシュの原点(ブロック座標)。 */
        int originX;
        int originY;
        int originZ;
        /**
         * Quad count of the uploaded buffer, used only by the dev log.
         */
        int quads;
        /** 地中として取り除いたボクセル数。 */
        int buried;

        /**
         * Keeps the given set itself; recluster always passes a set it has just built for this
         * tree.
         */
        Tree(LongOpenHashSet sections) {
            this.sections = sections;
        }

        /**
         * Dropping the future does not stop a build already running; its result is simply never
         * uploaded.
         */
        void dispose() {
            if (vbo != null) {
                vbo.close();
                vbo = null;
            }
            pending = null;
        }
    }

    /**
     * The steps run in a fixed order each tick: sweep feeds WOOD_SECTIONS, recluster rebuilds
     * TREES from it, scanStep advances one tree, and uploadFinished turns finished meshes into
     * buffers.
     */
    static void tick(ClientLevel level, LocalPlayer player) {
        // With fog quality off, everything is dropped so no buffers stay allocated while nothing
        // draws.
        if (!VisualQuality.fog()) {
            clear();
            return;
        }
        // ワールドが変わったら作り直す。
        if (level != trackedLevel) {
            clear();
            trackedLevel = level;
        }
        ticks++;
        sweep(level, player);
        // The && short-circuits, so clusterIn only counts down on ticks when something changed;
        // after one recluster, further changes wait 20 such ticks before the next.
        if (dirty && --clusterIn <= 0) {
            recluster();
            dirty = false;
            clusterIn = 20;
        }
        // Runs after recluster so it works on the current TREES list.
        scanStep(level);
        uploadFinished();
        // Every 100 ticks, and only when the system property is set, logs each tree's section
        // count, quads, buried voxels, origin and stage.
        if (DEV_LOG && ticks % 100L == 0L && !TREES.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (Tree t : TREES) {
                sb.append(String.format(" [区画 %d・面 %d・地中 %d・角 %d %d %d・%s]",
                    t.sections.size(), t.quads, t.buried,
                    t.originX, t.originY, t.originZ,
                    t.vbo != null ? "描画中" : t.scan != null ? "写し取り中" : "待ち"));
            }
            OvergrownVegetation.LOGGER.info("GiantSilhouettes 木 {}{}", TREES.size(), sb);
        }
    }

    /**
     * Read once when the class loads.
     */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /** 開発用: シルエットを描かない。 */
    static boolean devOff;
    /** 開発用: ヘイズが出ている間は描かない。 */
    static boolean devHazeOld;
    /** 開発用: 0 より大きければ forestHazeStretch の代わりに使う。 */
    static float devForestStretch;

    /**
     * Unlike clear, also forgets the level, so render draws nothing until tick adopts a level
     * again.
     */
    static void forget() {
        clear();
        trackedLevel = null;
    }

    /**
     * Keeps trackedLevel, ticks and the cached colours; only the trees, the section set and the
     * sweep position are reset.
     */
    static void clear() {
        for (Tree tree : TREES) {
            tree.dispose();
        }
        TREES.clear();
        WOOD_SECTIONS.clear();
        dirty = false;
        sweepIndex = 0;
    }

    // ====== 周りを掃く ======

    /** 描画距離内のチャンクを少しずつ調べ、範囲外になった区画を時々捨てる。 */
    private static void sweep(ClientLevel level, LocalPlayer player) {
        // The swept square reaches one chunk past the value read from the options; with 12 this
        // gives vis 13, diam 27 and 729 chunks, a full pass taking 122 ticks at 6 chunks each.
        int vis = Minecraft.m_91087_().f_91066_.m_193772_() + 1;
        int diam = 2 * vis + 1;
        int total = diam * diam;
        int cx = player.m_146902_().f_45578_;
        int cz = player.m_146902_().f_45579_;
        for (int i = 0; i < CHUNKS_PER_TICK; i++) {
            // idx walks the square row by row: idx % diam is the x offset and idx / diam is the z
            // offset from the corner.
            int idx = Math.floorMod(sweepIndex++, total);
            inspectChunk(level, cx - vis + idx % diam, cz - vis + idx / diam);
        }
        if (--forgetIn <= 0) {
            // Pruning runs about once per full sweep, for example every 729 / 6 + 1 = 122 ticks.
            forgetIn = total / CHUNKS_PER_TICK + 1;
            // The kept bounds are two chunks wider than the swept square, so sections just left
            // behind by a moving player survive until a later pass.
            int min = cx - vis - 2;
            int max = cx + vis + 2;
            int minZ = cz - vis - 2;
            int maxZ = cz + vis + 2;
            // The cast picks the primitive-long overload, so keys are tested without boxing.
            boolean erased = WOOD_SECTIONS.removeIf((LongPredicate) key -> {
                int sx = SectionPos.m_123213_(key);
                int sz = SectionPos.m_123230_(key);
                return sx < min || sx > max || sz < minZ || sz > maxZ;
            });
            dirty |= erased;
        }
    }

    /** チャンクの各区画に巨大樹の木があるかを記録する。 */
    private static void inspectChunk(ClientLevel level, int cx, int cz) {
        // An unloaded chunk is passed as null, and each of its sections is then removed from the
        // set.
        LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
        int count = level.m_151559_();
        int minSy = level.m_151560_();
        for (int i = 0; i < count; i++) {
            long key = SectionPos.m_123209_(cx, minSy + i, cz);
            boolean has = false;
            if (chunk != null) {
                LevelChunkSection section = chunk.m_183278_(i);
                // Empty sections are skipped before the palette is searched for giant wood.
                has = !section.m_188008_() && section.m_63002_(GiantSilhouettes::isWood);
            }
            // add and remove return true only when the set actually changed, so dirty is not
            // raised by repeat visits.
            if (has ? WOOD_SECTIONS.add(key) : WOOD_SECTIONS.remove(key)) {
                dirty = true;
            }
        }
    }

    // ====== ブロックの判定 ======

    static boolean isWood(BlockState state) {
        return state.m_204336_(ModTags.GIANT_SILHOUETTE_WOOD);
    }

    static boolean isLeaf(BlockState state) {
        return state.m_204336_(ModTags.GIANT_SILHOUETTE_LEAVES);
    }

    static boolean isLegacyLeaf(BlockState state) {
        return state.m_60713_(ModBlocks.OVERGROWN_LEAVES.get());
    }

    /** 木の一部ではない固体ブロック。 */
    static boolean isGround(BlockState state) {
        // Giant wood and any tree part are excluded, so a trunk or leaves standing in a column
        // never count as ground in the burial tests.
        return state.m_60815_() && !isWood(state) && !TreeCanopyGroundFinder.isTreePart(state);
    }

    // ====== 列のキー ======

    private static long column(int x, int z) {
        // x goes in the high 32 bits and z in the low 32; masking z stops a negative z from
        // sign-extending over x. For x = -1, z = -1 the key is all ones, and columnX and columnZ
        // both read back -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static int columnX(long column) {
        return (int) (column >> 32);
    }

    private static int columnZ(long column) {
        return (int) column;
    }

    /** 隣り合う木の区画をまとめて木にし、前回の木と対応させる。 */
    private static void recluster() {
        // Holds every section already claimed by some cluster, including clusters later dropped as
        // too short, so each section is flood-filled at most once.
        LongOpenHashSet pool = new LongOpenHashSet();
        List<LongOpenHashSet> clusters = new ArrayList<>();
        for (long start : WOOD_SECTIONS) {
            if (!pool.add(start)) {
                continue;
            }
            LongOpenHashSet cluster = new LongOpenHashSet();
            LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
            queue.enqueue(start);
            cluster.add(start);
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            while (!queue.isEmpty()) {
                long key = queue.dequeueLong();
                int kx = SectionPos.m_123213_(key);
                int ky = SectionPos.m_123225_(key);
                int kz = SectionPos.m_123230_(key);
                minY = Math.min(minY, ky);
                maxY = Math.max(maxY, ky);
                // All 26 neighbours count, so sections touching only at an edge or a corner still
                // join one tree.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            long nk = SectionPos.m_123209_(kx + dx, ky + dy, kz + dz);
                            if (WOOD_SECTIONS.contains(nk) && pool.add(nk)) {
                                cluster.add(nk);
                                queue.enqueue(nk);
                            }
                        }
                    }
                }
            }
            // 縦に 3 区画以上にわたるものだけを巨大樹とみなす。
            if (maxY - minY >= 2) {
                clusters.add(cluster);
            }
        }
        List<Tree> next = new ArrayList<>();
        for (LongOpenHashSet cluster : clusters) {
            // 区画が最も多く重なる既存の木を引き継ぐ。
            Tree best = null;
            int bestScore = 0;
            for (Tree tree : TREES) {
                if (next.contains(tree)) {
                    continue;
                }
                int hit = 0;
                for (long key : cluster) {
                    if (tree.sections.contains(key)) {
                        hit++;
                    }
                }
                if (hit > bestScore) {
                    bestScore = hit;
                    best = tree;
                }
            }
            if (best == null) {
                next.add(new Tree(cluster));
                continue;
            }
            if (!best.sections.equals(cluster)) {
                // This is the size of the symmetric difference. A 50-section cluster against an
                // old 48-section tree sharing 46 gives 50 + 48 - 92 = 6, which exceeds max(4, 5) =
                // 5, so the tree is rescanned.
                int changed = cluster.size() + best.sections.size() - 2 * bestScore;
                // Sections are replaced even for small changes, so the next scheduled rescan
                // covers them while the current mesh stays on screen.
                best.sections = cluster;
                if (changed > Math.max(4, cluster.size() / 10)) {
                    best.needsScan = true;
                    // A scan in progress works from the old section list, so it is discarded
                    // rather than finished.
                    best.scan = null;
                }
            }
            next.add(best);
        }
        // Old trees that no cluster claimed release their buffers here.
        for (Tree tree : TREES) {
            if (!next.contains(tree)) {
                tree.dispose();
            }
        }
        TREES.clear();
        TREES.addAll(next);
    }

    // ====== 走査 ======

    /**
     * 1 本の木を数ティックに分けて写し取る。木の区画の複写、列の測定、地中部分の除去、
     * 樹冠の計画、葉の区画の複写の順に進む。
     */
    private static final class Scan {
        /**
         * The scan object is created by scanStep, advanced by step until done is set, and then
         * read by scanStep for the mesh inputs.
         */
        final Tree tree;
        /**
         * Copy of the tree's sections taken when the scan starts, so a later recluster does not
         * change which sections the wood pass visits.
         */
        final LongArrayList woodList;
        int woodIndex;
        LongArrayList leafList;
        int leafIndex;
        /**
         * Maps a section key to 4096 bytes indexed (y << 8) | (z << 4) | x, each holding EMPTY,
         * WOOD, LEAF or LEGACY_LEAF.
         */
        final Long2ObjectOpenHashMap<byte[]> voxels = new Long2ObjectOpenHashMap<>();

        /** 列ごとの最も低い木の Y。 */
        Long2IntOpenHashMap lowestWood;
        /** 最も低い木より上にある地面の最高 Y。 */
        final Long2IntOpenHashMap rockAbove = new Long2IntOpenHashMap();
        /** 最も低い木のすぐ下が地面の列。 */
        final LongOpenHashSet resting = new LongOpenHashSet();
        /** 木のある列。 */
        LongArrayList columns;
        int columnIndex;

        int buried;
        /** 残った木の最高 Y。 */
        int topY = Integer.MIN_VALUE;

        /** 樹冠の中心軸と半径。 */
        double axisX;
        double axisZ;
        int baseY;
        double crownRadius;
        /** 巨大樹の葉が見つかったか。 */
        boolean giantLeaves;
        boolean done;

        /**
         * Giving rockAbove a default of MIN_VALUE makes the y < rockAbove test in removeBuried
         * false for columns where no rock was found.
         */
        Scan(Tree tree) {
            this.tree = tree;
            this.woodList = new LongArrayList(tree.sections);
            rockAbove.defaultReturnValue(Integer.MIN_VALUE);
        }

        /**
         * Each call does one unit of work and returns, so the per-tick limit in scanStep also
         * spaces out the phases. The wood pass copies leaves too, with no radius limit, because
         * its leaves-only flag is false.
         */
        void step(ClientLevel level) {
            if (woodIndex < woodList.size()) {
                copySection(level, woodList.getLong(woodIndex++), true, false);
                return;
            }
            if (columns == null) {
                listColumns();
                return;
            }
            if (columnIndex < columns.size()) {
                for (int i = 0; i < COLUMNS_PER_STEP && columnIndex < columns.size(); i++) {
                    measureColumn(level, columns.getLong(columnIndex++));
                }
                return;
            }
            if (leafList == null) {
                removeBuried(level);
                planCrown();
                return;
            }
            if (leafIndex < leafList.size()) {
                copySection(level, leafList.getLong(leafIndex++), false, true);
                return;
            }
            finishLeaves();
            done = true;
        }

        /** 区画のブロックをボクセルに写す。leavesOnly のときは樹冠の半径内の葉だけを取る。 */
        private void copySection(ClientLevel level, long key, boolean wood, boolean leavesOnly) {
            int cxk = SectionPos.m_123213_(key);
            int cyk = SectionPos.m_123225_(key);
            int czk = SectionPos.m_123230_(key);
            LevelChunk chunk = level.m_7726_().m_62227_(cxk, czk, false);
            // sy is the index of the section within the chunk, counted from the lowest section;
            // keys outside the world's height return without copying.
            int sy = cyk - level.m_151560_();
            if (chunk == null || sy < 0 || sy >= level.m_151559_()) {
                return;
            }
            LevelChunkSection section = chunk.m_183278_(sy);
            // Sections with no wood or leaf blocks are skipped before the loop over all 4096
            // positions.
            if (section.m_188008_() || !section.m_63002_(s -> isWood(s) || isLeaf(s) || isLegacyLeaf(s))) {
                return;
            }
            // An existing array is reused, so the leaf pass adds to what the wood pass wrote;
            // since only non-empty results are written, earlier values survive where nothing is
            // found.
            byte[] arr = voxels.get(key);
            boolean any = false;
            if (arr == null) {
                arr = new byte[4096];
            }
            // Used only in the leaves-only pass, where planCrown has already set crownRadius and
            // the axis; leaves are kept within crownRadius + 4 blocks horizontally of the axis.
            double lim = crownRadius + 4.0;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.m_62982_(x, y, z);
                        byte mat = EMPTY;
                        // In the leaf pass wood is ignored, so wood outside the tree's own
                        // sections never enters the voxels.
                        if (wood && isWood(state)) {
                            mat = WOOD;
                        } else if (isLeaf(state) || isLegacyLeaf(state)) {
                            byte leaf = isLeaf(state) ? LEAF : LEGACY_LEAF;
                            if (leaf == LEAF) {
                                giantLeaves = true;
                            }
                            if (leavesOnly) {
                                double dx = (cxk << 4) + x + 0.5 - axisX;
                                double dz = (czk << 4) + z + 0.5 - axisZ;
                                if (dx * dx + dz * dz <= lim * lim) {
                                    mat = leaf;
                                }
                            } else {
                                mat = leaf;
                            }
                        }
                        if (mat != EMPTY) {
                            arr[(y << 8) | (z << 4) | x] = mat;
                            any = true;
                        }
                    }
                }
            }
            // A new array is stored only if something was found, so sections without content stay
            // out of the map.
            if (any) {
                voxels.put(key, arr);
            }
        }

        /** 木のある列と、その列の最も低い木の Y を集める。 */
        private void listColumns() {
            // The MAX_VALUE default lets the first wood voxel in any column set its value.
            lowestWood = new Long2IntOpenHashMap();
            lowestWood.defaultReturnValue(Integer.MAX_VALUE);
            for (Long2ObjectMap.Entry<byte[]> entry : voxels.long2ObjectEntrySet()) {
                long key = entry.getLongKey();
                int ox = SectionPos.m_123213_(key) << 4;
                int oy = SectionPos.m_123225_(key) << 4;
                int oz = SectionPos.m_123230_(key) << 4;
                byte[] arr = entry.getValue();
                for (int i = 0; i < 4096; i++) {
                    if (arr[i] != WOOD) {
                        continue;
                    }
                    // Index decoding: for i = 0x1A3, x = 3, z = 10 and y = 1 within the section.
                    int x = ox + (i & 15);
                    int z = oz + ((i >> 4) & 15);
                    int y = oy + (i >> 8);
                    long column = GiantSilhouettes.column(x, z);
                    if (y < lowestWood.get(column)) {
                        lowestWood.put(column, y);
                    }
                }
            }
            columns = new LongArrayList(lowestWood.keySet());
        }

        private void measureColumn(ClientLevel level, long column) {
            int x = GiantSilhouettes.columnX(column);
            int z = GiantSilhouettes.columnZ(column);
            // A column in an unloaded chunk is marked neither rock nor resting, so its wood is
            // kept.
            LevelChunk chunk = level.m_7726_().m_62227_(x >> 4, z >> 4, false);
            if (chunk == null) {
                return;
            }
            int base = lowestWood.get(column);
            // The top of the search is clamped to one below the value read from the level, so the
            // section lookup stays in range.
            int top = Math.min(chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15),
                level.m_151558_() - 1);
            int rock = Integer.MIN_VALUE;
            // Walks up from just above the lowest wood and keeps the highest ground block found,
            // which means wood lying under an overhang or inside rock.
            for (int y = base + 1; y <= top; ) {
                int sy = level.m_151564_(y);
                LevelChunkSection section = chunk.m_183278_(sy);
                if (section.m_188008_()) {
                    // 空の区画は丸ごと飛ばす。
                    y = (SectionPos.m_123171_(y) + 1) << 4;
                    continue;
                }
                if (isGround(section.m_62982_(x & 15, y & 15, z & 15))) {
                    rock = y;
                }
                y++;
            }
            // A column with ground above its lowest wood is not tested for resting.
            if (rock != Integer.MIN_VALUE) {
                rockAbove.put(column, rock);
                return;
            }
            int below = base - 1;
            // The block just below the lowest wood is checked only if it lies inside the world.
            if (below >= level.m_141937_() && isGround(
                chunk.m_183278_(level.m_151564_(below)).m_62982_(x & 15, below & 15, z & 15))) {
                resting.add(column);
            }
        }

        /**
         * 地面の下にある木を取り除く。地面に乗った列のまとまりごとに周りの地面の高さを調べ、
         * その低い側の高さ以下の木も地中とみなす。
         */
        private void removeBuried(ClientLevel level) {
            // Per resting column, the height at or below which wood counts as sunk; columns
            // without a value use MIN_VALUE, which excludes them.
            Long2IntOpenHashMap water = new Long2IntOpenHashMap();
            water.defaultReturnValue(Integer.MIN_VALUE);
            LongOpenHashSet visited = new LongOpenHashSet();
            LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
            // Resting columns are flood-filled by their four side neighbours. Each group's border
            // holds the neighbouring columns that are not resting, and those may be plain terrain
            // or other wood columns.
            LongArrayList seeds = new LongArrayList(resting);
            for (int s = 0; s < seeds.size(); s++) {
                long start = seeds.getLong(s);
                if (!visited.add(start)) {
                    continue;
                }
                LongArrayList comp = new LongArrayList();
                LongOpenHashSet border = new LongOpenHashSet();
                queue.enqueue(start);
                while (!queue.isEmpty()) {
                    long column = queue.dequeueLong();
                    comp.add(column);
                    int x = GiantSilhouettes.columnX(column);
                    int z = GiantSilhouettes.columnZ(column);
                    for (int dir = 0; dir < 4; dir++) {
                        long n = GiantSilhouettes.column(x + (dir == 0 ? 1 : dir == 1 ? -1 : 0),
                            z + (dir == 2 ? 1 : dir == 3 ? -1 : 0));
                        if (resting.contains(n)) {
                            if (visited.add(n)) {
                                queue.enqueue(n);
                            }
                        } else {
                            border.add(n);
                        }
                    }
                }
                // Border columns with no ground, or in unloaded chunks, return MIN_VALUE and are
                // left out of heights.
                int[] heights = new int[border.size()];
                int count = 0;
                LongArrayList borderList = new LongArrayList(border);
                for (int i = 0; i < borderList.size(); i++) {
                    int ground = surfaceGround(level, GiantSilhouettes.columnX(borderList.getLong(i)),
                        GiantSilhouettes.columnZ(borderList.getLong(i)));
                    if (ground != Integer.MIN_VALUE) {
                        heights[count++] = ground;
                    }
                }
                // A group with no measurable border gets no level, so only rock cuts its wood.
                if (count == 0) {
                    continue;
                }
                Arrays.sort(heights, 0, count);
                // Takes the value 20% of the way up the sorted heights: with 10 heights, index
                // (int)(10 * 0.2) = 2 is the third lowest; with 1 height, index 0.
                int water0 = heights[(int) (count * RIM_LOW)];
                for (int i = 0; i < comp.size(); i++) {
                    water.put(comp.getLong(i), water0);
                }
            }
            // topY is rebuilt from the wood that survives, so planCrown works from the visible
            // tree only.
            topY = Integer.MIN_VALUE;
            LongArrayList emptied = new LongArrayList();
            for (Long2ObjectMap.Entry<byte[]> entry : voxels.long2ObjectEntrySet()) {
                long key = entry.getLongKey();
                int oy = SectionPos.m_123225_(key) << 4;
                byte[] arr = entry.getValue();
                int ox = SectionPos.m_123213_(key) << 4;
                int oz = SectionPos.m_123230_(key) << 4;
                boolean any = false;
                for (int i = 0; i < 4096; i++) {
                    if (arr[i] == WOOD) {
                        int y = oy + (i >> 8);
                        long column = GiantSilhouettes.column(ox + (i & 15), oz + ((i >> 4) & 15));
                        // Wood below the highest ground above the column's lowest wood, or at or
                        // below the group's level, is cleared and counted as buried.
                        if (y < rockAbove.get(column) || y <= water.get(column)) {
                            arr[i] = EMPTY;
                            buried++;
                            continue;
                        }
                        topY = Math.max(topY, y);
                    }
                    // Leaves also count as content, so a section holding only leaves keeps its
                    // array.
                    any |= arr[i] != EMPTY;
                }
                if (!any) {
                    emptied.add(key);
                }
            }
            // Keys are removed after the loop so the map is not changed while it is being
            // iterated.
            for (int i = 0; i < emptied.size(); i++) {
                voxels.remove(emptied.getLong(i));
            }
        }

        /** (x, z) で上から見て最初の地面の Y。見つからなければ Integer.MIN_VALUE。 */
        private static int surfaceGround(ClientLevel level, int x, int z) {
            LevelChunk chunk = level.m_7726_().m_62227_(x >> 4, z >> 4, false);
            if (chunk == null) {
                return Integer.MIN_VALUE;
            }
            int minY = level.m_141937_();
            // Searches downward from the top given by the heightmap, clamped the same way as in
            // measureColumn.
            for (int y = Math.min(
                chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15), level.m_151558_() - 1);
                y >= minY; ) {
                int sy = level.m_151564_(y);
                LevelChunkSection section = chunk.m_183278_(sy);
                if (section.m_188008_()) {
                    // Skips to the top Y of the section below: y = 37 lies in section 2, so y
                    // becomes (2 << 4) - 1 = 31.
                    y = (SectionPos.m_123171_(y) << 4) - 1;
                    continue;
                }
                if (isGround(section.m_62982_(x & 15, y & 15, z & 15))) {
                    return y;
                }
                y--;
            }
            return Integer.MIN_VALUE;
        }

        /**
         * 頂上付近の木から中心軸を、木の広がりから樹冠の半径を求め、
         * 低すぎる葉を消して、葉を探す区画を決める。
         */
        private void planCrown() {
            // With no wood left, the empty leaf list sends step straight on to finishLeaves, and
            // the axis, base and radius stay at 0.
            if (topY == Integer.MIN_VALUE) {
                leafList = new LongArrayList();
                return;
            }
            double sx = 0.0;
            double sz = 0.0;
            int n = 0;
            for (Long2ObjectMap.Entry<byte[]> entry : voxels.long2ObjectEntrySet()) {
                long key = entry.getLongKey();
                int oy = SectionPos.m_123225_(key) << 4;
                // A whole section is skipped when even its top layer lies under the window of the
                // highest seven wood layers, from topY - 6 to topY.
                if (oy + 15 < topY - 6) {
                    continue;
                }
                byte[] arr = entry.getValue();
                for (int i = 0; i < 4096; i++) {
                    if (arr[i] != WOOD) {
                        continue;
                    }
                    int y = oy + (i >> 8);
                    if (y < topY - 6) {
                        continue;
                    }
                    sx += (SectionPos.m_123213_(key) << 4) + (i & 15) + 0.5;
                    sz += (SectionPos.m_123230_(key) << 4) + ((i >> 4) & 15) + 0.5;
                    n++;
                }
            }
            // The axis is the mean XZ of wood in that top window; wood at topY itself is still in
            // the voxels, so n is at least 1 here.
            axisX = sx / Math.max(1, n);
            axisZ = sz / Math.max(1, n);
            double maxR2 = 0.0;
            int b = topY;
            for (Long2ObjectMap.Entry<byte[]> entry : voxels.long2ObjectEntrySet()) {
                long key = entry.getLongKey();
                int ox = SectionPos.m_123213_(key) << 4;
                int oy = SectionPos.m_123225_(key) << 4;
                int oz = SectionPos.m_123230_(key) << 4;
                byte[] arr = entry.getValue();
                for (int i = 0; i < 4096; i++) {
                    if (arr[i] != WOOD) {
                        continue;
                    }
                    int y = oy + (i >> 8);
                    double dx = ox + (i & 15) + 0.5 - axisX;
                    double dz = oz + ((i >> 4) & 15) + 0.5 - axisZ;
                    double r2 = dx * dx + dz * dz;
                    // The radius is measured from wood within 60 blocks of the top, while the base
                    // search covers all heights.
                    if (y >= topY - 60) {
                        maxR2 = Math.max(maxR2, r2);
                    }
                    // 軸から 14 ブロック以内の最も低い木を根元とする。
                    if (r2 <= 14 * 14) {
                        b = Math.min(b, y);
                    }
                }
            }
            baseY = b;
            // Adds 10 blocks to the widest wood and clamps to 16..120: a farthest wood 10 blocks
            // out gives 20, and a single-column top gives 16.
            crownRadius = Math.min(120.0, Math.max(16.0, Math.sqrt(maxR2) + 10.0));
            // 根元から 36 ブロック未満の葉は消す。
            for (Long2ObjectMap.Entry<byte[]> entry : voxels.long2ObjectEntrySet()) {
                long key = entry.getLongKey();
                int oy = SectionPos.m_123225_(key) << 4;
                byte[] arr = entry.getValue();
                for (int i = 0; i < 4096; i++) {
                    if ((arr[i] == LEAF || arr[i] == LEGACY_LEAF) && oy + (i >> 8) < baseY + 36) {
                        arr[i] = EMPTY;
                    }
                }
            }
            // 樹冠の範囲にある、まだ写していない区画から葉を探す。
            leafList = new LongArrayList();
            double reach = crownRadius + 4.0;
            // Section range covering the crown's reach around the axis; vertically it spans from
            // crownRadius * 0.55 + 12 blocks under the top to 16 blocks above it.
            int minX = SectionPos.m_235865_(axisX - reach);
            int maxX = SectionPos.m_235865_(axisX + reach);
            int minZ = SectionPos.m_235865_(axisZ - reach);
            int maxZ = SectionPos.m_235865_(axisZ + reach);
            int minY = SectionPos.m_235865_(topY - crownRadius * 0.55 - 12.0);
            int maxY = SectionPos.m_123171_(topY + 16);
            for (int cx = minX; cx <= maxX; cx++) {
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cy = minY; cy <= maxY; cy++) {
                        long key = SectionPos.m_123209_(cx, cy, cz);
                        // Tree sections are skipped because the wood pass has already copied their
                        // leaves.
                        if (!tree.sections.contains(key)) {
                            leafList.add(key);
                        }
                    }
                }
            }
        }

        /** 巨大樹の葉があれば旧来の葉は捨て、なければ葉として扱う。 */
        private void finishLeaves() {
            // giantLeaves may be set in either pass, so legacy leaves are kept only when the whole
            // scan found no giant leaves.
            byte to = giantLeaves ? EMPTY : LEAF;
            for (byte[] arr : voxels.values()) {
                for (int i = 0; i < 4096; i++) {
                    if (arr[i] == LEGACY_LEAF) {
                        arr[i] = to;
                    }
                }
            }
        }

        /** ボクセルの内容から作るハッシュ。変わっていなければメッシュを作り直さない。 */
        long signature() {
            long hash = 1125899906842597L;
            // Keys are sorted so the hash does not depend on the hash map's iteration order.
            LongArrayList keys = new LongArrayList(voxels.keySet());
            keys.sort((LongComparator) null);
            for (long key : keys) {
                hash = hash * 31 + key;
                byte[] arr = voxels.get(key);
                for (byte b : arr) {
                    hash = hash * 31 + b;
                }
            }
            return hash;
        }
    }

    /** 走査中の木を進め、終わったらメッシュを非同期に作る。 */
    private static void scanStep(ClientLevel level) {
        // Only one tree scans at a time, and a scan already in progress is resumed before a new
        // one is chosen.
        Tree tree = null;
        for (Tree candidate : TREES) {
            if (candidate.scan != null) {
                tree = candidate;
                break;
            }
        }
        if (tree == null) {
            for (Tree candidate : TREES) {
                // A tree whose mesh is still building is passed over, so a scan and a build never
                // run for the same tree at once.
                if (candidate.pending == null && (candidate.needsScan
                    || ticks - candidate.scannedAt > RESCAN_TICKS)) {
                    tree = candidate;
                    tree.scan = new Scan(candidate);
                    break;
                }
            }
        }
        if (tree == null) {
            return;
        }
        Scan scan = tree.scan;
        // Up to SECTIONS_PER_TICK calls to step per tick; a call may copy one section or measure
        // up to 64 columns.
        for (int i = 0; i < SECTIONS_PER_TICK && !scan.done; i++) {
            scan.step(level);
        }
        if (!scan.done) {
            return;
        }
        tree.scan = null;
        tree.needsScan = false;
        tree.scannedAt = ticks;
        tree.buried = scan.buried;
        // The scan results are passed to GiantTrees on every finished scan, even when the mesh is
        // not rebuilt.
        GiantTrees.fromScan(scan.axisX, scan.axisZ, scan.baseY, scan.topY, scan.crownRadius, scan.voxels);
        long shape = scan.signature();
        // An unchanged shape keeps the current buffer, and an empty result also keeps the old
        // buffer, because builtSignature is left as it was.
        if (shape == tree.builtSignature || scan.voxels.isEmpty()) {
            return;
        }
        tree.builtSignature = shape;
        // Colours are resolved here, before the task starts, so the background build receives only
        // plain ints.
        int woodColor = materialColor(true);
        int leafColor = materialColor(false);
        // The scan has already been detached from the tree, so this map is no longer written by
        // anything on this side.
        Long2ObjectOpenHashMap<byte[]> snapshot = scan.voxels;
        // The build runs on the executor returned by that Util call; uploadFinished polls the
        // future each tick.
        tree.pending = CompletableFuture.supplyAsync(() -> Mesher.build(snapshot, woodColor, leafColor),
            Util.m_183991_());
    }

    // ====== メッシュ化 ======

    private static final class Mesh {
        /** 頂点座標の原点(ブロック座標)。 */
        final int originX;
        final int originY;
        final int originZ;
        /** 3 成分 × 4 頂点 × quads。 */
        final float[] positions;
        /** 面ごとの色。 */
        final int[] colors;
        final int quads;

        Mesh(int originX, int originY, int originZ, float[] positions, int[] colors, int quads) {
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.positions = positions;
            this.colors = colors;
            this.quads = quads;
        }
    }

    /** ボクセルを 2 ブロック角のセルにまとめ、外に見える面を貪欲法で四角形にまとめる。 */
    private static final class Mesher {
        /**
         * Directions 0 and 1 face -Y and +Y, 2 and 3 face -Z and +Z, and 4 and 5 face -X and +X.
         */
        private static final int[] AXIS = {1, 1, 2, 2, 0, 0};
        private static final int[] SIGN = {-1, 1, -1, 1, -1, 1};

        /** 面の向きごとの明るさ。 */
        private static final float[] SHADE = {0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F};

        /** セルの一辺(ブロック)。 */
        private static final int CELL = 2;

        static Mesh build(Long2ObjectOpenHashMap<byte[]> source, int woodColor, int leafColor) {
            // The origin is the lowest section corner on each axis, so every cell coordinate below
            // is non-negative.
            int minBx = Integer.MAX_VALUE;
            int minBy = Integer.MAX_VALUE;
            int minBz = Integer.MAX_VALUE;
            for (long key : source.keySet()) {
                minBx = Math.min(minBx, SectionPos.m_123213_(key) << 4);
                minBy = Math.min(minBy, SectionPos.m_123225_(key) << 4);
                minBz = Math.min(minBz, SectionPos.m_123230_(key) << 4);
            }

            // 木が一つでもあればそのセルは木、葉は 2 個以上で葉になる。
            Long2ByteOpenHashMap cells = new Long2ByteOpenHashMap();
            Long2IntOpenHashMap leaves = new Long2IntOpenHashMap();
            for (Long2ObjectMap.Entry<byte[]> entry : source.long2ObjectEntrySet()) {
                long key = entry.getLongKey();
                int bx = (SectionPos.m_123213_(key) << 4) - minBx;
                int by = (SectionPos.m_123225_(key) << 4) - minBy;
                int bz = (SectionPos.m_123230_(key) << 4) - minBz;
                byte[] arr = entry.getValue();
                for (int i = 0; i < 4096; i++) {
                    byte state = arr[i];
                    if (state == EMPTY) {
                        continue;
                    }
                    // The cell comes from the block position relative to the origin, divided by 2.
                    long cell = cellKey((bx + (i & 15)) / CELL, (by + (i >> 8)) / CELL,
                        (bz + ((i >> 4) & 15)) / CELL);
                    if (state == WOOD) {
                        cells.put(cell, WOOD);
                    } else if (leaves.addTo(cell, 1) + 1 >= 2 && cells.get(cell) != WOOD) {
                        cells.put(cell, LEAF);
                    }
                }
            }

            // 隣が空いている面を、向きと深さごとに集める。
            Map<Long, LongArrayList> faces = new HashMap<>();
            for (ObjectIterator<Long2ByteMap.Entry> it = cells.long2ByteEntrySet().iterator();
                 it.hasNext(); ) {
                Long2ByteMap.Entry entry = it.next();
                long key = entry.getLongKey();
                byte state = entry.getByteValue();
                // Decodes the cellKey layout: x from bit 40 up, y in bits 20 to 39, z in the low
                // 20 bits.
                int cx = (int) (key >>> 40);
                int cy = (int) ((key >>> 20) & 0xFFFFFL);
                int cz = (int) (key & 0xFFFFFL);
                for (int dir = 0; dir < 6; dir++) {
                    int axis = AXIS[dir];
                    int sign = SIGN[dir];
                    int nx = cx + (axis == 0 ? sign : 0);
                    int ny = cy + (axis == 1 ? sign : 0);
                    int nz = cz + (axis == 2 ? sign : 0);
                    // Any filled neighbour hides the face, whatever its material; negative
                    // neighbours fall outside the grid and count as empty.
                    if (nx >= 0 && ny >= 0 && nz >= 0 && cells.containsKey(cellKey(nx, ny, nz))) {
                        continue;
                    }
                    // The plane index: for cy = 5, the +Y face lies in plane 6 and the -Y face in
                    // plane 5.
                    int depth = (axis == 0 ? cx : axis == 1 ? cy : cz) + (sign > 0 ? 1 : 0);
                    // The in-plane axes are x and z for Y faces, x and y for Z faces, and y and z
                    // for X faces.
                    int u = axis == 0 ? cy : cx;
                    int v = axis == 2 ? cy : cz;
                    // The map key puts direction in the high 32 bits and depth in the low 32, so
                    // each list holds the faces of one plane facing one way.
                    long size = ((long) dir << 32) | (depth & 0xFFFFFFFFL);
                    // The face word puts u in bits 22 to 42, v in bits 1 to 21, and a leaf flag in
                    // bit 0.
                    long bit = ((long) (u & 0x1FFFFF) << 22) | ((long) (v & 0x1FFFFF) << 1)
                        | (state == LEAF ? 1L : 0L);
                    faces.computeIfAbsent(size, k -> new LongArrayList()).add(bit);
                }
            }

            FloatList out = new FloatList();
            IntList colors = new IntList();
            for (Map.Entry<Long, LongArrayList> entry : faces.entrySet()) {
                int dir = (int) (entry.getKey() >>> 32);
                int depth = (int) (long) entry.getKey();
                // Each plane is merged on its own, so quads never span different depths or
                // directions.
                greedy(dir, depth, entry.getValue(), out, colors, woodColor, leafColor);
            }
            return new Mesh(minBx, minBy, minBz, out.toArray(), colors.toArray(), colors.size());
        }

        private static long cellKey(int cx, int cy, int cz) {
            return ((long) cx << 40) | ((long) cy << 20) | cz;
        }

        /** 同じ平面上の面を、同じ材料どうしで大きな四角形にまとめて出力する。 */
        private static void greedy(int dir, int depth, LongArrayList facesOfSize, FloatList out, IntList colors,
                                   int woodColor, int leafColor) {
            // The mask covers only the bounding box of this plane's faces, so its size follows the
            // tree's extent rather than the whole grid.
            int minU = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE;
            int minV = Integer.MAX_VALUE, maxV = Integer.MIN_VALUE;
            for (int i = 0; i < facesOfSize.size(); i++) {
                long bit = facesOfSize.getLong(i);
                int u = signed21((int) (bit >>> 22) & 0x1FFFFF);
                int v = signed21((int) ((bit >>> 1) & 0x1FFFFF));
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
            int w = maxU - minU + 1;
            int h = maxV - minV + 1;
            byte[] mask = new byte[w * h];
            for (int i = 0; i < facesOfSize.size(); i++) {
                long bit = facesOfSize.getLong(i);
                int u = signed21((int) (bit >>> 22) & 0x1FFFFF) - minU;
                int v = signed21((int) ((bit >>> 1) & 0x1FFFFF)) - minV;
                // Leaf faces are marked 2 and wood faces 1, so only faces of the same material
                // merge.
                mask[v * w + u] = (bit & 1L) != 0 ? (byte) 2 : (byte) 1;
            }
            int axis = AXIS[dir];
            for (int v = 0; v < h; v++) {
                for (int u = 0; u < w; ) {
                    byte kind = mask[v * w + u];
                    if (kind == EMPTY) {
                        u++;
                        continue;
                    }
                    // Grows right while the kind matches, then grows down while the whole row
                    // under the strip matches. With rows 1 1 2 and 1 1 0, this gives a 2 by 2 wood
                    // quad and then a 1 by 1 leaf quad.
                    int rw = 1;
                    while (u + rw < w && mask[v * w + u + rw] == kind) {
                        rw++;
                    }
                    int rh = 1;
                    grow:
                    while (v + rh < h) {
                        for (int k = 0; k < rw; k++) {
                            if (mask[(v + rh) * w + u + k] != kind) {
                                break grow;
                            }
                        }
                        rh++;
                    }
                    // Covered cells are cleared so later positions never emit them again.
                    for (int dv = 0; dv < rh; dv++) {
                        for (int du = 0; du < rw; du++) {
                            mask[(v + dv) * w + u + du] = EMPTY;
                        }
                    }
                    emit(dir, axis, depth, minU + u, minV + v, rw, rh,
                        kind == LEAF ? leafColor : woodColor, out, colors);
                    u += rw;
                }
            }
        }

        private static int signed21(int value) {
            return value;
        }

        /** 四角形 1 枚の頂点(ブロック単位)と陰影をつけた色を出力する。 */
        private static void emit(int dir, int axis, int depth, int u, int v, int w, int h, int color,
                                 FloatList out, IntList colors) {
            float u0 = u;
            float u1 = u + w;
            float v0 = v;
            float v1 = v + h;
            float d = depth;
            // Corner order differs by direction so each quad's winding suits its side under the
            // back-face culling that render enables.
            float[][] quad = switch (dir) {
                case 0 -> new float[][]{{u0, d, v0}, {u1, d, v0}, {u1, d, v1}, {u0, d, v1}};
                case 1 -> new float[][]{{u0, d, v0}, {u0, d, v1}, {u1, d, v1}, {u1, d, v0}};
                case 2 -> new float[][]{{u0, v0, d}, {u0, v1, d}, {u1, v1, d}, {u1, v0, d}};
                case 3 -> new float[][]{{u0, v0, d}, {u1, v0, d}, {u1, v1, d}, {u0, v1, d}};
                case 4 -> new float[][]{{d, u0, v0}, {d, u0, v1}, {d, u1, v1}, {d, u1, v0}};
                default -> new float[][]{{d, u0, v0}, {d, u1, v0}, {d, u1, v1}, {d, u0, v1}};
            };
            // Cell units are scaled to blocks here.
            for (float[] p : quad) {
                out.add(p[0] * CELL);
                out.add(p[1] * CELL);
                out.add(p[2] * CELL);
            }
            float shade = SHADE[dir];
            // Each channel is scaled by the face shade and alpha is forced opaque: 0x3B3426 on a
            // bottom face (0.5) becomes 0xFF1E1A13.
            colors.add(0xFF000000
                | Math.round(((color >> 16) & 0xFF) * shade) << 16
                | Math.round(((color >> 8) & 0xFF) * shade) << 8
                | Math.round((color & 0xFF) * shade));
        }
    }

    /**
     * Growable arrays that double when full; toArray returns a copy trimmed to the used length.
     */
    private static final class FloatList {
        private float[] data = new float[4096];
        private int size;

        void add(float value) {
            if (size == data.length) {
                data = Arrays.copyOf(data, size * 2);
            }
            data[size++] = value;
        }

        float[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }

    private static final class IntList {
        private int[] data = new int[1024];
        private int size;

        void add(int value) {
            if (size == data.length) {
                data = Arrays.copyOf(data, size * 2);
            }
            data[size++] = value;
        }

        int size() {
            return size;
        }

        int[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }

    /** できあがったメッシュを VBO に書き込む。 */
    private static void uploadFinished() {
        for (Tree tree : TREES) {
            // A build still running is skipped and checked again next tick.
            if (tree.pending == null || !tree.pending.isDone()) {
                continue;
            }
            Mesh mesh = tree.pending.getNow(null);
            tree.pending = null;
            // An empty mesh leaves the previous buffer and origin as they were.
            if (mesh == null || mesh.quads == 0) {
                continue;
            }
            // The builder is sized for four vertices per quad at the vertex size of the format
            // used.
            BufferBuilder builder = PortRender.acquireBuilder(mesh.quads * 4
                * DefaultVertexFormat.f_85815_.m_86020_());
            try {
                BufferBuilder building = PortRender.begin(builder, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85815_);
                float[] positions = mesh.positions;
                // Every vertex of a quad gets the same colour, since colours are stored per face.
                for (int q = 0; q < mesh.quads; q++) {
                    int rgb = mesh.colors[q];
                    for (int i = 0; i < 4; i++) {
                        int p = (q * 4 + i) * 3;
                        building.m_5483_(positions[p], positions[p + 1], positions[p + 2])
                            .m_193479_(rgb)
                            .m_5752_();
                    }
                }
                BufferBuilder.RenderedBuffer rendered = building.m_231175_();
                // An existing buffer is reused and overwritten, so a rebuilt tree keeps one
                // buffer.
                if (tree.vbo == null) {
                    tree.vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
                }
                tree.vbo.m_85921_();
                tree.vbo.m_231221_(rendered);
                VertexBuffer.m_85931_();
                // The origin and quad count change only after the upload, so render always pairs
                // the buffer with its own origin.
                tree.originX = mesh.originX;
                tree.originY = mesh.originY;
                tree.originZ = mesh.originZ;
                tree.quads = mesh.quads;
            } finally {
                // The builder is released even if writing or uploading throws.
                PortRender.releaseBuilder(builder);
            }
        }
    }

    /** テクスチャの不透明な画素の平均から木または葉の色を求め、覚えておく。 */
    private static int materialColor(boolean wood) {
        int color = wood ? woodColor : leafColor;
        if (color != -1) {
            return color;
        }
        // Fixed fallback colours, used if the texture cannot be read or has no opaque pixel.
        color = wood ? 0x3B3426 : 0x2F4A22;
        try {
            BlockState state = wood
                ? ModBlocks.GIANT_OVERGROWN_LOG.get().m_49966_()
                : ModBlocks.OVERGROWN_LEAVES.get().m_49966_();
            TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91289_().m_110907_().m_110882_(state);
            NativeImage image = sprite.m_245424_().getOriginalImage();
            long r = 0;
            long g = 0;
            long b = 0;
            long n = 0;
            int w = sprite.m_245424_().m_246492_();
            int h = sprite.m_245424_().m_245330_();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int pixel = image.m_84985_(x, y);
                    // Pixels with alpha below 128 are ignored, so transparent gaps in the leaf
                    // texture do not darken the average.
                    if ((pixel >>> 24) < 128) {
                        continue;
                    }
                    // NativeImage の画素は ABGR の並び。
                    r += pixel & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += (pixel >> 16) & 0xFF;
                    n++;
                }
            }
            // The average is darkened by 0.9 for wood and 0.8 for leaves: wood averaging 100, 80,
            // 60 becomes 90, 72, 54, which is 0x5A4836.
            if (n > 0) {
                float mul = wood ? 0.9F : 0.8F;
                color = Math.round(r / (float) n * mul) << 16
                    | Math.round(g / (float) n * mul) << 8
                    | Math.round(b / (float) n * mul);
            }
        } catch (RuntimeException e) {
            OvergrownVegetation.LOGGER.warn("巨大樹のシルエットの色をテクスチャから求められなかったので、決め打ちの色にする", e);
        }
        // The result is cached even when it is the fallback, so a failed read is not retried.
        if (wood) {
            woodColor = color;
        } else {
            leafColor = color;
        }
        return color;
    }

    /** フォグの濃さが target になる距離を二分法で探す。hi でも届かなければ hi を返す。 */
    private static float distanceAtFog(float target, float hi) {
        // Bisection needs fogAmount to rise with distance; 24 halvings shrink a 512-block range to
        // about 0.00003 blocks, and the upper bound is returned.
        float lo = 0.0f;
        if (MistView.fogAmount(hi) < target) {
            return hi;
        }
        for (int i = 0; i < 24; i++) {
            float mid = 0.5f * (lo + hi);
            if (MistView.fogAmount(mid) < target) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return hi;
    }

    static void render(RenderLevelStageEvent event) {
        if (!VisualQuality.fog()) {
            return;
        }
        ShaderInstance shader = ModShaders.giantSilhouette();
        Minecraft mc = Minecraft.m_91087_();
        var level = mc.f_91073_;
        boolean hazeActive = MistView.hazeActive();
        // Also skipped while a shader pack is active, deep underground, or with the dev haze
        // switch on while haze shows.
        if (devOff || shader == null || TREES.isEmpty() || level == null || level != trackedLevel
            || ShaderPacks.active() || ForestPresence.underground() > 0.5f
            || (hazeActive && devHazeOld)) {
            return;
        }
        AtmosphereTable.SilhouetteParams sil = DesignData.atmosphere().silhouette();
        float fogStart = MistView.fogStart();
        float horizon = RenderSystem.getShaderFogEnd();
        // A fog range of one block or less leaves no room for a cut.
        if (horizon <= fogStart + 1.0F) {
            return;
        }
        // cutAt を smoothstep に通した、切り替え点でのフォグの濃さ。
        float fogPt = sil.cutAt() * sil.cutAt() * (3.0F - 2.0F * sil.cutAt());
        float cutStart;
        // Under haze, the cut lies where the fog reaches that amount; otherwise it lies at the
        // cutAt fraction between fog start and fog end.
        if (hazeActive) {
            cutStart = distanceAtFog(fogPt, horizon);
        } else {
            cutStart = fogStart + sil.cutAt() * (horizon - fogStart);
        }
        // Render distance in blocks minus half a chunk: 12 chunks gives 184, so the cut must start
        // below 180 for anything to draw.
        float covered = mc.f_91066_.m_193772_() * 16.0F - 8.0F;
        if (cutStart >= covered - 4.0F) {
            return;
        }
        float skyLight = level.m_104805_(event.getPartialTick());
        Vec3 cam = event.getCamera().m_90583_();
        // Scaling the view by 0.995 draws everything 0.5% nearer the camera.
        Matrix4f model = new Matrix4f(PortRender.modelView(event)).scale(PULL);
        Matrix4f proj = event.getProjectionMatrix();

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();

        if (MistFog.active() && MistMap.ready()) {
            MistFog.setUniforms(shader, cam);
        } else {
            // Without mist fog, OvFogB gets fixed values.
            shader.m_173356_("OvFogB").m_5805_(0.0F, 0.35F, 0.0F, 0.0F);
        }
        // Silhouettes fade in over cutBand blocks ending at the cut, and the start is clamped at
        // 0.
        shader.m_173356_("CutStart").m_5985_(Math.max(0.0F, cutStart - sil.cutBand()));
        shader.m_173356_("CutEnd").m_5985_(cutStart);
        shader.m_173356_("FogAtCut").m_5985_(fogPt);
        // The haze always reaches at least 160 blocks past the cut.
        shader.m_173356_("HazeEnd").m_5985_(Math.max(horizon * sil.hazeStretch(), cutStart + 160.0F));
        shader.m_173356_("Brightness").m_5985_(skyLight);
        shader.m_173356_("MistStretch").m_5985_(sil.mistStretch());
        // Silhouettes fade out over the last 40 blocks before the edge of the covered distance.
        float farFadeStart = covered - 40.0F;
        shader.m_173356_("FarStart").m_5985_(farFadeStart);
        shader.m_173356_("FarEnd").m_5985_(covered);
        // FogRenderer がフォグ色を書き換えるので、元の色を取っておいて後で戻す。
        float[] savedFog = RenderSystem.getShaderFogColor().clone();
        float forestStretch = devForestStretch > 0.0F ? devForestStretch : sil.forestHazeStretch();
        float hazeK = Mth.m_14179_(DenseFog.amount(), forestStretch, 1.0F);
        // The haze weight is divided by hazeK, and the 0.01 floor keeps the division finite;
        // without haze the weight is 0 and the fog colour is left untouched.
        float eligible = hazeActive ? MistView.markK() / Math.max(hazeK, 0.01F) : 0.0F;
        shader.m_173356_("HazeK").m_5985_(eligible);
        if (eligible > 0.0F) {
            FogRenderer.m_109036_();
            float[] fogColor = RenderSystem.getShaderFogColor();
            shader.m_173356_("HazeFar").m_5889_(fogColor[0], fogColor[1], fogColor[2]);
            RenderSystem.setShaderFogColor(savedFog[0], savedFog[1], savedFog[2], savedFog[3]);
        }
        for (Tree tree : TREES) {
            if (tree.vbo == null) {
                continue;
            }
            // Subtracting in double before casting keeps the offset precise far from the world
            // origin.
            shader.m_173356_("Origin").m_5889_(
                (float) (tree.originX - cam.f_82479_),
                (float) (tree.originY - cam.f_82480_),
                (float) (tree.originZ - cam.f_82481_));
            tree.vbo.m_85921_();
            tree.vbo.m_253207_(model, proj, shader);
        }
        // Unbinds once after all trees are drawn, then turns blending back off.
        VertexBuffer.m_85931_();
        RenderSystem.disableBlend();
    }
}
