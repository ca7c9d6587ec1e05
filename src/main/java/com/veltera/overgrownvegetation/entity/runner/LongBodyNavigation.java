/*
 * Ground navigation for long-bodied mobs that falls back on a coarse detour. When the normal
 * search returns null or a path failing m_77403_, coarse asks CoarseDetour for a waypoint. It then
 * runs a smaller fine search to that waypoint without body weights and adopts the result if it
 * ends near the waypoint or closer than the start. retryTick, detourFrom and detourTo limit how
 * often this runs. The static counters and trace accumulate timing across all instances.
 */
package com.veltera.overgrownvegetation.entity.runner;

import com.veltera.overgrownvegetation.entity.OvergrownNodeEvaluator;
import com.veltera.overgrownvegetation.entity.forest.CoarseDetour;

import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

/** 体の長い動物の経路探索。直接の経路が届かない時は粗い下調べで中継点を探す。 */
public class LongBodyNavigation extends GroundPathNavigation {

    // 予算切れの時に下調べを待つ間隔
    static final int DETOUR_WAIT_TICKS = 5;
    // 調査の広さ（探索距離に掛ける割合と上下限）
    static final double DETOUR_REACH = 0.3, DETOUR_REACH_MIN = 4, DETOUR_REACH_MAX = 12;
    /**
     * Both compare squared block distances, so 4 means within 2 blocks.
     */
    static final double DETOUR_NEAR_SQR = 4, DETOUR_MOVED_SQR = 4;    // 中継点に着いたとみなす距離²・動いたとみなす距離²
    // 細かい経路探索の訪問ノード倍率
    static final float DETOUR_FINE_NODES = 0.35f, DETOUR_FINE_MIN_NODES = 64;
    /**
     * A plan is tried only if its gap is at least 2 blocks shorter than what the direct path
     * leaves.
     */
    static final double CLOSER = 2;                                   // この分だけ残りが縮んだら下調べに採用
    static final int RETRY_TICKS = 60, GIVE_UP_TICKS = 200;           // 採用時・断念時の再調査までの間隔

    public static volatile long detourCalls, detourFound, detourNanos, pathNanos, pathWorst, pathCalls;
    public static volatile boolean trace;
    public static volatile String lastTrace = "";

    private final Mob owner;
    private final OvergrownNodeEvaluator.LongBody weights;
    private final BooleanSupplier avoidLeaves;
    private int retryTick;
    private BlockPos detourFrom, detourTo; // 下調べしたときの位置と，細かい経路の終点

    public LongBodyNavigation(Mob owner, Level level, OvergrownNodeEvaluator.LongBody weights,
                              BooleanSupplier avoidLeaves) {
        super(owner, level);
        this.owner = owner;
        this.weights = weights;
        this.avoidLeaves = avoidLeaves;
        // The weights are set only when the evaluator is an OvergrownNodeEvaluator, as the one
        // m_5532_ builds.
        if (this.nodeEvaluator instanceof OvergrownNodeEvaluator nodeEval) nodeEval.setLongBody(weights);
    }

    // 独自のノード評価器で経路探索を作る（扉を通れるようにする）
    @Override
    protected PathFinder m_5532_(int range) {
        this.nodeEvaluator = new OvergrownNodeEvaluator();
        this.nodeEvaluator.m_77351_(true);
        return new PathFinder(this.nodeEvaluator, range);
    }

    private boolean detourMoved() {
        if (this.detourFrom == null) return false;   // 下調べしていない＝再調査しない
        BlockPos pos = this.owner.m_20183_();
        // Reopens a detour before retryTick once the mob is over 2 blocks from where it planned,
        // or within sqrt(3) of a fine-path end that differs from that spot.
        return pos.m_123331_(this.detourFrom) > DETOUR_MOVED_SQR
                || (this.detourTo != null && !this.detourTo.equals(this.detourFrom)
                && pos.m_123331_(this.detourTo) <= 3.0); // 細かい経路の終点の近くまで進んだ
    }

    @Override
    protected Path m_148222_(Set<BlockPos> goals, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        long start = System.nanoTime();
        Path direct = super.m_148222_(goals, regionOffset, offsetUpward, accuracy, followRange);
        long spent = System.nanoTime() - start;
        pathNanos += spent;
        pathWorst = Math.max(pathWorst, spent);
        pathCalls++;
        // Detours run only on the server, for a failed direct result with goals, when the retry
        // time has come or the mob has moved.
        if ((direct == null || !direct.m_77403_()) && !goals.isEmpty()
                && this.owner.m_9236_() instanceof ServerLevel serverLevel
                && (this.owner.f_19797_ >= this.retryTick || detourMoved())) {
            return coarse(serverLevel, direct, goals, regionOffset, offsetUpward, accuracy, followRange);
        }
        return direct;
    }

    private Path coarse(ServerLevel serverLevel, Path direct, Set<BlockPos> goals, int regionOffset, boolean offsetUpward,
                        int accuracy, float followRange) {
        Mob owner = this.owner;
        if (!CoarseDetour.budgetLeft(serverLevel)) {
            // When the budget is spent it retries in 5 ticks and leaves the earlier detour state
            // as it was.
            this.retryTick = owner.f_19797_ + DETOUR_WAIT_TICKS;
            return direct;
        }
        BlockPos targetPos = null;
        // Picks the goal nearest by squared distance; on ties the first one found stays.
        for (BlockPos pos : goals) {
            if (targetPos == null || pos.m_123331_(owner.m_20183_()) < targetPos.m_123331_(owner.m_20183_())) targetPos = pos;
        }
        int width = Mth.m_14143_(owner.m_20205_() + 1);
        BlockPos startPos = owner.m_20183_();
        // 調査の広さを探索距離から決める
        double searchRadius = Math.max(DETOUR_REACH_MIN, Math.min(DETOUR_REACH * followRange, DETOUR_REACH_MAX));
        long callStart = System.nanoTime();
        CoarseDetour.Plan plan = CoarseDetour.plan(serverLevel, startPos, targetPos, width, this.avoidLeaves.getAsBoolean(), searchRadius);
        detourCalls++;

        // Without a direct end node this is MAX_VALUE, so any plan passes the CLOSER test.
        double directRemaining = direct != null && direct.m_77395_() != null
                ? Math.sqrt(direct.m_77395_().m_77288_().m_123331_(targetPos)) : Double.MAX_VALUE;
        Path detour = null;
        // For example, gap 5 against directRemaining 6 fails, since 5 + 2 > 6.
        if (plan != null && plan.gap() + CLOSER <= directRemaining) {
            long dStart = System.nanoTime();
            // The multiplier is max(0.35, 64/(followRange*16)). followRange 8 gives 0.5, and followRange 16 or more
            // gives 0.35.
            this.m_26529_(Math.max(DETOUR_FINE_NODES, DETOUR_FINE_MIN_NODES / (followRange * 16)));
            OvergrownNodeEvaluator nodeEval = this.nodeEvaluator instanceof OvergrownNodeEvaluator asEval ? asEval : null;
            OvergrownNodeEvaluator.LongBody body = nodeEval != null ? nodeEval.longBody() : null;
            if (nodeEval != null) nodeEval.setLongBody(null); // 中継点までは体の重みを付けずに探す
            try {
                // The fine search range is the radius plus 4, for example 4.8 + 4 = 8.8 blocks.
                detour = super.m_148222_(Set.of(plan.waypoint()), regionOffset, offsetUpward, accuracy, (float) (searchRadius + DETOUR_REACH_MIN));
            } finally {
                m_26566_();   // ノード倍率を必ず戻す
                if (nodeEval != null) nodeEval.setLongBody(body);
            }
            long spent = System.nanoTime() - dStart;
            detourNanos += spent;
            // Only the fine search is charged to the budget here; noteCall below records the whole
            // call time.
            CoarseDetour.spend(serverLevel, spent);
        }
        CoarseDetour.noteCall(System.nanoTime() - callStart);

        // Adopts when the fine end is within 2 blocks of the waypoint or at least 1 block closer
        // than the start: start 6 away, end 4.5 away gives 5.5 ≤ 6.
        boolean adopt = detour != null && detour.m_77395_() != null
                && (detour.m_77395_().m_77288_().m_123331_(plan.waypoint()) <= DETOUR_NEAR_SQR
                || Math.sqrt(detour.m_77395_().m_77288_().m_123331_(plan.waypoint())) + 1 <= Math.sqrt(startPos.m_123331_(plan.waypoint())));
        // An adopted detour is re-examined after 60 ticks, a rejected one after 200.
        this.retryTick = owner.f_19797_ + (adopt ? RETRY_TICKS : GIVE_UP_TICKS);
        // 調べ済みの位置と，細かい経路の終点を覚えておく
        this.detourFrom = adopt ? startPos : null;
        this.detourTo = adopt ? detour.m_77395_().m_77288_() : null;
        if (trace) lastTrace = owner.m_6095_().m_20675_() + " 位置 " + startPos + " 目標 " + targetPos
                + " 下調べ " + (plan == null ? "なし" : plan.waypoint() + " 残り " + plan.gap())
                + " 普段の残り " + directRemaining + " 細かい終わり " + (detour != null && detour.m_77395_() != null ? detour.m_77395_().m_77288_() : "-")
                + " 採る " + adopt;
        if (adopt) {
            detourFound++;
            return detour;
        }
        return direct;
    }
}
