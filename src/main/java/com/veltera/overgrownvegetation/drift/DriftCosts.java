/*
 * Prices drift logs and their passengers from the forest economy table and settles payment through
 * a swappable Payer. launchPrice, riderPrice and ferryPrice only compute. pay is the single
 * charging point: it passes non-positive costs and otherwise delegates to the current payer, which
 * by default draws from the forest director's density budget.
 */
package com.veltera.overgrownvegetation.drift;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestEconomy;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * 丸太の代金の計算と支払い。
 *
 * <p>森の密度枠から払う。枠が足りなければ丸太は流れない。
 *
 * <p>支払いの経路は {@link #payer} で差し替えられる。既定は {@link #FOREST}。
 */
public final class DriftCosts {

    private DriftCosts() {}

    /** 支払いの経路。reason は支払いの理由を示すラベル。 */
    @FunctionalInterface
    public interface Payer {
        boolean pay(ServerLevel level, double cost, String reason);
    }

    /**
     * 森の密度枠から引く。director.enabled=false なら常に通す。
     * 払えたときだけ {@link #paidTotal} に加える。
     */
    public static final Payer FOREST = (level, cost, reason) -> {
        // With the director disabled every payment succeeds, but nothing is added to paidTotal.
        if (!DesignData.director().enabled) return true;
        if (!ForestDirector.get(level).tryPay(level, cost)) return false;
        DriftCosts.paidTotal += cost;
        return true;
    };

    /** 現在の支払い経路。 */
    public static volatile Payer payer = FOREST;

    /** 「水面へ流す」ひとつ分の代金。設定値に価格係数を掛ける。 */
    public static double launchPrice() {
        return ForestEconomy.table().driftCost * ForestEconomy.priceFactor();
    }

    /** 乗客全員の代金 — 種ごとの spawnCost に、割安率を掛けて足す。 */
    public static double riderPrice(List<? extends Entity> riders) {
        double total = 0;
        // Prices each rider by its entity type and sums them; an empty list costs 0.
        for (Entity r : riders) total += riderPrice(r.m_6095_());
        return total;
    }

    public static double riderPrice(EntityType<?> type) {
        // For example, a spawnCost of 10 with a driftPassengerFactor of 0.5 gives 5.
        return ForestDirector.spawnCost(type) * ForestEconomy.table().driftPassengerFactor;
    }

    /** 浮代 + 客の代。 */
    public static double ferryPrice(List<? extends Entity> riders) {
        return launchPrice() + riderPrice(riders);
    }

    /** 引けなければ false。代金が 0 以下なら常に通す。 */
    static boolean pay(ServerLevel level, double cost, String reason) {
        // The payer is never asked for a zero or negative amount, and such calls leave paidTotal
        // unchanged.
        if (cost <= 0) return true;
        return payer.pay(level, cost, reason);
    }

    /** {@link #FOREST} 経路で払った額の累計。 */
    public static double paidTotal = 0;
}
