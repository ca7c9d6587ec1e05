/*
 * Limits how many heads of a virtual swarm may turn into real mobs for a raid. room finds the key
 * of the group sharing a cap and counts real attackers once per key into the caller's cache. It
 * then picks the medium or large cap and returns what is left, never below 0. attackers scans the
 * level's entities by tag and can restrict the count to a box around a base.
 */
package com.veltera.overgrownvegetation.horde;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.BaseMemory;
import com.veltera.overgrownvegetation.director.LargeRaids;
import com.veltera.overgrownvegetation.director.RaidScales;
import com.veltera.overgrownvegetation.front.FrontRaids;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * 大規模レイドへ向かう仮想の群れの頭数の天井。実体の攻め手が {@link LargeRaids#maxAlive()} を
 * （前線の中規模の襲撃は {@link RaidScales#mediumMaxAlive()} を）超えないよう、実体化してよい残りを数える。
 */
public final class VirtualRaids {
    private VirtualRaids() {
    }

    /**
     * 実体化してよい残り頭数。キーごとの実体の攻め手数は {@code cache} に一度だけ数えて使い回す。
     * 大規模レイド隊のキーは拠点 id、前線レイドは負の id（{@link #countKey}）。
     */
    public static int room(ServerLevel level, VirtualHordes.Swarm s, Int2IntOpenHashMap cache) {
        Integer key = countKey(level, s);
        if (key == null) {
            return Integer.MAX_VALUE;   // 天井の無い群れ
        }
        // Only a cache miss counts, so a caller reusing one cache over many swarms pays one scan
        // per key.
        if (!cache.containsKey(key)) {
            if (key >= 0) {
                BaseMemory.Base base = BaseMemory.get(level.m_7654_()).byId(s.baseId);
                if (base == null) {
                    // This 0 is returned without caching, so a later call looks the base up again.
                    return 0;   // 拠点が消えていれば置かない
                }
                cache.put(key.intValue(), attackers(level, base)[0]);
            } else {
                FrontRaids.Raid dp = raidOf(level, s);
                // A front raid that no longer resolves is cached as 0 attackers.
                cache.put(key.intValue(), dp == null ? 0 : FrontRaids.realHeads(level, dp));
            }
        }
        FrontRaids.Raid dp = key < 0 ? raidOf(level, s) : null;
        // Base keys never look up a raid, so they always use LargeRaids.maxAlive(). For example, a
        // cap of 100 with 80 counted leaves 20, and with 120 counted it leaves 0.
        int cap = dp != null && dp.scale() == RaidScales.RaidScale.MEDIUM ? RaidScales.mediumMaxAlive() : LargeRaids.maxAlive();
        return Math.max(0, cap - cache.get((int) key));
    }

    /** 天井を共有する単位のキー（大規模レイド隊は拠点 id、前線の大・中規模の襲撃は負の id）。どちらでもなければ null。 */
    @Nullable
    public static Integer countKey(ServerLevel level, VirtualHordes.Swarm s) {
        if ("ov_large_raid".equals(s.extraTag)) {
            return s.baseId;
        }
        FrontRaids.Raid dp = raidOf(level, s);
        // Masking to 30 bits and then taking -1 - x puts every front key below zero, which room
        // uses to tell it from a base key; raid id 7 gives -8.
        return dp == null ? null : (int) (-1 - (dp.id() & 0x3FFFFFFFL));
    }

    /** 群れが属する前線の大規模の襲撃、無ければ中規模の襲撃（どちらでもなければ null）。 */
    @Nullable
    private static FrontRaids.Raid raidOf(ServerLevel level, VirtualHordes.Swarm s) {
        FrontRaids.Raid dp = FrontRaids.largeRaidOf(level.m_7654_(), s);
        return dp != null ? dp : FrontRaids.raidOf(level.m_7654_(), s, RaidScales.RaidScale.MEDIUM);
    }

    /** 大規模レイド隊だけの残り頭数（キャッシュを使わない形）。 */
    public static int room(ServerLevel level, VirtualHordes.Swarm s) {
        // Unlike the cached form, front raid swarms are not capped here.
        if (!"ov_large_raid".equals(s.extraTag)) {
            return Integer.MAX_VALUE;
        }
        BaseMemory.Base base = BaseMemory.get(level.m_7654_()).byId(s.baseId);
        return base == null ? 0 : Math.max(0, LargeRaids.maxAlive() - attackers(level, base)[0]);
    }

    /** いまの攻め手 {合計, うち仮想から}（拠点を問わない）。 */
    public static int[] attackers(ServerLevel level) {
        return attackers(level, null);
    }

    /**
     * 攻め手 {合計, うち仮想から}。{@code near} があれば、その中心から
     * {@code countRadius}＋実体化距離＋32 の四角の内側にいる攻め手だけ数える。
     */
    public static int[] attackers(ServerLevel level, @Nullable BaseMemory.Base near) {
        int total = 0, virt = 0;
        double r = near == null ? 0.0 : DesignData.director().largeRaid.countRadius
                + DesignData.perf().virtualMaterializeBlocks + 32.0;
        for (Entity e : level.m_8583_()) {
            if (e instanceof Mob m && m.m_6084_() && (m.m_19880_().contains("ov_large_raid"))) {
                // The test is a square box per axis, not a circle.
                if (near != null && (Math.abs(m.m_20185_() - near.centerX()) > r || Math.abs(m.m_20189_() - near.centerZ()) > r)) {
                    continue;   // 遠い拠点の攻めは数えない
                }
                total++;
                if (m.m_19880_().contains("ov_virtual_horde")) {
                    virt++;
                }
            }
        }
        return new int[] {total, virt};
    }
}
