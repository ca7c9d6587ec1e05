/*
 * Offers two entry points into base raiding. onNurseryHatched steers a newly hatched mob toward
 * the nearest recognised base, either through a parasitized monster's own march or through the
 * Marcher handlers held in a static list. dispatch walks each base that is due a wave and asks
 * FrontRaids to send one. A base's first raid is sent at small scale and rescheduled if nothing
 * spawns; later waves go through RaidScales. After any wave is sent, the time to the next wave is
 * rescaled by a global interval factor.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.front.FrontRaids;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/**
 * 拠点襲撃の発注と、孵化直後の個体を拠点へ向かわせる入口。
 */
public final class BaseRaids {
    private BaseRaids() {}

    /**
     * This is a shared static list with no locking. Handlers are tried in registration order, and
     * the first one that returns true ends the search.
     */
    private static final List<Marcher> MARCHERS = new ArrayList<>();

    /** 孵化直後の個体を拠点へ前進させるハンドラ。処理したら true */
    public interface Marcher {
        boolean march(Mob baby, BaseMemory.Base home);
    }

    /** 前進係の登録 */
    public static void registerMarcher(Marcher handler) { MARCHERS.add(handler); }

    /** 孵化直後の個体を最寄りの認識済み拠点へ前進させる。処理したら true */
    public static boolean onNurseryHatched(ServerLevel level, Mob baby) {
        var base = ForestDirector.nearestRecognized(level, baby.m_20185_(), baby.m_20189_());
        // With no recognised base nearby, the hatchling is left alone and the caller gets false.
        if (base == null) return false;
        // 寄生モンスターは自前の進軍で拠点へ向かう
        if (baby instanceof AbstractParasitizedMonster pm) {
            pm.march().begin(base);
            return true;
        }
        // それ以外は登録順にハンドラへ渡す
        for (var h : MARCHERS) if (h.march(baby, base)) return true;
        return false;
    }

    /** 各拠点に襲撃波を発注する */
    public static void dispatch(ServerLevel level, BaseMemory memory, double dayTime) {
        if (!RaidScales.Knobs.raidsEnabled) return;
        if (!FrontRaids.active(level)) return;
        // The loop iterates over a copy, so any change the memory calls make to the live list does
        // not disturb it.
        for (var base : List.copyOf(memory.bases())) {
            if (!BaseMemory.wantsWave(base, dayTime)) continue;
            // 初回襲撃：小規模で出し、1体も出せなければ再試行を予約
            if (BaseMemory.firstRaidPending(base)) {
                // A return of 0 means no mob went out, so a retry is booked instead of recording a
                // wave.
                if (FrontRaids.send(level, base, dayTime, RaidScales.RaidScale.SMALL) == 0) {
                    memory.firstRaidRetry(base, dayTime,
                            DesignData.director().assault.firstRetryPoorDays,
                            BaseMemory.timeOfDay(level.m_7654_()), level.m_213780_().m_188500_());
                    continue;
                }
                memory.waveSent(base, dayTime, level.m_213780_(),
                        DirectorGates.strength(level, DirectorGates.Gate.RAID));
                // Rescaling reads base.nextWaveDay, so it must run after waveSent has recorded the
                // wave.
                rescaleInterval(memory, base, dayTime);
                continue;
            }
            // A true result means this base gets no ordinary wave in this round.
            if (RaidScales.skipOrStart(level, memory, base, dayTime, level.m_213780_().m_188500_(),
                    level.m_213780_())) continue;
            memory.waveSent(base, dayTime, level.m_213780_());
            rescaleInterval(memory, base, dayTime);
            // 森の機嫌が通常でなければ残りの拠点は見送る
            if (ForestDirector.get(level).mood() != ForestDirector.Mood.NORMAL) break;
        }
    }

    private static void rescaleInterval(BaseMemory memory, BaseMemory.Base base, double dayTime) {
        // 間隔倍率の適用（残り日数を倍率で縮尺。倍率の下限は0.05）
        double f = RaidScales.Knobs.intervalFactor;
        // A factor of 1 leaves the schedule untouched. Example: a wave due in 3 days with f=0.5
        // becomes due in 1.5 days. With f=0 the factor is clamped to 0.05, giving 0.15 days. An
        // overdue wave has its remaining time counted as 0, so it becomes due now.
        if (Math.abs(f - 1.0) > 1e-9) {
            memory.setNextWaveDay(base, dayTime + Math.max(0.0, base.nextWaveDay() - dayTime) * Math.max(0.05, f));
        }
    }
}
