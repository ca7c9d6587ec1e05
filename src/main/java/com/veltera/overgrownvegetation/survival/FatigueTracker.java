/*
 * Turns player activity into a fatigue value from 0 to 100 and applies it as three MULTIPLY_TOTAL
 * slowdowns. The event handlers only add to the counters on the player's Fatigue attachment:
 * sprint ticks, weighted attacks and block breaks. Each step call receives the elapsed ticks and
 * the surroundings, folds those counters into the value and then clears them. Each of set, step
 * and exempt ends in syncModifiers, so the attributes follow the value. Sleep depends on a counter
 * field found lazily by reflection: holdDayRest caps that counter on each tick, and sleeping at
 * any hour is allowed only when the field was found.
 */
package com.veltera.overgrownvegetation.survival;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FatigueSpec;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;
import com.veltera.overgrownvegetation.port.event.tick.PlayerTickEvent;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.survival.expedition.SleepingBagBlock;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.entity.player.SleepingTimeCheckEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * 疲労の本体。蓄積、回復(眠り)、アトリビュートへの反映。
 * クライアントでは何もしない。
 *
 * <ul>
 *   <li>クリエイティブ/観戦は何も蓄積せず、効きも切る。</li>
 *   <li>眠っている間は回復し、普通に起きると全回復する。</li>
 *   <li>昼の眠りと寝袋では {@code sleepCounter} を上限で止め、時間を飛ばさない。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FatigueTracker {

    /** 減速アトリビュート修正のID。 */
    public static final ResourceLocation MOVE_ID =
            OvergrownVegetation.id("fatigue.move");
    /**
     * Each ID is also the lookup key in apply, which removes the old modifier before adding a new
     * one, so each attribute carries at most one fatigue modifier.
     */
    public static final ResourceLocation MINE_ID =
            OvergrownVegetation.id("fatigue.mine");
    public static final ResourceLocation ATTACK_SPEED_ID =
            OvergrownVegetation.id("fatigue.attack_speed");

    /** 昼の休みで {@code sleepCounter} を止める上限。 */
    private static final int DAY_REST_COUNTER_CAP = 98;

    /** {@code Player#sleepCounter} への反射アクセス(取れなければ失敗を覚える)。 */
    private static Field sleepCounterField;
    /**
     * Once set, sleepCounterField() stops retrying the lookup.
     */
    private static boolean sleepCounterFieldFailed;

    private FatigueTracker() {
    }

    /** 今の調整値。 */
    public static FatigueSpec spec() {
        return DesignData.sporeField().fatigue();
    }

    /** 疲労が有効か(設定とワールド難易度の両方)。 */
    public static boolean on() {
        // Both conditions must hold. If either is false, step adds nothing, syncModifiers strips
        // the modifiers and both multipliers return 1.
        return spec().enabled() && WorldDifficultyData.onCurrent(DifficultySetting.FATIGUE);
    }

    // ==================================================================
    //  値と蓄積
    // ==================================================================

    /** 0〜100%。未アタッチなら0。 */
    public static double value(Player player) {
        // Checking hasData first means the attachment is read only when it is present.
        return OvAttach.hasData(player, ModAttachments.FATIGUE)
                ? OvAttach.getData(player, ModAttachments.FATIGUE).value : 0.0;
    }

    /** 値を直接設定し、カウンタを流して効きを反映する。 */
    public static void set(Player player, double percent) {
        Fatigue f = OvAttach.getData(player, ModAttachments.FATIGUE);
        // Clamping maps 150 to 100 and NaN to 0. Clearing the counters afterwards keeps activity
        // gathered before this override out of the next step.
        f.value = clamp(percent);
        f.clearPending();
        syncModifiers(player);
    }

    /**
     * 溜まったカウンタから疲労を積む。
     *
     * @param ticks           前回からの経過tick数
     * @param darknessDensity {@link FatigueSpec#densePerSecond(double)} に渡す密度
     * @param stage           今の感染段階
     * @param sheltered       true なら密度による蓄積を足さない
     * @return 更新後の値
     */
    public static double step(Player player, int ticks, double darknessDensity, int stage,
                              boolean sheltered) {
        FatigueSpec spec = spec();
        if (!spec.enabled() || !on()) {
            // 無効なら値を0に戻しておく
            if (OvAttach.hasData(player, ModAttachments.FATIGUE) && value(player) != 0.0) {
                set(player, 0.0);
            }
            return 0.0;
        }

        Fatigue f = OvAttach.getData(player, ModAttachments.FATIGUE);
        // Ticks convert at 20 per second, so 40 ticks give 2.0 seconds.
        double seconds = ticks / 20.0;

        // The m_5803_ branch only drains the value, at restPerSecond. The counters gathered in the
        // meantime are still discarded below.
        if (player.m_5803_()) {
            f.value = clamp(f.value - spec.restPerSecond() * seconds);
        } else if (!player.m_7500_() && !player.m_5833_()) {
            // Sprint time is capped at the elapsed ticks. For example, 60 sprint ticks over a
            // 40-tick step count as 2 seconds, not 3.
            double sprintSeconds = Math.min(f.sprintTicks, ticks) / 20.0;
            // Per-second terms scale with the elapsed seconds, while attacks and breaks add a flat
            // amount per count. Shelter removes only the density term, and a negative stage adds
            // nothing. Example: awake 0.5/s over 2 s plus 3 breaks at 0.2 each gives 1.0 + 0.6 =
            // 1.6 before the other terms.
            double accrual = spec.awakePerSecond() * seconds
                    + spec.sprintPerSecond() * sprintSeconds
                    + spec.attackEach() * f.attacks
                    + spec.breakEach() * f.breaks
                    + (sheltered ? 0.0 : spec.densePerSecond(darknessDensity)) * seconds
                    + spec.stagePerSecond() * Math.max(0, stage) * seconds;
            f.value = clamp(f.value + accrual);
        }

        // The counters are cleared on every step, even when nothing accrued, so no counter carries
        // over into the next interval.
        f.clearPending();
        syncModifiers(player);
        return f.value;
    }

    /** 全回復させる。未アタッチなら何もしない。 */
    public static void restoreFully(Player player) {
        // The hasData guard keeps set, which reads the attachment, from running for players
        // without one.
        if (OvAttach.hasData(player, ModAttachments.FATIGUE)) {
            set(player, 0.0);
        }
    }

    // ==================================================================
    //  効きの強さと倍率
    // ==================================================================

    /** 今の値に対する効きの強さ。 */
    public static double effectStrength(Player player) {
        return spec().effectStrength(value(player));
    }

    /** 昼間なら昼の休みとして扱う。 */
    public static boolean isDayRest(Level level) {
        return level.m_46461_();
    }

    /** 暴露の半減期に掛ける倍率。プレイヤー以外や無効時は1。 */
    public static double exposureHalfLifeMultiplier(LivingEntity entity) {
        if (entity instanceof Player player && on()) {
            // This interpolates linearly from 1 at strength 0 up to exposureHalfLifeMax; for
            // example, a max of 2 at strength 0.25 gives 1.25. Unlike infectionMultiplier, the
            // result is not capped.
            return 1.0 + (spec().exposureHalfLifeMax() - 1.0) * effectStrength(player);
        }
        return 1.0;
    }

    /** 感染の進みに掛ける倍率。上限は {@link FatigueSpec#infectionMultiplierMax()}。 */
    public static double infectionMultiplier(Player player) {
        if (!on()) {
            return 1.0;
        }
        double max = spec().infectionMultiplierMax();
        // This uses the same interpolation but is capped at max. A max of 3 at strength 0.5 gives
        // 2, and any strength above 1 still yields 3.
        return Math.min(max, 1.0 + (max - 1.0) * effectStrength(player));
    }

    /** 溜まったカウンタを捨てて効きを反映し直す。 */
    public static void exempt(Player player) {
        // Unlike step, this leaves the value unchanged and only drops the pending activity.
        if (OvAttach.hasData(player, ModAttachments.FATIGUE)) {
            OvAttach.getData(player, ModAttachments.FATIGUE).clearPending();
        }
        // This runs even without the attachment; in that case value() reads 0, so the strength is
        // whatever the spec gives for 0.
        syncModifiers(player);
    }

    // ==================================================================
    //  アトリビュート修正
    // ==================================================================

    /** 今の値に合わせて減速修正を付け直す。 */
    public static void syncModifiers(Player player) {
        FatigueSpec spec = spec();
        // If on() is false, or m_7500_ or m_5833_ is true, the strength becomes 0, which makes
        // apply remove all three modifiers instead of leaving old ones in place.
        boolean affected = on() && !player.m_7500_() && !player.m_5833_();
        double strength = affected ? spec().effectStrength(value(player)) : 0.0;

        // MULTIPLY_TOTAL scales the final value by (1 + amount). For example, moveSlow 0.4 at
        // strength 0.5 gives −0.2, so speed becomes ×0.8.
        apply(player, Attributes.f_22279_, MOVE_ID, -spec.moveSlow() * strength);
        apply(player, PortAttributes.BLOCK_BREAK_SPEED.get(), MINE_ID, -spec.mineSlow() * strength);
        apply(player, Attributes.f_22283_, ATTACK_SPEED_ID, -spec.attackSpeedSlow() * strength);
    }

    private static void apply(LivingEntity entity, Attribute attribute, ResourceLocation id,
                              double multiplier) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // Attributes the entity does not have are skipped.
        if (instance == null) {
            return;
        }
        AttributeModifier current = OvModifiers.get(instance, id);
        // Amounts within 1e-4 of zero count as no effect, so the modifier is removed rather than
        // kept at a tiny value.
        if (Math.abs(multiplier) < 1e-4) {
            if (current != null) {
                OvModifiers.remove(instance, id);
            }
            return;
        }
        // An existing modifier within 1e-4 of the target is left in place, so repeated syncs at a
        // steady value do not remove and re-add it.
        if (current != null && Math.abs(current.m_22218_() - multiplier) < 1e-4) {
            return;
        }
        // The old modifier is removed before the new one is added, so one ID never holds two
        // modifiers.
        OvModifiers.remove(instance, id);
        instance.m_22118_(OvModifiers.create(id, multiplier,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static double clamp(double value) {
        // Non-finite input maps to 0 rather than to a bound: +Infinity and NaN give 0, 120 gives
        // 100 and −5 gives 0.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(100.0, value)) : 0.0;
    }

    // ==================================================================
    //  イベント
    // ==================================================================

    /** 眠り中は昼の休みを保ち、起きていればダッシュを数える。 */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Returns when the level's m_5776_ is true; each handler here uses the same guard before
        // touching the attachment.
        if (player.m_9236_().m_5776_()) {
            return;
        }
        // This branch returns before the sprint count, so sprint ticks are gathered only when
        // m_5803_ is false. holdDayRest runs on every such tick to keep the counter at or below
        // the cap.
        if (player.m_5803_()) {
            if (isDayRest(player.m_9236_()) || SleepingBagBlock.isInBag(player)) {
                holdDayRest(player);
            }
            return;
        }
        if (player.m_20142_()) {
            // Adds one per tick while m_20142_ is true; step later caps the total at the elapsed
            // ticks.
            OvAttach.getData(player, ModAttachments.FATIGUE).sprintTicks++;
        }
    }

    /** 生き物への攻撃を、攻撃の溜まり具合で重み付けして数える。 */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        // Only LivingEntity targets count. The weight from m_36403_(0.5F) is clamped to the 0–1
        // range in countAttack.
        if (!player.m_9236_().m_5776_() && event.getTarget() instanceof LivingEntity) {
            countAttack(player, player.m_36403_(0.5F));
        }
    }

    /** ブロック破壊を数える。クリエイティブと即壊れるブロックは除く。 */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Only m_7500_ is excluded here; step also discards the counters of players for whom
        // m_5833_ is true.
        if (player == null || player.m_9236_().m_5776_() || player.m_7500_()) {
            return;
        }
        if (event.getState().m_60800_(event.getLevel(), event.getPos()) <= 0.0F) {
            return;
        }
        countBreak(player);
    }

    /** 1撃分を数える。 */
    public static void countAttack(Player player) {
        countAttack(player, 1.0);
    }

    /** 重み(0〜1に丸める)付きで攻撃を数える。 */
    public static void countAttack(Player player, double weight) {
        // The weight is clamped, so 1.3 adds 1 and −0.2 adds 0. Because attacks is a double,
        // partial hits add up.
        OvAttach.getData(player, ModAttachments.FATIGUE).attacks
                += Math.max(0.0, Math.min(1.0, weight));
    }

    /** ブロック1個分を数える。 */
    public static void countBreak(Player player) {
        // No filtering happens here; callers decide which breaks count.
        OvAttach.getData(player, ModAttachments.FATIGUE).breaks++;
    }

    /** 疲労が有効なら、時間帯を問わず眠れるようにする。 */
    @SubscribeEvent
    public static void onSleepingTimeCheck(SleepingTimeCheckEvent event) {
        // Sleep is allowed at any hour only when the counter field is reachable, because without
        // it holdDayRest cannot cap the sleep counter. Otherwise the event's result is left as it
        // was.
        if (on() && sleepCounterField() != null) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    /** 普通に起きたときだけ全回復する。 */
    @SubscribeEvent
    public static void onWakeUp(PlayerWakeUpEvent event) {
        Player player = event.getEntity();
        // Wake-ups with wakeImmediately or updateLevel set are excluded, so other wake paths keep
        // the current value.
        if (!player.m_9236_().m_5776_()
                && !event.wakeImmediately() && !event.updateLevel()) {
            restoreFully(player);
        }
    }

    /** 位置の周り(水平8・上下5)に、プレイヤーを狙うモンスターがいるか。 */
    private static boolean monstersNear(Player player, BlockPos pos) {
        Vec3 c = Vec3.m_82539_(pos);
        AABB area = new AABB(c.f_82479_ - 8.0, c.f_82480_ - 5.0, c.f_82481_ - 8.0,
                c.f_82479_ + 8.0, c.f_82480_ + 5.0, c.f_82481_ + 8.0);
        // Only monsters for which m_6935_(player) is true are counted; the box spans 16×10×16
        // blocks around the block centre.
        return !player.m_9236_().m_6443_(Monster.class, area, monster -> monster.m_6935_(player)).isEmpty();
    }

    /** {@code sleepCounter} を {@link #DAY_REST_COUNTER_CAP} で止め、眠りで時間を飛ばさない。 */
    public static void holdDayRest(Player player) {
        Field field = sleepCounterField();
        if (field == null) {
            return;
        }
        try {
            // This only ever lowers the counter. Values at or below 98 keep counting up, so the
            // counter settles at 98 for as long as this runs each tick.
            if (field.getInt(player) > DAY_REST_COUNTER_CAP) {
                field.setInt(player, DAY_REST_COUNTER_CAP);
            }
        } catch (IllegalAccessException failed) {
            // Records the failure in the shared flag that sleepCounterField() checks.
            sleepCounterFieldFailed = true;
        }
    }

    private static Field sleepCounterField() {
        // The lookup repeats only until it has succeeded or failed once. Success is cached, and
        // failure is remembered so the error is logged once and null is returned from then on.
        if (sleepCounterField == null && !sleepCounterFieldFailed) {
            try {
                Field field = ObfuscationReflectionHelper.findField(Player.class, "f_36110_");
                field.setAccessible(true);
                sleepCounterField = field;
            } catch (RuntimeException notFound) {
                sleepCounterFieldFailed = true;
                OvergrownVegetation.LOGGER.error(
                        "疲労: Player#sleepCounter に届かない。昼の休みで夜まで飛ぶおそれ", notFound);
            }
        }
        return sleepCounterField;
    }
}
