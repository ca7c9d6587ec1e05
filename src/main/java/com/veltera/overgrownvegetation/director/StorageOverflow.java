/*
 * Keeps a static ledger of overflow amounts fed in by add. On a fixed server-tick schedule, it
 * turns whatever is pending into spores and splits them evenly across the current fronts. total
 * and recent grow with each add, and recent also shrinks through decay. pending is emptied by
 * flush, and sporeTotal accumulates what was emitted. clearStatics and resetForTests both zero all
 * four values.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.front.Fronts;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * あふれの台帳。
 *
 * 上限を超えた分を溜めておき、{@link #FLUSH_TICKS} tick に一度だけ、
 * 前線ごとに均等に胞子として放出する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StorageOverflow {

    private StorageOverflow() {}

    /** あふれた量の累計。 */
    public static double total;
    /** 放出した胞子の累計。 */
    public static double sporeTotal;
    /** 最近のあふれ。{@link #decay}で減衰する。 */
    private static double recent;
    /** まだ放出していないあふれ。 */
    private static double pending;

    /** 放出の周期(tick)。 */
    static final int FLUSH_TICKS = 200;

    /** あふれを台帳に足す(0 以下は無視)。 */
    static void add(double amount) {
        if (amount <= 0) return;
        total += amount;
        recent += amount;
        pending += amount;
    }

    /** 最近のあふれを経過日数に応じて指数減衰させる。 */
    static void decay(double days) {
        if (days <= 0) return;
        // Example: overflowRecentDays 2 and 1 elapsed day multiply recent by e^-0.5, about 0.61.
        recent *= Math.exp(-days / DesignData.director().overflowRecentDays);
    }

    public static double recent() {
        return recent;
    }

    public static void clearStatics() {
        total = sporeTotal = recent = pending = 0;
    }

    public static void resetForTests() {
        total = sporeTotal = recent = pending = 0;
    }

    public static void addForTests(double amount) {
        add(amount);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The remainder 7 offsets the flush within each 200-tick period, so it runs on ticks 7,
        // 207, 407 and so on.
        if (server.m_129921_() % FLUSH_TICKS != 7) return;
        flush(server.m_129783_());
    }

    /**
     * 溜まったあふれを胞子に換えて、前線ごとに均等に放出する。
     * 溜まりがないか前線が無ければ何もしない。
     *
     * @return 放出した胞子の量
     */
    public static double flush(ServerLevel level) {
        if (pending <= 0) return 0;
        Fronts fronts = Fronts.get(level.m_7654_());
        // With no fronts, pending is kept, so overflow carries over until a front exists.
        if (fronts.fronts().isEmpty()) return 0;

        // 上限に対する割合と台帳の大きさで胞子の量を決める
        double cap = Math.max(1, ForestDirector.cap(level));
        double ledger = PhaseData.get(level).overgrownLedgerSize();
        // Example: pending 50, cap 200, ledger 8 and factor 0.5 give 50 / 200 × 8 × 0.5 = 1 spore,
        // and 4 fronts get 0.25 each. cap is floored at 1 so that a zero cap cannot divide by
        // zero.
        double spores = pending / cap * ledger
                * DesignData.director().overflowSporeFactor;
        // pending is cleared before the spores check, so a result of zero or less drops it without
        // emitting.
        pending = 0;
        if (spores <= 0) return 0;

        double share = spores / fronts.fronts().size();
        for (Fronts.Front f : fronts.fronts()) {
            // Each front emits at height 64 at its own x and z.
            SporeFieldServer.emitPoint(level, BlockPos.m_274561_(f.x(), 64, f.z()),
                    share);
        }
        sporeTotal += spores;
        return spores;
    }
}
