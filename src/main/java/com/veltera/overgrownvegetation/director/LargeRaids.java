/*
 * Runs the large raid as a state machine on ForestDirector's mood. startScaledOmen sets LARGE_OMEN
 * with an end day. tick turns an expired omen into LARGE through beginScaled when the target base
 * is still recognized, and ends a LARGE raid when the base is lost, when largeRaidScaledSince is
 * NaN, or when the scaled duration runs out. end returns the mood to NORMAL, marks the raid as not
 * scaled with NaN, sets a cooldown, reschedules the target base's next wave and makes tagged
 * hordes retreat. maxAlive and configuredMaxAlive give the clamped cap on living attackers.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.horde.VirtualHordes;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 大きな襲撃。予兆(LARGE_OMEN)を経て拠点を狙い、拠点を失うか時間切れで終わって冷却に入る。
 */
public final class LargeRaids {

    private LargeRaids() {
    }

    /** 大きな襲撃の襲撃者に付けるタグ。終わるとこのタグの群れを退かせる。 */
    public static final String ATTACKER_TAG = "ov_large_raid";

    /** 同時に生きていられる数の上限を押し込む範囲の下限・上限。 */
    public static final int MAX_ALIVE_MIN = 20;

    public static final int MAX_ALIVE_MAX = 500;

    /** 予兆の満了・拠点の喪失・時間切れを見て、襲撃を始めたり終えたりする。 */
    static void tick(ServerLevel level, double nowDays, int ticks) {
        // Nothing advances while DirectorGates.peaceful holds, so an expired omen is resolved on
        // the first tick after that.
        if (DirectorGates.peaceful(level)) {
            return;
        }
        ForestDirector d = ForestDirector.get(level);
        switch (d.mood()) {
            case LARGE_OMEN:
                if (nowDays >= d.moodUntil()) {
                    // If the omen is not scaled, or its base is no longer recognized, the omen
                    // ends as a forgotten base instead of starting the raid.
                    if (scaled(d) && target(level) != null) {
                        beginScaled(level, target(level), nowDays);
                        break;
                    }
                    end(level, nowDays, "拠点を忘れた");
                }
                break;
            case LARGE:
                if (target(level) == null) {
                    end(level, nowDays, "拠点を忘れた");
                    break;
                }
                // A LARGE mood without a scaled start day is ended at once rather than run.
                if (!scaled(d)) {
                    end(level, nowDays, "前の版の大きな襲撃");
                    break;
                }
                // Elapsed days are counted from largeRaidScaledSince, which beginScaled resets, so
                // the omen period does not count toward the limit.
                if (nowDays - d.largeRaidScaledSince() > RaidScales.maxDays(RaidScales.RaidScale.LARGE, 1.0)) {
                    end(level, nowDays, "時間切れ(使い残しは財布に残す)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 予兆を始める。{@code omenDays} 日たったら襲撃が始まる。
     */
    public static void startScaledOmen(ServerLevel level, BaseMemory.Base base, double nowDays, double omenDays) {
        EconomySoak.large(true);
        ForestDirector d = ForestDirector.get(level);
        d.setLargeRaidTarget(base.id());
        // Setting the start day here makes scaled true during the omen, which tick requires before
        // it will start the raid.
        d.setLargeRaidScaledSince(nowDays);
        d.setMood(ForestDirector.Mood.LARGE_OMEN, nowDays, nowDays + omenDays);
        d.note(String.format(Locale.ROOT, "大規模の襲撃に決まった(拠点 #%d。%.2f 日静かになってから来る。財布 %.1f)",
                base.id(), omenDays, base.purse()));
    }

    /** 襲撃を始める。終わるまで LARGE のまま。 */
    public static void beginScaled(ServerLevel level, BaseMemory.Base base, double nowDays) {
        EconomySoak.large(false);
        ForestDirector d = ForestDirector.get(level);
        d.setLargeRaidTarget(base.id());
        d.setLargeRaidScaledSince(nowDays);

        // Double.MAX_VALUE as the end day means the mood never expires by time; only end moves it
        // out of LARGE.
        d.setMood(ForestDirector.Mood.LARGE, nowDays, Double.MAX_VALUE);
        d.note(String.format(Locale.ROOT, "大規模の襲撃が始まった(拠点 #%d。財布 %.1f・予算 %.1f)",
                base.id(), base.purse(), d.available(level)));
    }

    /** 拡大版の襲撃が進行中か。 */
    public static boolean scaled(ForestDirector d) {
        // NaN marks that no scaled raid is running. end writes NaN, and startScaledOmen and
        // beginScaled replace it with a day.
        return !Double.isNaN(d.largeRaidScaledSince());
    }

    /** 打ち切り。拡大版なら狙った拠点の次の波を決め直し、冷却に入って襲撃者を退かせる。 */
    public static void end(ServerLevel level, double nowDays, String reason) {
        ForestDirector d = ForestDirector.get(level);
        if (scaled(d)) {
            BaseMemory memory = BaseMemory.get(level.m_7654_());
            BaseMemory.Base target = memory.byId(d.largeRaidTarget());
            if (target != null) {
                double interval = memory.nextInterval(level.m_213780_());
                // 間隔倍率を掛けて次の波の日を決め直す。
                memory.setNextWaveDay(target, nowDays + interval * Math.max(0.05, RaidScales.Knobs.intervalFactor));
            }
        }
        // This is cleared only after the reschedule above, because the reschedule needs scaled(d)
        // to still be true.
        d.setLargeRaidScaledSince(Double.NaN);
        d.setMood(ForestDirector.Mood.NORMAL, nowDays, nowDays);
        // 冷却の終わりを刻む。
        d.setLargeRaidCooldownUntil(nowDays + DesignData.director().largeRaid.cooldownDays);
        // Uses the same tag that marks the raid's attackers.
        VirtualHordes.retreat(level, ATTACKER_TAG);
        d.note("大きな襲撃が終わった(" + reason + "。予算 " + String.format(Locale.ROOT, "%.1f", d.available(level)) + ")");
    }

    /** 認識済みの拠点のうち、スコアが最も高いもの。 */
    @Nullable
    static BaseMemory.Base strongestBase(ServerLevel level) {
        BaseMemory.Base best = null;
        for (BaseMemory.Base b : BaseMemory.get(level.m_7654_()).bases()) {
            // The comparison is strictly greater, so among equal scores the first base in bases()
            // order wins. Bases that are not RECOGNIZED are skipped.
            if (b.stage() == BaseMemory.Stage.RECOGNIZED && (best == null || b.score() > best.score())) {
                best = b;
            }
        }
        return best;
    }

    /** 大きな襲撃が狙う拠点。認識済みでなければ null。 */
    @Nullable
    public static BaseMemory.Base target(ServerLevel level) {
        BaseMemory.Base b = BaseMemory.get(level.m_7654_()).byId(ForestDirector.get(level).largeRaidTarget());
        // A base that still exists but is not RECOGNIZED counts as lost, which makes tick end the
        // raid.
        return b != null && b.stage() == BaseMemory.Stage.RECOGNIZED ? b : null;
    }

    /**
     * 現行の上限値(下限 20〜上限 500 にクランプ済み)。世界難度から取る。
     * サーバー未起動(テスト)はコンフィグ値に戻す。
     */
    public static int maxAlive() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Example: a world difficulty value of 800 is clamped to 500, and a value of 5 is raised
        // to 20.
        return server != null
                ? Math.max(MAX_ALIVE_MIN, Math.min(MAX_ALIVE_MAX, WorldDifficultyData.largeRaidMaxAlive(server)))
                : configuredMaxAlive();
    }

    /** コンフィグ値。負なら既定値。 */
    public static int configuredMaxAlive() {
        int fallback = DesignData.director().largeRaid.maxAlive;
        try {
            int v = OvergrownVegetationConfig.COMMON.largeRaidMaxAlive.get();
            // A negative setting returns the design default without clamping; every other value is
            // clamped to the range 20 to 500.
            return v < 0 ? fallback : Math.max(MAX_ALIVE_MIN, Math.min(MAX_ALIVE_MAX, v));
        } catch (IllegalStateException e) {
            // コンフィグ未登録なら既定値へ。
            return fallback;
        }
    }
}
