/*
 * Simulates spores on a grid where each cell is one chunk, storing cells in 32 by 32 tiles that
 * are created on first write and dropped by prune once empty. Each step emits from corrupted
 * cells, fixed sources and flying parcels, moves the low air and high layers by wind and
 * diffusion, then per cell deposits, decays, swaps between layers, soaks air underground and
 * counts surface and cave sprouts. Ground, Thermal and germMul supply terrain factors and may be
 * null. The writers, readers and step all share the one tile map, which is why the caller must
 * hold a lock.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.corruption.LeyLines;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 胞子の場（計算の本体）。1 セル = 1 チャンク、32×32 セルを 1 区画として持つ。
 * 各セルは空気中の胞子（低い層 air と持ち上げられた層 high）、地表の沈着 dep、
 * 地下の空気 under と地下の沈着 underDep、汚染された時刻、発芽回数、洞窟の芽吹き回数を持つ。
 * 1 歩で：発生源の放出 → 風による移流と拡散 → 沈着・減衰・持ち上げ・洞窟への吸い込み → 発芽。
 * 座標はすべてチャンク座標。スレッド安全ではない（呼び出し側がロックする）。
 */
public final class SporeField {

    /** 区画の一辺のセル数。 */
    public static final int TILE = 32;
    /**
     * 1024 cells per tile; the shifts by 5 and masks with 31 in key, idx and the step loops assume
     * TILE is 32, so changing TILE means changing those too.
     */
    static final int N = TILE * TILE;
    /** これ未満の量は 0 とみなして捨てる。 */
    static final float EPS = 1.0e-7f;
    /** 1 チャンクの柱の数（量をセル濃度へ換算する）。 */
    public static final double COLUMNS = 256.0;

    /** 開発用：空になった区画も捨てずに残す。 */
    public static volatile boolean devKeepEmptyTiles;

    /** 地面の性質（発芽倍率・湿り・拡散倍率）。 */
    public interface Ground {
        /**
         * Larger values lower the germination threshold; exchange floors the combined factor at
         * 0.05.
         */
        float germFactor(int x, int z);
        boolean wet(int x, int z);
        /**
         * Scales the diffusion share per cell; spreadAt reads negative values as 0.
         */
        float spreadFactor(int x, int z);
    }

    /** 地形の温度（ネザー）：持ち上げ・放出・管の倍率。 */
    public interface Thermal {
        /**
         * Multiplied by thermalLiftPerDay and added to the daytime lift rate in exchange.
         */
        float temperature(int x, int z);
        float emitFactor(int x, int z);
        float tubeFactor(int x, int z);
    }

    /**
     * 1 歩の条件。gameTime は場の時計、dayTime は昼夜の時刻（省略時は gameTime）。
     */
    public record Conditions(long gameTime, long dayTime, boolean rain, boolean thunder, boolean afterRain) {
        /**
         * With this form dayTime equals gameTime, so day and night follow the field's own clock.
         */
        public Conditions(long gameTime, boolean rain, boolean thunder, boolean afterRain) {
            this(gameTime, gameTime, rain, thunder, afterRain);
        }
    }

    /** 場の調整値。JSON（spore_field.json の field）から読める。単位は「1 日あたり」。 */
    public static final class Params {
        /** 1 歩のティック数（表の updateTicks で上書きされる）。 */
        public int stepTicks = 100;
        /** 発芽に要る沈着量。 */
        public double germThreshold = 0.6;
        /** 汚染セルが常に出す量。 */
        public double sourcePerDay = 0.8;
        /** 晴れた昼・夜の沈着率。 */
        public double depDay = 1.5;
        public double depNight = 3.0;
        /** 雨・雷雨・雨上がりの沈着倍率。 */
        public double rainDepMul = 3.0;
        public double thunderDepMul = 4.0;
        public double afterRainDepMul = 1.5;
        /** 雨上がりとみなすティック数。 */
        public int afterRainTicks = 6000;
        /** 空気中の胞子の減衰。 */
        public double airDecayPerDay = 0.3;
        /** 隣のセルへ拡散する割合。 */
        public double diffusePerDay = 1.0;
        /** 風の強さ 1 で低い層が進むセル数。 */
        public double windCellsPerDay = 3.0;
        /** 高い層の風の倍率。 */
        public double highWindMul = 4.0;
        /** 高い層から低い層へ降りる率。 */
        public double highSettlePerDay = 0.5;
        /** 沈着の減衰。 */
        public double depDecayPerDay = 0.05;
        /** 谷風（昼に上がる）・夜に降りる率。 */
        public double valleyUpPerDay = 0.5;
        public double valleyDownPerDay = 1.0;
        /** 逆転層の高さとそのゆらぎ。 */
        public double inversionY = 110.0;
        public double inversionJitter = 12.0;
        /** 山の高さと、山が高い層を捕らえる率。 */
        public double mountainY = 120.0;
        public double mountTrap = 0.5;
        /** 割れ目の吐き出し・吸い込み。 */
        public double exhalePerDay = 0.5;
        public double inhalePerDay = 0.5;
        public double inhaleRadius = 2.0;
        /** 地形による発芽倍率。 */
        public double wetMul = 1.3;
        public double riverMul = 1.2;
        public double dryMul = 0.6;
        public double mountMul = 0.7;
        /** 湿った・乾いたとみなす降水量。 */
        public double wetDownfall = 0.8;
        public double dryDownfall = 0.2;
        /** 地表の高さを測る間隔（ブロック）。 */
        public int heightStride = 8;
        /** 洞窟の口から地下へ吸い込む率。 */
        public double soakPerDay = 1.0;
        /** 地下の空気の減衰・沈着・沈着の減衰。 */
        public double underDecayPerDay = 0.2;
        public double underDepPerDay = 1.0;
        public double underDepDecayPerDay = 0.05;
        /** 測っていないチャンクの口の大きさ（0..1）。 */
        public double mouthDefault = 0.1;
        /** 洞窟の芽吹きに要る量（germThreshold に対する割合）。 */
        public double caveGermShare = 0.05;
        /** 洞窟の芽吹きの上限回数。 */
        public int maxCaveCount = 3;
        /** 地表の芽吹きの上限回数。 */
        public int maxSprouts = 2;
        /** 高空封顶を免れる生きた木からの距離（チャンク）。 */
        public double treeExemptChunks = 3.0;
        /** 汚染から成熟（段階 3）までの日数。 */
        public double matureDays = 3.0;
        /** 熱による持ち上げ率（温度 1 あたり）。 */
        public double thermalLiftPerDay = 0.5;
        /** 管の木による放出の増し分。 */
        public double tubeEmitGain = 1.0;
        /** 長距離の飛翔が 1 日に落とす割合と風の倍率。 */
        public double parcelDropPerDay = 0.5;
        public double parcelWindMul = 6.0;

        /**
         * Copies every public instance field by reflection, so any public field added later is
         * copied without touching this method.
         */
        public Params copy() {
            Params c = new Params();
            try {
                for (Field f : Params.class.getFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    // get and set box and unbox the value, which works for the int and double
                    // fields alike.
                    f.set(c, f.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return c;
        }

        /** 名前で値を上書きする。知らない名前・有限でない値は IllegalArgumentException。 */
        public void set(String key, double value) {
            // Rejects NaN and infinities before any field lookup, so a bad value never reaches a
            // field.
            if (key == null || !Double.isFinite(value)) {
                throw new IllegalArgumentException("bad value for " + key + ": " + value);
            }
            Field f;
            try {
                f = Params.class.getField(key);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("unknown key " + key);
            }
            // getField would also return a public static field; those are refused so a key cannot
            // change state shared by every Params.
            if (Modifier.isStatic(f.getModifiers())) throw new IllegalArgumentException("unknown key " + key);
            try {
                // Int fields take the rounded value; for example 99.6 for stepTicks becomes 100.
                if (f.getType() == int.class) f.setInt(this, (int) Math.round(value));
                else f.setDouble(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(key + ": " + e.getMessage());
            }
        }
    }

    /** 1 区画ぶんのセル。 */
    static final class Tile {
        /**
         * air and high are not final because transport swaps in new arrays on every step that
         * moves them; the other layers change in place.
         */
        float[] air = new float[N];
        float[] high = new float[N];
        final float[] dep = new float[N];
        final float[] under = new float[N];
        final float[] underDep = new float[N];
        /** NaN は「測っていない」。 */
        final float[] mouth = new float[N];
        /** Long.MIN_VALUE は汚染されていない。 */
        final long[] corrupted = new long[N];
        /**
         * Surface sprouts per cell, kept below maxSprouts by exchange and reset to 0 by
         * clearCorrupted.
         */
        final byte[] count = new byte[N];
        final byte[] cave = new byte[N];
        /**
         * Cells in this tile with a corrupted time set; emit skips tiles where it is 0, and empty
         * treats any positive count as non-empty.
         */
        int corruptedCells;
        /**
         * Set by every write; a new tile starts out marked.
         */
        boolean dirty = true;
        /** 地面の値の控え（NaN は未計算）。 */
        final float[] germCache = new float[N];
        final float[] spreadCache = new float[N];
        /**
         * -1 never equals steps / 240, so a new tile's caches, which start as zeros, are refilled
         * with NaN on first use.
         */
        int cacheEpoch = -1;

        /**
         * Without these fills every cell would read as a measured zero-size mouth and as corrupted
         * at time 0.
         */
        Tile() {
            java.util.Arrays.fill(mouth, Float.NaN);
            java.util.Arrays.fill(corrupted, Long.MIN_VALUE);
        }

        /**
         * A tile counts as empty only with no corrupted cell, all five layers and both counts at
         * zero and no measured mouth, so setting a mouth keeps a tile alive; caches and the dirty
         * flag are ignored.
         */
        boolean empty() {
            if (corruptedCells > 0) return false;
            for (int i = 0; i < N; i++) {
                if (air[i] != 0 || high[i] != 0 || dep[i] != 0 || under[i] != 0 || underDep[i] != 0
                        || count[i] != 0 || cave[i] != 0 || !Float.isNaN(mouth[i])) return false;
            }
            return true;
        }
    }

    public final long seed;
    public final Params p;
    public Ground ground;
    public Thermal thermal;
    /** 地下の層を計算するか（ネザーは false）。 */
    public boolean underground = true;
    /**
     * Read once per call into a local in germAt and sampled at the block centre of the cell.
     */
    public GermMul germMul;
    /** 口ごとの吸い込み倍率（チャンクキー → 倍率）。null なら口の大きさだけで吸う。 */
    public Long2FloatOpenHashMap breathSoak;
    public long leySeed;
    public double leyNearBlocks = 32.0;
    /**
     * With the default of 1.0 leyBoost returns 1, so ley lines have no effect on cave sprouts.
     */
    public double leyGermMax = 1.0;
    /** 汚染セルの朝の放出（セル濃度／日の平均）。朝に集中して出る。 */
    public double canopyPerDay;
    /** 汚染されたセルの数。 */
    public long corruptedCount;
    /** 直前の 1 歩で芽吹いたセル {x, z, 段階, 回数}。 */
    public final List<int[]> newSprouts = new ArrayList<>();
    /** 最後に進めた歩の時計。 */
    public long clock = Long.MIN_VALUE;

    /**
     * Tile key to tile, with keys from key(x >> 5, z >> 5).
     */
    final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
    /** 保存後に消えた区画（保存側がファイルを消す）。 */
    final LongOpenHashSet removedTiles = new LongOpenHashSet();
    /** 常設の発生源（セルキー → 量／日）と、その持ち上げ割合。 */
    private Long2DoubleOpenHashMap sources = new Long2DoubleOpenHashMap();
    /**
     * Clamped to 0..1 by setSources; emit sends this share of each source to the high layer and
     * the rest to low air.
     */
    private double sourceLiftShare;
    /** 飛翔中の胞子の塊 {x, z, 量}（セル単位の実数座標）。 */
    final List<double[]> parcels = new ArrayList<>();
    /**
     * Counts calls to step; only refreshCache reads it.
     */
    private int steps;

    public SporeField(long seed, Params p) {
        this.seed = seed;
        this.p = p;
    }

    // ---- 座標 ----

    /** 区画 (tx,tz) のキー（チャンクキーと同じ詰め方）。 */
    public static long key(int tx, int tz) {
        // Masking tx to its low 32 bits keeps a negative tx from filling the upper half; for
        // example key(-1, 2) is 0x00000002FFFFFFFF.
        return tx & 0xffffffffL | (long) tz << 32;
    }

    /** チャンク (x,z) の区画内の添字。 */
    public static int idx(int x, int z) {
        // Keeps the low five bits of each coordinate with z as the row, so negative coordinates
        // land correctly: x = -1, z = 33 gives 31 + 1 * 32 = 63 in tile (-1, 1).
        return (z & (TILE - 1)) << 5 | (x & (TILE - 1));
    }

    private Tile tileAt(int x, int z) {
        // The arithmetic shift rounds toward negative infinity, so chunk -1 lies in tile -1; this
        // returns null where no tile exists, and readers use it so they never create tiles.
        return tiles.get(key(x >> 5, z >> 5));
    }

    private Tile tileFor(int x, int z) {
        long k = key(x >> 5, z >> 5);
        Tile t = tiles.get(k);
        if (t == null) {
            t = new Tile();
            tiles.put(k, t);
            // A tile re-created after being pruned comes off removedTiles, so the removal it
            // recorded no longer applies.
            removedTiles.remove(k);
        }
        return t;
    }

    // ---- 昼夜と沈着 ----

    /** 昼らしさ 0..1（日の出 0 で 0.5、正午で 1、真夜中で 0）。 */
    public static double dayness(double dayTime) {
        // For example dayTime 0 and 12000 give 0.5, 6000 gives 1.5 clamped to 1, and 18000 gives
        // -0.5 clamped to 0; from 2000 to 10000 the value stays at 1, and from 14000 to 22000 at
        // 0.
        double s = Math.sin(2 * Math.PI * dayTime / 24000.0);
        return Math.max(0.0, Math.min(1.0, 0.5 + s));
    }

    /** 満月の夜か（8 日周期の最初の日）。 */
    public static boolean fullMoon(long dayTime) {
        // floorDiv and floorMod keep negative times consistent: dayTime -1 is day -1, which is 7
        // mod 8, so not a full moon.
        return Math.floorMod(Math.floorDiv(dayTime, 24000L), 8L) == 0L;
    }

    /** 1 日あたりの沈着率：昼と夜を補間し、天候で倍にする。 */
    public static double deposition(Params p, double dayness, boolean rain, boolean thunder, boolean after) {
        // With the defaults this runs from 3.0 at dayness 0 down to 1.5 at dayness 1.
        double base = p.depNight + (p.depDay - p.depNight) * dayness;
        // Thunder wins over rain and rain over afterRain; a rainy night with defaults gives 3.0 *
        // 3.0 = 9.0 per day.
        double mul = thunder ? p.thunderDepMul : rain ? p.rainDepMul : after ? p.afterRainDepMul : 1.0;
        return Math.max(0.0, base * mul);
    }

    /** 朝の放出の形：日の出から 6000 ティックの山、1 日で平均 1（山の頂は 8）。 */
    static double morningPulse(long dayTime) {
        // Only the first 6000 ticks of each day emit.
        double t = Math.floorMod(dayTime, 24000L);
        if (t >= 6000.0) return 0.0;
        // A raised cosine that peaks at 8 at t = 3000; its sum over the 6000 ticks equals 24000,
        // an average of 1 across the whole day.
        return 8.0 * 0.5 * (1.0 - Math.cos(2 * Math.PI * t / 6000.0));
    }

    // ---- 入力 ----

    /** セル (x,z) の空気へ量 vc を出す。 */
    public void emitPoint(int x, int z, double vc) {
        // The negated test also turns NaN amounts away.
        if (!(vc > 0)) return;
        Tile t = tileFor(x, z);
        t.air[idx(x, z)] += (float) vc;
        t.dirty = true;
    }

    /** セル (x,z) の高い層へ量 vc を持ち上げる。 */
    void liftPoint(int x, int z, double vc) {
        if (!(vc > 0)) return;
        Tile t = tileFor(x, z);
        t.high[idx(x, z)] += (float) vc;
        t.dirty = true;
    }

    /** セル (x,z) の地表へ量 vc を直接沈着させる。 */
    public void depositPoint(int x, int z, double vc) {
        if (!(vc > 0)) return;
        Tile t = tileFor(x, z);
        t.dep[idx(x, z)] += (float) vc;
        t.dirty = true;
    }

    /** 沈着量を指定値にする（コマンド用）。 */
    void setDeposit(int x, int z, double vc) {
        Tile t = tileFor(x, z);
        t.dep[idx(x, z)] = (float) Math.max(0.0, vc);
        t.dirty = true;
    }

    /** 空気中の量を最低 floor まで引き上げる。 */
    void raiseAir(int x, int z, double floor) {
        if (!(floor > 0)) return;
        Tile t = tileFor(x, z);
        int i = idx(x, z);
        // Only raises; a cell already at or above floor is left as it is and not marked dirty.
        if (t.air[i] < floor) {
            t.air[i] = (float) floor;
            t.dirty = true;
        }
    }

    /**
     * 半径 radius（チャンク）以内のセルの空気から合計 amount まで取り除き、取り除いた量を返す。
     * 各セルから同じ割合で抜く。
     */
    public double extractAround(int x, int z, double radius, double amount) {
        if (!(amount > 0)) return 0.0;
        // r bounds the square scan and r2 keeps only cells inside the circle; the centre cell
        // always passes.
        int r = (int) Math.floor(Math.max(0.0, radius));
        double r2 = radius * radius;
        double total = 0.0;
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dz * dz > r2) continue;
                Tile t = tileAt(x + dx, z + dz);
                if (t == null) continue;
                int i = idx(x + dx, z + dz);
                total += t.air[i] + t.high[i];
            }
        }
        // Cells without a tile are skipped in both passes, and a disc with nothing in it returns
        // 0.
        if (total <= 0) return 0.0;
        double take = Math.min(amount, total);
        // Every cell keeps the same fraction: total 10 and amount 4 give keep 0.6 and a return of
        // 4, while asking for more than total empties the disc and returns total.
        float keep = (float) (1.0 - take / total);
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dz * dz > r2) continue;
                Tile t = tileAt(x + dx, z + dz);
                if (t == null) continue;
                int i = idx(x + dx, z + dz);
                t.air[i] *= keep;
                t.high[i] *= keep;
                t.dirty = true;
            }
        }
        return take;
    }

    /** 地表の沈着の share を掃き取る。 */
    public void sweep(int x, int z, double share) {
        Tile t = tileAt(x, z);
        if (t == null) return;
        int i = idx(x, z);
        // share is clamped to 0..1, so 0.25 leaves 75% and anything past 1 clears the deposit.
        t.dep[i] *= (float) (1.0 - Math.max(0.0, Math.min(1.0, share)));
        t.dirty = true;
    }

    /** 地下の空気の share をセル (x,z) から隣のセル (tx,tz) へ移す。 */
    public void moveUnder(int x, int z, int tx, int tz, double share) {
        Tile t = tileAt(x, z);
        if (t == null || !(share > 0)) return;
        int i = idx(x, z);
        // A share above 1 moves everything; the target tile is created only when something moves.
        float moved = (float) (t.under[i] * Math.min(1.0, share));
        if (moved <= 0) return;
        t.under[i] -= moved;
        t.dirty = true;
        Tile o = tileFor(tx, tz);
        o.under[idx(tx, tz)] += moved;
        o.dirty = true;
    }

    /** 洞窟の口の大きさ（0..1）を記録する。 */
    public void setMouth(int x, int z, float mouth) {
        Tile t = tileFor(x, z);
        t.mouth[idx(x, z)] = Math.max(0f, Math.min(1f, mouth));
        t.dirty = true;
    }

    /** 汚染された時刻を記録する（すでに汚染されていれば何もしない）。 */
    public void setCorrupted(int x, int z, long clock) {
        Tile t = tileFor(x, z);
        int i = idx(x, z);
        // A second call keeps the first time, so ageDays and the stage stay tied to the first
        // corruption.
        if (t.corrupted[i] != Long.MIN_VALUE) return;
        t.corrupted[i] = clock;
        t.corruptedCells++;
        corruptedCount++;
        t.dirty = true;
    }

    /** 汚染を取り消す（芽吹きの回数も戻す）。 */
    void clearCorrupted(int x, int z) {
        Tile t = tileAt(x, z);
        if (t == null) return;
        int i = idx(x, z);
        if (t.corrupted[i] == Long.MIN_VALUE) return;
        t.corrupted[i] = Long.MIN_VALUE;
        t.corruptedCells--;
        corruptedCount--;
        // Resetting the sprout count lets the cell sprout again up to maxSprouts.
        t.count[i] = 0;
        t.dirty = true;
    }

    public boolean isCorrupted(int x, int z) {
        Tile t = tileAt(x, z);
        return t != null && t.corrupted[idx(x, z)] != Long.MIN_VALUE;
    }

    /** 受け入れられなかった芽吹きを 1 回ぶん取り消す。 */
    public void unsprout(int x, int z) {
        Tile t = tileAt(x, z);
        if (t == null) return;
        int i = idx(x, z);
        if (t.count[i] > 0) {
            t.count[i]--;
            t.dirty = true;
        }
    }

    /** 常設の発生源を差し替える（セルキー → 量／日）。liftShare は高い層へ出す割合。 */
    void setSources(Long2DoubleOpenHashMap perDay, double liftShare) {
        this.sources = perDay;
        this.sourceLiftShare = Math.max(0.0, Math.min(1.0, liftShare));
    }

    /** 長距離の飛翔を放つ。 */
    void launchParcel(int x, int z, double mass) {
        if (!(mass > 0)) return;
        parcels.add(new double[]{x + 0.5, z + 0.5, mass});
    }

    // ---- 読み取り ----

    public double air(int x, int z) {
        Tile t = tileAt(x, z);
        return t == null ? 0.0 : t.air[idx(x, z)];
    }

    double high(int x, int z) {
        Tile t = tileAt(x, z);
        return t == null ? 0.0 : t.high[idx(x, z)];
    }

    double deposited(int x, int z) {
        Tile t = tileAt(x, z);
        return t == null ? 0.0 : t.dep[idx(x, z)];
    }

    public double under(int x, int z) {
        Tile t = tileAt(x, z);
        return t == null ? 0.0 : t.under[idx(x, z)];
    }

    public double underDeposited(int x, int z) {
        Tile t = tileAt(x, z);
        return t == null ? 0.0 : t.underDep[idx(x, z)];
    }

    public int caveCount(int x, int z) {
        Tile t = tileAt(x, z);
        return t == null ? 0 : t.cave[idx(x, z)];
    }

    int count(int x, int z) {
        Tile t = tileAt(x, z);
        return t == null ? 0 : t.count[idx(x, z)];
    }

    public int tileCount() {
        return tiles.size();
    }

    int parcelCount() {
        return parcels.size();
    }

    /** 段階：0 きれい、1 芽吹いた、2 汚染、3 成熟した汚染。 */
    int stageOf(Tile t, int i, long now) {
        if (t.corrupted[i] != Long.MIN_VALUE) {
            // With matureDays 3 a cell reaches stage 3 once 72000 ticks have passed since its
            // corruption.
            return ageDays(t, i, now) >= p.matureDays ? 3 : 2;
        }
        return t.count[i] > 0 ? 1 : 0;
    }

    static double ageDays(Tile t, int i, long now) {
        long c = t.corrupted[i];
        // An unset time on either side gives age 0, and a now earlier than the corruption time
        // also gives 0 through the max below.
        if (c == Long.MIN_VALUE || now == Long.MIN_VALUE) return 0.0;
        return Math.max(0L, now - c) / 24000.0;
    }

    /** 空気中の胞子の総量（低い層と高い層）。 */
    double totalAir() {
        double s = 0;
        for (Tile t : tiles.values()) for (int i = 0; i < N; i++) s += t.air[i] + t.high[i];
        return s;
    }

    // ---- 1 歩 ----

    public void step(Conditions c, PrevailingWind.Sample wind) {
        // newSprouts holds only this step's sprouts, so callers must read it before the next step.
        newSprouts.clear();
        steps++;
        // With the default 100 ticks a step is 100 / 24000, about 0.0042 of a day, and every
        // per-day rate below is scaled by it.
        double dt = p.stepTicks / 24000.0;
        double day = dayness(Math.floorMod(c.dayTime(), 24000L));
        emit(c, dt);
        stepParcels(wind, dt);
        // With no wind sample every offset is 0, so transport still diffuses but carries nothing
        // downwind.
        double ground = wind == null ? 0.0 : wind.ground();
        double strength = wind == null ? 0.0 : wind.strength;
        double dirX = wind == null ? 0.0 : wind.dirX, dirZ = wind == null ? 0.0 : wind.dirZ;
        // For example ground 1 with defaults moves low air 3 * 0.0042, about 0.0125 cells a step,
        // and strength 1 moves the high layer four times as far.
        double lowCells = ground * p.windCellsPerDay * dt;
        double highCells = strength * p.windCellsPerDay * p.highWindMul * dt;
        // New emissions and fallen parcel mass move in this same step, exchange then works on the
        // moved layers, and prune runs last so tiles emptied by exchange go at once.
        transport(true, dirX * lowCells, dirZ * lowCells, dt);
        transport(false, dirX * highCells, dirZ * highCells, dt);
        exchange(c, dt, day);
        prune();
        // clock records the time of the last completed step.
        clock = c.gameTime();
    }

    /** 汚染セル・常設の発生源からの放出。 */
    private void emit(Conditions c, double dt) {
        double canopy = canopyPerDay * morningPulse(c.dayTime());
        double perCell = (p.sourcePerDay + canopy) * dt;
        if (perCell > 0 && corruptedCount > 0) {
            for (Long2ObjectMap.Entry<Tile> e : tiles.long2ObjectEntrySet()) {
                Tile t = e.getValue();
                if (t.corruptedCells <= 0) continue;
                // The int cast keeps the low 32 bits, tile x, and the shifted key gives tile z;
                // shifting by 5 turns these into the chunk coordinates of the tile's first cell.
                int bx = (int) e.getLongKey() << 5, bz = (int) (e.getLongKey() >> 32) << 5;
                for (int i = 0; i < N; i++) {
                    if (t.corrupted[i] == Long.MIN_VALUE) continue;
                    double amount = perCell;
                    if (thermal != null) {
                        int x = bx + (i & 31), z = bz + (i >> 5);
                        // With tubeEmitGain 1, a tubeFactor of 1 doubles what emitFactor alone
                        // would give.
                        amount *= thermal.emitFactor(x, z) * (1.0 + p.tubeEmitGain * thermal.tubeFactor(x, z));
                    }
                    t.air[i] += (float) amount;
                    t.dirty = true;
                }
            }
        }
        if (!sources.isEmpty()) {
            for (Long2DoubleMap.Entry e : sources.long2DoubleEntrySet()) {
                double amount = e.getDoubleValue() * dt;
                // Source keys are cell keys packed like key, so the low half is x and the high
                // half z.
                int x = (int) e.getLongKey(), z = (int) (e.getLongKey() >> 32);
                // With liftShare 0.25, a source of 4 per day sends 3 to low air and 1 to the high
                // layer, each times dt.
                emitPoint(x, z, amount * (1.0 - sourceLiftShare));
                liftPoint(x, z, amount * sourceLiftShare);
            }
        }
    }

    /** 飛翔中の塊を高い風で運び、少しずつ落とす。 */
    private void stepParcels(PrevailingWind.Sample wind, double dt) {
        if (parcels.isEmpty()) return;
        // Parcels ride the wind strength at windCellsPerDay times parcelWindMul cells per day, six
        // times the high-wind cell rate before highWindMul with defaults.
        double s = wind == null ? 0.0 : wind.strength * p.windCellsPerDay * p.parcelWindMul * dt;
        double vx = wind == null ? 0.0 : wind.dirX * s, vz = wind == null ? 0.0 : wind.dirZ * s;
        // Each step sheds 1 - exp(-0.5 * 0.0042), about 0.21% of a parcel, with defaults.
        double drop = 1.0 - Math.exp(-p.parcelDropPerDay * dt);
        // Walking backwards lets remove(k) run without skipping the next parcel.
        for (int k = parcels.size() - 1; k >= 0; k--) {
            double[] q = parcels.get(k);
            q[0] += vx;
            q[1] += vz;
            double fall = q[2] * drop;
            q[2] -= fall;
            // floor rather than a cast keeps negative positions right, so -0.5 lands in cell -1.
            int x = (int) Math.floor(q[0]), z = (int) Math.floor(q[1]);
            // 落ちた分の半分は空気へ、半分は地表へ
            emitPoint(x, z, fall * 0.5);
            depositPoint(x, z, fall * 0.5);
            // A parcel whose mass falls below EPS is removed together with that remainder.
            if (q[2] < EPS) parcels.remove(k);
        }
    }

    /**
     * 一つの層を移流と拡散で動かす（質量を保つ）。
     * (ux,uz) は 1 歩で進むセル数。
     */
    private void transport(boolean low, double ux, double uz, double dt) {
        if (tiles.isEmpty()) return;
        Long2ObjectOpenHashMap<float[]> next = new Long2ObjectOpenHashMap<>();
        // With defaults diff is about 0.0042 of the cell per step before the ground's spread
        // factor; the cap holds it at 0.5 for long steps.
        double diff = Math.min(0.5, p.diffusePerDay * dt);
        int fx = (int) Math.floor(ux), fz = (int) Math.floor(uz);
        // Integer and fractional parts of the offset: ux = 1.3 gives fx 1 and wx 0.3, and ux =
        // -0.3 gives fx -1 and wx 0.7.
        float wx = (float) (ux - fx), wz = (float) (uz - fz);
        boolean moved = false;
        for (Long2ObjectMap.Entry<Tile> e : tiles.long2ObjectEntrySet()) {
            Tile t = e.getValue();
            float[] src = low ? t.air : t.high;
            int bx = (int) e.getLongKey() << 5, bz = (int) (e.getLongKey() >> 32) << 5;
            for (int i = 0; i < N; i++) {
                float a = src[i];
                // Amounts below EPS are not copied into next, so when any cell moves they vanish
                // from the layer.
                if (a < EPS) continue;
                moved = true;
                int x = bx + (i & 31), z = bz + (i >> 5);
                float d = (float) (diff * spreadAt(t, i, x, z));
                // Each of the four side neighbours gets a quarter of the diffused share.
                float side = a * d * 0.25f;
                if (side > 0) {
                    add(next, x + 1, z, side);
                    add(next, x - 1, z, side);
                    add(next, x, z + 1, side);
                    add(next, x, z - 1, side);
                }
                // The remainder is split bilinearly over four target cells; with fx 1, wx 0.3 and
                // no z offset, 70% goes to x + 1 and 30% to x + 2.
                float rest = a - 4 * side;
                int tx = x + fx, tz = z + fz;
                add(next, tx, tz, rest * (1 - wx) * (1 - wz));
                add(next, tx + 1, tz, rest * wx * (1 - wz));
                add(next, tx, tz + 1, rest * (1 - wx) * wz);
                add(next, tx + 1, tz + 1, rest * wx * wz);
            }
        }
        // When no cell held at least EPS the layer stays untouched, tiny amounts included.
        if (!moved) return;
        // Every existing tile gets its new array, or zeros when nothing landed in it, so none of
        // the old layer survives.
        for (Long2ObjectMap.Entry<Tile> e : tiles.long2ObjectEntrySet()) {
            float[] arr = next.remove(e.getLongKey());
            if (arr == null) arr = new float[N];
            if (low) e.getValue().air = arr; else e.getValue().high = arr;
            e.getValue().dirty = true;
        }
        // Arrays landing outside existing tiles become new tiles carrying only this layer, taken
        // off removedTiles just as tileFor does.
        for (Long2ObjectMap.Entry<float[]> e : next.long2ObjectEntrySet()) {
            Tile t = new Tile();
            if (low) t.air = e.getValue(); else t.high = e.getValue();
            tiles.put(e.getLongKey(), t);
            removedTiles.remove(e.getLongKey());
        }
    }

    private static void add(Long2ObjectOpenHashMap<float[]> next, int x, int z, float v) {
        // Zero and negative shares are skipped, so no tile is created for nothing.
        if (v <= 0) return;
        long k = key(x >> 5, z >> 5);
        float[] arr = next.get(k);
        if (arr == null) {
            arr = new float[N];
            next.put(k, arr);
        }
        arr[idx(x, z)] += v;
    }

    private void refreshCache(Tile t) {
        // 地面の値は 1 日ぶん（240 歩）ごとに測り直す
        int epoch = steps / 240;
        // The epoch counts steps rather than ticks, so a stepTicks other than 100 changes how many
        // ticks pass between refreshes.
        if (t.cacheEpoch == epoch) return;
        t.cacheEpoch = epoch;
        java.util.Arrays.fill(t.germCache, Float.NaN);
        java.util.Arrays.fill(t.spreadCache, Float.NaN);
    }

    private float spreadAt(Tile t, int i, int x, int z) {
        // Without a Ground every cell spreads at the full rate and no cache is used.
        if (ground == null) return 1f;
        refreshCache(t);
        float v = t.spreadCache[i];
        if (Float.isNaN(v)) {
            v = Math.max(0f, ground.spreadFactor(x, z));
            t.spreadCache[i] = v;
        }
        return v;
    }

    /** 発芽のしやすさ（地面・湿り・発芽修正）。 */
    private double germAt(Tile t, int i, int x, int z) {
        double g;
        if (ground == null) {
            g = 1.0;
        } else {
            refreshCache(t);
            float v = t.germCache[i];
            if (Float.isNaN(v)) {
                // The wet multiplier is folded into the cached value, so a change to wetMul
                // reaches cells only after the next epoch.
                v = (float) (ground.germFactor(x, z) * (ground.wet(x, z) ? p.wetMul : 1.0));
                t.germCache[i] = v;
            }
            g = v;
        }
        GermMul gm = germMul;
        // germMul is not cached; it is sampled every time at the block centre, chunk x * 16 + 8.
        if (gm != null) g *= gm.at((x << 4) + 8, (z << 4) + 8);
        return g;
    }

    /** 地脈の線の近さによる洞窟の芽吹きやすさ（1..leyGermMax）。 */
    private double leyBoost(int x, int z) {
        // Returns 1 when boosting is off, so caveThr keeps its plain value.
        if (leyGermMax <= 1.0 || leyNearBlocks <= 0) return 1.0;
        double d = LeyLines.distanceToLine(leySeed, (x << 4) + 8, (z << 4) + 8);
        // near falls linearly from 1 on the line to 0 at leyNearBlocks; with leyGermMax 3 and d 8
        // of 32, near 0.75 gives a boost of 2.5.
        double near = Math.max(0.0, 1.0 - d / leyNearBlocks);
        return 1.0 + (leyGermMax - 1.0) * near;
    }

    /** 沈着・減衰・層の入れ替わり・地下・発芽。 */
    private void exchange(Conditions c, double dt, double day) {
        // Each rate becomes a per-step fraction by 1 - exp(-rate * dt), which stays below 1
        // however long the step; a rainy night with defaults gives about 0.037.
        double dep = 1.0 - Math.exp(-deposition(p, day, c.rain(), c.thunder(), c.afterRain()) * dt);
        double decay = Math.exp(-p.airDecayPerDay * dt);
        double settle = 1.0 - Math.exp(-(p.highSettlePerDay + p.valleyDownPerDay * (1.0 - day)) * dt);
        // This is only the daytime valley part; heat is added per cell below.
        double liftRate = p.valleyUpPerDay * day;
        double depKeep = Math.exp(-p.depDecayPerDay * dt);
        double toUnderDep = 1.0 - Math.exp(-p.underDepPerDay * dt);
        double underKeep = Math.exp(-p.underDecayPerDay * dt);
        double underDepKeep = Math.exp(-p.underDepDecayPerDay * dt);
        for (Long2ObjectMap.Entry<Tile> e : tiles.long2ObjectEntrySet()) {
            Tile t = e.getValue();
            int bx = (int) e.getLongKey() << 5, bz = (int) (e.getLongKey() >> 32) << 5;
            boolean changed = false;
            for (int i = 0; i < N; i++) {
                float a = t.air[i], h = t.high[i];
                // Cells with nothing in any of these five layers are skipped, so sprouting never
                // runs for them.
                if (a == 0 && h == 0 && t.dep[i] == 0 && t.under[i] == 0 && t.underDep[i] == 0) continue;
                changed = true;
                int x = bx + (i & 31), z = bz + (i >> 5);
                // 地表へ落ちる
                double down = a * dep;
                // Deposition takes its share from the old air value, then what remains decays.
                double air = (a - down) * decay;
                double d = t.dep[i] + down;
                // 高い層と低い層の入れ替わり（昼の谷風・熱で上がり、夜に降りる）
                double lr = liftRate + (thermal != null ? p.thermalLiftPerDay * thermal.temperature(x, z) : 0.0);
                // Lift works on air after deposition and decay, while settling uses the old high
                // value.
                double up = air * (1.0 - Math.exp(-lr * dt));
                double fall = h * settle;
                air += fall - up;
                // The high layer decays after the swap, at the same rate as low air.
                double high = (h - fall + up) * decay;
                // 洞窟の口から地下へ
                if (underground) {
                    // An unmeasured mouth falls back to mouthDefault.
                    float m = t.mouth[i];
                    double mouth = Float.isNaN(m) ? p.mouthDefault : m;
                    // A cell missing from breathSoak gets fastutil's default return value, 0
                    // unless set otherwise, and then soaks nothing.
                    double soakMul = breathSoak == null ? 1.0 : breathSoak.get(x & 0xffffffffL | (long) z << 32);
                    if (mouth > 0 && soakMul > 0 && air > 0) {
                        // Same per-step form as the other rates, with mouth and soakMul scaling
                        // soakPerDay.
                        double soak = air * (1.0 - Math.exp(-p.soakPerDay * mouth * soakMul * dt));
                        air -= soak;
                        t.under[i] += (float) soak;
                    }
                    double u = t.under[i];
                    // under first hands a share to underDep and then decays; underDep decays after
                    // receiving it.
                    double ud = u * toUnderDep;
                    t.under[i] = (float) ((u - ud) * underKeep);
                    t.underDep[i] = (float) ((t.underDep[i] + ud) * underDepKeep);
                    // With defaults the cave threshold is 0.6 * 0.05 = 0.03, divided by the ley
                    // boost.
                    double caveThr = p.germThreshold * p.caveGermShare / leyBoost(x, z);
                    // At most one cave sprout per cell per step, and its threshold is paid out of
                    // underDep.
                    if (t.cave[i] < p.maxCaveCount && t.underDep[i] >= caveThr) {
                        t.underDep[i] -= (float) caveThr;
                        t.cave[i]++;
                    }
                }
                // Decay runs before the sprout check, so a cell must clear the threshold after
                // this step's loss.
                d *= depKeep;
                // 地表の芽吹き
                if (t.count[i] < p.maxSprouts) {
                    // The germ factor is floored at 0.05, so the threshold is at most 20 times
                    // germThreshold; a factor of 1.3 gives 0.6 / 1.3, about 0.46.
                    double thr = p.germThreshold / Math.max(0.05, germAt(t, i, x, z));
                    if (d >= thr) {
                        // A sprout spends the threshold, so further sprouts need fresh deposition,
                        // and at most one comes per step.
                        d -= thr;
                        t.count[i]++;
                        // stageOf runs after count rises, so an uncorrupted cell reports stage 1.
                        newSprouts.add(new int[]{x, z, stageOf(t, i, c.gameTime()), t.count[i]});
                    }
                }
                // Values below EPS are flushed to 0 so that empty can later see the tile as empty.
                t.air[i] = air < EPS ? 0f : (float) air;
                t.high[i] = high < EPS ? 0f : (float) high;
                t.dep[i] = d < EPS ? 0f : (float) d;
                if (t.under[i] < EPS) t.under[i] = 0f;
                if (t.underDep[i] < EPS) t.underDep[i] = 0f;
            }
            // Only tiles with some non-zero cell are marked.
            if (changed) t.dirty = true;
        }
    }

    /** 空になった区画を捨てる。 */
    private void prune() {
        // With the flag set no tile is dropped and removedTiles gains nothing.
        if (devKeepEmptyTiles) return;
        for (var it = tiles.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<Tile> e = it.next();
            if (e.getValue().empty()) {
                // Recorded before removal; tileFor or transport take the key off again if the tile
                // comes back.
                removedTiles.add(e.getLongKey());
                it.remove();
            }
        }
    }
}
