/*
 * Keeps the forest's budget ledger. It measures daily rent from the overgrown-chunk ledger, active
 * ley organs and surviving giant trees. It charges natural spawns through ForestDirector, credits
 * infections, and refunds part of a mob's payment when that mob dies or is discarded. The amount
 * paid travels on the mob itself in the ov_paid tag: markPaid writes it, and onDeath and onLeave
 * each remove it before refunding, so each recorded payment is refunded at most once. All state is
 * static: running totals, an optional income override and one cached rent breakdown.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EconomyTable;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.organ.ForestOrgans;
import com.veltera.overgrownvegetation.organ.OrganKind;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 森の経済：地代（過繁茂のチャンク・地脈の前線・巨樹）、湧きの値段、自然湧きの支払い、
 * 感染で得る額と、払ったモブが死んだ・消えたときの払い戻し。
 * 払った額はモブの永続データ {@code ov_paid} に載せて持ち歩く（群れへの吸い込みで外される）。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForestEconomy {
    /**
     * Persistent-data key holding the non-negative amount paid for a mob; the refund handlers test
     * whether it is present, not what it holds.
     */
    private static final String PAID = "ov_paid";
    /** 地脈の前線とみなす、線までの距離（ブロック）。 */
    private static final double LEY_TERMINAL_BLOCKS = 16.0;
    /** 地代の内訳を測り直す間隔（ティック）。 */
    private static final long SOURCES_EVERY = 1200L;

    /** 通算：感染で得た額・死亡で戻した額・消滅で戻した額。 */
    public static double gainedInfect, refundedDeath, refundedDespawn;
    /** 通算：胞子の塔とフェーズ器官に使った額。 */
    public static double towerSpend, phaseSpend;

    /** 1 日あたりの収入の上書き（null なら上書きなし）。 */
    @Nullable
    private static volatile Double override;

    /**
     * One cached breakdown serves every caller, whatever level they pass. MIN_VALUE is never
     * subtracted from because cached starts null and the check short-circuits.
     */
    private static Sources cached;
    private static long cachedAt = Long.MIN_VALUE;

    /** 1 日あたりの地代の内訳。 */
    public record Sources(int chunks, int terminalChunks, int leySmall, int leyBig, int giantTrees,
                          double forestPerDay, double leyPerDay, double treePerDay) {
        public double total() {
            return forestPerDay + leyPerDay + treePerDay;
        }
    }

    public static EconomyTable table() {
        return DesignData.director().economy;
    }

    /** 値段の倍率：敵の体力の難易度に合わせて湧きの値段が上下する。 */
    public static double priceFactor() {
        // The floor of 0.01 keeps prices positive even if the difficulty value reads zero or
        // negative.
        return Math.max(0.01, WorldDifficultyData.ofCurrent(DifficultySetting.MOB_HEALTH));
    }

    /** 1 日あたりの収入の上書き（無ければ null）。 */
    @Nullable
    public static Double incomeOverride() {
        return override;
    }

    /** 1 日あたりの地代（上書きがあればそれ）。 */
    public static double incomePerDay(ServerLevel level) {
        // The volatile field is read once so the null test and the returned value see the same
        // override.
        Double o = override;
        return o != null ? o : sources(level).total();
    }

    /** 地代の内訳（1 分ごとに測り直す）。 */
    public static Sources sources(ServerLevel level) {
        long now = level.m_46467_();
        Sources s = cached;
        // The cache is reused while it is younger than SOURCES_EVERY: taken at 2400, it serves up
        // to 3599 and is rebuilt at 3600. A time earlier than cachedAt also forces a rebuild.
        if (s != null && now >= cachedAt && now - cachedAt < SOURCES_EVERY) return s;
        PhaseData pd = PhaseData.get(level);
        int chunks = pd.overgrownLedgerSize();
        // A single-element array lets the lambda below count, since locals it captures must be
        // effectively final.
        int[] terminal = new int[1];
        long seed = level.m_7328_();
        // 森の縁で地脈の線に乗っているチャンク
        pd.forEachOvergrownChunk(key -> {
            int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
            // A chunk is on the edge when any of its four side neighbours is not overgrown. Only
            // edge chunks whose centre (cx*16+8, cz*16+8) lies within 16 blocks of a ley line
            // count; for example, chunk (2, -1) is tested at (40, -8).
            boolean edge = !pd.isOvergrownKey(ChunkPos.m_45589_(cx + 1, cz)) || !pd.isOvergrownKey(ChunkPos.m_45589_(cx - 1, cz))
                    || !pd.isOvergrownKey(ChunkPos.m_45589_(cx, cz + 1)) || !pd.isOvergrownKey(ChunkPos.m_45589_(cx, cz - 1));
            if (edge && LeyLines.distanceToLine(seed, (cx << 4) + 8, (cz << 4) + 8) <= LEY_TERMINAL_BLOCKS) terminal[0]++;
        });
        ForestOrgans organs = ForestOrgans.get(level);
        int leySmall = 0, leyBig = 0;
        for (ForestOrgans.Organ o : organs.organs()) {
            // Only active ley organs are counted; the small flag splits them into two tallies, and
            // leyBonus receives their sum.
            if (o.kind != OrganKind.LEY || !o.active()) continue;
            if (o.small) leySmall++; else leyBig++;
        }
        // Trees ever recorded minus dead ones, floored at 0 in case the dead count exceeds the
        // snapshot length.
        int trees = Math.max(0, pd.giantTreeOriginSnapshot().length - pd.deadGiantTreeCount());
        EconomyTable t = table();
        double day = EconomyTable.SECONDS_PER_DAY;
        double forest = t.chunkPerSecond * chunks * day;
        // Ley income is forest income scaled by the bonus, so with no overgrown chunks it is 0
        // whatever the bonus; a bonus of 0.5 adds half the forest rent.
        double leyDay = t.chunkPerSecond * chunks * t.leyBonus(terminal[0], leySmall + leyBig) * day;
        double treeDay = t.treePerSecond * trees * day;
        s = new Sources(chunks, terminal[0], leySmall, leyBig, trees, forest, leyDay, treeDay);
        cached = s;
        cachedAt = now;
        return s;
    }

    /** その場所（ブロック座標）が森（過繁茂のチャンク）の中か。 */
    public static boolean inForest(ServerLevel level, double x, double z) {
        // Flooring before the shift keeps negative coordinates in the right chunk: x = -0.5 floors
        // to -1 and lands in chunk -1, where a plain int cast would give 0.
        return PhaseData.get(level).isOvergrownKey(ChunkPos.m_45589_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4));
    }

    /** モブに払った額を記録する。 */
    public static void markPaid(Entity entity, double amount) {
        entity.getPersistentData().m_128347_(PAID, Math.max(0.0, amount));
    }

    /** モブに払った額（記録が無ければ 0）。 */
    public static double paid(Entity entity) {
        return entity.getPersistentData().m_128459_(PAID);
    }

    /** 自然湧きを予算で払う。払えなければ false（モブの始末は呼び出し側）。 */
    public static boolean payNatural(ServerLevel level, Mob mob) {
        // A free spawn is still tagged with 0, so a later death or discard finds and clears the
        // tag without refunding.
        double cost = ForestDirector.spawnCost(mob.m_6095_()) * table().naturalCostFactor;
        if (cost <= 0.0) {
            markPaid(mob, 0.0);
            return true;
        }
        // The tag is written only after tryPay succeeds, so a refused mob carries no payment to
        // refund.
        if (!ForestDirector.get(level).tryPay(level, cost)) return false;
        markPaid(mob, cost);
        return true;
    }

    /** 生きものが森に感染した：体の大きさに応じた額が予算に入る。 */
    public static void onInfected(ServerLevel level, LivingEntity entity) {
        double gain = table().infectGain(entity.m_21233_());
        // Nothing is credited or counted when infectGain gives zero or less.
        if (gain <= 0.0) return;
        ForestDirector.get(level).refund(level, gain);
        gainedInfect += gain;
    }

    public static void noteTowerSpend(double amount) {
        // Negative amounts count as zero, so the running total never decreases.
        towerSpend += Math.max(0.0, amount);
    }

    public static void notePhaseSpend(double amount) {
        phaseSpend += Math.max(0.0, amount);
    }

    /** 払ったモブが死んだ：払った額の refundShare を戻す。 */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        if (!(e.m_9236_() instanceof ServerLevel level)) return;
        if (!e.getPersistentData().m_128441_(PAID)) return;
        double back = paid(e) * table().refundShare;
        // The tag is removed before refunding, so a later leave event for the same entity finds
        // nothing to refund.
        e.getPersistentData().m_128473_(PAID);
        if (back <= 0.0) return;
        ForestDirector.get(level).refund(level, back);
        refundedDeath += back;
    }

    /** 払ったモブが戦わずに消えた（デスポーン）：払った額の despawnRefund を戻す。 */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity e = event.getEntity();
        // Only removals with reason DISCARDED refund here. A mob already refunded by onDeath has
        // lost its tag and is skipped on the next check.
        if (e.m_146911_() != Entity.RemovalReason.DISCARDED) return;
        if (!e.getPersistentData().m_128441_(PAID)) return;
        double back = paid(e) * table().despawnRefund;
        e.getPersistentData().m_128473_(PAID);
        if (back <= 0.0) return;
        ForestDirector.get(level).refund(level, back);
        refundedDespawn += back;
    }

    /** 1 行の説明。 */
    public static String describe(ServerLevel level) {
        // incomePerDay includes any override while the breakdown is measured, so the parts need
        // not add up to the total while an override is set.
        Sources s = sources(level);
        Double o = override;
        return String.format(Locale.ROOT,
                "地代 1 日に %.1f(森 %.1f・地脈 %.1f[前線 %d・根 %d]・巨樹 %.1f[%d 本])%s・値段の倍率 %.2f・感染で +%.1f・払い戻し 死 %.1f / 消滅 %.1f・塔 %.1f・フェーズ %.1f",
                incomePerDay(level), s.forestPerDay(), s.leyPerDay(), s.terminalChunks(), s.leySmall() + s.leyBig(), s.treePerDay(), s.giantTrees(),
                o != null ? "(上書き中)" : "", priceFactor(), gainedInfect, refundedDeath, refundedDespawn, towerSpend, phaseSpend);
    }

    private ForestEconomy() {
    }
}
