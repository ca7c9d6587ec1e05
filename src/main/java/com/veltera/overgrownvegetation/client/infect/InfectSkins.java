/*
 * Turns an entity's source textures into infected copies. learn gathers the quads each texture is
 * drawn with and measures one bounding box over all of them. For each new texture, buildMap reads
 * the image, and FaceMap.put records which quad covers each texel and that texel's 3D position.
 * skinFor later picks a variant from the state's seed and a stage from progress, then bakes and
 * caches that skin on first use through InfectPaint and a DynamicTexture. ENTRIES, GEOMETRY, TRIES
 * and SKIN_OWNER are static tables that persist until clear releases the baked textures and
 * empties them.
 */
package com.veltera.overgrownvegetation.client.infect;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * 感染の「絵の塗り替え」。
 * <p>
 * 元の絵から地図(各画素を受け持つ面・3次元の位置)を一度だけ作り、変種×段ごとの皮を
 * InfectPaint で塗って動的な絵として焼く。
 */
final class InfectSkins {

    /**
     * Each Entry holds VARIANTS × 2 stage slots, so 6 baked skins at most per texture.
     */
    static final int VARIANTS = 3;
    /**
     * Progress below 0.2 keeps the original, [0.2, 0.5) is stage 0 and 0.5 or more is stage 1; for
     * example 0.35 gives stage 0.
     */
    static final float STAGE0_AT = 0.2f, STAGE1_AT = 0.5f;

    /**
     * Paint strength passed to InfectPaint, indexed by stage.
     */
    private static final double[] STAGE_STRENGTH = {0.45, 1.0};
    private static final String SKIN_PATH = "dynamic/infect_skin/";
    /** 読めない絵を何度も試さない上限。 */
    private static final int MAX_TRIES = 3;
    /** 1枚の絵の画素数の上限。 */
    private static final int MAX_TEXELS = 4194304;

    /** 染めの下絵(各画素を受け持つ面・3次元の位置)。 */
    static final class FaceMap {
        /**
         * quadCount equals the number of quads handed to buildMap; quadNy and quadYRel have one
         * slot per quad index.
         */
        final int w, h, quadCount;
        final int[] argb;
        // 画素ごとの受け持ちの面(無ければ -1)
        final int[] quad;
        /**
         * ny holds the owning quad's ny per texel and is what put compares when two quads overlap.
         */
        final float[] ny;
        final float[] px, py, pz;
        final float[] quadNy;
        final float[] quadYRel;
        /**
         * minY and spanY are set by buildMap before any put, since put and yRel divide by spanY.
         */
        float minY, spanY, extent;
        /**
         * These defaults stand until buildMap replaces them from the median quad scale.
         */
        int k = 1;
        float unit = 1f / 16f;

        /**
         * Shares every geometry array with the other map and swaps in only the colours, so the
         * shared arrays must stay unchanged after building.
         */
        FaceMap(FaceMap other, int[] argb) {
            this.w = other.w; this.h = other.h; this.quadCount = other.quadCount;
            this.argb = argb;
            this.quad = other.quad; this.ny = other.ny; this.px = other.px; this.py = other.py;
            this.pz = other.pz;
            this.quadNy = other.quadNy; this.quadYRel = other.quadYRel;
            this.minY = other.minY; this.spanY = other.spanY; this.extent = other.extent;
            this.k = other.k; this.unit = other.unit;
        }

        FaceMap(int w, int h, int quadCount) {
            this.w = w; this.h = h; this.quadCount = quadCount;
            this.argb = new int[w * h];
            this.quad = new int[w * h];
            // A quad index of -1 marks a texel that no quad covers.
            Arrays.fill(quad, -1);
            this.ny = new float[w * h];
            this.px = new float[w * h];
            this.py = new float[w * h];
            this.pz = new float[w * h];
            this.quadNy = new float[quadCount];
            this.quadYRel = new float[quadCount];
        }

        /**
         * Height scaled so 0 is the lowest vertex of the whole entity and 1 is the highest.
         */
        float yRel(int i) { return (py[i] - minY) / spanY; }

        /** 面を地図へ描く。絵の面積と3次元の面積から換算を返す(その面が地図に入らなければ0)。 */
        float put(int q, InfectRender.Quad quad) {
            // uv holds 4 vertices as (u, v) in 0..1, and pos holds 4 vertices as (x, y, z).
            float[] uv = quad.uv(), p = quad.pos();
            // 絵の上の bbox
            float umin = Float.POSITIVE_INFINITY, vmin = umin, umax = -umin, vmax = -umin;
            float yAvg = 0;
            for (int j = 0; j < 4; j++) {
                float u = uv[j * 2] * w, v = uv[j * 2 + 1] * h;
                umin = Math.min(umin, u); umax = Math.max(umax, u);
                vmin = Math.min(vmin, v); vmax = Math.max(vmax, v);
                yAvg += p[j * 3 + 1] / 4f;
            }
            // These are recorded even when the quad covers no texels, so every index q below
            // quadCount is filled.
            quadNy[q] = quad.ny();
            quadYRel[q] = (yAvg - minY) / spanY;
            // A quad with zero width or height in texels, or with NaN coordinates, draws nothing
            // and scales nothing.
            if (!(umax > umin && vmax > vmin)) return 0;

            // 解くのは絵の上の面積が大きい3点(Aを原点に)
            int ia = 1, ib = 2;
            float bestArea = 0;
            // Keeps vertex 0 as origin and tries pairs (1,2), (1,3) and (2,3), choosing the two
            // edges with the largest absolute signed area in UV.
            for (int a = 1; a < 4; a++) for (int b = a + 1; b < 4; b++) {
                float area = (uv[a*2] - uv[0]) * (uv[b*2+1] - uv[1])
                        - (uv[b*2] - uv[0]) * (uv[a*2+1] - uv[1]);
                if (Math.abs(area) > Math.abs(bestArea)) { bestArea = area; ia = a; ib = b; }
            }
            float du1 = (uv[ia*2] - uv[0]) * w, dv1 = (uv[ia*2+1] - uv[1]) * h;
            float du2 = (uv[ib*2] - uv[0]) * w, dv2 = (uv[ib*2+1] - uv[1]) * h;
            // Determinant of the two texel-space edges, used below to turn a texel offset into
            // edge coefficients t1 and t2.
            float det = du1 * dv2 - du2 * dv1;
            boolean degenerate = Math.abs(det) < 1e-6f;
            float dx1 = p[ia*3] - p[0], dy1 = p[ia*3+1] - p[1], dz1 = p[ia*3+2] - p[2];
            float dx2 = p[ib*3] - p[0], dy2 = p[ib*3+1] - p[1], dz2 = p[ib*3+2] - p[2];

            // The 0.01 inset stops a bound lying exactly on a texel edge from taking in the
            // neighbour; for example, umin 4.0 and umax 8.0 give texels 4 to 7.
            int u0 = Math.max(0, (int) Math.floor(umin + 0.01f));
            int u1 = Math.min(w, (int) Math.ceil(umax - 0.01f));
            int v0 = Math.max(0, (int) Math.floor(vmin + 0.01f));
            int v1 = Math.min(h, (int) Math.ceil(vmax - 0.01f));
            for (int v = v0; v < v1; v++) for (int u = u0; u < u1; u++) {
                int i = v * w + u;
                // A later quad replaces an assigned texel only when its ny is strictly greater.
                if (this.quad[i] >= 0 && quad.ny() <= ny[i]) continue; // 先に入った面を残す
                // Offset in texels from vertex 0 to the texel centre.
                float du = u + 0.5f - uv[0] * w, dv = v + 0.5f - uv[1] * h;
                // Solves du = t1·du1 + t2·du2 and dv = t1·dv1 + t2·dv2 by Cramer's rule; when
                // degenerate, every texel takes vertex 0's position.
                float t1 = degenerate ? 0 : (du * dv2 - du2 * dv) / det;
                float t2 = degenerate ? 0 : (du1 * dv - du * dv1) / det;
                this.quad[i] = q;
                this.ny[i] = quad.ny();
                // The same t1 and t2 applied to the 3D edges interpolate the texel's position on
                // the face.
                this.px[i] = p[0] + t1 * dx1 + t2 * dx2;
                this.py[i] = p[1] + t1 * dy1 + t2 * dy2;
                this.pz[i] = p[2] + t1 * dz1 + t2 * dz2;
            }
            if (degenerate) return 0;
            // 絵の面積[px²]と3次元の面積の比から換算
            float cx = dy1 * dz2 - dz1 * dy2, cy = dz1 * dx2 - dx1 * dz2, cz = dx1 * dy2 - dy1 * dx2;
            float areaW = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (areaW < 1e-8f) return 0;
            // Gives texels per sixteenth of a world unit along a side; for example, 64 texel² over
            // 0.25 world² gives sqrt(64 / 64) = 1.
            return (float) Math.sqrt(Math.abs(det) / (areaW * (16f * 16f)));
        }
    }

    private static final class Entry {
        /** 地図。null=読めない(元の絵のまま)。 */
        @Nullable final FaceMap map;
        /** 変種×段ごとの皮(添字 = 変種×2+段)。未作成は null。 */
        final ResourceLocation[] skins = new ResourceLocation[VARIANTS * 2];
        /** アンカー(素体の絵のときだけ選ぶ)。 */
        List<InfectParts.Anchor> anchors = List.of();

        Entry(@Nullable FaceMap map) { this.map = map; }
    }

    /**
     * Keyed by the original texture; an Entry with a null map marks a texture given up on.
     */
    private static final Map<ResourceLocation, Entry> ENTRIES = new HashMap<>();
    /** 同じ型・寸法・面数の絵どうしで地図を分け合うための表。 */
    private static final Map<String, Entry> GEOMETRY = new HashMap<>();
    /**
     * Counts learn calls in which a requested texture still had no entry.
     */
    private static final Map<ResourceLocation, Integer> TRIES = new HashMap<>();
    /** 皮→元の絵の Entry。 */
    private static final Map<ResourceLocation, Entry> SKIN_OWNER = new HashMap<>();
    /**
     * Never reset by clear, so each baked id stays unique for the whole session.
     */
    private static int serial;
    /** 開発者用: 地図・焼き上がった絵を png に書き出す先(null=書かない)。 */
    @Nullable
    static Path dumpDir;

    /**
     * Writes only when dumpDir is set, and failures are logged rather than thrown.
     */
    private static void dump(String name, com.mojang.blaze3d.platform.NativeImage image) {
        if (dumpDir == null) return;
        try {
            Files.createDirectories(dumpDir);
            image.m_85066_(dumpDir.resolve(name));
        } catch (Exception e) {
            OvergrownVegetation.LOGGER.warn("InfectSkins 書き出せない: {}", name, e);
        }
    }

    /**
     * Last path segment without ".png"; for example, "textures/entity/x.png" gives "x".
     */
    private static String dumpName(ResourceLocation original) {
        String p = original.m_135815_();
        return p.substring(p.lastIndexOf('/') + 1).replace(".png", "");
    }

    private InfectSkins() {}

    /** このクラスが作った皮か。 */
    static boolean isSkin(ResourceLocation texture) {
        // Baked ids are created under this prefix in bake, which is how they are told apart from
        // source textures.
        return texture.m_135815_().startsWith(SKIN_PATH);
    }

    /** 覚えた(または読むのを諦めた)絵か。 */
    static boolean known(ResourceLocation original) {
        return ENTRIES.containsKey(original);
    }

    /**
     * 個体×段についた皮。地図が無い・発症前・塗れなかったときは元のまま。
     */
    static ResourceLocation skinFor(ResourceLocation original, GenericInfectionClient.State state, float progress) {
        Entry e = ENTRIES.get(original);
        if (e == null || e.map == null) return original;
        if (progress < STAGE0_AT) return original;
        // floorMod keeps the variant in 0..2 for negative seeds; seed -4 gives 2, and with stage 1
        // the slot is 2×2+1 = 5.
        int variant = Math.floorMod(state.seed(), VARIANTS);
        int stage = progress < STAGE1_AT ? 0 : 1;
        int idx = variant * 2 + stage;
        ResourceLocation skin = e.skins[idx];
        // Bakes lazily, and a failure caches the original itself so the bake is not retried on
        // later calls.
        if (skin == null) {
            try {
                skin = bake(original, e.map, variant, STAGE_STRENGTH[stage],
                        InfectParts.tears(e.anchors, e.map.unit));
            } catch (RuntimeException ex) {
                OvergrownVegetation.LOGGER.warn("InfectSkins 塗れない(元のまま描く): {}", original, ex);
                skin = original;
            }
            e.skins[idx] = skin;
            // Also maps a failed slot's original to this entry, which anchorsFor would find
            // through ENTRIES anyway.
            SKIN_OWNER.put(skin, e);
        }
        return skin;
    }

    /** 皮(または元の絵)のアンカー。知らない絵なら null。 */
    @Nullable
    static List<InfectParts.Anchor> anchorsFor(ResourceLocation skin) {
        // Baked ids are checked first; originals fall back to ENTRIES.
        Entry e = SKIN_OWNER.get(skin);
        if (e == null) e = ENTRIES.get(skin);
        return e == null ? null : e.anchors;
    }

    static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        for (Entry e : ENTRIES.values()) {
            for (ResourceLocation skin : e.skins) {
                // Only ids under SKIN_PATH are released, so slots that fell back to the original
                // leave the source texture alone.
                if (skin != null && isSkin(skin)) mc.m_91097_().m_118513_(skin);
            }
        }
        ENTRIES.clear();
        GEOMETRY.clear();
        TRIES.clear();
        SKIN_OWNER.clear();
        InfectPaint.unload();
    }

    private static ResourceLocation bake(ResourceLocation original, FaceMap base, int variant, double strength, float[] tears) {
        // 色は InfectPaint が塗る(ARGB)
        int[] px = InfectPaint.paint(base, 24301L + variant * 7919L, strength, tears);
        // ARGB → NativeImage の ABGR へ(赤と青を入れ替える)
        NativeImage img = new NativeImage(base.w, base.h, false);
        for (int y = 0; y < base.h; y++) for (int x = 0; x < base.w; x++) {
            int a = px[y * base.w + x];
            // Keeps alpha and green, and swaps the low byte with bits 16 to 23.
            img.m_84988_(x, y, (a & 0xFF00FF00) | ((a & 0xFF) << 16) | ((a >> 16) & 0xFF));
        }
        dump(dumpName(original) + "_v" + variant + "_s" + strength + ".png", img);
        if (dumpDir != null) {
            // 位置の検査図(赤=x・緑=高さ・青=z)
            NativeImage pos = new NativeImage(base.w, base.h, false);
            for (int y = 0; y < base.h; y++) for (int x = 0; x < base.w; x++) {
                int i = y * base.w + x;
                if (base.quad[i] < 0) { pos.m_84988_(x, y, 0); continue; }
                // x and z are centred on 128 and scaled by the largest side, then clamped to
                // 0..255.
                int r = (int) Math.max(0, Math.min(255, 128 + base.px[i] / base.extent * 200));
                int g = (int) Math.max(0, Math.min(255, base.yRel(i) * 255));
                int b = (int) Math.max(0, Math.min(255, 128 + base.pz[i] / base.extent * 200));
                pos.m_84988_(x, y, 0xFF000000 | b << 16 | g << 8 | r);
            }
            dump(dumpName(original) + "_pos.png", pos);
            // 被覆とノイズの検査図(NaN=赤、範囲外=青地に緑の濃さ)
            for (int field = 0; field < 2; field++) {
                float[] map = field == 0 ? InfectPaint.debugCover : InfectPaint.debugNoise;
                if (map == null) continue;
                for (int y = 0; y < base.h; y++) for (int x = 0; x < base.w; x++) {
                    int i = y * base.w + x;
                    float t = map[i];
                    // Uncovered texels are 0, NaN is 0xFF0000FF, and out-of-range values get
                    // 0xFFFF0000 plus the clamped value in green; the rest are grey.
                    pos.m_84988_(x, y, base.quad[i] < 0 ? 0
                            : Float.isNaN(t) ? 0xFF0000FF
                            : (t < 0 || t > 1) ? 0xFFFF0000 | (int) (Math.max(0f, Math.min(1f, t)) * 255) << 8
                            : 0xFF000000 | (int) (t * 255) * 0x010101);
                }
                dump(dumpName(original) + "_v" + variant + (field == 0 ? "_cover.png" : "_noise.png"), pos);
            }
            pos.close();
        }
        // One increasing serial per bake, so every bake gets a new id.
        ResourceLocation id = OvergrownVegetation.id(SKIN_PATH + (serial++));
        Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(img));
        return id;
    }

    /**
     * 描き手から集めた面を絵ごとの地図にする。素体の絵ではアンカーも選び、
     * 何度来ても面の来ない絵は諦めて元のまま描く。
     */
    static void learn(Entity entity, InfectRender.QuadTap tap, Set<ResourceLocation> requested, @Nullable ResourceLocation bodyTexture) {
        // A single box spans the quads of all textures in the tap, so every map from this entity
        // uses the same height range.
        float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        for (List<InfectRender.Quad> list : tap.quads.values()) for (InfectRender.Quad q : list) {
            for (int j = 0; j < 4; j++) {
                float x = q.pos()[j * 3], y = q.pos()[j * 3 + 1], z = q.pos()[j * 3 + 2];
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
        }
        float span = maxY - minY;
        // extent is the largest side of the box and scales the position dump.
        float extent = Math.max(span, Math.max(maxX - minX, maxZ - minZ));
        // Living entities use the value from m_6134_ with a floor of 0.05; other entities use 1.
        // This height multiplies the median scale in buildMap.
        float height = entity instanceof LivingEntity le ? Math.max(0.05f, le.m_6134_()) : 1f;
        for (Map.Entry<?, List<InfectRender.Quad>> e : tap.quads.entrySet()) {
            ResourceLocation original = InfectRender.TYPE_TEXTURE.get(e.getKey());
            // Skips unmapped types, textures already learned, and this class's own baked skins.
            if (original == null || ENTRIES.containsKey(original) || isSkin(original)) continue;
            if (e.getValue().isEmpty()) continue;
            FaceMap map = null;
            try {
                map = buildMap(original, e.getValue(), minY, span, extent, height);
            } catch (Exception ex) {
                OvergrownVegetation.LOGGER.warn("InfectSkins 絵を塗り替えられない: {} {}",
                        entity.m_6095_(), original, ex);
            }
            if (map == null) {
                OvergrownVegetation.LOGGER.info("InfectSkins 絵を読めない(元のまま描く): {} {}",
                        entity.m_6095_(), original);
            } else {
                OvergrownVegetation.LOGGER.info("InfectSkins 覚えた: {} {} {}x{} 四角 {} 細かさ {}",
                        entity.m_6095_(), original, map.w, map.h, map.quadCount, map.k);
            }
            // 同じ型・寸法・面数の絵は地図を分け合い、色だけ差し替える
            boolean byMain = original.equals(bodyTexture);
            // Including body/layer means a body texture never borrows a layer's map; a null map
            // gives no key and is never shared.
            String key = map == null ? null
                    : entity.m_6095_() + ":" + map.w + "x" + map.h + ":" + map.quadCount + (byMain ? ":body" : ":layer");
            Entry sameType = key == null ? null : GEOMETRY.get(key);
            if (sameType != null && sameType.map != null) {
                // The twin keeps its own freshly read colours but reuses the earlier map's
                // geometry and anchors; the rest of the new map is dropped.
                Entry twin = new Entry(new FaceMap(sameType.map, map.argb));
                twin.anchors = sameType.anchors; // 同じ地図ならアンカーも同じ
                ENTRIES.put(original, twin);
                continue;
            }
            Entry e1 = new Entry(map);
            // A failed texture is stored with a null map, but GEOMETRY holds only built maps.
            if (key != null) GEOMETRY.put(key, e1);
            if (map != null && byMain) {
                // 素体の絵からアンカーを選ぶ
                e1.anchors = InfectParts.choose(map, e.getValue(), 3183431L);
                // 全てのアンカーに持ち主があるときだけ部位モードにする
                boolean legTips = !e1.anchors.isEmpty();
                for (InfectParts.Anchor an : e1.anchors) legTips &= an.owner() != null;
                InfectRender.setPartMode(entity.m_6095_(), legTips);
            }
            ENTRIES.put(original, e1);
        }
        for (ResourceLocation original : requested) {
            if (ENTRIES.containsKey(original)) continue;
            // merge returns the new count: the first and second misses keep waiting, and the third
            // stores a null entry.
            int tries = TRIES.merge(original, 1, Integer::sum);
            if (tries >= MAX_TRIES) {
                // 以後は諦めて元の絵のまま描く
                OvergrownVegetation.LOGGER.info("InfectSkins 頂点が来ない(元のまま描く): {} {}", entity.m_6095_(), original);
                ENTRIES.put(original, new Entry(null));
            }
        }
    }

    /** 絵と面を地図にする。読めない・大きすぎる・面が入らない絵は null。 */
    @Nullable
    private static FaceMap buildMap(ResourceLocation original, List<InfectRender.Quad> quads,
                                    float minY, float span, float extent, float height) throws Exception {
        NativeImage src = read(original);
        if (src == null) return null;
        try {
            int w = src.m_84982_(), h = src.m_85084_();
            // The long product avoids int overflow before comparing with MAX_TEXELS.
            if (w <= 0 || h <= 0 || (long) w * h > MAX_TEXELS) return null;
            FaceMap map = new FaceMap(w, h, quads.size());
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int a = src.m_84985_(x, y);
                // The same red/blue swap that bake uses, applied in reverse.
                map.argb[y * w + x] = (a & 0xFF00FF00) | ((a & 0xFF) << 16) | ((a >> 16) & 0xFF);
            }
            map.minY = minY;
            // Clamps keep yRel and the dump scaling finite for flat or tiny models.
            map.spanY = Math.max(0.001f, span);
            map.extent = Math.max(0.001f, extent);
            List<Float> details = new ArrayList<>();
            int q = 0;
            for (InfectRender.Quad quad : quads) {
                // q follows list order, so quad indices match quadCount and the quadNy slots.
                float k = map.put(q++, quad);
                if (k > 0) details.add(k);
            }
            if (details.isEmpty()) return null;
            // 細かさは換算の中央値から
            details.sort(null);
            float medianK = details.get(details.size() / 2);
            map.k = Math.max(1, Math.round(medianK * height));
            map.unit = map.k / (16f * medianK);
            return map;
        } finally {
            // The source image is closed on every exit, including the null returns.
            src.close();
        }
    }

    @Nullable
    private static NativeImage read(ResourceLocation texture) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        Optional<Resource> resource = mc.m_91098_().m_213713_(texture);
        // If a .mcmeta exists, the file reader is skipped even when the resource itself is
        // present.
        boolean animated = mc.m_91098_().m_213713_(texture.m_266382_(".mcmeta")).isPresent();
        if (resource.isPresent() && !animated) {
            try (InputStream in = resource.get().m_215507_()) {
                return NativeImage.m_85058_(in);
            }
        }
        // リソースとして読めない(または .mcmeta 付きの)絵は GPU から読み出す
        mc.m_91097_().m_118506_(texture).m_117966_();
        // 3553 = GL_TEXTURE_2D、4096/4097 = GL_TEXTURE_WIDTH/HEIGHT
        int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
        int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
        // The same size limit as buildMap, checked before allocating.
        if (w <= 0 || h <= 0 || (long) w * h > MAX_TEXELS) return null;
        NativeImage img = new NativeImage(w, h, false);
        img.m_85045_(0, false); // 束ねた絵の第0段を読み出す
        return img;
    }
}
