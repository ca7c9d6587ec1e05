/*
 * Speeds up finding multipart entity parts near a box by sorting each part into a 16-block grid
 * cell chosen by the centre of its box, with one index per level reached through Holder.
 * candidates rebuilds the grid when dirty is set, when the m_46467_ value differs from the last
 * build, or when the part count changed. Join and leave events and moved() set dirty between
 * queries. On a game test server the grid result is only compared with every part, feeding static
 * counters shared by all levels.
 */
package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 多部分エンティティの各部分を、中心の座標で 16 ブロックのセルに分けて覚えておく索引。
 *
 * <p>同じ tick の中では作り直さず、部分数が変わった・多部分エンティティが出入りした・
 * 部分が大きく動いたときに作り直す。試験サーバーでは索引の結果を全件と照合し、
 * 食い違いを {@code mismatches()} に数えて、全件をそのまま返す。
 */
public final class PartIndex {
    static final double MARGIN = 3.0;
    /**
     * moved() compares squared distances, so 2.0 means a squared horizontal move above 4.0 marks
     * the index dirty.
     */
    static final double REBUILD_MOVE = 2.0;

    /** この数未満は索引に通さず全件を返す。 */
    static final int MIN_PARTS = 16;

    /** 引くセルがこの数を超えたら索引を使わず全件を返す。 */
    static final int MAX_CELLS = 64;

    /**
     * Static, so every level's index adds to the same totals until resetCounts() runs.
     */
    private static long mismatches;
    private static long checks;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent event) {
            if (event.getEntity().isMultipartEntity() && event.getLevel() instanceof Holder holder) {
                holder.overgrown_vegetation$partIndex().dirty = true;
            }
        }

        @SubscribeEvent
        public static void onLeave(EntityLeaveLevelEvent event) {
            // Leaving marks dirty as joining does, so a join and a leave with no net change in the
            // count still force a rebuild.
            if (event.getEntity().isMultipartEntity() && event.getLevel() instanceof Holder holder) {
                holder.overgrown_vegetation$partIndex().dirty = true;
            }
        }
    }

    /**
     * Each part sits in exactly one cell list, so collecting distinct cells never yields
     * duplicates.
     */
    private final Long2ObjectOpenHashMap<List<PartEntity<?>>> cells = new Long2ObjectOpenHashMap<>();
    /** 最後に作り直した tick。 */
    private long builtTime = Long.MIN_VALUE;
    /** 作り直したときの部分数。 */
    private int builtSize = -1;
    /** 部分の箱の半幅の最大。引くときは {@code MARGIN} を足して広げる。 */
    private double maxHalf;
    private boolean dirty;
    /**
     * Null until the first query that passes the size and config checks, then caches whether
     * m_7654_ is a GameTestServer.
     */
    private Boolean gameTest;

    /**
     * {@code aabb} に重なりうる部分一覧。部分が少ない・索引が無効・引くセルが多すぎるときは、
     * 受け取った一覧をそのまま返す。
     */
    public Collection<PartEntity<?>> candidates(Level level, Collection<PartEntity<?>> all, AABB aabb) {
        int n = all.size();
        if (n < MIN_PARTS || !OvergrownVegetationConfig.COMMON.partIndexEnabled.get()) {
            return all;
        }
        if (gameTest == null) {
            gameTest = level instanceof ServerLevel sl && sl.m_7654_() instanceof GameTestServer;
        }
        long time = level.m_46467_();
        // The time is compared for equality, so a new m_46467_ value always triggers a rebuild,
        // and dirty or a count change forces another within the same value.
        if (dirty || time != builtTime || n != builtSize) {
            rebuild(all, time);
        }
        // The grid stores only centres, so the box is widened by the largest half-width plus
        // MARGIN. With pad 4.0 and a box from x 10 to 12, floor(6) >> 4 = 0 and floor(16) >> 4 =
        // 1, giving two columns; the shift also floors negatives, so -1 maps to cell -1.
        double pad = maxHalf + MARGIN;
        int minX = Mth.m_14107_(aabb.f_82288_ - pad) >> 4;
        int maxX = Mth.m_14107_(aabb.f_82291_ + pad) >> 4;
        int minZ = Mth.m_14107_(aabb.f_82290_ - pad) >> 4;
        int maxZ = Mth.m_14107_(aabb.f_82293_ + pad) >> 4;
        // Computed in long so a huge box cannot overflow int; above 64 cells, such as 9 by 8, the
        // full collection is returned.
        long cellsNeeded = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (cellsNeeded > MAX_CELLS) {
            return all;
        }
        List<PartEntity<?>> out = null;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                List<PartEntity<?>> cell = cells.get(key(x, z));
                if (cell != null) {
                    if (out == null) {
                        out = new ArrayList<>();
                    }
                    out.addAll(cell);
                }
            }
        }
        List<PartEntity<?>> result = out == null ? Collections.emptyList() : out;
        if (gameTest) {
            check(all, result, aabb);
            // 試験では照合だけして全件を返す。
            return all;
        }
        return result;
    }

    /** 試験用: 照合を止めて、索引の結果そのものを返す。 */
    public Collection<PartEntity<?>> filteredForTest(Level level, Collection<PartEntity<?>> all, AABB aabb) {
        // The cached value, null included, is restored in finally even if the query throws; false
        // is non-null, so candidates skips the server check.
        Boolean was = gameTest;
        gameTest = false;
        try {
            return candidates(level, all, aabb);
        } finally {
            gameTest = was;
        }
    }

    private void rebuild(Collection<PartEntity<?>> all, long time) {
        cells.clear();
        double half = 0.0;
        for (PartEntity<?> part : all) {
            AABB b = part.m_20191_();
            // One large part raises maxHalf and so widens every query until the next rebuild.
            half = Math.max(half, Math.max(b.m_82362_(), b.m_82385_()) * 0.5);
            int cx = Mth.m_14107_((b.f_82288_ + b.f_82291_) * 0.5) >> 4;
            int cz = Mth.m_14107_((b.f_82290_ + b.f_82293_) * 0.5) >> 4;
            cells.computeIfAbsent(key(cx, cz), k -> new ArrayList<>(4)).add(part);
        }
        maxHalf = half;
        builtTime = time;
        builtSize = all.size();
        dirty = false;
    }

    /** 部分が動いた後に呼ぶ。前の位置から大きくずれたか、箱が {@code maxHalf} を超えたら作り直しにする。 */
    public static void moved(Level level, PartEntity<?> part, double previousX, double previousZ) {
        if (!(level instanceof Holder holder)) {
            return;
        }
        PartIndex index = holder.overgrown_vegetation$partIndex();
        if (index.dirty) {
            return;
        }
        double dx = part.m_20185_() - previousX;
        double dz = part.m_20189_() - previousZ;
        AABB b = part.m_20191_();
        // For dx 1.5 and dz 1.5, 4.5 exceeds 4.0 and the index goes dirty; a box wider than
        // maxHalf also forces a rebuild because the query pad could no longer reach it.
        if (dx * dx + dz * dz > REBUILD_MOVE * REBUILD_MOVE
                || Math.max(b.m_82362_(), b.m_82385_()) * 0.5 > index.maxHalf) {
            index.dirty = true;
        }
    }

    private static void check(Collection<PartEntity<?>> all, List<PartEntity<?>> chosen, AABB aabb) {
        // 同一性で比べる。重なる部分が索引の結果に無ければ食い違いとして数える。
        Set<PartEntity<?>> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(chosen);
        for (PartEntity<?> part : all) {
            if (!part.m_20191_().m_82381_(aabb)) {
                continue;
            }
            checks++;
            if (!set.contains(part)) {
                mismatches++;
            }
        }
    }

    private static long key(int cx, int cz) {
        // cx goes in the high 32 bits and cz, masked to 32 bits, in the low half, so the XOR never
        // mixes them: cx 1 and cz -1 give 0x00000001FFFFFFFF.
        return ((long) cx << 32) ^ (cz & 0xFFFF_FFFFL);
    }

    /** レベルごとの索引を持つもの。 */
    public interface Holder {
        PartIndex overgrown_vegetation$partIndex();
    }

    public String describe(Level level) {
        return "built " + builtTime + " now " + level.m_46467_() + " size " + builtSize
                + " dirty " + dirty + " half " + maxHalf + " cells " + cells.size();
    }

    public static long mismatches() {
        return mismatches;
    }

    public static long checks() {
        return checks;
    }

    public static void resetCounts() {
        mismatches = 0L;
        checks = 0L;
    }
}
