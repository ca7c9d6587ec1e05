/*
 * Turns a generated organ model into a compact, horizontally rotated array of packed block
 * records, plus the special positions derived from it, or rebuilds those positions from records
 * stored earlier. create builds a model through OrganShapes and passes it to of. of maps raw
 * generator IDs to palette materials, gives vein blocks face masks, rotates offsets about the
 * root, and sorts records bottom to top with noise. It then derives cores, core centre, mouths,
 * entrance and tentacle bases. fromEntries takes already packed records and re-derives the same
 * fields with simpler rules, and the static accessors decode the fields that pack writes.
 */
package com.veltera.overgrownvegetation.organ;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * 器官のコンパクトな設計図。根元を原点 (0,0,0) とした相対座標・材質・生存面を
 * 1ブロックにつき long 1つへ詰めて持つ。
 * 水平回転（90° 刻み）は設計図を作る時点で焼き込む。
 */
public final class OrganBlueprint {
    // 実体パレット（材質ID）
    public static final int M_CARVE = 1, M_MOSS = 2, M_LOG = 3, M_GIANT_LOG = 4,
            M_SAC = 5, M_SAC_WITHERED = 6, M_VEIN = 7, M_CORE = 8, M_CRYSTAL = 9,
            M_PITH = 10, M_CAP = 11, M_ROOT = 12, M_EGG = 13, M_STONE = 14,
            M_VINE = 15, M_COVER = 16, M_STALK = 17;

    // 形の広がりの上限（水平の半幅・上・下）
    public static final int MAX_HALF = 40, MAX_UP = 76, MAX_DOWN = 36;
    // packed layout: [dx+128][dy+128][dz+128][material 8b][faces 6b]
    public final long[] entries;
    // 全コア座標
    public final List<BlockPos> cores;
    public final BlockPos coreCenter; // コアの中心
    /**
     * Built from the model's plumes in of, or from the tallest sac in fromEntries; like every
     * position here, these are rotated offsets from the root.
     */
    public final List<BlockPos> mouths;
    public final List<BlockPos> crystals; // 晶の座標
    public final BlockPos entrance; // 入口
    public final List<BlockPos> tentacleBases; // 触手の付け根
    /** entries から求めた形の指紋。 */
    public final int shapeHash;

    /**
     * Stores the lists as given (every caller passes unmodifiable lists) and computes the shape
     * hash once from the packed records.
     */
    private OrganBlueprint(long[] entries, List<BlockPos> cores, BlockPos coreCenter,
                           List<BlockPos> mouths, List<BlockPos> crystals, BlockPos entrance,
                           List<BlockPos> tentacleBases) {
        this.entries = entries; this.cores = cores; this.coreCenter = coreCenter;
        this.mouths = mouths; this.crystals = crystals; this.entrance = entrance;
        this.tentacleBases = tentacleBases;
        int h = Arrays.hashCode(entries) * 31 + entries.length;
        shapeHash = h == 0 ? 1 : h; // 0 にはしない
    }

    /**
     * Each decoder shifts its byte down and subtracts the 128 bias; e.g. a dx byte of 131 gives 3
     * and one of 90 gives -38.
     */
    public static int dx(long e) { return (int) ((e >>> 40) & 0xFF) - 128; }
    public static int dy(long e) { return (int) ((e >>> 32) & 0xFF) - 128; }
    public static int dz(long e) { return (int) ((e >>> 24) & 0xFF) - 128; }
    public static int material(long e) { return (int) ((e >>> 8) & 0xFF); }
    public static int faces(long e) { return (int) (e & 0x3F); }

    /**
     * Offsets are biased by 128 and cut to 8 bits, so only -128..127 survive a round trip, which
     * covers MAX_HALF, MAX_UP and MAX_DOWN; material keeps 8 bits and faces 6, one per Direction
     * index, and bits 6-7 and 16-23 stay zero. Example: pack(3, -2, 0, M_CORE, 0) stores dx byte
     * 131, dy byte 126, dz byte 128 and material 8.
     */
    static long pack(int dx, int dy, int dz, int material, int faces) {
        return ((dx + 128 & 0xFFL) << 40) | ((dy + 128 & 0xFFL) << 32)
                | ((dz + 128 & 0xFFL) << 24) | ((material & 0xFFL) << 8) | (faces & 0x3FL);
    }

    /** 生成器の raw ID → 実体パレット。 */
    static int mapMaterial(int id) {
        // Any raw ID without a case, including 0, maps to 0, which of treats as "place nothing".
        return switch (id) {
            case 22 -> M_CARVE;
            case 3, 10, 21 -> M_MOSS;
            case 4, 6 -> M_LOG;
            case 5 -> M_GIANT_LOG;
            case 7, 8 -> M_SAC;
            case 20 -> M_SAC_WITHERED;
            case 9 -> M_VEIN;
            case 14 -> M_CORE;
            case 17 -> M_CRYSTAL;
            case 12 -> M_PITH;
            case 13 -> M_CAP;
            case 18 -> M_STONE;
            case 15 -> M_ROOT;
            case 16 -> M_EGG;
            default -> 0;
        };
    }

    /** 生存面の判定で固体とみなす raw ID か。 */
    private static boolean solid(int id) {
        // IDs 19 and 11 count as open here even though mapMaterial gives them no block, so vein
        // faces toward them are treated as exposed.
        return id != 0 && id != 22 && id != 9 && id != 19 && id != 11;
    }

    /** 器官の形を生成して設計図へ焼く。 */
    public static OrganBlueprint create(OrganKind kind, boolean small, int crystalCount, int seed, int rotation) {
        // small only switches the generator entry point; the same seed then feeds of, where it
        // also shifts the ordering noise and picks tentacle bases.
        OrganShapes.Model model = small
                ? OrganShapes.buildSmall(kind, crystalCount, seed)
                : OrganShapes.build(kind, crystalCount, seed);
        return of(model, rotation, seed);
    }

    static OrganBlueprint of(OrganShapes.Model m, int rotation, int seed) {
        // cx and cz centre the footprint horizontally; subtracting G (m.G - 1) makes that model
        // layer dy 0, so blocks below it get negative dy.
        int cx = m.W / 2, cz = m.D / 2, G = m.G - 1; // 根元 → 原点

        // Starting capacity assumes about a quarter of the volume is filled; keyBuf is grown in
        // step so each key stays at the same index as its record.
        long[] packed = new long[m.W * m.H * m.D / 4 + 16];
        double[] keyBuf = new double[packed.length];
        int n = 0;
        List<BlockPos> cores = new ArrayList<>();
        List<BlockPos> crystals = new ArrayList<>();
        for (int x = 0; x < m.W; x++)
            for (int y = 0; y < m.H; y++)
                for (int z = 0; z < m.D; z++) {
                    int id = m.raw(x, y, z);
                    int material = mapMaterial(id);
                    if (material == 0) continue;
                    int f = 0;
                    if (material == M_VEIN) {
                        // 固体に接する面を（回転後の向きで）生存面として記録する
                        boolean touchesVoid = false;
                        // Each of the six directions is tested on the raw model; a solid neighbour
                        // sets the bit of the rotated direction, anything else marks the block as
                        // exposed.
                        for (Direction d : Direction.values()) {
                            if (solid(m.raw(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_()))) {
                                f |= 1 << rotate(d, rotation).m_122411_();
                            } else {
                                touchesVoid = true;
                            }
                        }
                        if (f == 0) {
                            // どこにも接していないものは置かない
                            continue;
                        }
                        // 露出面がない（全面を固体に囲まれた）ものは苔として置く
                        if (!touchesVoid) {
                            material = M_MOSS;
                            f = 0;
                        }
                    }
                    // Offsets are taken before rotation, so the turn is about the root column
                    // rather than the model corner.
                    int lx = x - cx, lz = z - cz, ly = y - G;
                    int rx = rotX(lx, lz, rotation), rz = rotZ(lx, lz, rotation);
                    if (n == packed.length) { // 足りなくなったら倍に伸ばす
                        packed = Arrays.copyOf(packed, n * 2);
                        keyBuf = Arrays.copyOf(keyBuf, n * 2);
                    }
                    packed[n] = pack(rx, ly, rz, material, f);
                    // 並べ順のキー: 高さ＋ノイズの捻れ。つたは後ろへ、彫りは前へずらす
                    keyBuf[n] = ly + 4 * OrganShapes.n3(x * 0.15 + seed % 97, 0, z * 0.15)
                            + (material == M_VEIN ? 0.6 : 0) + (material == M_CARVE ? -0.3 : 0);
                    n++;
                    // Core and crystal lists hold rotated offsets in scan order, not in the sorted
                    // order of entries.
                    if (material == M_CORE) cores.add(new BlockPos(rx, ly, rz));
                    if (material == M_CRYSTAL) crystals.add(new BlockPos(rx, ly, rz));
                }
        // キーの昇順（底→頂、同高はノイズで散らす）に並べ替える
        Integer[] ord = new Integer[n];
        // Sorting boxed indices by key keeps records and keys paired; Arrays.sort on objects is
        // stable, so equal keys keep the x, y, z scan order. Example at height 5 and noise 0: a
        // carve block keys 4.7, a log 5.0, a vein 5.6.
        for (int i = 0; i < n; i++) ord[i] = i;
        double[] key = keyBuf;
        Arrays.sort(ord, (a, b) -> Double.compare(key[a], key[b]));
        long[] sorted = new long[n];
        for (int i = 0; i < n; i++) sorted[i] = packed[ord[i]];
        packed = sorted;
        // Stays at BlockPos.f_121853_ when the model has no core.
        BlockPos coreCenter = BlockPos.f_121853_;
        if (m.core != null) {
            int lx = (int) Math.round(m.core[0]) - cx, lz = (int) Math.round(m.core[2]) - cz;
            coreCenter = new BlockPos(rotX(lx, lz, rotation), (int) Math.round(m.core[1]) - G,
                    rotZ(lx, lz, rotation));
        }
        List<BlockPos> mouths = new ArrayList<>();
        // Every plume becomes one mouth, rounded and rotated the same way as the blocks.
        for (double[] mo : m.plumes) {
            int lx = (int) Math.round(mo[0]) - cx, lz = (int) Math.round(mo[2]) - cz;
            mouths.add(new BlockPos(rotX(lx, lz, rotation), (int) Math.round(mo[1]) - G, rotZ(lx, lz, rotation)));
        }
        BlockPos entrance = BlockPos.f_121853_;
        // Only the first point of the first input path is used, and its height is clamped to at
        // least 1, so the entrance never sits at or below the root layer.
        if (!m.inPaths.isEmpty() && m.inPaths.get(0).length > 0) {
            double[] s = m.inPaths.get(0)[0]; // 最初の経路の始点
            int lx = (int) Math.round(s[0]) - cx, lz = (int) Math.round(s[2]) - cz;
            entrance = new BlockPos(rotX(lx, lz, rotation), Math.max(1, (int) Math.round(s[1]) - G),
                    rotZ(lx, lz, rotation));
        }
        // Tentacle bases are picked from the already sorted records.
        return new OrganBlueprint(packed, List.copyOf(cores), coreCenter, List.copyOf(mouths),
                List.copyOf(crystals), entrance, tentacleBases(packed, seed));
    }

    /** 記録済みの entries から設計図を組み直す。 */
    static OrganBlueprint fromEntries(long[] entries, int seed) {
        // Positions are read back exactly as stored, with no rotation applied. The core centre
        // becomes the rounded mean of the core offsets; e.g. cores at y 4 and 7 average 5.5, which
        // rounds to 6.
        List<BlockPos> cores = new ArrayList<>();
        List<BlockPos> crystals = new ArrayList<>();
        BlockPos topSac = null, any = null;
        long sx = 0, sy = 0, sz = 0;
        List<long[]> sacCells = new ArrayList<>();
        for (long e : entries) {
            int m = material(e);
            BlockPos p = new BlockPos(dx(e), dy(e), dz(e));
            // 入口は覆い以外の最初の記録
            if (any == null && m != M_COVER) any = p;
            if (m == M_CORE) {
                cores.add(p); sx += p.m_123341_(); sy += p.m_123342_(); sz += p.m_123343_();
            } else if (m == M_CRYSTAL) {
                crystals.add(p);
            } else if (m == M_SAC) {
                // 口はいちばん高い袋の上
                sacCells.add(new long[] {p.m_121878_()});
                // Strict > keeps the first of equally tall sacs, in entry order.
                if (topSac == null || p.m_123342_() > topSac.m_123342_()) topSac = p;
            }
        }
        BlockPos coreCenter = cores.isEmpty() ? BlockPos.f_121853_
                : new BlockPos((int) Math.round((double) sx / cores.size()),
                (int) Math.round((double) sy / cores.size()),
                (int) Math.round((double) sz / cores.size()));
        // At most one mouth here, whereas of makes one per plume.
        List<BlockPos> mouths = topSac != null ? List.of(topSac.m_7494_()) : List.of();
        // 触手の付け根は袋のブロックからシードで1つ選ぶ
        List<BlockPos> tentacleBases = new ArrayList<>();
        if (!sacCells.isEmpty())
            tentacleBases.add(BlockPos.m_122022_(sacCells.get(Math.floorMod(seed, sacCells.size()))[0]));
        return new OrganBlueprint(entries, List.copyOf(cores), coreCenter, mouths,
                List.copyOf(crystals), any != null ? any : BlockPos.f_121853_, List.copyOf(tentacleBases));
    }

    // 90°刻みの水平回転
    static int rotX(int lx, int lz, int r) {
        // r & 3 folds any int, negatives included, into 0..3, so -1 acts as 3. Example with r = 1:
        // (lx, lz) = (2, 5) becomes (-5, 2) through rotX and rotZ together.
        return switch (r & 3) { case 1 -> -lz; case 2 -> -lx; case 3 -> lz; default -> lx; };
    }
    static int rotZ(int lx, int lz, int r) {
        return switch (r & 3) { case 1 -> lx; case 2 -> -lz; case 3 -> -lx; default -> lz; };
    }

    // 生存面の向きを水平回転に合わせる（上下はそのまま）
    static Direction rotate(Direction d, int r) {
        // Vertical faces never turn; horizontal ones are stepped (r & 3) times, so face bits
        // follow the same quarter-turn count as the offsets.
        if (d.m_122434_() == Direction.Axis.Y) return d;
        Direction out = d;
        for (int i = 0; i < (r & 3); i++) out = out.m_122427_();
        return out;
    }

    /** 材質別のブロック数。 */
    public int[] counts() {
        // Indexed directly by the material byte; palette IDs 1..17 fit in 32 slots, and records
        // from of never use slot 0.
        int[] n = new int[32];
        for (long e : entries) n[material(e)]++;
        return n;
    }

    /** 全コアの絶対座標キー。 */
    LongArrayList coreKeys(BlockPos origin) {
        // Each core offset is added to origin and packed into a long position key, in the order of
        // cores.
        LongArrayList keys = new LongArrayList();
        for (BlockPos c : cores) keys.add(origin.m_121955_(c).m_121878_());
        return keys;
    }

    /**
     * 触手の付け根を最大5つ選ぶ。
     * 幹・巨幹・苔・根のうち中ほどの高さで外向きに露出したブロックを原点から遠い順に並べ、
     * 上位からシードで選んで、互いに6ブロック以上離す。
     */
    static List<BlockPos> tentacleBases(long[] shell, int seed) {
        // Starting at 1 keeps the height band open even when every record sits at or below the
        // root; e.g. maxY 40 admits heights 14 through 34.
        int maxY = 1;
        for (long e : shell) maxY = Math.max(maxY, dy(e));
        // Everything except carve and vein counts as solid for the exposure test.
        LongOpenHashSet solid = new LongOpenHashSet();
        for (long e : shell) {
            int m = material(e);
            if (m != M_CARVE && m != M_VEIN) solid.add(BlockPos.m_121882_(dx(e), dy(e), dz(e)));
        }
        List<long[]> cand = new ArrayList<>(); // {pos, dist²}
        for (long e : shell) {
            int m = material(e);
            if (m != M_ROOT && m != M_LOG && m != M_GIANT_LOG && m != M_MOSS) continue;
            int x = dx(e), y = dy(e), z = dz(e);
            if (y < maxY * 0.35 || y > maxY * 0.85) continue; // 中ほどの高さだけ
            // ox and oz point away from the origin column; at x = 0 or z = 0 the sign is 0, so
            // that check tests the block itself, which is always in the set, and exposure then
            // rests on the other axis alone.
            int ox = Integer.signum(x), oz = Integer.signum(z);
            if (solid.contains(BlockPos.m_121882_(x + ox, y, z)) && solid.contains(BlockPos.m_121882_(x, y, z + oz))) // 外向きに露出していない
                continue;
            cand.add(new long[] {BlockPos.m_121882_(x, y, z), (long) x * x + (long) z * z});
        }
        cand.sort((p, q) -> Long.compare(q[1], p[1])); // 原点から遠い順
        List<BlockPos> out = new ArrayList<>();
        Random r = new Random(seed);
        // Draws only among the 400 farthest candidates; 200 draws bound the loop even when spacing
        // rejects most picks, and an empty candidate list yields no bases.
        int tries = Math.min(cand.size(), 400);
        for (int t = 0; t < 200 && out.size() < 5 && tries > 0; t++) {
            BlockPos p = BlockPos.m_122022_(cand.get(r.nextInt(tries))[0]);
            boolean farEnough = true;
            // The m_123331_ value is compared with 36, the square of the six-block spacing, so
            // drawing an already kept base again is rejected as well.
            for (BlockPos q : out) if (q.m_123331_(p) < 36) { farEnough = false; break; } // 付け根どうしは離す
            if (farEnough) out.add(p);
        }
        return List.copyOf(out);
    }
}
