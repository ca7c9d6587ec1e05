/*
 * Classifies each chunk as land, water, deep water or mountain from one biome sample, caching the
 * result, and uses that to steer ground movement. kind maps a block position to its chunk and
 * fills the cache through sample. stepDir probes rotated headings one reach ahead and returns the
 * first that kind does not block, with a slower factor on mountains.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.function.ToIntBiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * 地上を進む群れのための地形分類。チャンクごとのバイオームを陸・水・深水・山に分けて読む。
 */
public final class UnitTerrain {
    private UnitTerrain() {}

    public static final byte LAND = 0, WATER = 1, DEEP = 2, MOUNTAIN = 3;

    /** チャンク種別のキャッシュ（上限に達したら全消し）。 */
    private static final Long2ByteOpenHashMap CACHE = new Long2ByteOpenHashMap();
    static {
        // -1 marks a miss, since every kind is 0 to 3.
        CACHE.defaultReturnValue((byte) -1);
    }
    /**
     * Reaching this size clears the whole map rather than evicting single entries.
     */
    private static final int CACHE_MAX = 1_000_000;

    /** テスト用の差し替え。null なら実地を読む。 */
    @Nullable
    public static ToIntBiFunction<Integer, Integer> terrainForTests;

    /** ブロック座標のあるチャンクの地形種別。 */
    public static byte kind(ServerLevel level, double x, double z) {
        // Flooring before the shift puts negatives in the right chunk, e.g. x = -0.5 floors to -1
        // and lands in chunk -1, not 0.
        int cx = Mth.m_14107_(x) >> 4, cy = Mth.m_14107_(z) >> 4;
        // The test hook receives chunk coordinates, not block coordinates, and bypasses the cache.
        if (terrainForTests != null) return (byte) terrainForTests.applyAsInt(cx, cy);
        long k = ChunkPos.m_45589_(cx, cy);
        byte v = CACHE.get(k);
        if (v >= 0) return v;
        v = sample(level, cx, cy);
        if (CACHE.size() >= CACHE_MAX) CACHE.clear();
        CACHE.put(k, v);
        return v;
    }

    private static byte sample(ServerLevel level, int cx, int cy) {
        // チャンク中心・海面の高さのバイオームで分類する
        Holder b = level.m_203675_(QuartPos.m_175400_((cx << 4) + 8), QuartPos.m_175400_(level.m_5736_()),
                QuartPos.m_175400_((cy << 4) + 8));
        // Tags are checked in order, so a biome carrying the first tag and a later one counts as
        // DEEP.
        if (b.m_203656_(BiomeTags.f_207602_)) return DEEP;
        if (b.m_203656_(BiomeTags.f_207603_) || b.m_203656_(BiomeTags.f_207605_)) return WATER;
        if (b.m_203656_(BiomeTags.f_207606_)) return MOUNTAIN;
        return LAND;
    }

    /** 通れない種別か（水・深水）。 */
    public static boolean blocked(byte kind) {
        return kind == WATER || kind == DEEP;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /** サーバー停止でキャッシュを捨てる。 */
    static { MinecraftForge.EVENT_BUS.addListener(
            (ServerStoppedEvent e) -> CACHE.clear()); }

    /**
     * 向き (dx, dz) を順に回して通れる一歩を探す。
     * {@code {向きx, 向きz, 速度係数}} を返し、見つからなければ null。
     * 足元が既に通れない場所なら向きをそのまま返す。
     */
    @Nullable
    public static double[] stepDir(ServerLevel level, double sx, double sz, double dx, double dz, double step) {
        // Probes reach at least 16 blocks, one chunk's width, so step 4 still probes 16 blocks
        // out.
        double reach = Math.max(16, step);
        if (blocked(kind(level, sx, sz))) {
            // Starting on water skips the probes, so a unit there keeps its heading at full speed
            // instead of being turned.
            return new double[]{dx, dz, 1.0};
        }
        for (double a : ANGLES) {
            double c = Math.cos(a), s = Math.sin(a);
            // Rotation keeps the length of (dx, dz), so the returned direction is only as
            // normalized as the input; turning back by 180° is never tried.
            double rx = dx * c - dz * s, rz = dx * s + dz * c;
            double px = sx + rx * reach, pz = sz + rz * reach;
            byte k = kind(level, px, pz);
            if (!blocked(k)) {
                // Mountains are passable but slowed by mountainSpeedFactor; land gives 1.
                double m = k == MOUNTAIN ? DesignData.front().mountainSpeedFactor : 1.0;
                return new double[]{rx, rz, m};
            }
        }
        // Null only when all seven probes land on water or deep water.
        return null;
    }

    /** 正面から左右へ45°ずつ振る試行順。 */
    private static final double[] ANGLES = {0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, -Math.PI / 2, 3 * Math.PI / 4, -3 * Math.PI / 4};
}
