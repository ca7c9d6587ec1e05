/*
 * Checks that the Sporophyll aura gives an Arbora and a vanilla husk the effects and levels that
 * the design's effect table lists, and that SporophyllAura.purgeBuffs strips only the kinds of
 * effect the aura hands out. The first test spawns all three mobs, lets the aura act for 45 ticks,
 * then runs a chain of expect calls that each compare one effect against a configured amplifier. A
 * negative amplifier means "must be absent". The second test pairs vanillaBuffs with the table's
 * levels by index, so the two must stay in the same order.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.entity.SporophyllAura;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModMobEffects;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * スポロフィルのオーラと、そのバフの剥がし方の検証。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class SporophyllGameTests {

    /**
     * Passed to the annotations exactly as written, because PrefixGameTestTemplate(false) stops
     * Forge from prefixing it with the class name.
     */
    private static final String TEMPLATE = "gametest_empty7";
    private static final String BATCH = "sporophyll";

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registered on the mod event bus so the game-test runner picks up every @GameTest
            // method in this class.
            event.register(SporophyllGameTests.class);
        }

        private Registration() {
        }
    }

    /** アルボラには三種のバフとスポロフィルの胞子がそれぞれの段階で付き、
     *  ハスクには纏わりつく胞子だけが付くことの確認。 */
    @GameTest(template = TEMPLATE, timeoutTicks = 100, batch = BATCH)
    public static void umbrellaGivesEachBuffAtItsOwnLevel(GameTestHelper helper) {
        // 他所の除去装置が判定に混ざらないよう、テスト中は外しておく。
        long[][] devices = SporeDeviceData.isolateForTests(helper.getLevel());
        // The Arbora and the husk sit at the same horizontal offset from the Sporophyll (3 blocks
        // on each axis), so range cannot favour one over the other.
        Mob sporophyll = helper.spawnWithNoFreeWill(
                ModEntities.SPOROPHYLL.get(), new BlockPos(3, 2, 3));
        Mob arbora = helper.spawnWithNoFreeWill(
                ModEntities.ARBORA.get(), new BlockPos(0, 2, 6));
        arbora.setNoAi(true);
        Mob husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(6, 2, 0));
        husk.setNoAi(true);
        EffectTable fx = DesignData.effects();

        // Runs after 45 of the 100 timeout ticks. The devices are restored before any expect runs,
        // so they come back even when a check fails.
        helper.runAfterDelay(45, () -> {
            SporeDeviceData.restoreForTests(helper.getLevel(), devices);
            // 通らないときの手掛かりとして、その時点の状態を残す。
            String state = "スポロフィル: 生存 " + sporophyll.isAlive()
                    + "・tick " + sporophyll.f_19797_
                    + "・他所の除去装置の圏内(テスト中は外していた) "
                    + SporeDeviceData.insidePurifier(helper.getLevel(), arbora.blockPosition())
                    + " / アルボラ " + arbora.getActiveEffects().stream()
                            .map(e -> e.getDescriptionId() + "×" + e.getAmplifier()).toList()
                    + " / ハスク " + husk.getActiveEffects().stream()
                            .map(e -> e.getDescriptionId() + "×" + e.getAmplifier()).toList();
            // The && chain stops at the first expect that fails, so one failure is reported
            // together with the state string. The Sporophyll spore effect on the Arbora is
            // expected at level 0, whatever the table says.
            boolean ok = expect(helper, arbora, MobEffects.REGENERATION,
                            fx.sporophyllRegenerationAmplifier(), "アルボラの再生", state)
                    && expect(helper, arbora, MobEffects.DAMAGE_BOOST,
                            fx.sporophyllStrengthAmplifier(), "アルボラの攻撃力上昇", state)
                    && expect(helper, arbora, MobEffects.DAMAGE_RESISTANCE,
                            fx.sporophyllResistanceAmplifier(), "アルボラの耐性", state)
                    && expect(helper, arbora, ModMobEffects.SPOROPHYLL_SPORES, 0,
                            "アルボラのスポロフィルの胞子", state)
                    // ハスクには纏わりつく胞子だけが付き、バフは付かない。
                    && expect(helper, husk, ModMobEffects.CLINGING_SPORES,
                            fx.clingingDebuffAmplifier(), "ハスクの纏わりつく胞子", state)
                    && expect(helper, husk, MobEffects.REGENERATION, -1, "ハスクの再生", state)
                    && expect(helper, husk, MobEffects.DAMAGE_BOOST, -1, "ハスクの攻撃力上昇", state)
                    && expect(helper, husk, ModMobEffects.SPOROPHYLL_SPORES, -1,
                            "ハスクのスポロフィルの胞子", state);
            // A failing expect has already called helper.fail, so only the success path is handled
            // here.
            if (ok) {
                helper.succeed();
            }
        });
    }

    /** purgeBuffs は傘が配る種類のバフとスポロフィルの胞子だけを剥がし、
     *  配らない種類は残すことの確認。 */
    @GameTest(template = TEMPLATE, timeoutTicks = 20, batch = BATCH)
    public static void purgeLeavesBuffsItDoesNotGive(GameTestHelper helper) {
        Mob arbora = helper.spawnWithNoFreeWill(
                ModEntities.ARBORA.get(), new BlockPos(3, 2, 3));
        arbora.setNoAi(true);
        EffectTable fx = DesignData.effects();
        // vanilla and levels are paired by index: levels[0] is the regeneration setting, levels[1]
        // strength and levels[2] resistance, following vanillaBuffs.
        Holder<MobEffect>[] vanilla = vanillaBuffs();
        int[] levels = {fx.sporophyllRegenerationAmplifier(), fx.sporophyllStrengthAmplifier(),
                fx.sporophyllResistanceAmplifier()};
        for (Holder<MobEffect> effect : vanilla) {
            // Each buff is applied at level 0 for 600 ticks regardless of the table, so the check
            // below tests the kind of effect, not its level.
            arbora.addEffect(new MobEffectInstance(effect, 600, 0));
        }
        arbora.addEffect(new MobEffectInstance(ModMobEffects.SPOROPHYLL_SPORES, 600, 0));

        // purgeBuffs runs immediately, so the result can be checked within the same tick.
        SporophyllAura.purgeBuffs(arbora);

        // 傘が配る種類は剥がれ、配らない種類は残っているはず。
        for (int i = 0; i < vanilla.length; i++) {
            // A negative table level means the aura does not give that kind. For example,
            // regeneration at level 1 gives given=true, so still having it fails, while strength
            // at -1 gives given=false, so losing it fails.
            boolean given = levels[i] >= 0;
            if (arbora.hasEffect(vanilla[i]) == given) {
                helper.fail(vanilla[i].getRegisteredName()
                        + (given ? " は傘が配る種類なのに剥がれていない"
                                : " は傘が配らない種類なのに剥がれた(他所から付いた効果を巻き込んでいる)"));
                return;
            }
        }
        if (arbora.hasEffect(ModMobEffects.SPOROPHYLL_SPORES)) {
            helper.fail("スポロフィルの胞子が剥がれていない");
            return;
        }
        helper.succeed();
    }

    /** 傘が配り得るバニラのバフ3種。段階の並びと同じ順。 */
    @SuppressWarnings("unchecked")
    private static Holder<MobEffect>[] vanillaBuffs() {
        // Built as a raw array because Java cannot create generic arrays, and the unchecked
        // conversion is suppressed on the method.
        return new Holder[] {
                MobEffects.REGENERATION, MobEffects.DAMAGE_BOOST, MobEffects.DAMAGE_RESISTANCE };
    }

    /** 付き方が設定どおりであること。amplifier<0 は「配らない設定」——付いていたら失敗。 */
    private static boolean expect(GameTestHelper helper, LivingEntity entity,
            Holder<MobEffect> effect, int amplifier, String what, String state) {
        MobEffectInstance got = entity.getEffect(effect);
        // Any level found counts as a failure when absence was asked for, and that level is
        // included in the message.
        if (amplifier < 0) {
            if (got != null) {
                helper.fail(what + " は配らない設定なのに付いている(段階 "
                        + got.getAmplifier() + ") —— " + state);
                return false;
            }
            return true;
        }
        // A present effect at a higher or lower level fails the same way as a missing one.
        if (got != null && got.getAmplifier() == amplifier) {
            return true;
        }
        helper.fail(what + " が段階 " + amplifier + " で付いていない: "
                + (got == null ? "付いていない" : "段階 " + got.getAmplifier()) + " —— " + state);
        return false;
    }

    private SporophyllGameTests() {
    }
}
