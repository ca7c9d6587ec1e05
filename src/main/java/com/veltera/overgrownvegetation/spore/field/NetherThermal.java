/*
 * Turns a ledger snapshot and the per-chunk lava percentages into the heat, growth stage and
 * emission and tube multipliers that the spore field asks for. Chunk keys pack x into the low 32
 * bits and z into the high 32 bits, the same layout the lava map uses.
 */
package com.veltera.overgrownvegetation.spore.field;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * ネザーの地形温度。台帳のスナップショット（到着時刻・地形・湖・管）とチャンクの溶岩比率から、
 * 場に熱・生育段階・放出倍率・管の倍率・半径判定を与える。
 */
public final class NetherThermal implements SporeField.Thermal {
    /** 計算スレッドに渡す台帳のコピー。 */
    public record Snapshot(it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap arrival,
                           it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap terrain,
                           long[] origins, long gameTime,
                           it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap lakeCells,
                           it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap tubes) {}

    private final Snapshot snap;
    private final java.util.Map<Long, Byte> lava;
    private final com.veltera.overgrownvegetation.data.NetherSpreadTable t;

    NetherThermal(Snapshot snap, java.util.Map<Long, Byte> lava,
                  com.veltera.overgrownvegetation.data.NetherSpreadTable t) {
        this.snap = snap; this.lava = lava; this.t = t;
    }

    /** チャンク (x,z) の熱：溶岩比率が分かればそこから、無ければ地形の記録から。 */
    public double heat(int x, int z) {
        long ck = x & 0xffffffffL | (long) z << 32;
        Byte lp = lava.get(ck);
        double base = t.thermalBase;
        // A measured chunk is raised from base toward 1: with base 0.2, 50 percent lava and gain
        // 1.5 it is 0.2 + 0.8 × 0.75 = 0.8.
        if (lp != null) return base + (1 - base) * Math.min(1.0, lp / 100.0 * t.thermalLavaGain);
        byte tp = snap.terrain().get(ck);
        // Unmeasured chunks fall back on the terrain byte: 1 takes the sea value, 0 takes base,
        // and any other value takes the land value.
        if (tp == 1) return t.thermalUnknownSea;
        if (tp == 0) return base;
        return t.thermalUnknownLand;
    }

    /** 到着からの経過時間で決まる生育段階（未到着は 0）。 */
    public int stage(int x, int z) {
        long gt = snap.arrival().get(x & 0xffffffffL | (long) z << 32);
        if (gt == Long.MIN_VALUE) return 0;
        // Elapsed game ticks since arrival, measured at snapshot time, select the stage.
        return t.stageAt(snap.gameTime() - gt);
    }

    /** 熱に生育段階ごとの冷却係数を掛けた温度。 */
    @Override public float temperature(int x, int z) {
        return (float) (heat(x, z) * t.thermalCool[stage(x, z)]);
    }

    /** 汚染チャンク数が上限未満のとき、湖のセルで段階 4 以上なら放出倍率を上げる。 */
    @Override public float emitFactor(int x, int z) {
        // The lake boost switches off entirely once the number of arrived chunks reaches
        // lakeBoostMaxChunks.
        if (snap.arrival().size() >= t.lakeBoostMaxChunks) return 1f;
        return (snap.lakeCells().get(x & 0xffffffffL | (long) z << 32) > 0 && stage(x, z) >= 4)
                ? (float) t.lakeEmitMul : 1f;
    }

    /** 管の倍率：段階 2 未満は 0、記録があれば木の数から、無ければ熱から見積もる。 */
    @Override public float tubeFactor(int x, int z) {
        if (stage(x, z) < 2) return 0f;
        int n = snap.tubes().get(x & 0xffffffffL | (long) z << 32);
        // A negative count is taken as no record; otherwise the factor reaches 1 at tubeFullTrees
        // and stays there.
        if (n >= 0) return (float) Math.min(1.0, n / (double) t.tubeFullTrees);
        // 記録が無い：基準熱を 0、最大熱を 1 とした割合
        return (float) Math.max(0, Math.min(1, (heat(x, z) - t.thermalBase) / Math.max(1e-6, 1.0 - t.thermalBase)));
    }

    /** いずれかの起点から半径 maxRadiusChunks 以内か（半径が 0 以下か起点が無ければ常に true）。 */
    public boolean withinRadius(int cx, int cz) {
        if (t.maxRadiusChunks <= 0 || snap.origins().length == 0) return true;
        // Squared distances are compared in long; with radius 10 an offset of (6, 8) gives 100,
        // still inside.
        long lim = (long) t.maxRadiusChunks * t.maxRadiusChunks;
        for (long o : snap.origins()) {
            long dx = cx - (int) o, dz = cz - (int) (o >> 32);
            if (dx * dx + dz * dz <= lim) return true;
        }
        return false;
    }

    static long[] originsOf(LongArrayList set) {
        return set.toLongArray();
    }
}
