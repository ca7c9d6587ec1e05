/*
 * Decides when each forest feature unlocks by comparing the current chapter (phase) with that
 * feature's unlock chapter in the director data's gate table. The current phase comes from world
 * data. A test override takes precedence, and a game test server opens everything by reporting
 * Integer.MAX_VALUE. Species checks prefer a per-type mob class entry and fall back to the gate of
 * the type's group. Strength values are delegated to PhaseStages.strength, and roll and scaleCount
 * turn chances and strengths into random outcomes. The phase and stage overrides and the omen
 * source list are static, so they apply to every level at once.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirectorTable;
import com.veltera.overgrownvegetation.phase.MobClassTable;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.PhaseStage;
import com.veltera.overgrownvegetation.phase.PhaseStages;
import com.veltera.overgrownvegetation.spawn.DirectorHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;

/**
 * 章のゲート ─ 機能ごとの「いつ解禁するか」をここへ集約する。
 * 解禁章は {@link DesignData}.director のデータが持ち、ハンドラは「今の章 ≥ ゲート章か」と「ロールの抽選」だけを書く。
 */
public final class DirectorGates {

    private DirectorGates() {}

    /** 機能ゲートの種類。 */
    public enum Gate {
        NURSERY("苗床"),
        ROOTED("根付き"),
        EVOLVE("進化"),
        SCOUT("偵察"),
        RECOGNIZE("認識"),
        RAID("送り込み"),
        SPAWNER("苗床のスポナー"),
        WAVE_G2("送り込みの G2"),
        WAVE_G3("送り込みの G3〜"),
        WAVE_MIXED("G2〜G4 の混ざった群れ"),
        LEARN("学ぶ(危ない所へ進化体)"),
        LEARN_WAVE("学ぶ(送り込みの進化体を増やす)"),
        LARGE_RAID("大きな襲撃"),
        WATCHER("監視塔を植える");

        /** 記述用の日本語ラベル。 */
        public final String label;

        Gate(String label) { this.label = label; }
    }

    /** ゲートが開く章 (データのゲート表から引く)。 */
    public static int openAt(DirectorTable.Gates gates, Gate gate) {
        // A switch expression over an enum must be exhaustive to compile, so every new Gate
        // constant needs its own case here.
        return switch (gate) {
            case NURSERY -> gates.nursery;
            case ROOTED -> gates.rooted;
            case EVOLVE -> gates.evolve;
            case SCOUT -> gates.scout;
            case RECOGNIZE -> gates.recognize;
            case RAID -> gates.raid;
            case SPAWNER -> gates.spawner;
            case WAVE_G2 -> gates.waveG2;
            case WAVE_G3 -> gates.waveG3;
            case WAVE_MIXED -> gates.waveMixed;
            case LEARN -> gates.learn;
            case LEARN_WAVE -> gates.learnWave;
            case LARGE_RAID -> gates.largeRaid;
            case WATCHER -> gates.watcher;
        };
    }

    /** ゲートは指定の章で開いているか (= 章が解禁地点に達したか)。 */
    public static boolean open(DirectorTable.Gates gates, Gate gate, int phase) {
        // If a gate opens at phase 3, phase 2 is closed and phase 3 or higher is open; a phase of
        // Integer.MAX_VALUE passes every gate.
        return phase >= openAt(gates, gate);
    }

    /** 現在の章。差し替え中なら差し替え値、ゲームテスト環境では全開。 */
    public static int phase(ServerLevel level) {
        // The static field is read once into a local so the null check and the returned value see
        // the same override; an override also wins over the game test rule.
        Integer overrideValue = phaseOverride;
        if (overrideValue != null) {
            return overrideValue;
        }
        // ゲームテスト環境は全ゲートを開く。
        if (level.m_7654_() instanceof GameTestServer) {
            return Integer.MAX_VALUE;
        }
        return PhaseData.get(level).getPhase();
    }

    /** 差し替え中の章 (null なら実値)。 */
    @Nullable
    private static Integer phaseOverride;

    /** テスト用: 章の差し替え (null で解除)。 */
    public static void setPhaseForTests(@Nullable Integer phase) {
        phaseOverride = phase;
    }

    /** 差し替え中の章 (null なら差し替えなし)。 */
    @Nullable
    public static Integer phaseOverride() {
        return phaseOverride;
    }

    /** ワールドの現在章でゲートが開いているか (森の縛りが無効なら常に閉)。 */
    public static boolean open(ServerLevel level, Gate gate) {
        // The enabled flag is checked first, so a disabled director closes every gate without
        // reading the phase.
        return DesignData.director().enabled && open(DesignData.director().gates, gate, phase(level));
    }

    /** 「大きな襲撃が近い」気配を知らせる源。 */
    public interface LargeRaidOmen {
        boolean active(ServerLevel level);
    }

    /**
     * Registration is append-only and shared by all levels; registering a source twice makes it
     * consulted twice.
     */
    private static final List<LargeRaidOmen> OMEN_SOURCES = new ArrayList<>();

    public static void registerLargeRaidOmen(LargeRaidOmen source) {
        OMEN_SOURCES.add(source);
    }

    /** 大きな襲撃の前触れが出ているか: 森の気分が LARGE_OMEN か、登録済みの源のどれかが気配を示す時。 */
    public static boolean largeRaidOmen(ServerLevel level) {
        // The director's own mood is checked before any registered source, and the first source
        // that reports active ends the loop.
        if (ForestDirector.get(level).mood() == ForestDirector.Mood.LARGE_OMEN) {
            return true;
        }
        for (LargeRaidOmen source : OMEN_SOURCES) {
            if (source.active(level)) return true;
        }
        return false;
    }

    /** 植物系の湧きを止めるか (大きな襲撃の前触れ中、または平和)。 */
    public static boolean plantSpawnsSuppressed(ServerLevel level) {
        return largeRaidOmen(level) || peaceful(level);
    }

    /** 難易度が平和か。 */
    public static boolean peaceful(ServerLevel level) {
        return level.m_46791_() == Difficulty.PEACEFUL;
    }

    /** 差し替え中のステージ (null なら {@link PhaseStages#stage} の実値)。 */
    @Nullable
    private static PhaseStage stageOverride;

    /** テスト用: ステージ固定 (null で解除)。 */
    public static void setStageForTests(@Nullable PhaseStage stage) {
        stageOverride = stage;
    }

    /** 差し替え中のステージ (null なら差し替えなし)。 */
    @Nullable
    public static PhaseStage stageOverride() {
        return stageOverride;
    }

    /** 現在のステージ (差し替え中なら差し替え値)。 */
    public static PhaseStage stage(ServerLevel level) {
        // Like phase, a non-null override replaces the computed stage for every level.
        return stageOverride != null ? stageOverride : PhaseStages.stage(level);
    }

    /** 機能ゲートの強さ ({@link PhaseStages#strength} に章・ステージ・解禁章を渡す)。森の縛りが無効なら 0。 */
    public static double strength(ServerLevel level, Gate gate) {
        if (!DesignData.director().enabled) return 0.0;
        // Strength depends on how far the current phase and stage are past the gate's unlock
        // phase, as computed by PhaseStages.
        return PhaseStages.strength(DesignData.phases(), phase(level), stage(level), openAt(DesignData.director().gates, gate));
    }

    /**
     * 種別の解禁章 (Integer.MAX_VALUE = 解禁しない)。
     * 種別の表に載っていればそれを使い、無ければグループのゲートから引く。
     */
    public static int speciesOpenAt(@Nullable EntityType<?> type) {
        if (type == null) return Integer.MAX_VALUE;
        MobClassTable.Entry entry = DesignData.mobClass().get(type);
        // A table entry overrides the group gate entirely: non-natural entries never unlock, and
        // natural entries are clamped to at least phase 1, so an entry with phase 0 opens at 1.
        if (entry != null) return entry.natural() ? Math.max(1, entry.phase) : Integer.MAX_VALUE;
        // Types without a table entry take the unlock phase of the gate their group maps to.
        return openAt(DesignData.director().gates, DirectorHooks.gateOf(DirectorHooks.groupOf(type)));
    }

    /** その種別の強さ。森の縛りが無効、または解禁しない種別なら 0。 */
    public static double speciesStrength(ServerLevel level, @Nullable EntityType<?> type) {
        if (!DesignData.director().enabled) return 0.0;
        int openAt = speciesOpenAt(type);
        // The Integer.MAX_VALUE sentinel is turned into zero strength here instead of being passed
        // on as an unlock phase.
        if (openAt == Integer.MAX_VALUE) return 0.0;
        return PhaseStages.strength(DesignData.phases(), phase(level), stage(level), openAt);
    }

    /** その種別が現在章で解禁されているか。 */
    public static boolean speciesOpen(ServerLevel level, @Nullable EntityType<?> type) {
        int openAt = speciesOpenAt(type);
        // The explicit sentinel check keeps never-unlocking species closed even under a game test,
        // where the phase is also Integer.MAX_VALUE.
        return DesignData.director().enabled && openAt != Integer.MAX_VALUE && phase(level) >= openAt;
    }

    /** 確率 chance のロール (1 以上なら必ず成功)。 */
    public static boolean roll(double chance, RandomSource r) {
        // A chance of 1.0 or more succeeds through the first operand, so the random source is not
        // drawn from.
        return chance >= 1.0 || r.m_188500_() < chance;
    }

    /** max × 強さ を端数の確率で切り上げた数。 */
    public static int scaleCount(int max, double strength, RandomSource r) {
        // Negative strength is clamped to zero. With max 5 and strength 0.5 the value is 2.5, so
        // the result is 2 plus 1 when the draw falls under 0.5, averaging 2.5.
        double value = max * Math.max(0.0, strength);
        int base = (int) Math.floor(value);
        return base + (r.m_188500_() < value - base ? 1 : 0);
    }

    /** 現在章/差し替え中/開いているゲート/まだのゲート/大きな襲撃の前触れ/強さ一覧の記述。 */
    public static String describe(ServerLevel level) {
        int phase = phase(level);
        DirectorTable.Gates gates = DesignData.director().gates;
        StringBuilder open = new StringBuilder();
        StringBuilder locked = new StringBuilder();
        for (Gate gate : Gate.values()) {
            StringBuilder into = open(gates, gate, phase) ? open : locked;
            // The separator is appended only before the second and later entries in each list.
            if (!into.isEmpty()) into.append("・");
            into.append(gate.label).append(" F").append(openAt(gates, gate));
        }
        // The override marker is shown only for finite phases; the all-open text covers the game
        // test case.
        String phaseText = phase == Integer.MAX_VALUE ? "全部開(テスト)" : "F" + phase + (phaseOverride != null ? "(差し替え中)" : "");
        StringBuilder strengths = new StringBuilder();
        for (Gate gate : Gate.values()) {
            if (!strengths.isEmpty()) strengths.append("・");
            // Locale.ROOT keeps the decimal separator fixed whatever the server's default locale
            // is.
            strengths.append(gate.label).append(String.format(Locale.ROOT, " %.2f", strength(level, gate)));
        }
        return String.format(Locale.ROOT,
                "フェーズ %s・段 %s%s / 開いている: %s / まだ: %s / 大きな襲撃の前触れ %s / 今の強さ(導入でまれ・定着で普通・最盛でいちばん多い。偵察・認識はユーザー指定の日数なので掛けていない): %s",
                phaseText, stage(level).name(), stageOverride != null ? "(差し替え中)" : "",
                open.isEmpty() ? "なし" : open, locked.isEmpty() ? "なし" : locked,
                largeRaidOmen(level) ? "中(偵察・送り込みを止める)" : "なし", strengths);
    }
}
