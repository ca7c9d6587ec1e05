/*
 * Client-side cave ambience that places glowing worms under rock ceilings near the player and
 * draws them with their hanging threads. tick keeps the shared static map COLUMNS filled: it scans
 * a few columns per call around a center that follows the player, then eases each worm's shy value
 * toward dim or bright depending on whether the player holds a light nearby. render only reads
 * that map, so worms appear only after tick has run. describe reports and resets the timing
 * counters that tick and render add to. Placement comes from a coordinate hash, so a rescan of the
 * same column gives the same worms.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereCaveLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * 土ボタル。岩の天井下面にぶら下がる発光ドットが、垂らした糸をそよがせる。
 *
 * 配置は座標ハッシュによる決定論で、発光は blinkSeconds 周期で明滅する。
 * 描画は LifeSprites（発光ドット/ふくらみ）のみ。
 */
public final class CaveGlowworms {
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    private static final int COLUMNS_PER_TICK = 96;
    private static final int RESCAN_TICKS = 200;

    private static final class Worm {
        final double x, y, z;
        final float seed;
        final int threads;
        final float[] len;

        /**
         * Eased between p.shyLevel() and 1 by tick; render multiplies alpha by it.
         */
        float shy = 1f; // 1=光る 0=驚いて眠る

        Worm(double x, double y, double z, float seed, int threads, float[] len) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.threads = threads;
            this.len = len;
        }
    }

    /**
     * Keyed by column with x in the high 32 bits and z in the low 32 bits; each list holds the
     * worms found in that column.
     */
    private static final Long2ObjectOpenHashMap<List<Worm>> COLUMNS = new Long2ObjectOpenHashMap<>();
    private static ClientLevel trackedLevel;
    private static int scanIndex;
    /**
     * The scan center; it only moves once the player is more than 4 blocks away on some axis, so
     * small steps do not shift the scan grid.
     */
    private static int centerX, centerZ, centerY;
    private static int count;

    private CaveGlowworms() {
    }

    // === ベンチ（描画コスト検証用。dev フラグと独立した常時計測・安価）===
    private static long tickNanos;
    private static long renderNanos;
    private static int renderFrames;
    private static int ticks;

    static void clear() {
        COLUMNS.clear();
        trackedLevel = null;
        scanIndex = 0;
        count = 0;
    }

    /** 計測値と件数の文字列。読むたびにリセット。 */
    static String describe() {
        // Math.max(1, ticks) keeps the average at 0 rather than dividing by zero when no tick has
        // run since the last read.
        String s = String.format("土ボタル %d(列 %d)tick %.3f ms 描画 %s",
                count, COLUMNS.size(),
                tickNanos / 1e6 / Math.max(1, ticks),
                renderFrames > 0
                        ? String.format("%.3f ms/フレーム", renderNanos / 1e6 / renderFrames)
                        : "-");
        tickNanos = 0;
        ticks = 0;
        renderNanos = 0;
        renderFrames = 0;
        return s;
    }

    static void tick(ClientLevel level, LocalPlayer player) {
        AtmosphereCaveLife.GlowParams p = DesignData.atmosphere().caveLife().glowworms();
        // When disabled, the map is emptied so render sees count 0 on the next check and draws
        // nothing.
        if (!p.enabled() || !VisualQuality.critters()) {
            if (!COLUMNS.isEmpty()) clear();
            return;
        }
        long t0 = System.nanoTime();
        if (level != trackedLevel) {
            clear();
            trackedLevel = level;
        }

        int radius = Mth.m_14167_(p.radius());
        int px = Mth.m_14107_(player.m_20185_());
        int pz = Mth.m_14107_(player.m_20189_());
        int py = Mth.m_14107_(player.m_20188_());
        // When the center moves, columns more than radius+4 away horizontally are pruned; with
        // radius 16 anything past a squared distance of 400 goes.
        if (Math.abs(px - centerX) > 4 || Math.abs(pz - centerZ) > 4 || Math.abs(py - centerY) > 4) {
            centerX = px;
            centerZ = pz;
            centerY = py;
            COLUMNS.long2ObjectEntrySet().removeIf(e -> {
                int cx = (int) (e.getLongKey() >> 32), cz = (int) e.getLongKey();
                return (cx - px) * (cx - px) + (cz - pz) * (cz - pz) > (radius + 4) * (radius + 4);
            });
        }

        int span = 2 * radius + 1;
        int candidates = span * span;
        // The 4800 extra indices scan nothing, so a full cycle idles after the grid. With radius
        // 16: span 33, 1089 cells, total 5889, about 12 ticks of scanning and then about 50 quiet
        // ticks before rescanning.
        int total = candidates + 4800;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < COLUMNS_PER_TICK; i++) {
            int idx = scanIndex;
            scanIndex = (scanIndex + 1) % total;
            if (idx < candidates) {
                // Row-major walk of the square: idx 0 gives (-radius, -radius) and idx span gives
                // (-radius, -radius+1); only cells inside the circle are scanned.
                int dx = (idx % span) - radius, dz = (idx / span) - radius;
                if (dx * dx + dz * dz <= radius * radius) {
                    scanColumn(level, p, centerX + dx, centerZ + dz, pos);
                }
            }
        }

        int n = 0;
        for (List<Worm> w : COLUMNS.values()) n += w.size();
        count = n;

        // 驚き: 光源を持ったプレイヤーが近づくと暗くなる。
        // 補間は定数レートの1次（眠る速さと起きる速さは別設定）。
        boolean holding = holdsLight(player);
        float sleepR2 = p.shyDistance() * p.shyDistance();
        // Per-tick rates are derived from seconds at 20 ticks. stepIn is scaled by (1 - shyLevel)
        // so dimming takes shyIn seconds: shyIn 2, shyLevel 0.2 gives 0.02 per tick and 40 ticks
        // from 1 down to 0.2.
        float stepIn = 1f / (p.shyIn() * 20f);
        float stepOut = 1f / (p.shyOut() * 20f);
        for (List<Worm> w : COLUMNS.values()) {
            for (Worm worm : w) {
                // Compared against the squared shy distance, so no square root is needed.
                boolean scared = holding && player.m_20275_(worm.x, worm.y, worm.z) < sleepR2;
                worm.shy = scared
                        ? Math.max(p.shyLevel(), worm.shy - stepIn * (1f - p.shyLevel()))
                        : Math.min(1f, worm.shy + stepOut);
            }
        }

        tickNanos += System.nanoTime() - t0;
        ticks++;
    }

    /** 列の天井下面にワームを置くか決める。ダメなら列エントリを外す。 */
    private static void scanColumn(
            ClientLevel level, AtmosphereCaveLife.GlowParams p,
            int x, int z, BlockPos.MutableBlockPos pos) {
        // Same packing as the pruning code, which unpacks x with >> 32 and z with an int cast.
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        List<Worm> hits = new ArrayList<>(2);
        // If the check at the center height fails, the column is dropped rather than kept stale.
        if (!level.m_46805_(pos.m_122178_(x, centerY, z))) {
            COLUMNS.remove(key);
            return;
        }
        // The vertical window is p.below() under and p.above() over the center, clamped inside the
        // level's two height limits.
        int top = Math.max(level.m_141937_() + 1, centerY - p.below());
        int topLimit = Math.min(level.m_151558_() - 2, centerY + p.above());
        boolean overgrown = ModBiomes.isOvergrownLike(level.m_204166_(pos.m_122178_(x, centerY, z)));
        boolean airBelow = false;
        for (int y = top; y <= topLimit; y++) {
            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
            boolean air = state.m_60795_();
            // Scanning bottom-up, airBelow holds the previous cell's air state, so this matches a
            // rock block whose underside faces air.
            if (airBelow && CaveMap.isRock(state)) {
                // ここは岩の天井下面（y-1 が空気）
                int floor = y - 1;
                // Requires the air cell's sky light to be at most maxSky and a roof at least 12
                // thick, which keeps worms off open-sky overhangs.
                if (level.m_45517_(net.minecraft.world.level.LightLayer.SKY,
                        pos.m_122178_(x, floor, z)) <= p.maxSky()
                        && CaveMap.thickRoofAbove(level, x, y, z, 12)) {
                    double chance = overgrown ? p.chanceOvergrown() : p.chance();
                    if (wet(level, x, floor, z, pos)) chance *= p.wetBoost();
                    // Salted hashes of the same cell decide presence, thread count, offset and
                    // lengths independently but repeatably.
                    if (hash(x, floor, z, 0) < chance) {
                        float px = hash(x, floor, z, 1), pz = hash(x, floor, z, 2);
                        // The hash is below 1, so with p.threads() 3 this yields 1 to 3 (0.9 gives
                        // 1 + 2).
                        int threads = 1 + (int) (hash(x, floor, z, 3) * p.threads());
                        float[] len = new float[threads];
                        for (int t = 0; t < threads; t++) {
                            // Each thread is 0.4 to 1.2 times threadLength.
                            len[t] = p.threadLength() * (0.4f + 0.8f * hash(x, floor, z, 10 + t));
                        }
                        // Offset 0.15 to 0.85 inside the block so worms never sit on block edges,
                        // and 0.01 below the ceiling face.
                        hits.add(new Worm(x + 0.15 + px * 0.7, y - 0.01, z + 0.15 + pz * 0.7,
                                hash(x, floor, z, 4) * 100f, threads, len));
                    }
                }
            }
            airBelow = air;
        }
        if (hits.isEmpty()) {
            COLUMNS.remove(key);
        } else {
            List<Worm> existing = COLUMNS.get(key);
            // A list of the same size is kept, so the worms keep their shy state; replacing it
            // would reset shy to 1.
            if (existing == null || existing.size() != hits.size()) {
                COLUMNS.put(key, hits);
            }
        }
    }

    /** 周囲 3 格おきの 3×3 点で、空気を通して下 6 格以内に水があれば湿っているとみなす。 */
    private static boolean wet(
            ClientLevel level, int x, int y, int z, BlockPos.MutableBlockPos pos) {
        // Nine sample points (offsets -3, 0, 3 on each axis), each walked down at most 6 cells;
        // the walk stops at the first non-air cell after testing it for water.
        for (int dx = -3; dx <= 3; dx += 3) {
            for (int dz = -3; dz <= 3; dz += 3) {
                for (int up = 1; up <= 6; up++) {
                    net.minecraft.world.level.block.state.BlockState st =
                            level.m_8055_(pos.m_122178_(x + dx, y - up, z + dz));
                    if (st.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_)) return true;
                    if (!st.m_60795_()) break;
                }
            }
        }
        return false;
    }

    /**
     * Checks both hands for a block item whose default state gives light.
     */
    private static boolean holdsLight(LocalPlayer player) {
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            if (player.m_21120_(hand).m_41720_() instanceof net.minecraft.world.item.BlockItem bi
                    && bi.m_40614_().m_49966_().m_60791_() > 0) {
                return true;
            }
        }
        return false;
    }

    static boolean any() {
        return count > 0;
    }

    static void render(
            float pt, double camX, double camY, double camZ, Vector3f left, Vector3f up) {
        if (count == 0) {
            return;
        }
        long t0 = System.nanoTime();
        AtmosphereCaveLife.GlowParams p = DesignData.atmosphere().caveLife().glowworms();
        // The quality tier is capped at 2 to index the three-entry counts array; the budget caps
        // how many worms are drawn per frame.
        int budget = p.counts()[Math.min(2, VisualQuality.atmosphereTier())];
        double t = Atmosphere.time(pt) / 20.0;
        int drawn = 0;
        float radius2 = p.radius() * p.radius();
        for (List<Worm> group : COLUMNS.values()) {
            for (Worm worm : group) {
                if (drawn >= budget) break;
                double dx = worm.x - camX, dy = worm.y - camY, dz = worm.z - camZ;
                double d2 = dx * dx + dy * dy + dz * dz;
                // The cull at 1.3 times radius² is about 1.14 times radius, where the fade below
                // has already brought alpha near zero.
                if (d2 > radius2 * 1.3) continue;
                drawn++;

                double dist = Math.sqrt(d2);
                // 発光: 個体ごとに周期と位相をずらした呼吸
                float pulse = 0.5f + 0.5f * Mth.m_14031_(
                        (float) (t * Mth.TWO_PI / p.blinkSeconds() * (0.7 + 0.6 * frac(worm.seed))) + worm.seed);
                // Alpha swings between 0.55 and 1 of the base and fades to zero over 4 blocks
                // ending at 1.15 times radius; with radius 16 it is full up to 14.4 and zero at
                // 18.4.
                float alpha = p.alpha() * (0.55f + 0.45f * pulse) * worm.shy
                        * (float) Mth.m_14008_((p.radius() * 1.15 - dist) / 4.0, 0.0, 1.0);
                // Below about 16 blocks the floor of 1/24 holds; beyond that size grows with
                // distance so the dot keeps a steady on-screen size.
                float sprite = (float) Math.max(1.0 / 24.0, dist * 0.0026); // 固定角サイズ

                // 発光本体（＋外側の淡い後光）
                LifeSprites.dot(worm.x, worm.y, worm.z, sprite, left, up,
                        p.r(), p.g(), p.b(), alpha);
                LifeSprites.blob(worm.x, worm.y, worm.z, sprite * 5f, 1f, left, up,
                        p.r() * 0.8f, p.g() * 0.8f, p.b() * 0.8f, alpha * 0.3f);

                if (dist < 12.0) { // 糸は近い個体だけ描く
                    for (int th = 0; th < worm.threads; th++) {
                        // Per-thread horizontal jitter of ±0.125 from the seed, so threads of one
                        // worm do not overlap.
                        double jx = (frac(worm.seed * 1.7f + th * 3.1f) - 0.5) * 0.25;
                        double jz = (frac(worm.seed * 2.3f + th * 5.7f) - 0.5) * 0.25;
                        // About one segment per 0.06 blocks, at least 2.
                        int segs = Math.max(2, (int) (worm.len[th] / 0.06f));
                        for (int s = 1; s <= segs; s++) {
                            double u = (double) s / segs;
                            // Sway scales with u, so the attachment point stays fixed and the tip
                            // moves up to 0.02.
                            double sway = Math.sin(t * (0.6 + 0.3 * th) + worm.seed + th) * 0.02 * u;
                            double sx = worm.x + jx + sway;
                            double sy = worm.y - u * worm.len[th];
                            double sz = worm.z + jz + sway * 0.7;
                            // 発光する珠数の糸（途中で明滅の差）
                            float beads = (s % 3 == 0) ? 1f : 0.6f;
                            // Bead alpha falls from 0.55 near the worm to 0.2 at the tip, with
                            // every third bead brighter.
                            LifeSprites.dot(sx, sy, sz, 0.0125f, left, up,
                                    p.r(), p.g(), p.b(), alpha * (0.55f - 0.35f * (float) u) * beads);
                        }
                    }
                }
            }
            // The inner break only leaves one column, so the budget is checked again here.
            if (drawn >= budget) break;
        }
        renderNanos += System.nanoTime() - t0;
        renderFrames++;
    }

    /** 開発用: 周囲 7×7 列それぞれで、頭上 24 格以内の最寄り天井下面に1体ずつ置く。 */
    public static String devPlace(ClientLevel level, LocalPlayer player) {
        // Entries placed here overwrite the column's list, and a later scan of that column can
        // replace or remove them; count only updates on the next tick.
        AtmosphereCaveLife.GlowParams p = DesignData.atmosphere().caveLife().glowworms();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int placed = 0;
        int px = Mth.m_14107_(player.m_20185_());
        int pz = Mth.m_14107_(player.m_20189_());
        int py = Mth.m_14107_(player.m_20188_());
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Takes the first air cell with rock directly above, within 24 cells upward from
                // py.
                for (int y = py; y < py + 24; y++) {
                    if (level.m_8055_(pos.m_122178_(px + dx, y, pz + dz)).m_60795_()
                            && CaveMap.isRock(level.m_8055_(pos.m_122178_(px + dx, y + 1, pz + dz)))) {
                        int x = px + dx, z = pz + dz;
                        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
                        float[] len = { p.threadLength(), p.threadLength() * 0.7f, p.threadLength() * 1.2f };
                        List<Worm> g = new ArrayList<>();
                        g.add(new Worm(x + 0.5, y + 0.99, z + 0.5, (x * 31 + z) * 0.37f,
                                Math.max(1, Math.min(3, p.threads())), len));
                        COLUMNS.put(key, g);
                        placed++;
                        break;
                    }
                }
            }
        }
        if (DEV_LOG) {
            OvergrownVegetation.LOGGER.info("CaveGlowworms 置いた {}", placed);
        }
        return "置いた " + placed;
    }

    /**
     * 64-bit mix of coordinates and salt; the top 24 bits divided by 2^24 give a float in [0, 1).
     */
    private static float hash(int x, int y, int z, int salt) {
        long h = x * -7046029254386353131L ^ y * -4417276706812531889L
                ^ z * 1609587929392839161L ^ salt * 2870177450012600261L;
        h = (h ^ (h >>> 33)) * -49064778989728563L;
        h = h ^ (h >>> 33);
        return (h >>> 40) / (float) (1 << 24);
    }

    /**
     * Fractional part in [0, 1), also for negatives: -0.3 gives 0.7.
     */
    private static double frac(float v) {
        return v - Math.floor(v);
    }
}
