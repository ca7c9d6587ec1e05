/*
 * Game tests that check how saved organ data is reconciled with its regenerated blueprint, how
 * guard mobs are tracked by UUID, and how ley-root buffs reach mobs and survive a save and reload.
 * Each test plants its own organ through ForestOrgans, mutates its public fields directly, and
 * then asserts on the result of OrganWorld, OrganRoles or LeyBuffs. Every test reads the
 * ForestDirector budget before planting. In its finally block it removes what it planted,
 * invalidates OrganWorld caches and writes the budget back, so later tests in the same level start
 * from the same state.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 器官の保存と設計図の合わせ込み、守りの数え方、根のバフの届き方と保存往復を確かめる回帰テスト。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class OrganFitGuardBuffGameTests {

    private OrganFitGuardBuffGameTests() {}

    /**
     * Subscribes on the mod event bus so that the test class is handed to the game-test framework
     * when tests are registered.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onOrganFitGuardBuffGameTests(RegisterGameTestsEvent event) {
            event.register(OrganFitGuardBuffGameTests.class);
        }
    }

    /**
     * Resolves the mod's gregaria entity type from the registry by id; callers cast the created
     * entity to Mob, so this type must produce a Mob.
     */
    private static EntityType<?> gregaria() {
        return BuiltInRegistries.f_256780_.m_7745_(OvergrownVegetation.id("gregaria"));
    }

    // 保存された数(placed/withered/total)や指紋(shapeHash)が設計図と食い違うときの合わせ込みを確かめる。
    @GameTest(template = "gametest_empty7", batch = "organ_fit", timeoutTicks = 200)
    public static void savedCountsFitBlueprint(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ForestOrgans organs = ForestOrgans.get(level);
        double budget = ForestDirector.get(level).available(level);
        ForestOrgans.Organ organ = organs.plant(level, OrganKind.SAC, true, 0, 4242, 1, 9_200_000, 0);
        try {
            // Fetching the blueprint is expected to stamp the organ with the blueprint's
            // fingerprint and entry count, which the assertion two statements below checks.
            OrganBlueprint blueprint = OrganWorld.blueprintNow(organ);
            int len = blueprint.entries.length;
            helper.m_246336_(len > 0, "設計図が空");
            // 指紋は (kind, small, variant, seed, rot) から決まり、作り直しても同じになる。
            OrganBlueprint again = OrganBlueprint.create(organ.kind, organ.small, organ.variant, organ.seed, organ.rot);
            helper.m_246336_(again.shapeHash == blueprint.shapeHash,
                    "同じ種の設計図の指紋が違う(起動のたびに置き直してしまう)");
            helper.m_246336_(organ.shapeHash == blueprint.shapeHash && organ.total == len,
                    "設計図を得ても指紋・数が入らない");
            // placed/withered が長さを超えていても長さで頭打ちにする。
            organ.placed = len + 500;
            organ.withered = len + 900;
            OrganWorld.fit(organ, blueprint);
            helper.m_246336_(organ.placed == len && organ.withered == len,
                    "頭打ちにならない: placed " + organ.placed + "・withered " + organ.withered + "(長さ " + len + ")");
            // 設計図を渡す口でも placed が頭打ちされる。
            organ.placed = len + 77;
            helper.m_246336_(OrganWorld.blueprint(organ) != null && organ.placed <= len,
                    "設計図を渡す口で頭打ちされない: " + organ.placed);
            // 指紋が食い違えば最初から置き直す。
            organ.state = ForestOrgans.State.ALIVE;
            // placed is kept within range with Math.min so that only the fingerprint mismatch, not
            // an overflow, can cause the reset being tested.
            organ.placed = Math.min(10, len);
            organ.withered = 0;
            // XOR with a non-zero constant always yields a different hash, so the mismatch is
            // guaranteed whatever the real fingerprint is.
            organ.shapeHash = blueprint.shapeHash ^ 0x5A5A;
            OrganWorld.fit(organ, blueprint);
            helper.m_246336_(organ.placed == 0 && organ.shapeHash == blueprint.shapeHash && organ.refit,
                    "形が変わっても置き直さない: placed " + organ.placed);
            // 枯れた器官の指紋が食い違えば、全部置いた数にして枯れを戻す。
            organ.state = ForestOrgans.State.WITHERED;
            organ.placed = 3;
            organ.withered = 3;
            organ.shapeHash = blueprint.shapeHash ^ 0x77;
            OrganWorld.fit(organ, blueprint);
            helper.m_246336_(organ.placed == len && organ.withered == 0,
                    "枯れた器官の形が変わっても枯らし直さない: placed " + organ.placed + "・withered " + organ.withered);
            // 指紋のない古い保存でも、数が合えば続きから置く。
            organ.state = ForestOrgans.State.ALIVE;
            // With the fingerprint cleared to 0, as in an old save, the stored total is the only
            // thing fit can compare; a matching total keeps placed at 5, or at len if that is
            // smaller.
            organ.shapeHash = 0;
            organ.total = len;
            organ.placed = Math.min(5, len);
            OrganWorld.fit(organ, blueprint);
            helper.m_246336_(organ.placed == Math.min(5, len),
                    "古い保存で数が合っているのに置き直した");
            // 数も合わない古い保存は最初から置き直す。
            organ.shapeHash = 0;
            // A total that is off by one is enough to make fit restart placement from 0.
            organ.total = len + 1;
            organ.placed = Math.min(5, len);
            OrganWorld.fit(organ, blueprint);
            helper.m_246336_(organ.placed == 0, "古い保存で数が違うのに続きから置いた");
            // 保存の往復で指紋と守りが残る。
            UUID guard = UUID.randomUUID();
            organ.guards.add(guard);
            // save() and load() must carry both shapeHash and the guard set, otherwise every
            // restart would see a mismatch and rebuild or lose track of guards.
            ForestOrgans.Organ reread = ForestOrgans.Organ.load(organ.save());
            helper.m_246336_(reread != null && reread.shapeHash == organ.shapeHash && reread.guards.contains(guard),
                    "保存の往復で指紋か守りが消えた");
            helper.m_177412_();
        } finally {
            organs.remove(organ.id);
            OrganWorld.invalidateCaches();
            ForestDirector.get(level).setBudget(level, budget);
        }
    }

    // 守りは UUID で数える。
    @GameTest(template = "gametest_empty7", batch = "organ_guards", timeoutTicks = 100)
    public static void guardsCountedByUuid(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ForestOrgans organs = ForestOrgans.get(level);
        double budget = ForestDirector.get(level).available(level);
        ForestOrgans.Organ organ = organs.plant(level, OrganKind.SAC, true, 0, 99, 0, 9_300_000, 0);
        List<Mob> spawned = new ArrayList<>();
        try {
            BlockPos center = helper.m_177449_(new BlockPos(3, 2, 3));
            // 見つからない守りも数えに残す。
            organ.guards.add(UUID.randomUUID());
            helper.m_246336_(OrganRoles.trackedGuards(level, organ, center) == 1,
                    "見つからない守りを数えから外した(連れ出すと増える)");
            // 生きている守りを数える。
            Mob guard = (Mob) gregaria().m_20615_(level);
            guard.m_6027_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);
            guard.m_21557_(true);
            // The ov_organ_guard tag marks the mob as a guard; the adoption check further down
            // relies on that tag on the nearby mob.
            guard.m_20049_("ov_organ_guard");
            level.m_7967_(guard);
            spawned.add(guard);
            organ.guards.add(guard.m_20148_());
            helper.m_246336_(OrganRoles.trackedGuards(level, organ, center) == 2,
                    "生きている守りを数えない");
            // 消えた守りは数えから外れる。
            guard.m_146870_();
            helper.m_246336_(!organ.guards.contains(guard.m_20148_()), "消えた守りが数えから外れない");
            // 守りの記録がない古い保存でも、まわりの守りを引き取る。
            organ.guards.clear();
            Mob nearby = (Mob) gregaria().m_20615_(level);
            nearby.m_6027_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 1.5);
            nearby.m_21557_(true);
            nearby.m_20049_("ov_organ_guard");
            level.m_7967_(nearby);
            spawned.add(nearby);
            helper.m_246336_(OrganRoles.trackedGuards(level, organ, center) >= 1
                    && organ.guards.contains(nearby.m_20148_()), "古い保存のまわりの守りを引き取らない");
            helper.m_177412_();
        } finally {
            for (Mob m : spawned) m.m_146870_();
            organs.remove(organ.id);
            OrganWorld.invalidateCaches();
            ForestDirector.get(level).setBudget(level, budget);
        }
    }

    // 根のバフが前からいる Mob にも届き、読み込み直しでも体力が保たれる。
    @GameTest(template = "gametest_empty7", batch = "ley_buffs", timeoutTicks = 100)
    public static void leyBuffsReachEveryoneAndSurviveReload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ForestOrgans organs = ForestOrgans.get(level);
        double budget = ForestDirector.get(level).available(level);
        List<Integer> ids = new ArrayList<>();
        List<Mob> spawned = new ArrayList<>();
        try {
            // 体力のバフを掛けた Mob を保存して読み直しても体力が変わらない。
            double[] bonuses = new double[LeyBuffs.Stat.values().length];
            // Bonuses are indexed by Stat ordinal; a HEALTH value of 50 is a percentage, so max
            // health must become vanilla × 1.5, for example 20 becomes 30.
            bonuses[LeyBuffs.Stat.HEALTH.ordinal()] = 50.0D;
            Mob beforeSave = (Mob) gregaria().m_20615_(level);
            double vanilla = beforeSave.m_21172_(Attributes.f_22276_);
            LeyBuffs.apply(beforeSave, bonuses);
            helper.m_246336_(Math.abs(beforeSave.m_21233_() - vanilla * 1.5D) < 0.001D,
                    "根の体力が掛からない: " + beforeSave.m_21233_());
            // Health is set to 1.25 × vanilla, above the unbuffed maximum, so it only survives the
            // reload if the buffed maximum is restored before health is read back; otherwise it
            // would drop to the vanilla cap.
            float hpBefore = (float) (vanilla * 1.25D);
            beforeSave.m_21153_(hpBefore);
            CompoundTag tag = beforeSave.m_20240_(new CompoundTag());
            Mob afterSave = (Mob) gregaria().m_20615_(level);
            afterSave.m_20258_(tag);
            helper.m_246336_(Math.abs(afterSave.m_21223_() - hpBefore) < 0.001D,
                    "読み込み直すと体力が変わった: " + afterSave.m_21223_() + "(保存 " + hpBefore + ")");
            BlockPos at = helper.m_177449_(new BlockPos(3, 2, 3));
            // 既にいる Mob と、後(新根の植え付け後)に出る Mob。
            Mob mob = (Mob) gregaria().m_20615_(level);
            mob.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            mob.m_21557_(true);
            level.m_7967_(mob);
            spawned.add(mob);
            // Caches are invalidated and the totals recomputed before the root is planted, so that
            // before holds a clean baseline.
            OrganWorld.invalidateCaches();
            LeyBuffs.changed(level.m_7654_().m_129783_());
            // The array is cloned because the later call to totals may return the same array
            // updated in place, which would make before equal to after.
            double[] before = LeyBuffs.totals(level).clone();
            ForestOrgans.Organ ley = organs.plant(level, OrganKind.LEY, false, 0, 31_337, 0, 9_400_000, 0);
            ids.add(ley.id);
            // The root is forced to ALIVE so it contributes to the totals right away; statIndex
            // decides which stat it raises, so the test reads that choice instead of fixing one.
            ley.state = ForestOrgans.State.ALIVE;
            LeyBuffs.Stat effect = LeyBuffs.Stat.values()[LeyBuffs.statIndex(ley)];
            OrganWorld.invalidateCaches();
            Mob later = (Mob) gregaria().m_20615_(level);
            later.m_6027_(at.m_123341_() + 1.5, at.m_123342_(), at.m_123343_() + 0.5);
            later.m_21557_(true);
            level.m_7967_(later);
            spawned.add(later);
            LeyBuffs.changed(level.m_7654_().m_129783_());
            double[] after = LeyBuffs.totals(level);
            helper.m_246336_(after[effect.ordinal()] > before[effect.ordinal()],
                    "根を足しても上げ幅が増えない");
            // 前からいる Mob にも新しい根の上げ幅がそのまま掛かる。
            AttributeInstance attribute = mob.m_21051_(effect.attribute);
            if (attribute != null) {
                helper.m_246336_(OvModifiers.has(attribute, effect.id)
                                && Math.abs(OvModifiers.get(attribute, effect.id).m_22218_()
                                - (effect.percent ? after[effect.ordinal()] / 100.0D : after[effect.ordinal()])) < 1e-9,
                        "前からいる Mob に新しい根の " + effect.label + " が掛からない");
            }
            helper.m_177412_();
        } finally {
            for (Mob m : spawned) m.m_146870_();
            for (int id : ids) organs.remove(id);
            OrganWorld.invalidateCaches();
            // Buffs are recomputed after the test root is removed, so its bonus does not linger on
            // mobs in the level.
            LeyBuffs.changed(level.m_7654_().m_129783_());
            ForestDirector.get(level).setBudget(level, budget);
        }
    }
}
