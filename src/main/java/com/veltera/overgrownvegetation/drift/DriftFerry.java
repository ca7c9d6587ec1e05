/*
 * Plans and launches ferry trips across water. route walks the straight line between two points at
 * one water height, taking the first deep-water cell as the launch and the first shore after it as
 * the landing. ferry spawns a log at the launch, charges the launch and passenger fares, steers
 * the log to the landing and boards riders from the caller's list. Payment comes after the spawn,
 * so a failed payment discards the log that was already added.
 */
package com.veltera.overgrownvegetation.drift;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ForestEconomy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * 渡し船。水を挟んだ対岸へ、乗客を乗せた丸太を送る。
 *
 * <p>浮代と客の代を払えなければ舟は出ない。
 */
public final class DriftFerry {

    /** 発って、着く先。 */
    public record Route(BlockPos launch, BlockPos landing) {}

    private DriftFerry() {}

    /** 既定深さでルートを引く。 */
    @Nullable
    public static Route route(ServerLevel level, BlockPos from, BlockPos to, int waterY) {
        return route(level, from, to, waterY, DesignData.drift().drift.minDepth);
    }

    /**
     * 深さの閾値を指定してルートを引く。
     */
    @Nullable
    public static Route route(
            ServerLevel level, BlockPos from, BlockPos to, int waterY, int minDepth) {
        double ddx = to.m_123341_() - from.m_123341_();
        double ddz = to.m_123343_() - from.m_123343_();
        double len = Math.hypot(ddx, ddz);
        // Both ends are block positions, so this rejects only the case where from and to share a
        // column.
        if (len < 1) return null;
        double sx = ddx / len;
        double sz = ddz / len;

        // 線上を1ブロックずつ進み、最初の深い水を発点、その後最初の陸を着点とする。
        BlockPos firstWater = null;
        BlockPos launch = null;
        BlockPos landing = null;
        int run = 0;
        int bestRun = 0;
        // Samples at whole steps from the start column's centre. For a line from (0,0) to (3,4),
        // len is 5, and step 2 lands on x = floor(0.5 + 1.2) = 1, z = floor(0.5 + 1.6) = 2.
        for (int t = 0; t <= (int) len; t++) {
            int x = Mth.m_14107_(from.m_123341_() + 0.5 + sx * t);
            int z = Mth.m_14107_(from.m_123343_() + 0.5 + sz * t);
            DriftShore.Col c = DriftShore.column(level, x, z, waterY);
            if (c == DriftShore.Col.UNKNOWN) return null;       // 判らぬ岸へは舟を出さぬ
            if (c == DriftShore.Col.WATER) {
                if (firstWater == null) firstWater = new BlockPos(x, waterY, z);
                if (launch == null && DriftShore.depth(level, x, z, waterY, minDepth) >= minDepth)
                    launch = new BlockPos(x, waterY, z);
                run++;
                // bestRun is the longest unbroken water stretch anywhere on the line, including
                // past the landing, and is compared with minOpenWater at the end.
                bestRun = Math.max(bestRun, run);
            } else {
                run = 0;
                // Only the first non-water column after the launch cell becomes the landing; shore
                // before the launch is passed over.
                if (launch != null && landing == null) landing = new BlockPos(x, waterY, z);
            }
        }
        // 深い水が無いか、開けた水が短ければ舟は出さない
        if (firstWater == null || launch == null
                || bestRun < DesignData.drift().launch.minOpenWater) return null;
        // With no shore after the launch, the target's own column at water height serves as the
        // landing.
        if (landing == null) landing = new BlockPos(to.m_123341_(), waterY, to.m_123343_());
        return new Route(launch, landing);
    }

    /**
     * 舟を出し、座席の数まで乗客を乗せる。
     *
     * @return 出た舟の本体。払えないか出せなければ null。
     */
    @Nullable
    public static DriftMimicEntity ferry(ServerLevel level, Route route, List<? extends Mob> riders) {
        // seats is clamped to 0..riders.size(); with no riders the fare is just the launch price.
        int seats = Math.min(Math.max(0, DesignData.drift().ferry.seats), riders.size());
        double fare = DriftCosts.launchPrice()
                + DriftCosts.riderPrice(riders.subList(0, seats));
        DriftMimicEntity boat = DriftLaunches.spawnAt(level, route.launch());
        if (boat == null) return null;
        if (!DriftCosts.pay(level, fare, "drift_ferry")) {
            boat.m_146870_();    // 払えなければ舟は出さない
            return null;
        }
        // Only the launch price is recorded as paid on the boat, not the passenger share of the
        // fare.
        ForestEconomy.markPaid(boat, DriftCosts.launchPrice());
        boat.ferryTo(route.landing());
        for (int i = 0; i < seats; i++) {
            // Riders are taken from the front of the caller's list, which must be mutable;
            // whatever remains afterwards did not get a seat.
            Mob r = riders.remove(0);
            r.m_21530_();    // 乗せたまま消えないように
            r.m_7998_(boat, true);
        }
        DriftStats.ferried++;
        return boat;
    }
}
