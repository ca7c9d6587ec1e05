/*
 * Decides whether the chunks around a block are usable, where ready means the chunk source's
 * m_7131_ lookup returns non-null. areaLoaded and edge both scan the square of chunks covering a
 * block radius. hasChunk, hasChunkAt and isLoaded replace the level's own loaded checks, using
 * readyOrOld on a ServerLevel whose server passes m_18695_ and delegating to the level otherwise.
 * readyOrOld records chunks that fail ready but pass m_5563_ in DIVERGED, and replaceEnabled
 * decides whether such chunks count as loaded.
 */
package com.veltera.overgrownvegetation.perf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

/**
 * チャンクの読み込み境界での処理を判定する。
 * ready は m_7131_ が非 null を返す、完全に読み込み済みのチャンク。
 */
public final class ChunkEdgeGuard {

    /**
     * Incremented on each failed areaLoaded call and never reset in this class.
     */
    public static int denied;
    public static BlockPos lastDenied;

    private ChunkEdgeGuard() {}

    /** 範囲内のチャンクがすべて ready か。違えば denied を数え、lastDenied を残す */
    public static boolean areaLoaded(ServerLevel level, BlockPos center, int radiusBlocks) {
        boolean ok = areaReady(level, center, radiusBlocks);
        if (!ok) {
            denied++;
            lastDenied = center.m_7949_();
        }
        return ok;
    }

    private static boolean areaReady(ServerLevel level, BlockPos center, int radiusBlocks) {
        // The arithmetic shift divides by 16 rounding toward negative infinity. So x = -1 with
        // radius 0 gives chunk -1, and x = 20 with radius 8 spans chunks 0 to 1.
        int minCx = (center.m_123341_() - radiusBlocks) >> 4;
        int maxCx = (center.m_123341_() + radiusBlocks) >> 4;
        int minCz = (center.m_123343_() - radiusBlocks) >> 4;
        int maxCz = (center.m_123343_() + radiusBlocks) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Returns at the first chunk that is not ready, so the rest of the square is not
                // visited.
                if (!ready(level, cx, cz)) return false;
            }
        return true;
    }

    /** 偽なら、ready でないが存在するチャンクも従来どおり読み込み済みとみなす */
    public static volatile boolean replaceEnabled = true;

    /** ready でないが存在するチャンクを見た呼び元ごとの回数 */
    public static final Map<String, Integer> DIVERGED = new HashMap<>();
    /**
     * A single key sums every untraced hit. Per-caller keys appear only while HordeMeter.on is
     * set.
     */
    static final String UNTRACED = "(呼び元は /ov perf horde の測りの間だけ)";

    private static boolean readyOrOld(ServerLevel level, int cx, int cz) {
        if (ready(level, cx, cz)) return true;
        // A chunk that fails both checks is reported unloaded whatever replaceEnabled says, and it
        // is not counted.
        if (!level.m_7726_().m_5563_(cx, cz)) return false;
        // 呼び元をスタックから特定するのは HordeMeter の計測中だけ
        if (!HordeMeter.on) {
            DIVERGED.merge(UNTRACED, 1, Integer::sum);
            // With replaceEnabled true, a not-ready chunk counts as unloaded; with it false, the
            // chunk counts as loaded.
            return !replaceEnabled;
        }
        // Takes the first frame outside this class, formatted as simple class name, method and
        // line (for example Foo.tick:42), or "?" when there is none.
        String from = StackWalker.getInstance().walk(frames -> frames
                .map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1)
                        + "." + f.getMethodName() + ":" + f.getLineNumber())
                .filter(c -> !c.startsWith("ChunkEdgeGuard."))
                .findFirst().orElse("?"));
        DIVERGED.merge(from, 1, Integer::sum);
        return !replaceEnabled;
    }

    /** 本スレの ServerLevel では readyOrOld で判定し、それ以外は本体の判定に任せる */
    public static boolean hasChunk(LevelReader level, int cx, int cz) {
        // Only this path uses readyOrOld. Any other reader, including a ServerLevel that fails the
        // m_18695_ check, falls back to m_7232_.
        if (level instanceof ServerLevel sl && sl.m_7654_().m_18695_()) return readyOrOld(sl, cx, cz);
        return level.m_7232_(cx, cz);
    }

    public static boolean hasChunkAt(LevelReader level, BlockPos pos) {
        return hasChunk(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** 本スレの ServerLevel では高さの範囲外を弾き、readyOrOld で判定する */
    public static boolean isLoaded(LevelReader level, BlockPos pos) {
        if (level instanceof ServerLevel sl && sl.m_7654_().m_18695_()) {
            // A position failing m_151570_ is rejected before any chunk lookup or DIVERGED
            // counting.
            if (sl.m_151570_(pos)) return false;
            return readyOrOld(sl, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        }
        // Off the server path, a Level uses m_46749_ and any other reader uses m_46805_.
        return level instanceof Level lv ? lv.m_46749_(pos) : level.m_46805_(pos);
    }

    /** READY：進めてよい / WAIT：まだ ready でないチャンクが存在する / GONE：高さの範囲外か、中心のチャンクがない */
    public enum Edge {
        READY,
        WAIT,
        GONE
    }

    public static Edge edge(ServerLevel level, BlockPos center, int radiusBlocks) {
        if (level.m_151570_(center)) return Edge.GONE;

        int cx0 = center.m_123341_() >> 4, cz0 = center.m_123343_() >> 4;
        // The centre chunk is checked first. If it is not ready, passing m_5563_ gives WAIT and
        // failing it gives GONE.
        if (!ready(level, cx0, cz0)) {
            return level.m_7726_().m_5563_(cx0, cz0) ? Edge.WAIT : Edge.GONE;
        }

        // A radius of 0 or less checks only the centre chunk.
        if (radiusBlocks > 0) {
            int minCx = (center.m_123341_() - radiusBlocks) >> 4, maxCx = (center.m_123341_() + radiusBlocks) >> 4;
            int minCz = (center.m_123343_() - radiusBlocks) >> 4, maxCz = (center.m_123343_() + radiusBlocks) >> 4;
            for (int cx = minCx; cx <= maxCx; cx++)
                for (int cz = minCz; cz <= maxCz; cz++) {
                    if (cx == cx0 && cz == cz0) continue;
                    // Only chunks that are not ready but pass m_5563_ yield WAIT. Chunks failing
                    // both checks are skipped, so a square that touches only such chunks still
                    // returns READY.
                    if (!ready(level, cx, cz) && level.m_7726_().m_5563_(cx, cz)) {
                        return Edge.WAIT;
                    }
                }
        }
        return Edge.READY;
    }

    public static boolean ready(ServerLevel level, int cx, int cz) {
        return level.m_7726_().m_7131_(cx, cz) != null;
    }
}
