/*
 * Decides, for each raid opportunity of a base, whether the forest passes it up and keeps saving
 * or sends a raid, and how large that raid is. skipOrStart is the entry point: it tops up the
 * base's purse through creditPurse, then either forces a small raid in the intro stage or asks
 * decide, which weighs skipChance against maxSaveDays and otherwise falls through to tierFor. A
 * skip reschedules the base through BaseMemory. A raid ends saving and goes to start, which hands
 * off to LargeRaids and FrontRaids. Knobs, savingNow, lastScale and lastNote are static state
 * shared by every caller.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.RaidScaleTable;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.ecosystem.Ecosystem;
import com.veltera.overgrownvegetation.front.FrontRaids;
import com.veltera.overgrownvegetation.phase.PhaseStage;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * 襲撃の大きさの決まり方を一か所にまとめたもの。
 *
 * 襲撃の機会が来るたびに
 * <ol>
 *   <li>貯めている日数にまだ余裕があれば、見送って次の機会を待つかを決める({@link #decide})</li>
 *   <li>それ以外なら、段とたまり日数からつり合い表を引いて、その襲撃の
 *       大きさ(小 / 中 / 大)を決める({@link #tierFor})</li>
 * </ol>
 * 値は{@link RaidScaleTable}にあり、{@link Knobs}の倍率で調整できる。
 */
public final class RaidScales {

    private RaidScales() {}

    /** 襲撃の大きさ。つり合い表のキーとそのまま対応する。 */
    public enum RaidScale {
        /**
         * Declaration order matters because ordinal() indexes the three-element Knobs arrays
         * (SMALL=0, MEDIUM=1, LARGE=2), and tierFor compares ordinals to keep the larger scale.
         */
        SMALL("small", "小"), MEDIUM("medium", "中"), LARGE("large", "大");

        public final String key;
        public final String label;

        RaidScale(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Nullable
        public static RaidScale byKey(String key) {
            // Scans the three constants in turn; a key that matches none returns null, which
            // tierFor uses to skip table rows it does not know.
            for (RaidScale s : values()) {
                if (s.key.equals(key)) return s;
            }
            return null;
        }
    }

    // ----------------------------------------------------------------------
    // つり合い表の取り出し
    // ----------------------------------------------------------------------

    /** いま有効なつり合い表 */
    public static RaidScaleTable table() {
        // Fetched from DesignData on each call rather than stored here, so every method below
        // reads whatever table is current.
        return DesignData.director().raidScale;
    }

    /** 日数にまだ余裕があるあいだ、その段で襲撃を見送る確率(0〜1) */
    public static double skipChance(int phase) {
        RaidScaleTable t = table();
        double a = t.skipChance(phase);
        double c = a * Knobs.skipChanceFactor;
        // The value is clamped into 0..1 after scaling. For example, a table value of 0.6 with
        // skipChanceFactor 2 gives 1.2, which becomes 1, so decide always skips while there is
        // still room to save.
        return Math.max(0, Math.min(1, c));
    }

    /** その段で襲撃を見送っていいたまり日数の上限 */
    public static double maxSaveDays(int phase) {
        RaidScaleTable t = table();
        double a = t.maxSaveDays(phase);
        // Only the lower bound is clamped, so a negative factor yields 0. With a cap of 0, decide
        // never skips for non-negative savedDays, because savedDays + 1e-6 is never below 0.
        return Math.max(0, a * Knobs.maxSaveDaysFactor);
    }

    /** 森の上がりのうち、貯めている拠点の財布へ回す取り分 */
    public static double purseShare() {
        RaidScaleTable t = table();
        double a = t.purseShare;
        return Math.max(0, a * Knobs.purseFactor);
    }

    /** 大きさごとのつり合い一式(表になければ null) */
    @Nullable
    public static RaidScaleTable.Tier tier(RaidScale s) {
        return table().tier(s.key);
    }

    /**
     * その大きさでの同時稼働上限。ノブ、表、fallback の順に、正の値が先に見つかったものを使う。
     */
    public static int maxAlive(RaidScale s, int fallback) {
        // A positive knob wins outright, then a positive table value, then fallback. For example,
        // knob 0, table 6 and fallback 4 give 6; a table value of 0 gives 4.
        int k = Knobs.maxAlive[s.ordinal()];
        if (k > 0) return k;
        RaidScaleTable.Tier t = tier(s);
        return t == null || t.maxAlive() <= 0 ? fallback : t.maxAlive();
    }

    /** {@link #maxAlive(RaidScale, int)} の中サイズ固定版。 */
    public static int mediumMaxAlive() {
        // The fallback is the assault section's hoardMaxAlive.
        return maxAlive(RaidScale.MEDIUM, DesignData.director().assault.hoardMaxAlive);
    }

    /** その大きさの合計送出数の上限(ノブが 0 以外ならその値、表になければ fallback) */
    public static int maxTotal(RaidScale s, int fallback) {
        // Unlike maxAlive, this test is != 0 rather than > 0, so any nonzero knob value is
        // returned as it is.
        int k = Knobs.maxTotal[s.ordinal()];
        if (k != 0) return k;
        RaidScaleTable.Tier t = tier(s);
        return t == null || t.maxTotal() <= 0 ? fallback : t.maxTotal();
    }

    /**
     * その大きさでの前ぶれの長さ(日)。襲撃予告がOFFの世界や表にない大きさでは0を返す。
     */
    public static double omenDays(RaidScale s) {
        RaidScaleTable.Tier t = tier(s);
        // The difficulty setting is checked first. With RAID_OMEN off the result is 0, which start
        // treats as no omen, so a large raid begins at once.
        return !WorldDifficultyData.onCurrent(DifficultySetting.RAID_OMEN) || t == null
                ? 0 : t.omenDays();
    }

    // ----------------------------------------------------------------------
    // 襲撃を控えるとき
    // ----------------------------------------------------------------------

    /** いま襲撃を控えるか。森がため込み中か、拠点が長く貯めているとき。 */
    public static boolean holdingOff() {
        // savingNow holds the result of the last refreshSaving call; it stays false until that
        // runs and only changes when it runs again.
        return ForestDirector.hoarding() || savingNow;
    }

    /** 「まとめ襲撃を待っている」と見なす貯め日数 */
    public static double holdOffFromDays() {
        return table().holdOffFromDays;
    }

    /** 前回の{@link #refreshSaving}の結果。 */
    private static volatile boolean savingNow;

    /**
     * 認識済みの拠点のどれかが{@link #holdOffFromDays()}日以上貯めていれば、襲撃を控える状態にする。
     * 大の襲撃中・その前ぶれ中・平和なときは控えない。
     */
    public static void refreshSaving(ServerLevel level, BaseMemory memory,
                                     double day) {
        ForestDirector dir = ForestDirector.get(level);
        // During a large raid, its omen, or peaceful conditions, the flag is cleared outright, so
        // holdingOff then depends on hoarding alone.
        if (dir.mood() == ForestDirector.Mood.LARGE_OMEN
                || dir.mood() == ForestDirector.Mood.LARGE
                || DirectorGates.peaceful(level)) {
            savingNow = false;
            return;
        }
        boolean a = false;
        double days = holdOffFromDays();
        // Only recognised bases that are saving count, and one match is enough. The 1e-9 slack
        // keeps float drift from missing the threshold: with holdOffFromDays 2, a base that began
        // saving on day 3 counts from day 5.
        for (BaseMemory.Base b : memory.bases()) {
            if (b.stage() != BaseMemory.Stage.RECOGNIZED || !b.saving()) continue;
            if (day - b.saveStart() >= days - 1e-9) a = true;
        }
        savingNow = a;
    }

    /** その大きさでの、たまり日数の上限(表になければ fallback) */
    public static double maxDays(RaidScale s, double fallback) {
        RaidScaleTable.Tier t = tier(s);
        // A table value of zero or less is treated like a missing row.
        return t == null || t.maxDays() <= 0 ? fallback : t.maxDays();
    }

    /**
     * 段とたまり日数から襲撃の大きさを決める。条件を満たすもののうち
     * いちばん大きいものを取り、一つもなければ小。
     */
    public static RaidScale tierFor(int phase, double savedDays) {
        RaidScale pick = RaidScale.SMALL;
        // Every row whose minPhase and fromDays are met is a candidate, and the highest ordinal
        // wins, so row order does not matter. Example: with rows medium (minPhase 2, fromDays 1)
        // and large (minPhase 3, fromDays 4), phase 3 with 2 saved days gives MEDIUM, 4 days gives
        // LARGE, and phase 1 gives SMALL.
        for (RaidScaleTable.Tier t : table().tiers) {
            RaidScale s = RaidScale.byKey(t.name());
            if (s == null) continue;
            if (phase < t.minPhase()) continue;
            // The 1e-6 slack lets 0.9999999 saved days meet a fromDays of 1.
            if (savedDays + 1e-6 < t.fromDays()) continue;
            if (s.ordinal() > pick.ordinal()) pick = s; // 範囲が重なっても、高いほう
        }
        return pick;
    }

    /** 見送るか、どの大きさで襲撃するか。見送るときは scale が null。 */
    public record Decision(boolean skip, @Nullable RaidScale scale) {}

    /**
     * この機会をどうするかを決める。
     *
     * @param roll 0-1の乱数(見送りの判定だけで使う)。
     */
    public static Decision decide(int phase, double savedDays, double roll) {
        // A skip needs both conditions: still under the save cap and a roll below the skip chance.
        // With maxSaveDays 3 and skipChance 0.4, savedDays 1 and roll 0.3 skip; roll 0.5, or
        // savedDays 3, gives a raid sized by tierFor.
        if (savedDays + 1e-6 < maxSaveDays(phase) && roll < skipChance(phase)) {
            return new Decision(true, null);
        }
        return new Decision(false, tierFor(phase, savedDays));
    }

    /** 次の機会の日。通常の間隔か、貯めの上限に達する日の早いほう。 */
    public static double nextOpportunity(double now, double interval,
                                         double saveStart, double cap) {
        // The save cap counts from saveStart, not from now, so a long-saving base gets its chance
        // early. Example: now 5, interval 2, saveStart 4 and cap 2.5 give min(7, 6.5) = 6.5.
        return Math.min(now + interval, saveStart + cap);
    }

    /** 財布へ入れる額。森の上がりの取り分を、認識済みの拠点数で割る。 */
    public static double credit(double incomePerDay, double purseScale,
                                double share, double days, int baseCount) {
        // Days below zero count as zero, a baseCount below one counts as one, and the result is
        // never negative. Example: income 10, scale 1, share 0.5, 2 days and 4 bases give 10 × 1 ×
        // 0.5 × 2 / 4 = 2.5.
        return Math.max(0, incomePerDay * purseScale * share * Math.max(0, days)
                / Math.max(1, baseCount));
    }

    /**
     * 拠点の襲撃の機会を処理する。
     *
     * @return 見送った、または出せる部隊が無く試し直すときは true
     */
    public static boolean skipOrStart(ServerLevel level, BaseMemory memory,
                                      BaseMemory.Base base, double day,
                                      double roll, RandomSource rand) {
        int phase = DirectorGates.phase(level);
        // The purse is credited before savedDays is read and before either branch, so every logged
        // purse already includes saving up to day.
        creditPurse(level, memory, base, day);
        double savedDays = base.saving() ? Math.max(0, day - base.saveStart()) : 0;
        // 導入段で貯めていない拠点は、必ず小規模で襲撃する
        boolean prestart = DirectorGates.stage(level) == PhaseStage.INTRO
                && !base.saving();
        Decision decision = prestart
                ? new Decision(false, RaidScale.SMALL)
                : decide(phase, savedDays, roll);
        // EconomySoak sees every decision, including forced intro raids.
        EconomySoak.decision(decision.skip(), decision.scale(), prestart, savedDays);
        ForestDirector dir = ForestDirector.get(level);
        if (decision.skip()) {
            // A base that was not saving starts its saving at day.
            double from = base.saving() ? base.saveStart() : day;
            // The drawn interval is scaled by intervalFactor, floored at 0.05, and the result is
            // capped by the day saving reaches maxSaveDays counted from from.
            memory.skipWave(base, day, from, nextOpportunity(day, memory
                    .nextInterval(rand) * Math.max(0.05, Knobs.intervalFactor),
                    from, maxSaveDays(phase)));
            lastNote = String.format(java.util.Locale.ROOT,
                    "拠点 #%d: 見送った(貯め %.2f 日・財布 %.1f・次の機会まで %.2f 日)",
                    base.id(), Math.max(0, day - from), base.purse(),
                    base.nextWaveDay() - day);
            dir.note(lastNote);
            return true;
        }
        // held is NaN when the base was not saving. It is taken before endSaving so that the retry
        // path can pass the old saveStart back to restoreSaving.
        double held = base.saving() ? base.saveStart() : Double.NaN;
        memory.endSaving(base);
        lastNote = String.format(java.util.Locale.ROOT,
                "拠点 #%d: %s規模の襲撃(貯め %.2f 日・財布 %.1f)",
                base.id(), decision.scale().label, savedDays, base.purse());
        dir.note(lastNote);
        lastScale = decision.scale();
        int opened = start(level, base, day, decision.scale(), rand);
        // A retry happens only when nothing was sent for a small or medium raid and
        // FrontRaids.retryEmpty agrees. A result of -1 (front raids off) takes neither branch, and
        // the method returns false.
        if (opened == 0 && decision.scale() != RaidScale.LARGE
                && FrontRaids.retryEmpty(memory, base, day, opened)) {
            // 出せる部隊が無かったので、貯めを元に戻して試し直す
            memory.restoreSaving(base, held);
            lastNote = String.format(java.util.Locale.ROOT,
                    "拠点 #%d: 樹域から出せる部隊が無く、%.2f 日後に試し直す",
                    base.id(), base.nextWaveDay() - day);
            dir.note(lastNote);
            return true;
        }
        // A send that opened raids still reports its positive count to retryEmpty.
        if (opened > 0) FrontRaids.retryEmpty(memory, base, day, opened);
        return false;
    }

    /** 貯めている拠点の財布に、最後に入れた日から now(貯めの上限まで)のぶんを入れる。 */
    static void creditPurse(ServerLevel level, BaseMemory memory, BaseMemory.Base base, double day) {
        // Bases that are not saving get nothing. The recognised count splits the forest's share
        // evenly among recognised bases.
        if (!base.saving()) return;
        int recognized = 0;
        for (BaseMemory.Base b : memory.bases())
            if (b.stage() == BaseMemory.Stage.RECOGNIZED) recognized++;
        // Crediting stops at saveStart plus maxSaveDays for the current phase and is measured from
        // purseCreditedAt. A span of zero or less credits nothing, because credit clamps days to
        // 0.
        double cap1 = Math.min(day, base.saveStart() + maxSaveDays(DirectorGates.phase(level)));
        memory.addPurse(base, credit(ForestDirector.incomePerDay(level),
                Ecosystem.incomeFactor(level)
                        * WorldDifficultyData.forestIncome(level.m_7654_()),
                purseShare(), cap1 - base.purseCreditedAt(),
                recognized), day);
    }

    /**
     * 襲撃を打ち出す。大の襲撃は前ぶれがあれば前ぶれから始める。
     *
     * @return 実際に出した襲撃の数。-1 なら前線の襲撃が無効。
     */
    public static int start(ServerLevel level, BaseMemory.Base base,
                            double day, RaidScale scale, RandomSource rand) {
        // The -1 return comes before any large-raid setup, so with front raids off neither an omen
        // nor a raid is started.
        if (!FrontRaids.active(level)) return -1;
        if (scale == RaidScale.LARGE) {
            double o = omenDays(RaidScale.LARGE);
            // A positive omen length starts the large raid with its omen; otherwise it begins at
            // once. In both cases FrontRaids.send still runs for this scale.
            if (o > 0) LargeRaids.startScaledOmen(level, base, day, o);
            else LargeRaids.beginScaled(level, base, day);
        }
        return FrontRaids.send(level, base, day, scale);
    }

    /** 調整ノブ: つり合い表の各数字に掛ける倍率や上限の上書き(既定は動かさない値)。 */
    public static final class Knobs {
        private Knobs() {}
        /**
         * The scalar knobs are volatile, so writes from another thread are seen by later reads
         * here. The arrays are final, but their elements can be changed.
         */
        public static volatile boolean raidsEnabled = true;
        public static volatile double intervalFactor = 1.0;
        public static volatile double skipChanceFactor = 1.0;
        public static volatile double purseFactor = 1.0;
        public static volatile double maxSaveDaysFactor = 1.0;
        /** 小中大の順の数の倍率。 */
        public static final double[] countFactor = {1, 1, 1};
        /** 0=表の値を使う、1以上=その値の同時稼働上限。小中大の順。 */
        public static final int[] maxAlive = {0, 0, 0};
        /** 0=表の値を使う、それ以外=その値の合計送出上限。小中大の順。 */
        public static final int[] maxTotal = {0, 0, 0};
        /** すべて既定値に戻す。 */
        public static void reset() {
            // Only the elements are refilled, so any holder of these arrays keeps the same objects
            // in SMALL, MEDIUM, LARGE order.
            java.util.Arrays.fill(countFactor, 1.0);
            java.util.Arrays.fill(maxAlive, 0);
            java.util.Arrays.fill(maxTotal, 0);
            maxSaveDaysFactor = 1;
            purseFactor = 1;
            skipChanceFactor = 1;
            intervalFactor = 1;
            raidsEnabled = true;
        }
    }

    /** 最後に決まった襲撃の大きさ。 */
    @Nullable
    public static RaidScale lastScale;

    /** 最後の判定の記録の行。 */
    @Nullable
    public static String lastNote;
}
