/*
 * Decides on a day-based schedule whether the forest grows a new organ, of which kind, and on
 * which chunk. tick throttles by the plan interval and calls tryPlan once for a large organ and,
 * if enabled, once for a small one. tryPlan runs the gates, picks a kind with pickKind, prices it,
 * searches with findSite, pays, picks a variant and plants through ForestOrgans. findSite samples
 * chunks around anchors and keeps the highest score; buildable, nearGiantTree and score reject a
 * chunk by returning false, true or negative infinity. Passing a kind as pass skips the gates, the
 * limit and the payment.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.director.BaseMemory;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.StorageOverflow;
import com.veltera.overgrownvegetation.front.FrontTrees;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * 器官をいつ・どの種類で・どの升に建てるかを決める。
 */
public final class OrganPlanner {

    private OrganPlanner() {
    }

    /**
     * A negative planDay means no plan has run yet. The plan day is stored before trying, so a
     * failed attempt still waits a full interval; e.g. planDay 3.0 and interval 2 skip day 4.5 and
     * run at day 5.0.
     */
    public static void tick(ServerLevel level, double day) {
        var table = DesignData.organs();
        if (!table.enabled || !DesignData.director().enabled) return;
        if (!WorldDifficultyData.on(level.m_7654_(), DifficultySetting.ORGANS)) return;
        var organs = ForestOrgans.get(level);
        if (organs.planDay() >= 0 && day - organs.planDay() < table.planIntervalDays) return;
        organs.setPlanDay(day);
        // The small attempt runs whether or not the large one succeeded, and it sees the budget
        // left after any large payment; refusal strings are noted too, not only successes.
        var note = tryPlan(level, level.m_213780_(), null, false);
        if (note != null) ForestDirector.get(level).note("器官: " + note);
        if (table.smallEnabled) {
            var small = tryPlan(level, level.m_213780_(), null, true);
            if (small != null) ForestDirector.get(level).note("器官(小): " + small);
        }
    }

    /** この規模の器官の上限数(難易度の倍率込み)。 */
    public static long limit(ServerLevel level, boolean small) {
        var table = DesignData.organs();
        double k = WorldDifficultyData.of(level.m_7654_(), DifficultySetting.ORGAN_COUNT);
        int alive = FrontTrees.livingTreeCount(level);
        return Math.round(table.limit(DirectorGates.phase(level), alive, small) * k);
    }

    /**
     * 1つ建ててみる。結果の文を返し、何もしなかった時はnull。pass=null なら種類を自分で選び、
     * 期・上限・予算を確かめて払う。pass を渡した時はその種類を無料で建てる。
     */
    @Nullable
    public static String tryPlan(ServerLevel level, RandomSource rng, @Nullable OrganKind pass,
                                 boolean small) {
        // Order matters: the budget check comes before the costly site search, and payment comes
        // after it, so a failed search costs nothing.
        var table = DesignData.organs();
        int phase = DirectorGates.phase(level);
        if (pass == null) {
            if (phase < table.minPhase) return null;
            if (DirectorGates.peaceful(level)) return null;
            // 平常時(NORMAL)以外は建てない
            if (ForestDirector.get(level).mood() != ForestDirector.Mood.NORMAL) return "貯めている間は建てない";
        }
        var organs = ForestOrgans.get(level);
        if (pass == null && !WorldDifficultyData.on(level.m_7654_(), DifficultySetting.ORGANS)) return null;
        // Only organs of the same size count against that size's limit.
        if (pass == null && organs.livingCount(small) >= limit(level, small)) return null;
        double cap = ForestDirector.cap(level);
        OrganKind kind = pass != null ? pass : pickKind(level, organs, rng);
        double price = kind == OrganKind.SAC ? sacPrice(level, organs, small) : price(level, small);
        ForestDirector director = ForestDirector.get(level);
        if (pass == null && director.available(level) < price) return String.format(Locale.ROOT,
                    "予算が足りない(%s・%.0f / 値段 %.0f・上限 %.0f)", kind.label, director.available(level), price, cap);
        Site site = findSite(level, organs, kind, small, rng);
        if (site == null) return kind.label + " を建てる升が見つからない";
        // tryPay can still refuse after the available check passed, so this is checked separately.
        if (pass == null && !director.tryPay(level, price)) return "払えなかった";
        // Small organs choose between two variants, shown as a and b; large ones use pickVariant,
        // weighted by the site's age.
        int variant = small ? rng.m_188503_(2) : pickVariant(kind, site.ageDays, rng);
        var origin = site.chunk.m_151394_(0);
        // 小さい器官は升の中でずらす
        if (small) origin = origin.m_7918_(rng.m_188503_(9) - 4, 0, rng.m_188503_(9) - 4);
        // Besides the origin, plant receives two more values drawn from rng.
        var organ = organs.plant(level, kind, small, variant, rng.m_188502_(), rng.m_188503_(4),
                origin.m_123341_(), origin.m_123343_());
        String message = String.format(Locale.ROOT,
                "器官 #%d %s%s %s を (%d, %d) に芽吹かせた(%.0f 払った・升の古さ %.1f 日)",
                organ.id, kind.label, small ? "(小)" : "",
                small ? (variant == 0 ? "a" : "b") : OrganShapes.variantName(variant),
                origin.m_123341_(), origin.m_123343_(), pass == null ? price : 0.0, site.ageDays);
        director.note(message);
        OrganNotices.organ(level, organ);
        return message;
    }

    /**
     * Keeps the price at no more than 95% of the cap; e.g. price 500 with cap 400 costs 380.
     */
    public static double price(ServerLevel level, boolean small) {
        // 上限の95%までに抑える
        return Math.min(DesignData.organs().price(small), ForestDirector.cap(level) * 0.95);
    }

    /** SACの値段は、生きているSACの数に応じて上がる。 */
    public static double sacPrice(ServerLevel level, ForestOrgans organs, boolean small) {
        // Base price times growth raised to the number of living SACs of this size; e.g. base 100,
        // growth 1.5 and two living SACs give 225, or 190 when the cap is 200.
        return Math.min(DesignData.organs().price(small)
                        * Math.pow(DesignData.director().sacPriceGrowth,
                                organs.livingCount(OrganKind.SAC, small)),
                ForestDirector.cap(level) * 0.95);
    }

    /**
     * 種類の重み付き抽選。既にある数で重みを割って種類をばらけさせる。SACは最近の貯蔵超過に応じて重くなる。
     */
    static OrganKind pickKind(ServerLevel level, ForestOrgans organs, RandomSource rng) {
        var table = DesignData.organs();
        // 巣は認知された基地がある時だけ選ぶ
        boolean nurseryOk = false;
        // A single recognized base is enough to allow nurseries.
        for (var base : BaseMemory.get(level.m_7654_()).bases()) {
            if (base.stage() == BaseMemory.Stage.RECOGNIZED) nurseryOk = true;
        }
        var kinds = OrganKind.values();
        double[] weight = new double[kinds.length];
        double sum = 0;
        for (int i = 0; i < kinds.length; i++) {
            // A skipped nursery keeps weight 0, so the draw below can never return it.
            if (kinds[i] == OrganKind.NURSERY && !nurseryOk) continue;
            if (kinds[i] == OrganKind.SAC) {
                // SAC weight scales with recent storage overflow relative to the cap (at least 1),
                // so with no recent overflow SAC gets weight 0.
                weight[i] = table.kindWeights[i] * DesignData.director().sacOverflowWeight
                        * StorageOverflow.recent()
                        / Math.max(1.0, ForestDirector.cap(level));
            } else {
                // Other kinds are divided by one plus their count of existing large organs; e.g.
                // weight 3 with two existing gives 1.
                weight[i] = table.kindWeights[i] / (1 + organs.count(kinds[i], false));
            }
            sum += weight[i];
        }
        // Roulette draw: roll is a point in the summed weights, and the loop subtracts weights
        // until it falls to zero or below.
        double roll = rng.m_188500_() * sum;
        for (int i = 0; i < kinds.length; i++) {
            roll -= weight[i];
            // The weight check keeps zero-weight kinds from being returned once roll has already
            // reached zero.
            if (roll <= 0 && weight[i] > 0) return kinds[i];
        }
        // Reached when every weight is zero (sum and roll both 0), so TOWER is the fallback.
        return OrganKind.TOWER;
    }

    static int pickVariant(OrganKind kind, double ageDays, RandomSource rng) {
        // The chance of the last variant is half of age over ruinAgeDays, clamped to 0.1 to 0.5;
        // with ruinAgeDays 10, age 0 gives 0.1, age 4 gives 0.2 and age 30 gives 0.5.
        double ruinChance = Math.max(0.1, Math.min(0.5, 0.5 * ageDays / DesignData.organs().ruinAgeDays));
        int variants = OrganShapes.variants(kind);
        if (rng.m_188500_() < ruinChance) return variants - 1; // 最後の形は古い升ほど出やすい
        // Otherwise one of the earlier variants is drawn, never the last one.
        return rng.m_188503_(variants - 1);
    }

    /** 建設地候補。ageDays=呪域になってからの日数。 */
    record Site(ChunkPos chunk, double score, double ageDays) {
    }

    /** 升の中心が巨木の原点から忌避距離内にあるか。 */
    static boolean nearGiantTree(PhaseData data, int cx, int cz, boolean small, OrganTable table) {
        // Measures from the chunk centre with the avoid distance plus 8 blocks; e.g. giantAvoid 40
        // gives 48, and a tree 44 blocks east and 8 north of the centre (2000 < 2304 squared)
        // rejects the chunk.
        double ring = (small ? table.giantAvoidSmall : table.giantAvoid) + 8;
        double px = cx * 16 + 8, pz = cz * 16 + 8;
        for (long origin : data.giantTreeOriginSnapshot()) {
            // 原点は上位32bitにx、下位32bitにz
            double dx = (int) (origin >> 32) - px, dz = (int) origin - pz;
            if (dx * dx + dz * dz < ring * ring) return true;
        }
        return false;
    }

    /** アンカーの周りを抽選し、一番点の高い升を選ぶ。見つからなければnull。 */
    @Nullable
    static Site findSite(ServerLevel level, ForestOrgans organs, OrganKind kind, boolean small, RandomSource rng) {
        var table = DesignData.organs();
        var data = PhaseData.get(level);
        long now = data.clock(level.m_7654_());
        var anchor = anchors(level, organs, data);
        // No players, bases, hive nodes, giant trees or organs means nothing to search from.
        if (anchor.isEmpty()) return null;
        var wind = SporeFieldServer.windNow(level);
        Site best = null;
        for (int i = 0; i < table.samples; i++) {
            // Each sample takes a random anchor and a random point on a ring between
            // anchorMinChunks and anchorMaxChunks around it, floored to chunk coordinates.
            var a = anchor.get(rng.m_188503_(anchor.size()));
            double angle = rng.m_188500_() * Math.PI * 2;
            double radius = table.anchorMinChunks + rng.m_188500_() * (table.anchorMaxChunks - table.anchorMinChunks);
            int cx = (int) Math.floor(a[0] + Math.cos(angle) * radius);
            int cz = (int) Math.floor(a[1] + Math.sin(angle) * radius);
            double score = score(level, data, organs, kind, small, cx, cz, now, wind, rng);
            if (score == Double.NEGATIVE_INFINITY) continue;
            // A strictly greater score is required, so ties keep the earlier sample; the site's
            // age is computed only when a new best is set.
            if (best == null || score > best.score) best = new Site(new ChunkPos(cx, cz), score,
                    (now - data.overgrownSinceTick(new ChunkPos(cx, cz))) / 24000.0);
        }
        return best;
    }

    /** 芽吹き先を探す起点(プレイヤー・基地・巣の節・巨木・既存の器官)のチャンク座標。 */
    static List<long[]> anchors(ServerLevel level, ForestOrgans organs, PhaseData data) {
        // Duplicates are kept, so an area with many anchors (e.g. many organs) is drawn from more
        // often.
        var list = new ArrayList<long[]>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue; // 観戦者は起点にしない
            list.add(new long[]{player.m_146903_() >> 4, player.m_146907_() >> 4});
        }
        for (var base : BaseMemory.get(level.m_7654_()).bases()) {
            list.add(new long[]{(long) Math.floor(base.centerX()) >> 4, (long) Math.floor(base.centerZ()) >> 4});
        }
        for (var key : data.hiveNodeSnapshot()) {
            list.add(new long[]{BlockPos.m_121983_(key) >> 4, BlockPos.m_122015_(key) >> 4});
        }
        for (long origin : data.giantTreeOriginSnapshot()) {
            // Same packing as in nearGiantTree: x in the high 32 bits, z in the low 32, shifted
            // from blocks to chunks.
            list.add(new long[]{(int) (origin >> 32) >> 4, (int) origin >> 4});
        }
        for (var organ : organs.organs()) {
            list.add(new long[]{organ.x >> 4, organ.z >> 4});
        }
        return list;
    }

    /** 建設升の採点。建てられない升は負の無限大。 */
    static double score(ServerLevel level, PhaseData data, ForestOrgans organs, OrganKind kind,
                        boolean small, int cx, int cz, long now, @Nullable PrevailingWind.Sample wind,
                        RandomSource rng) {
        var table = DesignData.organs();
        // Cheap rejections come first: buildable, then giant trees, then the structure query, then
        // base clearance.
        if (!buildable(data, organs, cx, cz, now, table, small)) return Double.NEGATIVE_INFINITY;
        if (nearGiantTree(data, cx, cz, small, table)) return Double.NEGATIVE_INFINITY;
        // 近くに構造物があれば、大きい器官は建てず、小さい器官は構造物の格で加点する
        double structureBias = 0;
        FusionTable fusion = StructureFusion.table();
        // With fusion disabled or the area not ready, structures neither block nor add to the
        // score; an unknown query result counts as no hits.
        if (fusion.enabled && OrganWorld.ready(level, cx, cz)) {
            var query = StructureFusion.near(level,
                    new BoundingBox(cx * 16 - (small ? 8 : 28), level.m_141937_(), cz * 16 - (small ? 8 : 28),
                            cx * 16 + 15 + (small ? 8 : 28), level.m_151558_(), cz * 16 + 15 + (small ? 8 : 28)));
            if (!query.unknown() && !query.hits().isEmpty()) {
                if (!small) return Double.NEGATIVE_INFINITY;
                int maxClass = 0;
                // The highest structure class among all hits indexes structureWeight.
                for (var hit : query.hits()) maxClass = Math.max(maxClass, hit.wholeClass().ordinal());
                structureBias = fusion.structureWeight[maxClass];
            }
        }
        double baseDistance = Double.POSITIVE_INFINITY;
        for (var base : BaseMemory.get(level.m_7654_()).bases()) {
            double d = Math.sqrt(Math.pow(base.centerX() / 16 - (cx + 0.5), 2)
                    + Math.pow(base.centerZ() / 16 - (cz + 0.5), 2));
            // Any base too close rejects the chunk whatever its stage; only recognized bases count
            // toward the nursery distance.
            if (d < table.baseClearChunks) return Double.NEGATIVE_INFINITY;
            if (base.stage() == BaseMemory.Stage.RECOGNIZED) baseDistance = Math.min(baseDistance, d);
        }
        double ageDays = (now - data.overgrownSinceTick(new ChunkPos(cx, cz))) / 24000.0;
        // Up to 0.2 of random jitter separates otherwise equal chunks.
        double score = rng.m_188500_() * 0.2 + structureBias;
        switch (kind) {
            case NURSERY -> { // 認知された基地から決まった距離の帯だけ。近いほど良い
                // With no recognized base, baseDistance stays infinite and nurseries are rejected;
                // e.g. band 4 to 12 with distance 6 scores 2 × (1 − 2/8) = 1.5.
                if (baseDistance < table.nurseryMinBaseChunks || baseDistance > table.nurseryMaxBaseChunks)
                    return Double.NEGATIVE_INFINITY;
                score += 2.0 * (1.0 - (baseDistance - table.nurseryMinBaseChunks)
                        / (table.nurseryMaxBaseChunks - table.nurseryMinBaseChunks));
            }
            case LEY -> { // 龍脈に近いほど良い。遠いものは芽吹かない
                double d = LeyLines.distanceToLine(level.m_7328_(), cx * 16 + 8, cz * 16 + 8);
                if (d > table.leyLineBlocks) return Double.NEGATIVE_INFINITY;
                // Distance is taken in blocks from the chunk centre; e.g. leyLineBlocks 64 and
                // distance 16 add 1.5.
                score += 2.0 * (1.0 - d / table.leyLineBlocks);
            }
            case TOWER -> { // 風の向きの先で呪域が早く途切れるほど良い
                if (wind == null) score += 0.5;
                else {
                    double bestRun = 0;
                    // Steps downwind from minDepthChunks+1 to minDepthChunks+16; with min 2, a
                    // first non-overgrown chunk at step 3 adds 2.0, at step 10 adds 1.125, and
                    // none within reach adds 0.
                    for (int d = table.minDepthChunks + 1; d <= table.minDepthChunks + 16; d++) {
                        var key = ChunkPos.m_45589_(cx + (int) Math.round(wind.dirX * d), cz + (int) Math.round(wind.dirZ * d));
                        if (!data.isOvergrownKey(key)) {
                            bestRun = 1.0 - (d - table.minDepthChunks - 1) / 16.0;
                            break;
                        }
                    }
                    score += bestRun * 2.0;
                }
            }
            // Age over ruinAgeDays, capped at 1, so chunks at least ruinAgeDays old score the
            // same.
            case SAC, PHASE -> score += Math.min(1.0, ageDays / table.ruinAgeDays); // 古い升ほど良い
            default -> { }
        }
        return score;
    }

    /** 升が十分古く、周りも呪域で、他の器官から離れているか。 */
    static boolean buildable(PhaseData data, ForestOrgans organs, int cx, int cz, long now,
                             OrganTable table, boolean small) {
        long since = data.overgrownSinceTick(new ChunkPos(cx, cz));
        // A negative tick means the chunk is not overgrown.
        if (since < 0) return false;
        // Ages are compared in ticks at 24000 per day; e.g. 1.5 days needs 36000 ticks.
        if (now - since < (long) ((small ? table.smallMinAgeDays : table.minAgeDays) * 24000)) return false;
        int depth = small ? table.smallMinDepthChunks : table.minDepthChunks;
        // The whole square of side 2·depth+1 must be overgrown; depth 2 checks 25 chunks.
        for (int dx = -depth; dx <= depth; dx++) {
            for (int dz = -depth; dz <= depth; dz++) {
                if (!data.isOvergrownKey(ChunkPos.m_45589_(cx + dx, cz + dz))) return false;
            }
        }
        for (var other : organs.organs()) {
            int dx = (other.x >> 4) - cx;
            int dz = (other.z >> 4) - cz;
            // どちらかが小さい器官なら小さい間隔で足りる
            int spacing = !small && !other.small ? table.spacingChunks : table.smallSpacingChunks;
            // Compares squared chunk distances; e.g. spacing 6 with offsets 3 and 4 gives 25 < 36,
            // so too close.
            if (dx * dx + dz * dz < spacing * spacing) return false;
        }
        return true;
    }
}
