/*
 * Opens underground fissures on a day interval. tick checks that fissures and the director are
 * enabled and that intervalDays have passed since the stored plan day, then calls tryPlan. tryPlan
 * applies its gates (phase, peaceful, live count, random draw, budget), picks a site with
 * chooseSite, charges the director, records the fissure in FissureData, and reports it to the
 * organs and the director. chooseSite samples points around anchors taken from rift centres, hive
 * nodes, giant tree origins and organs that are not withered. It keeps only points that are
 * allowed and near a ley line, and returns the best scoring one.
 */
package com.veltera.overgrownvegetation.corruption.fissure;

import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.organ.ForestOrgans;
import com.veltera.overgrownvegetation.organ.OrganNotices;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.quake.EarthquakeData;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/**
 * 亀裂の編成係。間隔ごとにくじを引き、予算を払って地脈の線の近くに亀裂の場所を撰ぶ。
 * どの数字も DesignData の FissureTable に在る。
 */
public final class FissurePlanner {

    /** テスト用。設定されてゐれば anchors の代はりに返す。 */
    @Nullable
    static List<long[]> testAnchors;

    private FissurePlanner() {}

    /** サーバーのティック。intervalDays ごとに一度だけ編成を試す。 */
    public static void tick(ServerLevel level, double now) {
        FissureTable table = DesignData.fissure();
        if (!table.enabled || !DesignData.director().enabled) return;
        FissureData data = FissureData.get(level);
        // A negative plan day means no plan has run yet. Otherwise, with intervalDays 1 and
        // planDay 10.0, a tick at 10.6 returns early and a tick at 11.0 goes on.
        if (data.planDay() >= 0 && now - data.planDay() < table.plan.intervalDays) return;
        // The day is stored before the attempt, so a failed draw or a failed payment still waits a
        // full interval before the next try.
        data.setPlanDay(now);
        String note = tryPlan(level, level.m_213780_(), DirectorGates.phase(level), false);
        if (note != null) ForestDirector.get(level).note("亀裂: " + note);
    }

    /**
     * 一度の編成。force のときは位相・平和・上限・くじ・予算の確かめを飛ばし、支払ひもしない。
     * 戻り値は結果の説明(何もしなかったときは null)。
     */
    @Nullable
    public static String tryPlan(ServerLevel level, RandomSource random, int phase, boolean force) {
        FissureTable table = DesignData.fissure();
        FissureData data = FissureData.get(level);
        if (!force) {
            if (!phaseOpen(phase)) return null;
            if (DirectorGates.peaceful(level)) return null;
            // This uses the same phase-dependent cap, so a closed phase gives 0 and any live count
            // blocks.
            if (data.aliveCount() >= cap(phase)) return null;
            // Only this outcome and the budget and payment failures return a note without adding a
            // fissure. The earlier gates return null, so tick writes no note for them.
            if (random.m_188500_() >= table.plan.chance) return "くじで見送った";
        }
        ForestDirector director = ForestDirector.get(level);
        // 値段は司令室の財布の天井の 95% を越えぬ
        double price = Math.min(table.plan.price, ForestDirector.cap(level) * 0.95D);
        // Affordability is checked before the costly site search. The actual charge happens only
        // after a site is found, so a failed search costs nothing.
        if (!force && director.available(level) < price) {
            return String.format(Locale.ROOT, "予算が足りない(%.0f / 値段 %.0f)",
                    director.available(level), price);
        }
        int[] site = chooseSite(level, data, random);
        if (site == null) return "地脈の線の下に場所が見つからない";
        if (!force && !director.tryPay(level, price)) return "払えなかった";

        // A forced fissure records 0 as paid, matching the payment that was skipped.
        FissureData.Fissure fissure = data.add(site[0], site[1], random.m_188502_(), PhaseData.clockNow(level),
                force ? 0.0D : price);
        OrganNotices.fissure(level, fissure.id, fissure.x, fissure.z, false);

        String note = String.format(Locale.ROOT,
                "亀裂 #%d を (%d, %d) の地下に開く(地脈の線まで %.0f・%.0f 払った)",
                fissure.id, fissure.x, fissure.z,
                LeyLines.distanceToLine(level.m_7328_(), fissure.x, fissure.z), fissure.paid);
        director.note(note);
        return note;
    }

    /** 亀裂が出現してよい位相か。 */
    public static boolean phaseOpen(int phase) {
        return phase >= DesignData.fissure().plan.minPhase;
    }

    /** 同時に生きてよい数の天井。閉ざす位相のときは零。 */
    public static int cap(int phase) {
        return phaseOpen(phase) ? DesignData.fissure().plan.maxActive : 0;
    }

    @Nullable
    public static int[] chooseSite(ServerLevel level, FissureData data, RandomSource random) {
        // The public overload passes -1 as exceptId.
        return chooseSite(level, data, random, -1);
    }

    /**
     * 錨の周りを samples 回抜き取り、地脈の線に近いほど高く評価する(少しの揺らぎ付き)。
     * exceptId の亀裂はへだたりの判定から外す。
     */
    @Nullable
    static int[] chooseSite(ServerLevel level, FissureData data, RandomSource random, int exceptId) {
        FissureTable.Plan plan = DesignData.fissure().plan;
        List<long[]> anchors = anchors(level);
        if (anchors.isEmpty()) return null;
        PhaseData phase = PhaseData.get(level);
        long seed = level.m_7328_();
        int[] best = null;
        // If every sample is rejected, best stays null and the caller reports that no site was
        // found.
        double bestKP = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < plan.samples; i++) {
            // An anchor that appears more than once in the list is proportionally more likely to
            // be picked.
            long[] anchor = anchors.get(random.m_188503_(anchors.size()));
            double angle = random.m_188500_() * Math.PI * 2.0D;
            double dist = Math.sqrt(random.m_188500_()) * plan.reachBlocks;
            double jitter = random.m_188500_();
            // The floor keeps negative coordinates rounding toward negative infinity. For example,
            // -0.4 becomes -1, not 0.
            int x = (int) Math.floor(anchor[0] + Math.cos(angle) * dist);
            int z = (int) Math.floor(anchor[1] + Math.sin(angle) * dist);
            double line = LeyLines.distanceToLine(seed, x, z);
            // A point farther than lineBlocks from the line is dropped before the costlier checks
            // in allowed.
            if (line > plan.lineBlocks || !allowed(level, data, phase, x, z, exceptId)) continue;
            double KP = -line + jitter * 4.0D;
            if (KP > bestKP) {
                bestKP = KP;
                best = new int[] {x, z};
            }
        }
        return best;
    }

    /** 場所が許されるか。茂みの区画、生きてゐる亀裂とのへだたり、既知の揚水との距離を確かめる。 */
    static boolean allowed(ServerLevel level, FissureData data, PhaseData phase, int blockX, int blockZ, int exceptId) {
        FissureTable.Plan plan = DesignData.fissure().plan;
        // The block coordinates shift right by 4 into chunk coordinates. For example, blockX -1
        // gives chunk -1 and blockX 31 gives chunk 1.
        if (plan.avoidOvergrown && phase.isOvergrownKey(ChunkPos.m_45589_(blockX >> 4, blockZ >> 4))) {
            return false;
        }
        for (FissureData.Fissure other : data.fissures()) {
            if (!other.alive() || other.id == exceptId) continue;
            double dx = other.x - blockX;
            double dz = other.z - blockZ;
            // Squared distances avoid a square root, and the double cast keeps the square from
            // overflowing int. The strict less-than means a point exactly spacingBlocks away is
            // still allowed.
            if (dx * dx + dz * dz < (double) plan.spacingBlocks * plan.spacingBlocks) return false;
        }
        return !nearKnownPump(data, blockX, blockZ);
    }

    /** 既に覚えてゐる揚水のどれかが pumpClearBlocks 以内に在るか。 */
    static boolean nearKnownPump(FissureData data, int blockX, int blockZ) {
        int clear = DesignData.fissure().plan.pumpClearBlocks;
        LongIterator it = data.pumps().iterator();
        while (it.hasNext()) {
            long pos = it.nextLong();
            double dx = BlockPos.m_121983_(pos) - blockX;
            double dz = BlockPos.m_122015_(pos) - blockZ;
            // Unlike the fissure spacing, this test is inclusive: a pump exactly pumpClearBlocks
            // away rejects the site.
            if (dx * dx + dz * dz <= (double) clear * clear) return true;
        }
        return false;
    }

    /** 錨の座標(地割れの中心・巣の節・巨木の元・枯れてゐない器官)。 */
    static List<long[]> anchors(ServerLevel level) {
        // When testAnchors is set, it is returned as is, without building the live list.
        if (testAnchors != null) return testAnchors;
        List<long[]> anchors = new ArrayList<>();
        for (long rift : EarthquakeData.riftCenters()) {
            anchors.add(new long[] {BlockPos.m_121983_(rift), BlockPos.m_122015_(rift)});
        }
        PhaseData phase = PhaseData.get(level);
        for (long hive : phase.hiveNodeSnapshot()) {
            anchors.add(new long[] {BlockPos.m_121983_(hive), BlockPos.m_122015_(hive)});
        }
        // 巨木の元は上位 32 ビットに x、下位 32 ビットに z を詰めてある
        for (long origin : phase.giantTreeOriginSnapshot()) {
            // The right shift by 32 takes x from the high half, and the int cast keeps the low
            // half as z.
            anchors.add(new long[] {(int) (origin >> 32), (int) origin});
        }
        for (ForestOrgans.Organ organ : ForestOrgans.get(level).organs()) {
            // Withered organs give no anchor. An organ in any other state does.
            if (organ.state != ForestOrgans.State.WITHERED) anchors.add(new long[] {organ.x, organ.z});
        }
        return anchors;
    }

}
