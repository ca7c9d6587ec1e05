/*
 * Steers a mob that is in water toward the nearest block it could stand on. canUse checks several
 * conditions before searching: the mob must be in water, not crossing water with a ground swarm,
 * on the ground or submerged deeply enough, and able to move. tick repeats the search every
 * RESCAN_INTERVAL and points the look and move controls at the chosen shore. canUse, tick and stop
 * share nextScanTick, shore and ticks. stop records a shore given up after MAX_TICKS, and
 * findNearestLand then skips the blocks around it until failedShoreUntil. The search walks offsets
 * presorted by distance and penalises shores that lie farther from the chased point than the mob
 * does.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.Trail;
import com.veltera.overgrownvegetation.td.TdEvents;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 水中にいるモブを近くの立てる陸へ向かわせる。
 *
 * 岸は近傍ブロックを距離順に走査して最寄りを選び、追う点（攻撃対象か進軍先）から遠ざかる岸には
 * 不利を付ける。地上群で水を渡っている最中は働かない。
 * {@link #MAX_TICKS} を超えても上陸できなければ諦め、その岸の周りをしばらく候補から外す。
 */
public class EscapeWaterGoal extends Goal {

    /** 岸の探索半径（XZ）。Y は上 {@value #SEARCH_UP}・下 {@value #SEARCH_DOWN}。 */
    private static final int SEARCH_RADIUS = 10;
    /** 岸の探索の上方向。 */
    private static final int SEARCH_UP = 2;
    /** 岸の探索の下方向。 */
    private static final int SEARCH_DOWN = 3;
    /** 諦めた岸を候補から外しておく tick 数。 */
    private static final int FAILED_SHORE_TICKS = 600;
    /** 向かう間の移動速度。 */
    private static final double SPEED = 1.3;
    /** 登上先を再検索する間隔（tick）。 */
    private static final int RESCAN_INTERVAL = 20;
    /** 見渡す範囲に岸が無かったときの再思案までの待ち（tick）。 */
    private static final int FAILED_SCAN_INTERVAL = 60;
    /** これ以上水中にとどまるなら諦める。 */
    private static final int MAX_TICKS = 300;
    /** 諦めたあとの再思案までの待ち。 */
    private static final int GIVE_UP_COOLDOWN = 100;
    /** 追う点から遠ざかる岸候補の距離二乗に足す不利。 */
    private static final double BACKWARD_PENALTY = 4096;

    /** 探索範囲 21×21×6 の全オフセットを距離順に並べた配列（毎回の探索を距離打ち切り付きの単純走査にする）。 */
    private static final int[] SCAN_DX;
    private static final int[] SCAN_DY;
    private static final int[] SCAN_DZ;
    /** 各オフセットの二乗距離。 */
    private static final int[] SCAN_DIST_SQ;
    /** 各オフセットのラスタースキャン順位（同距離の並びを決める）。 */
    private static final int[] SCAN_RASTER;

    static {
        // An edge of 21 and 6 layers (2 up, the centre layer, 3 down) give 2646 offsets.
        int edge = SEARCH_RADIUS * 2 + 1;
        int size = edge * edge * (SEARCH_UP + 1 + SEARCH_DOWN);
        int[] dx = new int[size];
        int[] dy = new int[size];
        int[] dz = new int[size];
        int[] distSq = new int[size];
        Integer[] order = new Integer[size];
        int i = 0;
        for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++) {
            for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
                // y runs downward from +2, so among offsets sharing x and z the higher one gets
                // the smaller raster index.
                for (int y = SEARCH_UP; y >= -SEARCH_DOWN; y--) {
                    dx[i] = x;
                    dy[i] = y;
                    dz[i] = z;
                    distSq[i] = x * x + y * y + z * z;
                    order[i] = i;
                    i++;
                }
            }
        }
        // Sorting by squared distance, with the raster index breaking ties, lets the search stop
        // once distances pass the best score, and ties always resolve the same way.
        Arrays.sort(order, Comparator
                .comparingInt((Integer idx) -> distSq[idx])
                .thenComparingInt(idx -> idx));
        SCAN_DX = new int[size];
        SCAN_DY = new int[size];
        SCAN_DZ = new int[size];
        SCAN_DIST_SQ = new int[size];
        SCAN_RASTER = new int[size];
        for (int k = 0; k < size; k++) {
            int idx = order[k];
            SCAN_DX[k] = dx[idx];
            SCAN_DY[k] = dy[idx];
            SCAN_DZ[k] = dz[idx];
            SCAN_DIST_SQ[k] = distSq[idx];
            // The raster index is kept so that findNearestLand can break score ties by it.
            SCAN_RASTER[k] = idx;
        }
    }

    private final PathfinderMob mob;

    private BlockPos shore;
    private int ticks;
    private int nextScanTick;
    @Nullable
    private BlockPos failedShore;
    private int failedShoreUntil;

    public EscapeWaterGoal(PathfinderMob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Comparing f_19797_ against nextScanTick throttles both the start check and the
        // re-searches in tick.
        if (!mob.isInWater() || mob.f_19797_ < nextScanTick) {
            return false;
        }
        if (crossingWithSwarm(mob)) {
            return false;
        }
        // 足が着いていない間は、跳べるほど深く浸かるまで動かない。
        if (!mob.onGround() && mob.getFluidHeight(FluidTags.WATER) < mob.getFluidJumpThreshold()) {
            return false;
        }
        // 移動速度が無い個体は対象外。
        if (mob.getAttributeValue(Attributes.MOVEMENT_SPEED) <= 0) {
            return false;
        }
        // A successful search waits RESCAN_INTERVAL (20) before the next one. A failed search
        // overrides that with FAILED_SCAN_INTERVAL (60).
        nextScanTick = mob.f_19797_ + RESCAN_INTERVAL;
        shore = findNearestLand();
        if (shore == null) {
            nextScanTick = mob.f_19797_ + FAILED_SCAN_INTERVAL;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Leaving the water ends the goal with no cooldown. Once ticks passes MAX_TICKS, stop
        // treats the run as a give-up.
        return mob.isInWater() && shore != null && ticks <= MAX_TICKS && !crossingWithSwarm(mob);
    }

    /**
     * 地上群で水を渡っている最中なら true。追従個体は次の区間が泳ぎか跳躍のとき、先導は経路の
     * 現在節点の前後に水の節点があるときに渡っているとみなす。
     */
    static boolean crossingWithSwarm(PathfinderMob mob) {
        Swarm swarm = SwarmManager.get(mob);
        if (swarm == null || swarm.kind() != Swarm.Kind.GROUND) {
            return false;
        }
        if (swarm.isFollower(mob)) {
            Trail.Kind nextKind = swarm.followerNextKind(mob);
            return nextKind == Trail.Kind.SWIM || nextKind == Trail.Kind.LEAP;
        }
        if (!swarm.isVanguard(mob)) {
            return false;
        }
        Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone()) {
            return false;
        }
        int next = path.getNextNodeIndex();
        // Checks nodes next-1, next and next+1, clamped to the path's bounds, so water just behind
        // or just ahead of the current node counts as crossing.
        for (int j = Math.max(0, next - 1); j <= Math.min(path.getNodeCount() - 1, next + 1); j++) {
            if (path.getNode(j).f_77282_ == net.minecraft.world.level.pathfinder.BlockPathTypes.WATER) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void start() {
        ticks = 0;
        // Clears any navigation path so it does not compete with the move control target set each
        // tick.
        mob.getNavigation().stop();
    }

    @Override
    public void stop() {
        // Only a run that outlasted MAX_TICKS counts as a give-up. It delays the next search by
        // GIVE_UP_COOLDOWN and excludes the 3×3×3 block around that shore for FAILED_SHORE_TICKS.
        if (ticks > MAX_TICKS) {
            nextScanTick = mob.f_19797_ + GIVE_UP_COOLDOWN;
            failedShore = shore;
            failedShoreUntil = mob.f_19797_ + FAILED_SHORE_TICKS;
        }
        shore = null;
        ticks = 0;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ticks++;
        if (mob.f_19797_ >= nextScanTick) {
            nextScanTick = mob.f_19797_ + RESCAN_INTERVAL;
            BlockPos newShore = findNearestLand();
            // A failed re-search keeps the previous shore, so shore stays non-null while the goal
            // runs.
            if (newShore != null) {
                shore = newShore;
            }
        }
        double tx = shore.getX() + 0.5;
        // The shore is the open cell above the ground block, so the mob is aimed at standing
        // height.
        double ty = shore.getY();
        double tz = shore.getZ() + 0.5;
        mob.getLookControl().setLookAt(tx, ty + mob.getEyeHeight(), tz);
        mob.getMoveControl().setWantedPosition(tx, ty, tz, SPEED);
    }

    @Nullable
    private BlockPos findNearestLand() {
        BlockPos origin = mob.blockPosition();
        // 追う点（攻撃対象、なければ進軍先）。この点から遠ざかる岸には不利を付ける。
        LivingEntity fieldTarget = mob.getTarget();
        // 水中や水面にいる対象は追う点にしない。
        if (fieldTarget != null && AquaticOvergrownMob.inWaterOrAtSurface(fieldTarget)) {
            fieldTarget = null;
        }
        Vec3 chase = fieldTarget != null ? fieldTarget.position() : forwardPoint();
        // The mob's own squared distance to the chase point is the baseline that marks a candidate
        // as going backward.
        final double chaseDistSq = chase == null ? 0.0 : chase.distanceToSqr(mob.position());
        final boolean failedActive = failedShore != null && mob.f_19797_ < failedShoreUntil;
        ChunkCachedReader reader = new ChunkCachedReader(mob.level());
        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;
        int bestRaster = Integer.MAX_VALUE;
        for (int i = 0; i < SCAN_DIST_SQ.length; i++) {
            int dSq = SCAN_DIST_SQ[i];
            // Offsets come in rising squared distance, and the penalty can only raise a score.
            // Once an offset's raw distance exceeds the best score, no later offset can win.
            if (dSq > bestDistSq) {
                break;
            }
            int raster = SCAN_RASTER[i];
            // At equal distance, an offset with a larger raster index than the current best cannot
            // win the tie.
            if (dSq == bestDistSq && raster > bestRaster) {
                continue;
            }
            int x = origin.getX() + SCAN_DX[i];
            int y = origin.getY() + SCAN_DY[i];
            int z = origin.getZ() + SCAN_DZ[i];
            if (failedActive && Math.abs(x - failedShore.getX()) <= 1
                    && Math.abs(y - failedShore.getY()) <= 1
                    && Math.abs(z - failedShore.getZ()) <= 1) {
                continue;
            }
            if (!canStandOn(reader, x, y, z)) {
                continue;
            }
            // This equals the offset's squared distance, SCAN_DIST_SQ[i], before any penalty.
            double distSq = origin.distToLowCornerSqr(x, y, z);
            // The largest raw distance in the scan box is 10²+10²+3² = 209, far below 4096. Any
            // shore that does not move away from the chase point therefore beats every shore that
            // does; a 2-block backward shore scores 4 + 4096 = 4100.
            if (chase != null && chase.distanceToSqr(x + 0.5, y, z + 0.5) > chaseDistSq) {
                distSq += BACKWARD_PENALTY;
            }
            // Ties on the penalised score go to the smaller raster index, matching the order the
            // offsets were sorted in.
            if (distSq < bestDistSq || distSq == bestDistSq && raster < bestRaster) {
                bestDistSq = distSq;
                bestRaster = raster;
                best = new BlockPos(x, y, z);
            }
        }
        return best;
    }

    /** 地上群の進軍先、または参加中の TD イベントの対象点。どちらも無ければ null。 */
    @Nullable
    private Vec3 forwardPoint() {
        Swarm swarm = SwarmManager.get(mob);
        if (swarm != null && swarm.kind() == Swarm.Kind.GROUND) {
            Vec3 lead = swarm.leadGoal();
            if (lead != null) {
                return lead;
            }
        }
        // The TD target is used only when the level is a ServerLevel and EventMobs.has reports the
        // mob in the active TD event.
        if (mob.level() instanceof ServerLevel sl) {
            String tdEvent = TdEvents.activeEventId(sl);
            BlockPos crystal = TdEvents.activeTarget(sl);
            if (tdEvent != null && crystal != null
                    && EventMobs.has(mob, EventMobs.Kind.TD, tdEvent)) {
                return Vec3.atCenterOf(crystal);
            }
        }
        return null;
    }

    private boolean canStandOn(ChunkCachedReader level, int x, int y, int z) {
        // A standing spot needs no fluid at the feet, a motion-blocking block below, and two
        // non-blocking cells for feet and head, whatever the mob's height.
        if (!level.getFluidState(x, y, z).isEmpty()) {
            return false;
        }
        if (!level.getBlockState(x, y - 1, z).blocksMotion()) {
            return false;
        }
        return !level.getBlockState(x, y, z).blocksMotion()
                && !level.getBlockState(x, y + 1, z).blocksMotion();
    }
}
