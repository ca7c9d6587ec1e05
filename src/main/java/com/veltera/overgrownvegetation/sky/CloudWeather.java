/*
 * Turns daily cloud coverage into a rain schedule: rainOfDay derives at most one rain window per
 * day from hashes of the day number, and rainAt and nextRain combine the windows of today,
 * yesterday and later days with an optional forced storm. A server tick handler writes that
 * schedule into the weather data of one level each tick, and stops writing when it finds the
 * weather was changed by something else. preRain turns the time left before the next window into a
 * value from 0 to 1. The forced storm, the active flags and the write-tracking fields are static
 * state shared by all of these paths.
 */
package com.veltera.overgrownvegetation.sky;

import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 雲量から決まる雨の予定。
 *
 * <p>雲に覆われる日({@link CloudField#dayCoverage}が0.82以上)にだけ、日ごとのハッシュ値
 * ({@link CloudField#hash01})で雨の有無・開始時刻・持続・雷雨の区間を決める。日をまたぐ雨もある。
 *
 * <p>算出は2種類ある:
 * <ul>
 *   <li><b>クライアント表示用</b> — {@link #preRain} が雨の前の予兆(0〜1)を出す。</li>
 *   <li><b>サーバー天気書き込み用</b> — {@link #tick} が {@link #rainAt}/{@link #nextRain} の予定を
 *       オーバーワールドのバニラの天気状態に書き込む。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CloudWeather {

    private CloudWeather() {
    }

    /** 雨の開始時刻の範囲(時、0時起点)。 */
    static final int START_FROM_HOUR = 3;
    static final int START_TO_HOUR = 18;
    /** 持続(tick)。 */
    static final int DURATION_MIN = 6000;
    static final int DURATION_MAX = 18000;
    /** 翌日が雲に覆われないとき、雨を日末のこのtick前で打ち切る。 */
    static final int STOP_BEFORE_DAY_END = 1000;

    /** 雨の区間(tick)。雷雨は thunderFrom〜thunderTo、雷がなければ空区間。 */
    public record Rain(long from, long to, long thunderFrom, long thunderTo) {

        /**
         * Both windows are half-open: from is inside and to is not. An empty thunder window, where
         * thunderFrom equals thunderTo, never reports thunder.
         */
        boolean raining(long time) {
            return time >= this.from && time < this.to;
        }

        boolean thundering(long time) {
            return time >= this.thunderFrom && time < this.thunderTo;
        }
    }

    /**
     * 指定日に始まる雨(なければnull)。前日に始まって日をまたぐ雨は、
     * 呼び出し側が前日分も問い合わせて拾う。
     */
    public static Rain rainOfDay(long day) {
        CloudShape shape = CloudShape.current();
        if (shape.syncRain() <= 0.0F) {
            return null; // 制御天気が止まっている
        }
        if (CloudField.dayCoverage(day) < 0.82F) {
            return null; // 雲に覆われない日
        }
        // One day seed feeds every decision below, each with its own index: 1 for rain, 2 for
        // start, 3 for length and 4 for thunder.
        long seed = day * -2960836687051489901L ^ 0x7a1eL;
        if (CloudField.hash01(seed, 1) >= shape.rainDays()) {
            return null; // 雨の出ない日(晴れ)
        }
        // Day d starts at tick d*24000-6000, which matches the floorDiv(time+6000, 24000) used by
        // rainAt and nextRain. For example, day 1 spans 18000 to 42000.
        long dayStart = day * 24000L - 6000L;
        // The start falls 3 to 18 hours after dayStart, at 1000 ticks per hour. A hash of 0.5
        // gives 10.5 hours, so rain on day 1 starts at 28500.
        long from = dayStart + Math.round((START_FROM_HOUR + (START_TO_HOUR - START_FROM_HOUR) * CloudField.hash01(seed, 2)) * 1000.0);
        // The length is 6000 plus up to 12000 more. A hash of 0.5 gives 12000, so the rain ends at
        // 40500; a later end can run past dayEnd into the next day.
        long to = from + DURATION_MIN + Math.round((DURATION_MAX - DURATION_MIN) * CloudField.hash01(seed, 3));
        long dayEnd = dayStart + 24000L;
        // 翌日が雲に覆われないなら雨も日末前に打ち切る
        if (to > dayEnd - STOP_BEFORE_DAY_END && CloudField.dayCoverage(day + 1L) < 0.82F) {
            to = dayEnd - STOP_BEFORE_DAY_END;
        }
        // Cutting the end after a late start can leave a very short window, and anything under
        // 3000 ticks is dropped.
        if (to - from < DURATION_MIN / 2) {
            return null; // 短すぎる雨は出さない
        }
        long thunderFrom = from;
        long thunderTo = from;
        // Thunder starts a quarter of the way into the rain and lasts 60 percent of it, capped at
        // 15600 ticks and at the rain end. A 12000-tick rain thunders from +3000 to +10200.
        if (CloudField.hash01(seed, 4) < shape.thunderShare()) {
            long span = to - from;
            thunderFrom = from + span / 4;
            thunderTo = Math.min(to, thunderFrom + Math.min(Math.round(span * 0.6), 15600L));
        }
        return new Rain(from, to, thunderFrom, thunderTo);
    }

    /** 指定日が雲に覆われている日かどうか。 */
    public static boolean manyDay(long day) {
        return CloudField.dayCoverage(day) >= 0.82F;
    }

    /** 指定時刻に降っている雨(強制雨を優先)。 */
    public static Rain rainAt(long time) {
        // A running forced storm hides any scheduled rain. Today's window is checked before
        // yesterday's, so today wins when both contain the time.
        Rain forced = CloudWeather.forced;
        if (forced != null && forced.raining(time)) {
            return forced;
        }
        long day = Math.floorDiv(time + 6000, 24000);
        Rain today = rainOfDay(day);
        if (today != null && today.raining(time)) {
            return today;
        }
        Rain earlier = rainOfDay(day - 1); // 前日に始まって日をまたぐ雨
        if (earlier != null && earlier.raining(time)) {
            return earlier;
        }
        return null;
    }

    /**
     * 指定時刻より後で最初に始まる雨(2日先まで)。
     * 強制雨がそれより先に始まるならそちらを返す。
     */
    public static Rain nextRain(long time) {
        Rain forced = CloudWeather.forced;
        long day = Math.floorDiv(time + 6000, 24000);
        // Days are scanned in order and each day has at most one window, so the first match is the
        // earliest scheduled start. A forced storm starting sooner replaces it, and a forced storm
        // is returned alone only when no scheduled window is found.
        for (long d = day; d <= day + 2; d++) {
            Rain rain = rainOfDay(d);
            if (rain != null && rain.from() > time) {
                return forced != null && forced.from() > time && forced.from() < rain.from()
                        ? forced
                        : rain;
            }
        }
        return forced != null && forced.from() > time ? forced : null;
    }

    // ---- 強制雨 ----

    @Nullable
    private static volatile Rain forced;
    /** 現在の強制雨の雷雨中に使う風の強さ({@link PrevailingWind#stormScale})。 */
    private static volatile double forcedScale = 1.0;

    /**
     * 強制雨を置く。雷雨の開始・終了はstartからの相対tick。
     */
    public static void forceStorm(long start, int duration, int thunderStart, int thunderEnd, double forcedScale) {
        // Duration is raised to at least 1 tick and thunderEnd is capped at duration. A thunderEnd
        // that is not above thunderStart gives no thunder.
        forced = new Rain(start, start + Math.max(1, duration),
                start + thunderStart, start + Math.min(duration, thunderEnd));
        CloudWeather.forcedScale = forcedScale;
    }

    @Nullable
    public static Rain forcedStorm() {
        return forced;
    }

    public static void clearForcedStorm() {
        forced = null;
        // Resets the wind scale at once instead of waiting for the next tickForced.
        PrevailingWind.stormScale = 1.0;
    }

    /** 終わった強制雨を消し、強制雨の雷雨中だけ風を強める。 */
    private static void tickForced(long time) {
        // The volatile field is read once, so both checks use the same snapshot.
        Rain rain = forced;
        if (rain != null && time >= rain.to()) {
            forced = null;
            rain = null;
        }
        // This runs every tick, so the wind scale goes back to 1.0 as soon as the thunder window
        // ends or the storm is dropped.
        PrevailingWind.stormScale = rain != null && rain.thundering(time) ? forcedScale : 1.0;
    }

    // ---- 予兆 ----

    /**
     * 次の雨の予兆(0〜1、smoothstep)。雨の最中は1。
     * この世界で制御天気が使われていなければ0。
     */
    public static float preRain(Level level, float partialTick) {
        boolean active = level.m_5776_() ? clientActive : serverActive;
        if (!active) {
            return 0.0F;
        }
        float ticks = CloudShape.current().preRainTicks();
        if (ticks <= 0.0F) {
            return 0.0F;
        }
        // partialTick makes the value move smoothly between ticks, while the schedule lookups use
        // the time cut down to whole ticks.
        double time = (double) level.m_46468_() + partialTick;
        if (rainAt((long) time) != null) {
            return 1.0F;
        }
        Rain next = nextRain((long) time);
        if (next == null) {
            return 0.0F;
        }
        double until = next.from() - time;
        if (until >= ticks) {
            return 0.0F;
        }
        // Smoothstep over the last preRainTicks before the window starts. With 2000 ticks and 500
        // left, t is 0.75 and the result is about 0.84.
        float t = (float) (1.0 - until / ticks);
        return t * t * (3.0F - 2.0F * t);
    }

    // ---- サーバーの天気書き込み ----

    /**
     * サーバーで制御天気が使われているか。クライアント側の状態は{@link #setClientActive}で保持する。
     */
    private static volatile boolean serverActive;
    private static volatile boolean clientActive;

    public static boolean serverActive() {
        return serverActive;
    }

    public static void setClientActive(boolean active) {
        clientActive = active;
    }

    /** この世界で制御天気が使われているか。 */
    public static boolean scheduleActive(Level level) {
        return level.m_5776_() ? clientActive : serverActive;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Pre event) {
        // Only the level whose m_46472_ equals Level.f_46428_ is written; other levels are
        // ignored.
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_() == Level.f_46428_) {
            tick(level);
        }
    }

    /**
     * Record of the last write, compared on the next tick to spot changes made by anything else.
     */
    private static boolean written;
    private static boolean wroteRain;
    private static boolean wroteThunder;
    private static int wroteRainTime;
    private static int wroteThunderTime;
    /**
     * manual pauses writing while rain set by something else goes on. wasClear marks that the
     * m_6537_ timer held the weather on an earlier tick.
     */
    private static boolean manual;
    private static boolean wasClear;

    /** 毎サーバーtick: 雨の予定をバニラの天気状態に映す。 */
    public static void tick(ServerLevel level) {
        // Forced storm bookkeeping runs before any early return, so the wind scale stays current
        // even when the schedule is not written.
        tickForced(level.m_46468_());
        if (!(level.m_6106_() instanceof ServerLevelData levelData)) {
            serverActive = false;
            return;
        }
        // 制御天気が止まっているか、天気サイクルのゲームルールが切られていれば書き込まない
        if (CloudShape.current().syncRain() <= 0.0F || !level.m_46469_().m_46207_(GameRules.f_46150_)) {
            written = false;
            manual = false;
            serverActive = false;
            return;
        }
        // 晴れ固定のタイマーが残っている間は書き込まない
        if (levelData.m_6537_() > 0) {
            written = false;
            manual = false;
            serverActive = false;
            wasClear = true;
            return;
        }
        // 晴れ固定が明けた時点で雨なら、それは手で変えた天気
        if (wasClear) {
            wasClear = false;
            if (levelData.m_6533_()) {
                manual = true;
            }
        }
        // 前回書いた内容(残り時間は毎tick1減る)と違えば手で変えた天気
        if (written && !manual
                && (levelData.m_6533_() != wroteRain || levelData.m_6534_() != wroteThunder
                || levelData.m_6531_() != wroteRainTime - 1 || levelData.m_6558_() != wroteThunderTime - 1)) {
            manual = true;
        }
        if (manual) {
            written = false;
            serverActive = false;
            if (levelData.m_6533_()) {
                return;
            }
            manual = false; // 手で変えた雨が止んだら再び予定どおり
        }
        long time = level.m_46468_();
        Rain current = rainAt(time);
        boolean raining = current != null;
        boolean thundering = current != null && current.thundering(time);
        int rainTime;
        int thunderTime;
        if (raining) {
            // Rain time is the number of ticks until the window ends. Thunder time points at the
            // next thunder change: the thunder end while thundering, the thunder start before it,
            // and otherwise the rain end. Both go through m_14036_ with bounds 2 and
            // Integer.MAX_VALUE before the int cast.
            rainTime = (int) Mth.m_14036_(current.to() - time, 2.0F, Integer.MAX_VALUE);
            long thunderEnd = thundering ? current.thunderTo()
                    : time < current.thunderFrom() ? current.thunderFrom() : current.to();
            thunderTime = (int) Mth.m_14036_(thunderEnd - time, 2.0F, Integer.MAX_VALUE);
        } else {
            Rain next = nextRain(time);
            // With no rain in the next two days, the dry timer is set a full day ahead, and it is
            // rewritten every tick anyway.
            long end = next == null ? time + 24000L : next.from();
            rainTime = (int) Mth.m_14036_(end - time, 2.0F, Integer.MAX_VALUE);
            thunderTime = rainTime;
        }
        levelData.m_5565_(raining);
        levelData.m_5557_(thundering);
        levelData.m_6399_(rainTime);
        levelData.m_6398_(thunderTime);
        written = true;
        wroteRain = raining;
        wroteThunder = thundering;
        wroteRainTime = rainTime;
        wroteThunderTime = thunderTime;
        serverActive = true;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        reset();
    }

    /**
     * Only the tracking flags are cleared; the forced storm, the stored written values and
     * clientActive are left as they are.
     */
    public static void reset() {
        written = false;
        manual = false;
        wasClear = false;
        serverActive = false;
    }

    /** 天気の予定の状態を文字列にする。 */
    public static String describe(ServerLevel level) {
        long time = level.m_46468_();
        Rain current = rainAt(time);
        Rain next = nextRain(time);
        // The thunder note checks only that the next window has a non-empty thunder part.
        return String.format("天気の予定 %s / 今 %s / 次の雨 %s / 手で変えた雨 %s",
                serverActive ? "使う" : "使わない",
                current == null ? "降らない"
                        : "雨" + (current.thundering(time) ? "・雷雨" : "") + "(あと " + (current.to() - time) + " tick)",
                next == null ? "2 日以内なし"
                        : (next.from() - time) + " tick 後" + (next.thunderTo() > next.thunderFrom() ? "(雷雨あり)" : ""),
                manual ? "はい" : "いいえ");
    }
}
