/*
 * Handles use of the meter item: on the server it reads the shared phase state, the design phase
 * table and the world difficulty point multiplier, then sends one action-bar line and several chat
 * lines to the player. Before phase 1 it shows whether both unlock gates, overworld game time and
 * the start advancement count, are met. From phase 1 on it shows points toward the next phase, the
 * income rate with an estimated time to reach it, and the ecosystem of the player's region. A
 * frozen notice and, while sneaking, a per-source breakdown follow, and a chime plays.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.ecosystem.Ecosystem;
import com.veltera.overgrownvegetation.ecosystem.EcosystemData;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.math.BigDecimal;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// プレイヤーに現在のフェーズと、次フェーズまでの達成状況を伝える。
public class PhaseMeterItem extends Item {

    /**
     * Ticks in one in-game day, used by days() to express a tick count as fractional days.
     */
    private static final double TICKS_PER_DAY = 24000.0;
    private static final double TICKS_PER_MINUTE = 1200.0; // 20 ticks/sec × 60

    public PhaseMeterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // All reading and messaging runs only on the server; the client reaches the same return
        // without side effects.
        if (level instanceof ServerLevel serverLevel) {
            // The gate countdown uses the overworld's game time whatever dimension the meter is
            // used in.
            ServerLevel overworld = serverLevel.getServer().overworld();
            PhaseData data = PhaseData.get(serverLevel);
            PhaseTable table = DesignData.phases();
            int phase = data.getPhase();
            // The multiplier scales the displayed income rate, and the breakdown reports it when
            // it differs from 1.0.
            double mult = WorldDifficultyData.phasePointMultiplier(serverLevel.getServer());

            if (phase < 1) {
                // フェーズ1の解放は「時刻」と「進捗達成数」の両方を満たして初めて開く。
                // 点数ゲージはまだ出さない。
                showPhase1Gate(player, overworld, data, table);
            } else {
                showAdvanceProgress(player, data, table, phase, mult);
                showEcosystem(player, serverLevel);
            }

            // The frozen notice is added after either branch, so it appears in phase 0 as well.
            if (data.isFrozen()) {
                player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.frozen")
                        .withStyle(ChatFormatting.AQUA), false);
            }
            if (player.isShiftKeyDown()) {
                showBreakdown(player, data, table, mult);
            }
            // A null player argument makes the chime play for the user too, not only for players
            // nearby.
            serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7f, 0.9f);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    // フェーズ0: フェーズ1の解放条件 (時刻と進捗達成数) の達成状況を表示する。
    private static void showPhase1Gate(Player player, ServerLevel overworld, PhaseData data, PhaseTable table) {
        // Both gates are inclusive: with start at 24000 and game time 23999, timeOk is false and
        // the remaining time is days(1), which prints "0.0d (0m)".
        long ticks = overworld.getGameTime();
        long startTicks = WorldDifficultyData.phase1StartTicks(overworld.getServer());
        int advancements = data.getStartAdvancementCount();
        int advRequired = WorldDifficultyData.phase1Advancements(overworld.getServer());

        boolean timeOk = ticks >= startTicks;
        boolean advOk = advancements >= advRequired;

        // Only this summary goes to the action bar (true); the per-gate details below go to chat.
        player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.phase0", mark(timeOk && advOk))
                .withStyle(ChatFormatting.GRAY), true);
        // Math.max clamps the remaining time at zero once the start tick has passed.
        player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.gate_time",
                num(ticks), num(startTicks),
                days(Math.max(0L, startTicks - ticks)),
                mark(timeOk)).withStyle(timeOk ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.gate_advancements",
                advancements, advRequired, mark(advOk)).withStyle(advOk ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
    }

    // 次フェーズまでの点数・チャンク数・増加ペースを表示する。
    // pointsToAdvance が Long.MAX_VALUE なら次フェーズは無い。
    private static void showAdvanceProgress(Player player, PhaseData data, PhaseTable table,
            int phase, double mult) {
        int nextPhase = phase + 1;
        long points = data.getPoints();
        long chunks = data.getOvergrownChunks();
        // The table returns Long.MAX_VALUE when no next phase exists; that value is the sentinel
        // tested here and in pointsLine.
        long needed = table.pointsToAdvance(nextPhase);
        boolean gateActive = needed != Long.MAX_VALUE;
        if (!gateActive) {
            // 最終フェーズ到達済み
            player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.reading_max", phase)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.no_condition", phase)
                    .withStyle(ChatFormatting.GRAY), false);
            // Passing Long.MAX_VALUE makes pointsLine pick the points-only message with no target
            // or percentage.
            player.displayClientMessage(pointsLine(points, Long.MAX_VALUE).withStyle(ChatFormatting.GRAY), false);
            player.displayClientMessage(chunksLine(chunks).withStyle(ChatFormatting.GRAY), false);
            return;
        }
        // The rate is capped at 1.0, so exceeding the target still reads as 100 %; for example 600
        // of 800 points gives 0.75, which is coloured red.
        double rate = Math.min(1.0, points / (double) needed);

        // 75%以上=赤 / 40%以上=黄 / それ以下=緑
        ChatFormatting progressColor = rate >= 0.75 ? ChatFormatting.RED
                : rate >= 0.40 ? ChatFormatting.YELLOW : ChatFormatting.GREEN;

        // アクションバー (常時・短文)
        player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.reading",
                phase, nextPhase, pct(rate)).withStyle(progressColor), true);
        player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.condition_points",
                nextPhase, num(needed)).withStyle(ChatFormatting.WHITE), false);
        player.displayClientMessage(pointsLine(points, needed).withStyle(
                points >= needed ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        player.displayClientMessage(chunksLine(chunks).withStyle(ChatFormatting.GRAY), false);

        // 増加ペース (毎分) と、未達なら到達までの見込み時間。
        double perTick = table.pointsPerTickWithChunks(chunks) * mult;
        double perMinute = perTick * TICKS_PER_MINUTE;
        Component incomeLine;
        // The ETA variant is used only when the target is not yet reached and the rate is
        // positive; the negated comparison also routes NaN here, so the division below never runs
        // with zero.
        if (points >= needed || !(perMinute > 0)) {
            incomeLine = Component.translatable("item.overgrown_vegetation.phase_meter.income",
                    num(Math.round(perMinute)), trim(perTick), num(chunks));
        } else {
            // Remaining points over points per minute gives minutes, converted back to ticks:
            // needed 1000, points 400, 60 per minute gives 10 minutes, 12000 ticks, shown as "0.5d
            // (10m)".
            long etaTicks = Math.round((needed - points) / perMinute * TICKS_PER_MINUTE);
            incomeLine = Component.translatable("item.overgrown_vegetation.phase_meter.income_eta",
                    num(Math.round(perMinute)), trim(perTick), num(chunks), days(etaTicks));
        }
        // copy() yields a MutableComponent so the style can be applied to a value held as
        // Component.
        player.displayClientMessage(incomeLine.copy().withStyle(ChatFormatting.DARK_GRAY), false);
    }

    // 現在地リージョンの生態系の状態と、バイオマス残高を表示する。
    private static void showEcosystem(Player player, ServerLevel level) {
        // Regional status is shown only in levels Ecosystem treats as ledger levels; the biomass
        // line below is shown in every level.
        if (Ecosystem.isLedgerLevel(level)) {
            long key = Ecosystem.regionKeyAt(player.blockPosition());
            double density = Ecosystem.coverage(level, key);
            // Zero or negative coverage means the region has no ecosystem; otherwise a tier above
            // 0 switches to the red defense message.
            if (density <= 0.0) {
                player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.ecosystem_none")
                        .withStyle(ChatFormatting.GRAY), false);
            } else {
                int stage = Ecosystem.tier(level, key);
                String healthPct = pct(Ecosystem.health(level, key));
                player.displayClientMessage(stage > 0
                        ? Component.translatable("item.overgrown_vegetation.phase_meter.ecosystem_defense",
                                healthPct, pct(density), stage).withStyle(ChatFormatting.RED)
                        : Component.translatable("item.overgrown_vegetation.phase_meter.ecosystem",
                                healthPct, pct(density)).withStyle(ChatFormatting.GRAY), false);
            }
        }
        // Biomass is read from server-wide data, and income per minute is always computed for the
        // overworld.
        EcosystemData eco = EcosystemData.get(level.getServer());
        player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.biomass",
                num(Math.round(eco.biomass())),
                String.format("%,.1f", Ecosystem.incomePerMinute(level.getServer().overworld()))).withStyle(ChatFormatting.DARK_GRAY), false);
    }

    /**
     * Lists the table's base rate per source; the two per-tick rates go through trim() because
     * they can be fractional.
     */
    private static void showBreakdown(Player player, PhaseData data, PhaseTable table, double mult) {
        player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.breakdown",
                trim(table.pointsPerTick()), trim(table.pointsPerTickPerOvergrownChunk()),
                table.pointsPerAdvancement(), table.pointsPerGroupMobDeath(),
                table.pointsPerGroupMobKill(), table.pointsPerOvergrownChunk()).withStyle(ChatFormatting.DARK_GRAY), false);
        // The multiplier line is shown only when it differs from exactly 1.0.
        if (mult != 1.0) {
            player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.point_multiplier",
                    DifficultySetting.PHASE_POINTS.format(mult)).withStyle(ChatFormatting.DARK_GRAY), false);
        }
        player.displayClientMessage(Component.translatable("item.overgrown_vegetation.phase_meter.totals",
                num(data.getOvergrownChunks()), num(data.getCorruptedBlocks())).withStyle(ChatFormatting.DARK_GRAY), false);
    }

    // target が Long.MAX_VALUE のときは点数のみを表示する。
    private static MutableComponent pointsLine(long points, long target) {
        if (target == Long.MAX_VALUE) {
            return Component.translatable("item.overgrown_vegetation.phase_meter.points_only", num(points));
        }
        // pct clamps the ratio, so points above the target still print 100.0%.
        return Component.translatable("item.overgrown_vegetation.phase_meter.points",
                num(points), num(target), pct(points / (double) target));
    }

    private static MutableComponent chunksLine(long chunks) {
        return Component.translatable("item.overgrown_vegetation.phase_meter.chunks_total", num(chunks));
    }

    /**
     * Example: 72000 ticks gives 3.0 days and 60 minutes, printed "3.0d (1:00)"; under 60 minutes
     * only minutes are shown.
     */
    private static String days(long ticks) {
        double d = ticks / TICKS_PER_DAY;
        long minutes = Math.round(ticks / TICKS_PER_MINUTE);
        // 日数に加えて時:分 (60分未満なら分) を併記する。
        if (minutes >= 60) {
            return String.format("%.1fd (%d:%02d)", d, minutes / 60, minutes % 60);
        }
        return String.format("%.1fd (%dm)", d, minutes);
    }

    /**
     * Thousands separators follow the default locale.
     */
    private static String num(long v) {
        return String.format("%,d", v);
    }

    /**
     * The ratio is clamped to 0–1 first, so 1.37 prints "100.0%" and -0.2 prints "0.0%".
     */
    private static String pct(double ratio) {
        return String.format("%.1f%%", Math.min(1.0, Math.max(0.0, ratio)) * 100.0);
    }

    // 0.5 → "0.5" / 1.0 → "1"
    private static String trim(double v) {
        // Whole values print without ".0"; others go through BigDecimal.valueOf, which strips
        // trailing zeros and avoids exponent notation, so 0.05 prints "0.05".
        return v == Math.rint(v) ? String.valueOf((long) v) :
                BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    private static String mark(boolean ok) {
        return ok ? "✔" : "✘";
    }
}
