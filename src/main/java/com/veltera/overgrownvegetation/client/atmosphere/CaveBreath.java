/*
 * Client-side cave breathing effect: it finds cave openings near the player, keeps each as a vent
 * with a smoothed in/out flow, and spawns, moves and draws its own dust and haze puffs. tick runs
 * vent upkeep and flow update, discovery, spawning and puff movement, in that order. It shares the
 * static VENTS and PUFFS lists and the motes/hazes counters with render, which only draws them.
 * Horizontal vents take their flow from wind alignment and vertical shafts from sun height.
 * describe reports counts and averaged timings, then zeroes the timing accumulators.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * 洞穴の呼吸。洞穴の口（横穴・縦穴）を見つけ、風や太陽熱に応じて
 * 吹き込む塵と吹き出す霞を出す。
 *
 * クライアント専用。
 */
final class CaveBreath {
    private CaveBreath() {
    }

    /** 開口方向テーブル＋独立乱数。 */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Eight horizontal unit vectors 45° apart, with index 0 along +x; for example, index 2 has
     * angle π/2 and gives (0, 1), which is +z.
     */
    private static final double[][] DIRS = dirs();

    private static double[][] dirs() {
        double[][] d = new double[8][];
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            d[i] = new double[]{Math.cos(a), Math.sin(a)};
        }
        return d;
    }

    /** 判定：奥行の最低／口の幅の測定上限。 */
    private static final int MIN_DEPTH = 3;
    private static final int MAX_SIDE = 6;

    /**
     * One detected opening. Horizontal vents use ox/oz, reach, depth and the side range. Vertical
     * vents use roofY, top and holeR, and store the roof height above the floor in depth. Positive
     * flow spawns dust and negative flow spawns haze.
     */
    private static final class Vent {
        double x, y, z;          // 開口ブロックの中心（y＝開口の床高さ）
        double ox, oz;           // 開口方向（水平）
        int reach;               // 口まで（空気ブロック数）
        int depth;               // 奥行
        double sideMin, sideMax; // 口の幅方向オフセット範囲
        float flow;              // 出入りの状態（負＝吹き出し）
        float spore;             // 胞子係数
        boolean overgrown;       // 緑の洞系バイオーム
        long checkedAt;          // 最終確認（ワールドtick）
        // 垂直開口（風井戸）：風を当てず太陽熱で吹き上げ／吸い込み
        boolean vertical;
        double roofY, top;       // 岩天井底面／隙間上端Y
        double holeR;            // 天井穴の半径の目安
    }

    /**
     * Live vents. They are pruned and extended every tick, and read by spawning and describe.
     */
    private static final List<Vent> VENTS = new ArrayList<>();

    /** 飛翔流体粒子。粒子エンジンに載せず自前で動かし描く。 */
    private static final class Puff {
        /**
         * Position and per-tick velocity. render extrapolates position by velocity times partial
         * tick.
         */
        double x, y, z, vx, vy, vz;
        /**
         * age counts ticks, and the puff is removed once age reaches life. render fades it in over
         * its first 20 ticks and out over its last max(20, 0.3·life) ticks.
         */
        int age, life;
        float seed;
        float light = 0.5f; // 明るさ（天空光／ブロック光由来）
        float r, g, b;
        boolean haze;       // 霞（false＝塵）
        boolean cool;       // 緑の洞系の霞
    }

    /**
     * motes and hazes must match PUFFS. Each spawn increments one of them, each removal decrements
     * the one chosen by the haze flag, and clear zeroes both together with the list.
     */
    private static final List<Puff> PUFFS = new ArrayList<>();
    /** 現在数（種別ごと）。 */
    private static int motes;
    private static int hazes;

    // 直近計測（ランタイム計測用）。
    private static long tickNanos;
    /**
     * Nanosecond totals and call counts accumulated by tick and render, then averaged and zeroed
     * by describe.
     */
    private static long tickCount;
    private static long renderNanos;
    private static long renderCount;

    /** 開発者オーバーライド。off＝出さない。 */
    static boolean devOff;
    /** 強制流出入り（0＝自動）。 */
    static int devForce;
    /** 霞を常に旧色で（切替比較用）。 */
    static boolean devOldHazeColor;

    /**
     * Drops all vents and puffs; tick calls this whenever the effect is off, so nothing survives a
     * toggle.
     */
    static void clear() {
        VENTS.clear();
        PUFFS.clear();
        motes = hazes = 0;
    }

    /**
     * The effect runs only when devOff is unset, caveBreath is enabled in config, VisualQuality
     * allows motes, and the flag read from the level's m_6042_ result is set. tick clears state
     * when this is false, and render skips drawing.
     */
    private static boolean on(ClientLevel level) {
        return !devOff && DesignData.atmosphere().caveBreath().enabled()
                && VisualQuality.motes() && level.m_6042_().f_223549_();
    }

    // ---------- 判定＋流れ＋生成＋移動（clientTick） ----------

    static void tick(ClientLevel level, LocalPlayer player) {
        // Because turning the effect off clears everything, re-enabling it starts with no vents.
        if (!on(level)) {
            clear();
            return;
        }
        long t0 = System.nanoTime();
        com.veltera.overgrownvegetation.data.AtmosphereTable eye = DesignData.atmosphere();
        AtmosphereEye.CaveBreathParams p = eye.caveBreath();
        long gt = level.m_46467_();
        double aphase = Atmosphere.time(0);
        Wind wind = Wind.current();
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        double px = player.m_20185_(), pz = player.m_20189_();
        // Vents farther than radius+8 horizontally from the player are dropped. The 8-block margin
        // gives slack beyond the discovery square.
        double reach2 = (p.radius() + 8.0) * (p.radius() + 8.0);
        double sun = SunLight.sunDirection(level, 1.0f).f_82480_; // 太陽の高さ（夜＝負）

        // 遠い口は消す。40tickごとに再確認し、失格（埋まった／屋根が変わった）は即消す。
        Iterator<Vent> vit = VENTS.iterator();
        while (vit.hasNext()) {
            Vent v = vit.next();
            double dx = v.x - px, dz = v.z - pz;
            if (dx * dx + dz * dz > reach2) {
                vit.remove();
                continue;
            }
            if (gt - v.checkedAt >= 40) {
                v.checkedAt = gt;
                int x = Mth.m_14107_(v.x), y = Mth.m_14107_(v.y), z = Mth.m_14107_(v.z);
                boolean thick = CaveMap.thickRoofAbove(level, x, y + 1, z, 16);
                // 屋根の厚さが種別（横＝厚い屋根／縦＝薄い屋根）と食い違えば消す
                if (!level.m_7232_(x >> 4, z >> 4) || !passable(level, bp, x, y, z) || thick == v.vertical) {
                    vit.remove();
                    continue;
                }
                v.spore = sporeAt(v.x, v.z); // 胞子も40tickごとに再計算
            }
            float target;
            // align is positive when the wind blows against the outward opening direction, that
            // is, into the mouth, and this produces inflow. Wind blowing out of the mouth gives
            // outflow.
            double align = -(wind.dirX() * v.ox + wind.dirZ() * v.oz);
            // A non-zero devForce replaces the computed target outright. For shafts, the scaled
            // sun height is multiplied by thermalGain.
            if (devForce != 0) {
                target = devForce;
            } else if (v.vertical) {
                // 風井戸：風は当てず太陽熱で吹き上げ（日中）／夜は吸い込み
                target = (float) Mth.m_14008_(-sun / p.thermalSun(), -1.0, 1.0) * p.thermalGain();
            } else {
                double over = Math.abs(align);
                // Below the threshold there is no flow. Above it, the excess is rescaled so that
                // full alignment reaches ±1. Example: align 0.8 with threshold 0.5 gives
                // (0.8−0.5)/0.5 = 0.6 before the wind-strength factor. The 0.05 floor avoids
                // dividing by near zero.
                target = over < p.flowThreshold() ? 0f
                        : (float) (Math.signum(align) * (over - p.flowThreshold())
                        / Math.max(0.05, 1.0 - p.flowThreshold()));
                // 風の強さで強弱をつける
                target *= (float) Mth.m_14008_(0.35 + wind.strength(v.x, v.z, aphase) * p.windGain(), 0.0, 1.5);
            }
            // Each tick closes 2.5% of the gap. After 40 ticks about 64% of a step change is
            // reached (1 − 0.975^40 ≈ 0.64).
            v.flow += (target - v.flow) * 0.025f; // 数秒かけて慣性追従
        }

        // 新規発見（洞穴の灯りが混ざる時か天井が近い時のみ）。毎tick最大scanPerTick回。
        int maxV = p.maxVents();
        // Discovery happens only when CaveLights.mix exceeds 0.05 or CaveMap.nearRoof holds, and
        // only below maxVents. Each attempt examines one random column.
        boolean worth = CaveLights.mix() > 0.05f || CaveMap.nearRoof();
        if (worth && VENTS.size() < maxV) {
            for (int i = 0; i < p.scanPerTick() && VENTS.size() < maxV; i++) {
                tryFind(level, player, p, bp, gt);
            }
        }

        // 粒子の生成（種別上限は設定とVisualQualityで決まる）
        int tierIdx = Math.min(2, VisualQuality.atmosphereTier());
        // The tier index is capped at 2, so it selects one of the first three entries of the
        // per-tier count arrays.
        int moteCap = p.moteCounts()[tierIdx];
        int hazeCap = p.hazeCounts()[tierIdx];
        for (Vent v : VENTS) {
            // The ±0.05 thresholds match describe's in/out counts. A vent whose flow lies between
            // them emits nothing.
            if (v.flow > 0.05f && motes < moteCap) {
                // dustFloor keeps some dust even at zero spore. Example: inRate 2, flow 0.5,
                // dustFloor 0.4 and spore 0.5 give 2·0.5·(0.4+0.6·0.5) = 0.7.
                float expected = p.inRate() * v.flow * (p.dustFloor() + (1f - p.dustFloor()) * v.spore);
                // The fractional part of the expectation becomes a random extra puff. Example:
                // expected 2.3 gives 2 puffs, plus a third with probability 0.3.
                int n = (int) expected + (RANDOM.m_188501_() < expected - (int) expected ? 1 : 0);
                for (int i = 0; i < n && motes < moteCap; i++) {
                    if (v.vertical) {
                        spawnFallingMote(level, v, p, bp);
                    } else {
                        spawnMote(level, v, p, bp);
                    }
                }
            } else if (v.flow < -0.05f && hazes < hazeCap) {
                // Each vent emits at most one haze puff per tick, with probability
                // outRate·(−flow).
                float expected = p.outRate() * -v.flow;
                if (RANDOM.m_188501_() < expected) {
                    if (v.vertical) {
                        spawnRisingHaze(level, v, p, bp);
                    } else {
                        spawnHaze(level, v, p, bp);
                    }
                }
            }
        }

        // 移動・死活＋光の更新（8tickに1回、既存のMutableBlockPosを再利用）
        float skyRain = level.m_104805_(1f);
        // Movement adds the velocity plus a small sine sway. seed offsets the phase so that
        // neighbouring puffs wobble differently.
        Iterator<Puff> pit = PUFFS.iterator();
        while (pit.hasNext()) {
            Puff f = pit.next();
            f.age++;
            double sway = f.age * 0.07 + f.seed * 6;
            f.x += f.vx + Math.sin(sway) * 0.006;
            f.y += f.vy + Math.sin(sway * 1.3 + 1) * 0.004;
            f.z += f.vz + Math.cos(sway * 0.9) * 0.006;
            boolean dead = f.age >= f.life;
            // Block collision is checked only every 4th tick and light only every 8th, which
            // limits world lookups. A puff can therefore sit inside a block for up to 3 ticks
            // before it is removed.
            if (!dead && (f.age & 3) == 0) {
                int fx = Mth.m_14107_(f.x), fy = Mth.m_14107_(f.y), fz = Mth.m_14107_(f.z);
                if (!passable(level, bp, fx, fy, fz)) {
                    dead = true; // 岩に当たったら消える
                } else if ((f.age & 7) == 0) {
                    // The sky light (scaled by skyRain) and the block light are each divided by
                    // 15. The larger of the two is mapped onto 0.1..1.0.
                    float light = 0.1f + 0.9f * Math.max(
                            level.m_45517_(LightLayer.SKY, bp.m_122178_(fx, fy, fz)) / 15f * skyRain,
                            level.m_45517_(LightLayer.BLOCK, bp) / 15f);
                    // Example: from 0.8 toward a target of 0.2, the value moves 12% of the gap, to
                    // 0.728. From 0.2 toward 1.0, it moves half the gap, to 0.6.
                    f.light += (light - f.light) * (light < f.light ? 0.12f : 0.5f); // 暗転はゆっくり、明転は速く
                }
            }
            if (dead) {
                // Decrement the counter that the spawn incremented, so the caps in the spawn loop
                // stay accurate.
                if (f.haze) hazes--; else motes--;
                pit.remove();
            }
        }
        // Only ticks that run the effect are timed; the early clear path adds nothing.
        tickNanos += System.nanoTime() - t0;
        tickCount++;
    }

    /**
     * A block counts as passable when either of the two block-state checks holds and the
     * fluid-state check also holds. Each call rewrites bp to (x, y, z), so bp is shared scratch
     * space.
     */
    private static boolean passable(ClientLevel level, BlockPos.MutableBlockPos bp, int x, int y, int z) {
        BlockState bs = level.m_8055_(bp.m_122178_(x, y, z));
        return (bs.m_60795_() || bs.m_60812_(level, bp).m_83281_()) && bs.m_60819_().m_76178_();
    }

    // ---------- 発見 ----------

    private static void tryFind(ClientLevel level, LocalPlayer player, AtmosphereEye.CaveBreathParams p,
                                BlockPos.MutableBlockPos bp, long gt) {
        // One discovery attempt. It picks a random column in the square of ±radius around the
        // player and, if the column's chunk is loaded, looks for a floor within 8 blocks of the
        // player's height.
        int r = p.radius();
        int x = Mth.m_14107_(player.m_20185_()) + RANDOM.m_188503_(r * 2 + 1) - r;
        int z = Mth.m_14107_(player.m_20189_()) + RANDOM.m_188503_(r * 2 + 1) - r;
        if (!level.m_7232_(x >> 4, z >> 4)) return;

        int py = Mth.m_14107_(player.m_20186_());
        // 足場：プレイヤーの±8で、上から順に岩の上の空気を探す。
        // 空の明るさ帯に収まり厚い屋根があれば横穴候補、明るければ縦穴（風井戸）を試す。
        int fy = Integer.MIN_VALUE;
        // The scan runs top-down, so the highest qualifying floor wins. A floor that passes
        // neither test lets the scan continue lower; an overhang column aborts the whole attempt.
        for (int y = py + 8; y >= py - 8; y--) {
            if (passable(level, bp, x, y, z) && !passable(level, bp, x, y - 1, z)) {
                // 庇の下は対象外
                if (CaveMap.overhangAt(x, z)) return;
                // A horizontal candidate needs sky light in [skyMin, skyMax] together with a thick
                // roof. Otherwise, enough sky light sends the floor to the shaft test.
                int sk = level.m_45517_(LightLayer.SKY, bp.m_122178_(x, y, z));
                if (sk >= p.skyMin() && sk <= p.skyMax()
                        && CaveMap.thickRoofAbove(level, x, y + 1, z, 16)) {
                    fy = y;
                    break;
                }
                // 空が見える足場は縦穴として判定
                if (sk >= p.shaftSkyMin() && tryShaft(level, x, y, z, p, bp, gt)) {
                    return; // 縦穴成立（既存の口への合流も含む）
                }
            }
        }
        if (fy == Integer.MIN_VALUE) return; // 足場なし
        // Height counts double in this distance. Example: a vent 2 blocks straight above blocks
        // registration (4·4 = 16 < 25), but one 3 above does not (36).
        for (Vent v : VENTS) { // 近接二重登録を避ける（高さの差は重く見る）
            double ddx = v.x - (x + 0.5), ddy = v.y - fy, ddz = v.z - (z + 0.5);
            if (ddx * ddx + ddy * ddy * 4 + ddz * ddz < 5 * 5) return;
        }

        // 出口方向＝8方向それぞれで厚い屋根が切れるまでの歩数を測り、その逆数で重み付けする。
        // 岩に当たった方向は出口なし。
        int[] reach = new int[8];
        int minReach = Integer.MAX_VALUE;
        // For each direction, the walk takes up to reachMax steps at floor level. A step blocked
        // at both floor and head height, or lying in an unloaded chunk, ends the walk with no
        // exit. The first step without a thick roof two blocks above the floor counts as the
        // mouth.
        for (int d = 0; d < 8; d++) {
            reach[d] = Integer.MAX_VALUE;
            for (int s = 1; s <= p.reachMax(); s++) {
                int sx = x + (int) Math.round(DIRS[d][0] * s), sz = z + (int) Math.round(DIRS[d][1] * s);
                if (!level.m_7232_(sx >> 4, sz >> 4)
                        || !passable(level, bp, sx, fy, sz) && !passable(level, bp, sx, fy + 1, sz)) break; // 岩に当たった
                if (!CaveMap.thickRoofAbove(level, sx, fy + 2, sz, 16)) {
                    reach[d] = s; // 屋根が切れた＝口
                    break;
                }
            }
            minReach = Math.min(minReach, reach[d]);
        }
        if (minReach == Integer.MAX_VALUE) return;
        double ox = 0, oz = 0;
        // Averages the directions within one step of the shortest, weighted by 1/reach. Example:
        // reach 3 at d=0 and 4 at d=1 give (1/3 + 0.707/4, 0.707/4) ≈ (0.51, 0.18) before
        // normalising.
        for (int d = 0; d < 8; d++) {
            if (reach[d] <= minReach + 1) {
                double w = 1.0 / reach[d]; // 短い側ほど強く
                ox += DIRS[d][0] * w;
                oz += DIRS[d][1] * w;
            }
        }
        double len = Math.sqrt(ox * ox + oz * oz);
        // Exits on opposite sides can cancel out, leaving no usable direction.
        if (len < 0.001) return;
        ox /= len;
        oz /= len;
        // 口の先がまだ屋根に囲まれている＝外へ抜けていないので対象外
        if (roofedAround(Mth.m_14107_(x + 0.5 + ox * minReach), fy, Mth.m_14107_(z + 0.5 + oz * minReach)) >= 6) return;

        // 奥行計測：奥へ延びる床列（≤depthMax）
        int depth = 0;
        // Walks inward against the exit direction; depth ends at the last step that was open at
        // floor or head height.
        for (int s = 1; s <= p.depthMax(); s++) {
            int bx = Mth.m_14107_(x + 0.5 - ox * s), bz = Mth.m_14107_(z + 0.5 - oz * s);
            if (!level.m_7232_(bx >> 4, bz >> 4)
                    || !passable(level, bp, bx, fy, bz) && !passable(level, bp, bx, fy + 1, bz)) break;
            depth = s;
        }
        if (depth < MIN_DEPTH) return; // 短い奥行は行き止まり＝呼吸らしくない
        // 口の幅：左右へ通れる列を伸ばす（≤MAX_SIDE）
        double sl = 0, sr = 0;
        // Walks each side perpendicular to the exit (−1 and +1) until a floor-level block is
        // blocked. sl and sr record the farthest passable offset, and 0.4 of padding is added when
        // they are stored.
        for (int side = -1; side <= 1; side += 2) {
            for (int s = 1; s <= MAX_SIDE; s++) {
                int bx = Mth.m_14107_(x + 0.5 - oz * s * side), bz = Mth.m_14107_(z + 0.5 + ox * s * side);
                if (!passable(level, bp, bx, fy, bz)) break;
                if (side < 0) sl = -s;
                else sr = s;
            }
        }

        Vent v = new Vent();
        v.x = x + 0.5;
        v.y = fy;
        v.z = z + 0.5;
        v.ox = ox;
        v.oz = oz;
        v.reach = minReach;
        v.depth = depth;
        v.sideMin = sl - 0.4;
        v.sideMax = sr + 0.4;
        v.spore = sporeAt(v.x, v.z);
        // overgrown drives colorHaze's choice of palette and the cool flag.
        v.overgrown = ModBiomes.isOvergrownLike(level.m_204166_(bp.m_122178_(x, fy, z)));
        v.checkedAt = gt;
        VENTS.add(v);
    }

    /** 周回の複数半径で測る近接屋根ヒット数の最大（0..8）。 */
    private static final int[][] RING8 = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};

    /**
     * Samples CaveMap texels at eight ring points at radius 4 and at radius 7. It counts points
     * whose fourth value lies strictly between fy+1 and fy+40 and returns the larger of the two
     * counts. Diagonal offsets are divided by √2: radius 4 rounds 2.83 to (3, 3). Null texels
     * count as misses.
     */
    private static int roofedAround(int cx, int fy, int cz) {
        int best = 0;
        for (int[] rr : new int[][]{{4, 7}}) { // 近距離・中距離ring
            for (int rad : rr) {
                int hits = 0;
                for (int[] d : RING8) {
                    double k = (d[0] != 0 && d[1] != 0) ? Math.sqrt(2) : 1;
                    float[] t = CaveMap.texel(cx + (int) Math.round(d[0] * rad / k),
                            cz + (int) Math.round(d[1] * rad / k));
                    if (t != null && t[3] > fy + 1 && t[3] < fy + 40) hits++;
                }
                best = Math.max(best, hits);
            }
        }
        return best;
    }

    /** 縦穴候補の成立判定（合流＋環状計測＋新設）。 */
    private static boolean tryShaft(ClientLevel level, int x, int fy, int z, AtmosphereEye.CaveBreathParams p,
                                    BlockPos.MutableBlockPos bp, long gt) {
        // Requires this column's texel to have a first value of at most fy+1. Then it applies the
        // same ring test as roofedAround, needing 6 of 8 hits at radius 4 or, failing that, at
        // radius 7.
        float[] c = CaveMap.texel(x, z);
        if (c == null || c[0] > fy + 1) return false; // 穴の真下であること

        // 環状計測：周囲に屋根が十分あるか＋天井の高さの範囲
        double tMin = Double.MAX_VALUE, tMax = -Double.MAX_VALUE;
        boolean ok = false;
        for (int rad : new int[]{4, 7}) {
            int hits = 0;
            for (int[] d : RING8) {
                double k = (d[0] != 0 && d[1] != 0) ? Math.sqrt(2) : 1;
                float[] t = CaveMap.texel(x + (int) Math.round(d[0] * rad / k),
                        z + (int) Math.round(d[1] * rad / k));
                if (t != null && t[3] > fy + 1 && t[3] < fy + 40) {
                    hits++;
                    tMin = Math.min(tMin, t[3]);
                    // tMin tracks the lowest fourth value among hits and tMax the highest first
                    // value. Their gap and tMin's height above the floor are checked next.
                    tMax = Math.max(tMax, t[0]);
                }
            }
            if (hits >= 6) {
                ok = true;
                break;
            }
        }
        if (!ok) return false;
        if (tMax - tMin < 2 // 天井が薄すぎる
                || tMin - fy < 2) return false; // 天井が床に近い＝すき間

        // 既存の口が近ければ成立扱い（重複登録しない）
        for (Vent w : VENTS) {
            double ddx = w.x - (x + 0.5), ddz = w.z - (z + 0.5);
            // A vent within 6 blocks horizontally and less than 12 vertically counts as success,
            // so tryFind stops scanning this column.
            if (ddx * ddx + ddz * ddz < 6 * 6 && Math.abs(w.y - fy) < 12) return true;
        }

        // Measures the opening one block above tMin as passable run lengths in four axis
        // directions, capped at 6 each. Example: runs of 2, 3, 2 and 1 give 8/4 + 0.4 = 2.4, and
        // all zero give the 0.6 floor.
        int holeFy = (int) Math.floor(tMin) + 1;
        double holeR = 0;
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int s = 0;
            while (s < 6 && passable(level, bp, x + d[0] * (s + 1), holeFy, z + d[1] * (s + 1))) s++;
            holeR += s;
        }
        holeR = Math.max(0.6, holeR / 4 + 0.4);

        Vent v = new Vent();
        v.vertical = true;
        v.x = x + 0.5;
        v.y = fy;
        v.z = z + 0.5;
        v.roofY = tMin;
        v.top = tMax;
        v.holeR = holeR;
        v.depth = (int) (tMin - fy); // 縦穴では天井までの高さ
        v.spore = sporeAt(v.x, v.z);
        v.overgrown = ModBiomes.isOvergrownLike(level.m_204166_(bp.m_122178_(x, fy, z)));
        v.checkedAt = gt;
        VENTS.add(v);
        return true;
    }

    // ---------- 生成 ----------

    private static void spawnFallingMote(ClientLevel level, Vent v, AtmosphereEye.CaveBreathParams p,
                                         BlockPos.MutableBlockPos bp) {
        // Taking the square root of a uniform value spreads start points evenly over the disc of
        // radius holeR instead of bunching them at the centre.
        double a = RANDOM.m_188500_() * (float) (Math.PI * 2), r = Math.sqrt(RANDOM.m_188500_()) * v.holeR;
        double mx = v.x + Math.cos(a) * r, mz = v.z + Math.sin(a) * r;
        double my = v.top + RANDOM.m_188500_() * 2; // 隙間の上から降下開始
        // Start points inside blocks are skipped, so fewer puffs than expected may appear.
        if (!passable(level, bp, Mth.m_14107_(mx), Mth.m_14107_(my), Mth.m_14107_(mz))) return;
        Puff f = new Puff();
        // Shaft dust falls at 60% of inSpeed, scaled by a random 0.7..1.3 and by 0.6..1.0 as flow
        // rises toward 1.
        double spd = p.inSpeed() * 0.6 * (0.7 + 0.6 * RANDOM.m_188500_())
                * (0.6 + 0.4 * Math.min(1, v.flow));
        f.x = mx;
        f.y = my;
        f.z = mz;
        f.vx = (RANDOM.m_188500_() - 0.5) * 0.01;
        f.vz = (RANDOM.m_188500_() - 0.5) * 0.01;
        f.vy = -spd;
        // Life is the fall time to half a block below the floor. Example: starting 10 blocks above
        // at spd 0.05 gives 10.5/0.05 = 210 ticks, capped at 900.
        f.life = (int) Math.min(900, (my - v.y + 0.5) / spd);
        f.seed = RANDOM.m_188501_();
        colorMote(f, v, p);
        f.light = 0.8f;
        PUFFS.add(f);
        motes++;
    }

    private static void spawnRisingHaze(ClientLevel level, Vent v, AtmosphereEye.CaveBreathParams p,
                                        BlockPos.MutableBlockPos bp) {
        double a = RANDOM.m_188500_() * (float) (Math.PI * 2), r = Math.sqrt(RANDOM.m_188500_()) * v.holeR * 0.8;
        double mx = v.x + Math.cos(a) * r, mz = v.z + Math.sin(a) * r;
        double my = v.roofY - 1.5 + RANDOM.m_188500_() * 1.5; // 天井近くから放出
        if (!passable(level, bp, Mth.m_14107_(mx), Mth.m_14107_(my), Mth.m_14107_(mz))) return;
        Puff f = new Puff();
        double spd = p.outSpeed() * 1.8 * (0.7 + 0.6 * RANDOM.m_188500_()) // 熱上昇＝横穴の噴出より速い
                * (0.6 + 0.4 * Math.min(1, -v.flow));
        f.x = mx;
        f.y = my;
        f.z = mz;
        f.vx = (RANDOM.m_188500_() - 0.5) * 0.008;
        f.vz = (RANDOM.m_188500_() - 0.5) * 0.008;
        f.vy = spd;
        // Life covers the climb from the start point to 6–10 blocks above top, capped at 1200
        // ticks.
        f.life = (int) Math.min(1200, (v.top - my + 6 + RANDOM.m_188500_() * 4) / spd);
        f.seed = RANDOM.m_188501_();
        f.haze = true;
        colorHaze(f, v, p);
        f.light = 0.4f;
        PUFFS.add(f);
        hazes++;
    }

    /**
     * The blend weight between dustColor and sporeColor is derived from 1.5·spore, so dust shifts
     * toward the spore tint quickly as spore grows.
     */
    private static void colorMote(Puff f, Vent v, AtmosphereEye.CaveBreathParams p) {
        float[] d = p.dustColor();
        float[] s = p.sporeColor();
        float w = Mth.m_14036_(v.spore * 1.5f, 0f, 1f);
        f.r = Mth.m_14179_(w, d[0], s[0]);
        f.g = Mth.m_14179_(w, d[1], s[1]);
        f.b = Mth.m_14179_(w, d[2], s[2]);
    }

    /** 霞の色。緑の洞なら専用色。 */
    private static void colorHaze(Puff f, Vent v, AtmosphereEye.CaveBreathParams p) {
        // Overgrown vents use their own haze palette unless devOldHazeColor forces the shared one.
        float[] b = (v.overgrown && !devOldHazeColor) ? p.overgrownHazeColor() : p.hazeColor();
        float warm = (v.overgrown && devOldHazeColor) ? 0.06f : 0f; // 旧色で緑の洞を見分けるための差
        f.cool = v.overgrown && !devOldHazeColor;
        f.r = b[0] - warm;
        f.g = b[1];
        f.b = b[2] - warm;
        // 胞子が濃いほど胞子色へ寄せる
        float sp = Math.min(1f, sporeAt(v.x, v.z) * 2f);
        if (sp > 0f) {
            float[] s = p.sporeColor();
            f.r += (s[0] - f.r) * sp;
            f.g += (s[1] - f.g) * sp;
            f.b += (s[2] - f.b) * sp;
            if (sp > 0.5f) f.cool = false; // 胞子が強ければ専用の明るさ下限を外す
        }
    }

    /** 胞子係数。SporeAirの開発者強制を共有。 */
    private static float sporeAt(double x, double z) {
        // A non-negative SporeAir.devLevel replaces the sampled level, capped at 1.
        return SporeAir.devLevel >= 0 ? Math.min(1f, SporeAir.devLevel) : SporeAir.levelAt(x, z);
    }

    private static void spawnMote(ClientLevel level, Vent v, AtmosphereEye.CaveBreathParams p,
                                  BlockPos.MutableBlockPos bp) {
        // along is measured outward from the vent point, so motes start just outside the mouth.
        double along = v.reach + 0.5 + RANDOM.m_188500_() * 3; // 口の外側3ブロック帯から流入
        double side = Mth.m_14139_(RANDOM.m_188500_(), v.sideMin, v.sideMax); // 口の幅いっぱい
        // Position is vent + along·(ox, oz) + side·(−oz, ox), so side offsets run across the exit.
        double mx = v.x + v.ox * along - v.oz * side;
        double mz = v.z + v.oz * along + v.ox * side;
        double my = v.y + 0.15 + RANDOM.m_188500_() * 2.2; // 床から少し上の高さ
        if (!passable(level, bp, Mth.m_14107_(mx), Mth.m_14107_(my), Mth.m_14107_(mz))) return;

        Puff f = new Puff();
        double spd = p.inSpeed() * (0.7 + 0.6 * RANDOM.m_188500_())
                * (0.6 + 0.4 * Math.min(1, v.flow));
        f.x = mx;
        f.y = my;
        f.z = mz;
        // Velocity points inward against the exit direction, with a slight sink.
        f.vx = -v.ox * spd;
        f.vz = -v.oz * spd;
        f.vy = -0.003 - RANDOM.m_188500_() * 0.004;
        // Life covers the distance back to the vent plus 50–100% of the depth, plus 1. Example:
        // along 5, depth 6 at 0.75 and spd 0.05 give (5 + 4.5 + 1)/0.05 = 210 ticks, capped at
        // 600.
        f.life = (int) Math.min(600, (along + v.depth * (0.5 + 0.5 * RANDOM.m_188500_()) + 1) / spd);
        f.seed = RANDOM.m_188501_();
        float[] d = p.dustColor(), s = p.sporeColor();
        float w = Mth.m_14036_(v.spore * 1.5f, 0f, 1f);
        f.r = Mth.m_14179_(w, d[0], s[0]);
        f.g = Mth.m_14179_(w, d[1], s[1]);
        f.b = Mth.m_14179_(w, d[2], s[2]);
        f.light = 0.8f;
        PUFFS.add(f);
        motes++;
    }

    private static void spawnHaze(ClientLevel level, Vent v, AtmosphereEye.CaveBreathParams p,
                                  BlockPos.MutableBlockPos bp) {
        // Haze starts up to min(depth, 6) blocks inside, within a side range shrunk by 0.3 on each
        // side, and drifts outward with a slight rise.
        double along = RANDOM.m_188500_() * Math.min(v.depth, 6); // 口の奥6ブロック帯から
        double side = Mth.m_14139_(RANDOM.m_188500_(), v.sideMin + 0.3, v.sideMax - 0.3); // 中心寄り
        double mx = v.x - v.ox * along - v.oz * side;
        double mz = v.z - v.oz * along + v.ox * side;
        double my = v.y + 0.4 + RANDOM.m_188500_() * 1.3;
        if (!passable(level, bp, Mth.m_14107_(mx), Mth.m_14107_(my), Mth.m_14107_(mz))) return;

        Puff f = new Puff();
        double spd = p.outSpeed() * (0.7 + 0.6 * RANDOM.m_188500_())
                * (0.6 + 0.4 * Math.min(1, -v.flow));
        f.x = mx;
        f.y = my;
        f.z = mz;
        f.vx = v.ox * spd;
        f.vz = v.oz * spd;
        f.vy = 0.002 + RANDOM.m_188500_() * 0.003;
        // Life covers the path back past the mouth plus 4–7 more blocks, capped at 900 ticks.
        f.life = (int) Math.min(900, (along + v.reach + 4 + RANDOM.m_188500_() * 3) / spd);
        f.seed = RANDOM.m_188501_();
        f.haze = true;
        colorHaze(f, v, p);
        f.light = 0.4f;
        PUFFS.add(f);
        hazes++;
    }

    // ---------- 描画 ----------

    static void render(ClientLevel level, float pt, Vector3f right, Vector3f up, double cx, double cy, double cz) {
        // Only draws; all state advances in tick.
        if (PUFFS.isEmpty() || !on(level)) return;
        long t0 = System.nanoTime();
        AtmosphereEye.CaveBreathParams p = DesignData.atmosphere().caveBreath();
        float skyRain = level.m_104805_(pt);
        for (Puff f : PUFFS) {
            double x = f.x + f.vx * pt, y = f.y + f.vy * pt, z = f.z + f.vz * pt;
            float t = f.age + pt;
            // Example: with life 100 the fade-out span is max(20, 30) = 30. At t = 85 the second
            // factor is 15/30 = 0.5, while the first factor already reached 1 at t = 20.
            float envelope = Mth.m_14036_(t / 20f, 0f, 1f) * Mth.m_14036_((f.life - t) / Math.max(20f, f.life * 0.3f), 0f, 1f);
            if (envelope <= 0) continue;
            // 緑の洞の霞は空の光を明るさの下限にする
            float dim = f.light;
            // Cool haze takes at least overgrownHazeLight·skyRain as its brightness, whatever
            // light was sampled.
            if (f.haze && f.cool) dim = Math.max(dim, p.overgrownHazeLight() * skyRain);
            double dx = x - cx, dy = y - cy, dz = z - cz;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (f.haze) {
                // 霞：カメラに近いほど薄れる
                float a = envelope * SunLight.smooth(Mth.m_14036_((dist - 0.5f) / 2.5f, 0f, 1f));
                // Haze size grows from a factor of 0.5 at spawn to 1.6 at the end of life, times
                // 0.8..1.2 from seed.
                float grow = Mth.m_14036_(t / f.life, 0f, 1f);
                LifeSprites.blob(x, y, z, p.hazeSize() * (0.5f + 1.1f * grow) * (0.8f + 0.4f * f.seed),
                        0.6f, right, up, f.r * dim, f.g * dim, f.b * dim, p.hazeAlpha() * a);
            } else {
                // 塵：明滅＋近いほど小さく薄く
                float flick = 0.75f + 0.25f * Mth.m_14031_(t * 0.15f + f.seed * 40);
                // near is 0 at nearFrom and 1 at nearTo, with a span of at least 0.1. At near 0 a
                // mote draws at 35% size and 10% alpha; at near 1 both are full.
                float near = SunLight.smooth(Mth.m_14036_((dist - p.nearFrom()) / Math.max(0.1f, p.nearTo() - p.nearFrom()), 0f, 1f));
                LifeSprites.dot(x, y, z, p.moteSize() * (0.7f + 0.6f * f.seed) * (0.35f + 0.65f * near),
                        right, up, f.r * dim, f.g * dim, f.b * dim, p.moteAlpha() * envelope * flick * (0.1f + 0.9f * near));
            }
        }
        renderNanos += System.nanoTime() - t0;
        renderCount++;
    }

    // ---------- 観測 ----------

    /** 1行サマリ。出入り数＋平均tick所要＋平均描画所要（呼ぶたびに区間リセット）。 */
    static String describe() {
        // Uses the same ±0.05 thresholds as spawning, so the in/out counts match the vents that
        // actually emit.
        int in = 0, out = 0;
        StringBuilder sb = new StringBuilder();
        for (Vent v : VENTS) {
            if (v.flow > 0.05f) in++;
            else if (v.flow < -0.05f) out++;
            // Per-vent detail stops once the text passes 400 characters, but the counts still
            // cover every vent.
            if (sb.length() < 400) {
                sb.append(String.format(" [%s %.0f %.0f %.0f 外 %.2f,%.2f 口まで %d 奥 %d 出入り %+.2f 胞子 %.2f]",
                        v.vertical ? "縦" : "横", v.x, v.y, v.z, v.ox, v.oz, v.reach, v.depth, v.flow, v.spore));
            }
        }
        String s = String.format("洞穴の呼吸 口 %d(吹き込み %d・吹き出し %d)粒 %d 霞 %d 強制 %d 風 %.2f,%.2f tick %.3f ms 描く %.3f ms/フレーム%s",
                VENTS.size(), in, out, motes, hazes, devForce, Wind.current().dirX(), Wind.current().dirZ(),
                tickCount == 0 ? 0 : tickNanos / 1_000_000.0 / tickCount,
                renderCount == 0 ? 0 : renderNanos / 1_000_000.0 / renderCount, sb);
        // Zeroing here makes each call report averages since the previous call.
        tickNanos = tickCount = renderNanos = renderCount = 0;
        return s;
    }
}
