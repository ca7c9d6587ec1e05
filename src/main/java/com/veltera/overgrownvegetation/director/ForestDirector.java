/*
 * Keeps the forest side's single saved ledger: a spending budget that grows with clock time up to
 * a cap, plus a mood, large-raid timers, per-route decision counts and a short log. available,
 * tryPay, refund and setBudget each call accrue first. accrue turns the time since budgetAt into
 * net income (rent times ecosystem and difficulty factors, minus upkeep), limits the budget to cap
 * plus carry, and sends the excess to StorageOverflow. Spending can draw first from a base purse
 * opened with openPurse, and buySpawnPriced uses these payments to buy nursery mobs. Static caches
 * for the cap and per-second income are keyed on game time, and load and save round-trip the
 * fields with a unit-scale marker.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirectorTable;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.ecosystem.Ecosystem;
import com.veltera.overgrownvegetation.front.FrontTrees;
import com.veltera.overgrownvegetation.organ.OrganWorld;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * 「森の側」の台帳。予算・機嫌・大きな襲撃の状態・各ルートの決定回数と直近の記録を保存する。
 */
public final class ForestDirector extends OvSavedData implements ForestBudget {

    private static final String ID = "overgrown_vegetation_forest_director";
    /**
     * New worlds start from the private constructor and saved ones go through load; the lambda
     * ignores its second argument.
     */
    public static final Factory<ForestDirector> FACTORY =
            new Factory<>(ForestDirector::new, (tag, ctx) -> load(tag), null);

    /**
     * The decided array is sized by values().length and indexed by ordinal, so saved counts follow
     * declaration order.
     */
    public enum Route {
        NONE("まだ何もしない"),
        EVOLVE("進化"),
        ROOTED("根付き"),
        NURSERY("苗床");

        public final String label;

        Route(String label) {
            this.label = label;
        }

        /**
         * A name that matches no constant, including null, falls back to NONE instead of throwing.
         */
        public static Route byName(String name) {
            for (Route route : values()) {
                if (route.name().equals(name)) {
                    return route;
                }
            }
            return NONE;
        }
    }

    /** 強度で割った請求額(強度は 0.1〜1.0 に丸める)。 */
    public static double stagePrice(double cost, double strength) {
        // A weaker strength raises the price: cost 10 at strength 0.5 costs 20, at 0.05 the 0.1
        // floor applies and it costs 100, and above 1.0 it costs just 10.
        return cost / Math.max(0.1, Math.min(1.0, strength));
    }

    /**
     * Every write keeps this at zero or above; setBudget can set any non-negative value regardless
     * of cap.
     */
    private double budget;

    /** 予算が最後に積み上がった時点({@link PhaseData#clock} 基準・-1 は未開始)。 */
    private long budgetAt = -1L;

    /**
     * One count per Route, indexed by ordinal.
     */
    private final long[] decided = new long[Route.values().length];
    /**
     * Newest entry first, at most 8 entries.
     */
    private final ArrayDeque<String> recent = new ArrayDeque<>();

    private ForestDirector() {
    }

    /** オーバーワールドの保存領域に一つだけ持つ。どの次元からも同じ台帳が読める。 */
    public static ForestDirector get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public static ForestDirector get(ServerLevel level) {
        return get(level.m_7654_());
    }

    public static double incomePerDay(ServerLevel level) {
        // accrue only reaches this while the director is enabled, so this check matters to
        // describe and other outside callers.
        if (!DesignData.director().enabled) {
            return 0.0;
        }
        return ForestEconomy.incomePerDay(level);
    }

    /** 段ごとの地代の基本額(段の番号を表の範囲に丸めて引く)。 */
    public static double incomeBase(ServerLevel level) {
        double[] base = DesignData.director().incomeBase;
        // With a three-entry table, phase 5 reads base[2] and a negative phase reads base[0].
        return base[Math.max(0, Math.min(base.length - 1, DirectorGates.phase(level)))];
    }

    /** 過繁茂の台帳の大きさと段の正規面積の比。正規面積が 0 以下なら 1 を返す。 */
    public static double areaRatio(ServerLevel level) {
        int normalArea = DesignData.phases().normalArea(DirectorGates.phase(level));
        if (normalArea <= 0) {
            return 1.0;
        }
        // A ledger of 150 chunks against a normal area of 100 gives 1.5.
        return (double) PhaseData.get(level).overgrownLedgerSize() / normalArea;
    }

    /**
     * 天井の計算に使う林冠の数のキャッシュ。同じ tick・同じレベルの間だけ使い回す
     * (GameTest では毎回数え直す)。
     */
    private static long capNodesAt = Long.MIN_VALUE;
    /**
     * Identity hash of the level the cached count belongs to, so another level on the same tick
     * recounts.
     */
    private static int capNodesLevel;
    /**
     * Living front trees plus sac hive equivalents, the node count fed into the cap table.
     */
    private static double capNodes;

    /** 予算の天井。貯める機嫌と、倍化前の大きな襲撃の機嫌ではそれぞれの係数を掛ける。 */
    public static double cap(ServerLevel level) {
        // Two calls for one level in one tick count trees once; a call for another level recounts,
        // and so does the first level on its next call.
        long at = level.m_46467_();
        if (level.m_7654_() instanceof GameTestServer || at != capNodesAt
                || capNodesLevel != System.identityHashCode(level)) {
            capNodes = FrontTrees.livingTreeCount(level) + OrganWorld.sacHiveEquivalent(level);
            capNodesAt = at;
            capNodesLevel = System.identityHashCode(level);
        }
        // The node-based cap is scaled by the world difficulty's forest cap factor before any mood
        // factor applies.
        double base = DesignData.director().cap(capNodes) * WorldDifficultyData.forestCap(level.m_7654_());
        var mood = get(level).mood;
        if (mood == Mood.HOARD) {
            return base * DesignData.director().hoard.capFactor;
        }
        // During an omen or a large raid the large-raid factor applies only until LargeRaids
        // reports the raid as scaled; after that the plain base is returned.
        if ((mood == Mood.LARGE_OMEN || mood == Mood.LARGE) && !LargeRaids.scaled(get(level))) {
            return base * DesignData.director().largeRaid.capFactor;
        }
        return base;
    }

    /**
     * Saved by name; an unknown name loads as NORMAL.
     */
    public enum Mood {
        NORMAL("ふだん"),
        HOARD("貯める"),
        LARGE_OMEN("大きな襲撃の前触れ"),
        LARGE("大きな襲撃");

        public final String label;

        Mood(String label) {
            this.label = label;
        }

        static Mood byName(String name) {
            for (var mood : values()) {
                if (mood.name().equals(name)) {
                    return mood;
                }
            }
            return NORMAL;
        }
    }

    private Mood mood = Mood.NORMAL;
    /**
     * Start and end times as passed to setMood.
     */
    private double moodSince;
    private double moodUntil;

    public Mood mood() {
        return mood;
    }

    public double moodSince() {
        return moodSince;
    }

    public double moodUntil() {
        return moodUntil;
    }

    private double hoardCooldownUntil;

    public double hoardCooldownUntil() {
        return hoardCooldownUntil;
    }

    /**
     * Process-wide mirror of mood == HOARD that buySpawnPriced reads; load sets mood directly
     * without touching it, and syncFlag brings it back in line.
     */
    private static volatile boolean hoarding;

    /** いま HOARD の機嫌か(機嫌を設定した時に立てるキャッシュ)。 */
    public static boolean hoarding() {
        return hoarding;
    }

    /** NORMAL へ戻る時は繰り越しの計上を予約する({@link #carryPending})。 */
    void setMood(Mood mood, double now, double until) {
        // Only a change from a non-NORMAL mood into NORMAL sets carryPending, so setting NORMAL
        // again does not book carry a second time.
        if (mood == Mood.NORMAL && this.mood != Mood.NORMAL) {
            carryPending = true;
        }
        this.mood = mood;
        moodSince = now;
        moodUntil = until;
        hoarding = mood == Mood.HOARD;
        m_77762_();
    }

    void setHoardCooldownUntil(double until) {
        this.hoardCooldownUntil = until;
        m_77762_();
    }

    /**
     * -1 means no target; load also gives -1 when the key is absent.
     */
    private int largeRaidTarget = -1;
    private double largeRaidCooldownUntil;
    /** 倍化が効いた時刻(NaN は未適用)。 */
    private double largeRaidScaledSince = Double.NaN;

    public double largeRaidScaledSince() {
        return largeRaidScaledSince;
    }

    void setLargeRaidScaledSince(double since) {
        this.largeRaidScaledSince = since;
        m_77762_();
    }

    public int largeRaidTarget() {
        return largeRaidTarget;
    }

    public double largeRaidCooldownUntil() {
        return largeRaidCooldownUntil;
    }

    void setLargeRaidTarget(int target) {
        this.largeRaidTarget = target;
        m_77762_();
    }

    void setLargeRaidCooldownUntil(double until) {
        this.largeRaidCooldownUntil = until;
        m_77762_();
    }

    /** {@link #hoarding} のキャッシュを現在の機嫌に合わせ直す。 */
    void syncFlag() {
        hoarding = mood == Mood.HOARD;
    }

    /** 繰り越しが 1 日あたり天井のこの割合ずつ減っていく。 */
    public static final double CARRY_DECAY_PER_DAY = 0.25;

    /**
     * Headroom above cap that accrue allows; with cap 200 it loses 50 per elapsed day and never
     * exceeds budget minus cap.
     */
    private double carry;

    /** NORMAL へ戻った後の最初の加算で、天井を超えた分を繰り越しとして計上する印。 */
    private boolean carryPending;

    /** 天井を超えて持てる繰り越しの残り。 */
    public double carry() {
        return carry;
    }

    private void accrue(ServerLevel level) {
        // The clock comes from the overworld's PhaseData, so every dimension accrues against the
        // same time base.
        PhaseData phaseData = PhaseData.get(level.m_7654_().m_129783_());
        long now = phaseData.clock(level.m_7654_());
        // The first call only stamps budgetAt, so no income accrues for time before the ledger
        // started.
        if (budgetAt < 0L) {
            budgetAt = now;
            m_77762_();
            return;
        }
        // Calls within the same clock value return early, so several spends in one tick do not
        // rerun the cap and overflow math.
        if (now == budgetAt) {
            return;
        }
        // While disabled the budget is frozen but budgetAt still advances, so re-enabling does not
        // pay out the disabled period.
        if (DesignData.director().enabled) {
            double cap = cap(level);
            if (carryPending) {
                // On the first accrual after returning to NORMAL, the amount above cap becomes
                // carry: budget 350 over cap 200 gives carry 150.
                carry = Math.max(0.0, budget - cap);
                carryPending = false;
            }
            double days = Math.max(0L, now - budgetAt) / 24000.0;
            double decay = cap * CARRY_DECAY_PER_DAY * days;
            // Carry is clipped to the current excess before decaying: carry 150, budget 300, cap
            // 200 and half a day give min(150, 100) minus 25, which is 75.
            carry = Math.max(0.0, Math.min(carry, budget - cap) - decay);
            double factor = Ecosystem.incomeFactor(level) * WorldDifficultyData.forestIncome(level.m_7654_());
            // 地代から維持費を差し引いた 1 日あたりの純額。
            double income = incomePerDay(level) * factor - ForestUpkeep.perDay(level);
            // The ceiling lets the budget stay above cap by the remaining carry; a negative net
            // income drains the budget toward zero through accrued.
            double ceiling = cap + carry;
            // 上限を超えて積めなかった分は StorageOverflow へ回す。
            var overflow = Math.max(0.0, budget + income * days - Math.max(ceiling, budget));
            if (overflow > 0.0) {
                StorageOverflow.add(overflow);
            }
            // Overflow decays for the elapsed days on every accrual, whether or not anything was
            // added this time.
            StorageOverflow.decay(days);
            budget = accrued(budget, now - budgetAt, income, ceiling);
        }
        budgetAt = now;
        m_77762_();
    }

    /** {@code budget + perDay × ticks / 24000} を 0 と {@code cap} の間に丸める。 */
    public static double accrued(double budget, long elapsedTicks, double perDay, double cap) {
        // Budget 50, 12000 ticks, perDay 40 and cap 60 give 50 + 20 = 70, clipped to 60; negative
        // elapsed ticks count as zero.
        return Math.max(0.0, Math.min(cap, budget + perDay * Math.max(0L, elapsedTicks) / 24000.0));
    }

    /** 秒あたりの収入。同じゲーム時刻・同じ上書き値の間はキャッシュを返す。 */
    public static double incomePerSecond(ServerLevel level) {
        if (!DesignData.director().enabled) {
            return 0.0;
        }
        long at = level.m_46467_();
        Double override = ForestEconomy.incomeOverride();
        // Objects.equals lets a null override match a null key, so the no-override case is cached
        // too.
        if (at == incomeAt && Objects.equals(override, incomeOverrideAt)) {
            return incomeCached;
        }
        // The daily amount times ecosystem and difficulty factors is divided by 1200, so 2400 a
        // day gives 2; unlike accrue, no upkeep is subtracted.
        incomeCached = incomePerDay(level) * Ecosystem.incomeFactor(level)
                * WorldDifficultyData.forestIncome(level.m_7654_()) / 1200.0;
        incomeAt = at;
        incomeOverrideAt = override;
        return incomeCached;
    }

    private static long incomeAt = Long.MIN_VALUE;
    private static double incomeCached;
    /** 収入の上書きはゲーム時刻を動かさないので、キャッシュの鍵にも入れる。 */
    @Nullable
    private static Double incomeOverrideAt;
    /** {@link #tryPayUnit} が {@link #canField} で断った回数。 */
    public static long fieldRefused;
    /**
     * Innermost open PurseScope, or null when none is open; it is static, so it applies to every
     * call until closed.
     */
    @Nullable
    private static PurseScope purse;

    /** 維持費に回せる秒額(秒あたり収入 × 維持費の割合)。 */
    public static double upkeepLimitPerSecond(ServerLevel level) {
        // Income of 2 per second with upkeepIncomeShare 0.5 lets upkeep reach 1 per second.
        return incomePerSecond(level) * ForestEconomy.table().upkeepIncomeShare;
    }

    /** 今の維持費にこのユニットの維持費を足しても秒額の上限に収まるか。 */
    public static boolean canField(ServerLevel level, double fieldedPrice, boolean inForest) {
        // A disabled director or a free unit is never refused.
        if (!DesignData.director().enabled || fieldedPrice <= 0.0) {
            return true;
        }
        // The small epsilon lets a unit that exactly fills the limit pass despite rounding.
        return ForestUpkeep.perSecond(level) + ForestUpkeep.unitPerSecond(fieldedPrice, inForest)
                <= upkeepLimitPerSecond(level) + 1.0e-9;
    }

    /** {@link #canField} と {@link #tryPay} の両方が通った時だけ払い、維持費に計上する。 */
    public boolean tryPayUnit(ServerLevel level, double price, double fieldedPrice, boolean inForest) {
        // Upkeep is checked before paying, so a refused unit costs nothing; a unit that tryPay
        // turns down is not counted in fieldRefused.
        if (!canField(level, fieldedPrice, inForest)) {
            fieldRefused++;
            return false;
        }
        if (!tryPay(level, price)) {
            return false;
        }
        // Upkeep is noted only after the payment went through.
        ForestUpkeep.noteFielded(fieldedPrice, inForest);
        return true;
    }

    /**
     * 開いている間、{@link #available} / {@link #tryPay} が土台の財布も支払い元に含め、
     * 額にコスト係数を掛ける。入れ子にでき、閉じると一つ前の状態に戻る。
     */
    public static final class PurseScope implements AutoCloseable {
        /**
         * Read by available and tryPay while this scope is the innermost one.
         */
        final BaseMemory memory;
        final BaseMemory.Base base;
        final double costFactor;
        @Nullable
        private final PurseScope prev;

        private PurseScope(BaseMemory memory, BaseMemory.Base base, double costFactor, @Nullable PurseScope prev) {
            this.memory = memory;
            this.base = base;
            // Floored at 0.01 so that available never divides by zero.
            this.costFactor = Math.max(0.01, costFactor);
            this.prev = prev;
        }

        @Override
        public void close() {
            // Restores the scope that was innermost when this one opened; closing in reverse
            // opening order, as try-with-resources does, keeps the chain intact.
            ForestDirector.purse = prev;
        }
    }

    /**
     * Pushes a new innermost scope linked to the one currently open.
     */
    public static PurseScope openPurse(BaseMemory memory, BaseMemory.Base base, double costFactor) {
        purse = new PurseScope(memory, base, costFactor, purse);
        return purse;
    }

    @Override
    public double available(ServerLevel level) {
        accrue(level);
        PurseScope p = purse;
        if (p != null) {
            // Budget and base purse are pooled and divided by the cost factor: budget 80, purse 20
            // and factor 2 report 50, the same scale tryPay multiplies back.
            return (budget + p.base.purse()) / p.costFactor;
        }
        return budget;
    }

    @Override
    public boolean tryPay(ServerLevel level, double cost) {
        accrue(level);
        PurseScope p = purse;
        if (p != null) {
            // Cost 50 at factor 2 needs 100 across budget and base purse together.
            double scaled = cost * p.costFactor;
            if (scaled > budget + p.base.purse() + 1e-9) {
                return false;
            }
            // 土台の財布から先に払い、足りない分を森の予算から払う。
            double fromTent = p.memory.spendPurse(p.base, scaled);
            double fromDirector = scaled - fromTent;
            // spendPurse returns how much it covered; the rest comes out of the budget, floored at
            // zero.
            budget = Math.max(0.0, budget - fromDirector);
            m_77762_();
            // EconomySoak sees the whole scaled amount, including the part the base purse paid.
            EconomySoak.spent(scaled);
            return true;
        }
        // The epsilon lets a cost equal to the budget pass despite rounding.
        if (cost > budget + 1e-9) {
            return false;
        }
        budget = Math.max(0.0, budget - cost);
        m_77762_();
        EconomySoak.spent(cost);
        return true;
    }

    @Override
    public void refund(ServerLevel level, double amount) {
        accrue(level);
        // 天井までしか戻さない(既に天井を超えていれば今の残高のまま)。戻せなかった分は StorageOverflow へ。
        double ceil = cap(level);
        double before = budget;
        // Cap 200, budget 150 and refund 80 give min(200, 230) = 200 with 30 overflow; budget 250
        // with refund 10 stays 250 and overflows 10; a negative amount counts as zero.
        budget = Math.min(Math.max(budget, ceil), budget + Math.max(0.0, amount));
        double over = before + Math.max(0.0, amount) - budget;
        if (over > 1e-9) {
            StorageOverflow.add(over);
        }
        m_77762_();
    }

    /**
     * Accrues first so income up to now is applied before the value replaces it; a negative value
     * becomes zero.
     */
    public void setBudget(ServerLevel level, double value) {
        accrue(level);
        budget = Math.max(0.0, value);
        m_77762_();
    }

    /** {@code (x,z)} から evolveBaseBlocks 以内で最も近い認識済みの土台。無ければ {@code null}。 */
    @Nullable
    public static BaseMemory.Base nearestRecognized(ServerLevel level, double x, double z) {
        double reach = DesignData.director().base.evolveBaseBlocks;
        BaseMemory.Base best = null;
        // Starting at reach squared means only bases within reach can win; on equal distances the
        // later base wins because of <=.
        double bestDist = reach * reach;
        for (var base : BaseMemory.get(level.m_7654_()).bases()) {
            if (base.stage() != BaseMemory.Stage.RECOGNIZED) {
                continue;
            }
            double dx = base.centerX() - x;
            double dz = base.centerZ() - z;
            double d = dx * dx + dz * dz;
            if (d <= bestDist) {
                bestDist = d;
                best = base;
            }
        }
        return best;
    }

    /**
     * Registered candidate types; nurserySpawns returns this list itself, not a copy.
     */
    private static final List<Supplier<? extends EntityType<? extends Mob>>> NURSERY_SPAWNS = new ArrayList<>();
    /**
     * Reset to 0 at the start of each buySpawnPriced call, so a failed attempt there reads 0.
     */
    private double lastBoughtPrice;
    private long spawnsBought;

    public static void registerNurserySpawn(Supplier<? extends EntityType<? extends Mob>> type) {
        NURSERY_SPAWNS.add(type);
    }

    public static List<Supplier<? extends EntityType<? extends Mob>>> nurserySpawns() {
        return NURSERY_SPAWNS;
    }

    /**
     * May skip positions far from recognized bases, then buys at the unscaled price.
     */
    @Nullable
    public EntityType<? extends Mob> buySpawn(ServerLevel level, RandomSource random,
            List<Supplier<? extends EntityType<? extends Mob>>> candidates, Vec3 pos) {
        if (candidates.isEmpty()) {
            return null;
        }
        if (skipFarNursery(level, pos, random)) {
            return null;
        }
        return buySpawn(level, random, candidates);
    }

    /**
     * Same as the overload above, with priceScale multiplying each spawn cost.
     */
    @Nullable
    public EntityType<? extends Mob> buySpawn(ServerLevel level, RandomSource random,
            List<Supplier<? extends EntityType<? extends Mob>>> candidates, Vec3 pos, double priceScale) {
        if (candidates.isEmpty()) {
            return null;
        }
        if (skipFarNursery(level, pos, random)) {
            return null;
        }
        return buySpawnPriced(level, random, candidates, priceScale);
    }

    public double lastBoughtPrice() {
        return lastBoughtPrice;
    }

    /** 認識済みの土台があるのに近くに無い場所では、farNurserySkip の確率で苗床の湧きを見送る。 */
    public static boolean skipFarNursery(ServerLevel level, Vec3 pos, RandomSource random) {
        // With no recognized base anywhere nothing is skipped; otherwise a position outside
        // evolveBaseBlocks of all of them skips when the roll falls under farNurserySkip, so 0.3
        // skips about three rolls in ten.
        boolean hasAny = false;
        for (var base : BaseMemory.get(level.m_7654_()).bases()) {
            if (base.stage() == BaseMemory.Stage.RECOGNIZED) {
                hasAny = true;
            }
        }
        if (hasAny && nearestRecognized(level, pos.f_82479_, pos.f_82481_) == null) {
            return random.m_188500_() < DesignData.director().base.farNurserySkip;
        }
        return false;
    }

    @Nullable
    public EntityType<? extends Mob> buySpawn(ServerLevel level, RandomSource random,
            List<Supplier<? extends EntityType<? extends Mob>>> candidates) {
        return buySpawnPriced(level, random, candidates, 1.0);
    }

    /** 払える候補から一つ選んで買う。買えなければ {@code null}。 */
    @Nullable
    private EntityType<? extends Mob> buySpawnPriced(ServerLevel level, RandomSource random,
            List<Supplier<? extends EntityType<? extends Mob>>> candidates, double priceScale) {
        lastBoughtPrice = 0;
        if (candidates.isEmpty() || !DesignData.director().enabled) {
            return null;
        }
        // Buying needs the SPAWNER gate open, plant spawns not suppressed and no hoarding;
        // otherwise nothing is bought or spent.
        if (DirectorGates.open(level, DirectorGates.Gate.SPAWNER)
                && !DirectorGates.plantSpawnsSuppressed(level) && !hoarding()) {
            // Gate strength serves both as the roll probability and as the stagePrice strength, so
            // a weak gate rolls less often and charges more.
            double probability = DirectorGates.strength(level, DirectorGates.Gate.SPAWNER);
            if (!DirectorGates.roll(probability, random)) {
                return null;
            }
            List<Supplier<? extends EntityType<? extends Mob>>> affordable = new ArrayList<>();
            // available accrues first and includes any open purse and its cost factor, matching
            // the scale tryPay charges.
            double available = available(level);
            for (var supplier : candidates) {
                EntityType<? extends Mob> type = supplier.get();
                // At strength 0.5 a type costing 30 is priced 60, so it is affordable only if
                // available is at least 60.
                if (groupGateOpen(level, type)
                        && stagePrice(spawnCost(type) * priceScale, probability) <= available + 1.0e-9) {
                    affordable.add(supplier);
                }
            }
            if (affordable.isEmpty()) {
                return null;
            }
            // Picks uniformly among affordable types; the chosen supplier's get runs again here.
            EntityType<? extends Mob> chosen = affordable.get(random.m_188503_(affordable.size())).get();
            double price = stagePrice(spawnCost(chosen) * priceScale, probability);
            // Upkeep is booked on the unscaled cost and not on the strength-divided price, always
            // as an in-forest unit.
            if (!tryPayUnit(level, price, spawnCost(chosen) * priceScale, true)) {
                return null;
            }
            // Set only after payment, so a refused unit leaves it at 0.
            lastBoughtPrice = price;
            spawnsBought++;
            m_77762_();
            return chosen;
        }
        return null;
    }

    static boolean groupGateOpen(ServerLevel level, EntityType<?> type) {
        return DirectorGates.speciesOpen(level, type);
    }

    /** 種の湧きの値段。群れが分からない種は群れ 2 として扱う。 */
    public static double spawnCost(EntityType<?> type) {
        var group = MobGroup.of(type);
        // A type with an unknown group uses the group-2 spawn cost, which mobClass then prices for
        // the type before the economy price factor applies.
        return DesignData.mobClass().price(type, DesignData.director().spawnCost(group == null ? 2 : group.number()))
                * ForestEconomy.priceFactor();
    }

    public long spawnsBought() {
        return spawnsBought;
    }

    /** 決定を数え、直近の記録(最大 8 件)に加える。 */
    public void record(Route route, String entry) {
        // The log keeps the newest first and drops the oldest once it holds more than 8.
        decided[route.ordinal()]++;
        recent.addFirst(entry);
        while (recent.size() > 8) {
            recent.removeLast();
        }
        m_77762_();
    }

    /** 直近の記録だけに加える(決定回数は数えず、保存の印も立てない)。 */
    public void note(String entry) {
        recent.addFirst(entry);
        while (recent.size() > 8) {
            recent.removeLast();
        }
    }

    public long decidedCount(Route route) {
        return decided[route.ordinal()];
    }

    public List<String> describe(ServerLevel level) {
        PhaseData phaseData = PhaseData.get(level);
        var lines = new ArrayList<String>();
        lines.add(DirectorGates.describe(level));
        // Calling available here also accrues the budget.
        lines.add(String.format(Locale.ROOT, "森の予算 %.1f / 上限 %.1f(ハイヴノード %d)・1 日に +%.1f(過繁茂のチャンク %d)× 森の健康の倍率 %.2f",
                available(level), cap(level), phaseData.hiveNodeSnapshot().length, incomePerDay(level),
                phaseData.overgrownLedgerSize(), Ecosystem.incomeFactor(level)));
        lines.add(ForestEconomy.describe(level));
        DirectorTable director = DesignData.director();
        lines.add(String.format(Locale.ROOT, "進化の値段 %.0f / これまでに進化させた %d",
                director.costEvolve, decided[Route.EVOLVE.ordinal()]));
        // Recent entries follow, newest first.
        lines.addAll(recent);
        return lines;
    }

    private static ForestDirector load(CompoundTag tag) {
        var director = new ForestDirector();
        // Missing keys read as zero, so a tag without Budget loads an empty budget; a missing
        // BudgetAt means not started.
        director.budget = Math.max(0.0, tag.m_128459_("Budget"));
        director.budgetAt = tag.m_128441_("BudgetAt") ? tag.m_128454_("BudgetAt") : -1L;
        director.spawnsBought = tag.m_128454_("SpawnsBought");
        long[] decided = tag.m_128467_("Decided");
        // Copies only as many counts as both arrays hold, so a save with fewer or more routes
        // still loads.
        System.arraycopy(decided, 0, director.decided, 0, Math.min(decided.length, director.decided.length));
        // Mood is set directly here, leaving the static hoarding flag as it was.
        director.mood = Mood.byName(tag.m_128461_("Mood"));
        director.moodSince = tag.m_128459_("MoodSince");
        director.moodUntil = tag.m_128459_("MoodUntil");
        director.hoardCooldownUntil = tag.m_128459_("HoardCooldown");
        director.largeRaidTarget = tag.m_128441_("LargeTarget") ? tag.m_128451_("LargeTarget") : -1;
        director.largeRaidCooldownUntil = tag.m_128459_("LargeCooldown");
        director.largeRaidScaledSince = tag.m_128441_("LargeScaled") ? tag.m_128459_("LargeScaled") : Double.NaN;
        director.carry = Math.max(0.0, tag.m_128459_("Carry"));
        director.carryPending = tag.m_128471_("CarryPending");
        // Scale が 100 未満の古い保存は、予算と繰り越しを 100 倍して今の単位に合わせる。
        if (tag.m_128451_("Scale") < 100) {
            // A missing Scale reads as 0, so a saved budget of 3.5 without it loads as 350.
            director.budget *= 100.0;
            director.carry *= 100.0;
        }
        return director;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.m_128347_("Budget", budget);
        tag.m_128356_("BudgetAt", budgetAt);
        tag.m_128388_("Decided", decided);
        tag.m_128356_("SpawnsBought", spawnsBought);
        tag.m_128359_("Mood", mood.name());
        tag.m_128347_("MoodSince", moodSince);
        tag.m_128347_("MoodUntil", moodUntil);
        tag.m_128347_("HoardCooldown", hoardCooldownUntil);
        // Always written, so -1 round-trips as no target.
        tag.m_128405_("LargeTarget", largeRaidTarget);
        tag.m_128347_("LargeCooldown", largeRaidCooldownUntil);
        // NaN is saved by leaving the key out, which load turns back into NaN.
        if (!Double.isNaN(largeRaidScaledSince)) {
            tag.m_128347_("LargeScaled", largeRaidScaledSince);
        }
        tag.m_128347_("Carry", carry);
        tag.m_128379_("CarryPending", carryPending);
        // 単位の世代印: これがあれば予算と繰り越しは既に 100 倍の単位。
        tag.m_128405_("Scale", 100);
        return tag;
    }
}
