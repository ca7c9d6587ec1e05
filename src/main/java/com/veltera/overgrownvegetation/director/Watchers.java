/*
 * Decides when and where to plant watcher towers around remembered bases and updates base memory
 * when a tower grows, is cut or sees something. tick walks a copy of the base list and calls
 * tryPlant for each base. tryPlant checks the cap and the next-plant day, rolls against gate
 * strength and checks the budget. It then picks a spot, asks the test planter or the registered
 * planters to plant, and only then pays and records a WatcherSite. The later events locate a site
 * within 2 blocks of a given position. Each change to a base is followed by marking the memory
 * dirty.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WatcherTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * 拠点のまわりに監視塔を植え、刈られたときや見つかったときの扱いを決める。
 *
 * <p>実際に植えるのは {@link Planter} に任せる。
 */
public final class Watchers {
    private Watchers() {
    }

    /**
     * 監視塔を植える役。植えられたら true。
     */
    public interface Planter {
        boolean plant(ServerLevel level, BlockPos dirt, BaseMemory.Base base);
    }

    private static final List<Planter> PLANTERS = new ArrayList<>();
    @Nullable
    private static Planter testPlanter;
    @Nullable
    private static Supplier<BlockPos> spotOverride;

    public static void registerPlanter(Planter planter) {
        PLANTERS.add(planter);
    }

    public static void setPlanterForTests(@Nullable Planter p) {
        testPlanter = p;
    }

    /** 試験で植える場所を固定する。 */
    public static void setSpotForTests(@Nullable Supplier<BlockPos> s) {
        spotOverride = s;
    }

    /** 植える役が一つでもあるか。 */
    public static boolean active() {
        return testPlanter != null || !PLANTERS.isEmpty();
    }

    /** 各拠点について植えられるか試す。 */
    static void tick(ServerLevel level, BaseMemory memory, double today) {
        if (!active() || !DirectorGates.open(level, DirectorGates.Gate.WATCHER)) {
            return;
        }
        if (DirectorGates.plantSpawnsSuppressed(level)
                || ForestDirector.hoarding()) {
            return;
        }
        // Iterates over a snapshot so changes to the base list during planting do not disturb the
        // loop.
        for (BaseMemory.Base base : List.copyOf(memory.bases())) {
            tryPlant(level, memory, base, today, level.m_213780_());
        }
    }

    /** 1本植える。植えた場所を返し、植えなければ null。 */
    @Nullable
    public static BlockPos tryPlant(ServerLevel level, BaseMemory memory, BaseMemory.Base base,
            double today, RandomSource rng) {
        WatcherTable w = DesignData.director().watcher;
        // Stops when no planter exists, the base already has maxPerBase towers, or its next
        // planting day has not come.
        if (!active() || base.watchers.size() >= w.maxPerBase || today < base.nextPlantDay) {
            return null;
        }
        double strength = DirectorGates.strength(level, DirectorGates.Gate.WATCHER);
        if (!DirectorGates.roll(strength, rng)) {
            // A failed roll delays the base by a quarter interval; with plantIntervalDays 4 it
            // retries a day later.
            base.nextPlantDay = today + w.plantIntervalDays * 0.25;
            return null;
        }
        double cost = ForestDirector.stagePrice(w.cost, strength);
        ForestDirector dir = ForestDirector.get(level);
        // The 1e-9 margin lets a budget equal to the cost pass despite rounding; a shortfall sets
        // no delay, so the next tick tries again.
        if (dir.available(level) + 1e-9 < cost) {
            return null;
        }

        BlockPos spot = spot(level, base, rng);
        if (spot == null) {
            // With no spot found, the base retries after a twentieth of a day.
            base.nextPlantDay = today + 0.05;
            return null;
        }
        // anyMatch stops at the first planter that returns true, so at most one registered planter
        // plants each time.
        boolean ok = testPlanter != null ? testPlanter.plant(level, spot, base)
                : PLANTERS.stream().anyMatch(p -> p.plant(level, spot, base));
        if (!ok) {
            return null;
        }
        dir.tryPay(level, cost);
        base.watchers.add(new WatcherSite(spot, today));
        base.nextPlantDay = today + w.plantIntervalDays;
        memory.m_77762_();
        dir.note(String.format(Locale.ROOT,
                "監視塔を植えた: 拠点 #%d の森の側 (%d, %d, %d)(%d 本目。予算 %.0f)",
                base.id(), spot.m_123341_(), spot.m_123342_(), spot.m_123343_(), base.watchers.size(), cost));
        return spot;
    }

    /**
     * 植える場所を探す。森の側、なければ弱い方角、それもなければ乱数の向きから隠れた場所を選ぶ。
     */
    @Nullable
    private static BlockPos spot(ServerLevel level, BaseMemory.Base base, RandomSource rng) {
        if (spotOverride != null) {
            return spotOverride.get();
        }
        WatcherTable w = DesignData.director().watcher;
        Vec3 away = ForestEdge.of(level).away(new Vec3(base.centerX(), 64, base.centerZ()));
        double entry;
        if (away != null) {
            // Entry points opposite the away vector, as an angle measured from +x toward +z.
            entry = Math.atan2(-away.f_82481_, -away.f_82479_);
        } else if (base.weakSector() >= 0) {
            entry = BaseDefense.angleOf(base.weakSector(), DesignData.director().base.weakSectors);
        } else {
            entry = rng.m_188500_() * Math.PI * 2.0;
        }

        return RaidSpawns.findHiddenSpot(level, base.centerX(), base.centerZ(), entry,
                w.spreadDeg, w.minBlocks, w.maxBlocks, w.playerMinBlocks, w.tries, rng);
    }

    /** pos の近くにある監視塔と、その拠点を {@code {base, site}} で返す。 */
    @Nullable
    private static Object[] find(BaseMemory memory, BlockPos pos) {
        for (BaseMemory.Base base : memory.bases()) {
            for (WatcherSite t : base.watchers) {
                // Squared distance 4 means within 2 blocks; the first matching site across all
                // bases wins.
                if (t.pos().m_123331_(pos) <= 4.0) {
                    return new Object[]{base, t};
                }
            }
        }
        return null;
    }

    /** 監視塔が育ったことを記録する。 */
    public static void onGrown(ServerLevel level, BlockPos mark) {
        BaseMemory memory = BaseMemory.get(level.m_7654_());
        Object[] hit = find(memory, mark);
        if (hit == null) {
            return;
        }
        ((WatcherSite) hit[1]).setGrown();
        memory.m_77762_();
    }

    /**
     * 監視塔が刈られた。記録にある塔なら true。
     */
    public static boolean onCut(ServerLevel level, BlockPos mark) {
        BaseMemory memory = BaseMemory.get(level.m_7654_());
        Object[] hit = find(memory, mark);
        if (hit == null) {
            return false;
        }
        BaseMemory.Base base = (BaseMemory.Base) hit[0];
        WatcherSite site = (WatcherSite) hit[1];
        WatcherTable w = DesignData.director().watcher;
        double today = BaseMemory.today(level.m_7654_());
        base.watchers.remove(site);
        // The replant day can only move later here, never earlier.
        base.nextPlantDay = Math.max(base.nextPlantDay, today + w.replantDays);
        if (site.grown()) {
            base.watchersCutGrown++;
            // A grown tower sets a recognized base back only when the table enables it;
            // recognition is delayed either way.
            if (w.cutGrownSetsBack && base.stage() == BaseMemory.Stage.RECOGNIZED) {
                memory.setBack(base.id(), today, false);
            }
            memory.delayRecognition(base.id(), w.cutGrownDelayDays);
        } else {
            base.watchersCutYoung++;
            memory.delayRecognition(base.id(), w.cutYoungDelayDays);
        }
        memory.m_77762_();
        ForestDirector.get(level).note(String.format(Locale.ROOT,
                "監視塔が刈られた: 拠点 #%d(%s)", base.id(), site.grown() ? "育った後" : "育つ前"));
        return true;
    }

    /**
     * 監視塔が何かを見つけた。近くの拠点に見つかった日を記録し、呼び寄せる。
     */
    public static int markSeen(ServerLevel level, BlockPos watcher, LivingEntity by) {
        BaseMemory memory = BaseMemory.get(level.m_7654_());
        WatcherTable w = DesignData.director().watcher;
        Object[] hit = find(memory, watcher);
        // Without a matching site, the nearest base within 1.5 times maxBlocks is used; maxBlocks
        // 40 gives 60 blocks.
        BaseMemory.Base base = hit != null
                ? (BaseMemory.Base) hit[0]
                : memory.nearest(watcher.m_123341_() + 0.5, watcher.m_123343_() + 0.5, w.maxBlocks * 1.5);
        if (base != null && DirectorGates.open(level, DirectorGates.Gate.RECOGNIZE)) {
            base.watcherSeenDay = BaseMemory.today(level.m_7654_());
            memory.m_77762_();
            memory.update(BaseMemory.today(level.m_7654_()),
                    DirectorGates.open(level, DirectorGates.Gate.RECOGNIZE));
        }
        // The call goes out even when no base was found or the recognize gate is closed.
        return PlantSideCall.towards(level, Vec3.m_82512_(watcher), by,
                w.callRadius, w.callTicks);
    }

    /** 監視塔が使えないときは確認を要しない。 */
    static boolean confirms(BaseMemory.Base base) {
        // With no planter a base always confirms; otherwise a tower must have seen something on or
        // after the day the base entered its current stage.
        return !active() || base.watcherSeenDay >= base.stageSince();
    }
}
