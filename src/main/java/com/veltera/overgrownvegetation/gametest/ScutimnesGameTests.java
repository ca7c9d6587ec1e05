/*
 * Registers and runs in-world game tests for the shielded mob. Each test spawns it in an empty
 * structure and strips its target-selection goals. It then places mock players or mobs in front,
 * behind or to the side and drives the mob with forced actions, direct hurt calls, combatTick
 * calls or real projectiles. Scheduled callbacks and per-tick checks compare health, stored guard
 * damage, action codes and facing with expected values. Shared helpers face the mob toward +Z, set
 * its shield down, put mock players at local coordinates and compute the vanilla armor-reduced
 * damage that serves as the pass-through baseline. Values that lambdas must change are held in
 * one-element arrays.
 */
package com.veltera.overgrownvegetation.gametest;

import com.mojang.serialization.Lifecycle;
import com.veltera.overgrownvegetation.entity.ScutimnesEntity;
import com.veltera.overgrownvegetation.entity.ScutimnesShockwave;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.windcharge.WindCharge;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The holder namespace is the mod id, and template names are not prefixed with the class name, so
 * TEMPLATE is looked up exactly as written.
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class ScutimnesGameTests {

    /**
     * Structure template used by every test in this class.
     */
    private static final String TEMPLATE = "gametest_empty7";

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(ScutimnesGameTests.class);
        }

        /**
         * No instances; the class only carries the static listener.
         */
        private Registration() {
        }
    }

    /**
     * (3, 2, z) にスキュティムネスを置く。標的を選ぶ Goal は外し、向きは南 (yaw 0) に揃える。
     */
    private static ScutimnesEntity place(GameTestHelper helper, int z) {
        // The helper spawns at the bottom centre of the local block, so the body centre sits at
        // local (3.5, z + 0.5), and test distances are measured from there.
        ScutimnesEntity s = helper.spawnWithNoFreeWill(ModEntities.SCUTIMNES.get(), new BlockPos(3, 2, z));
        // Removing every target goal leaves targeting entirely to the tests' setTarget calls, so
        // nearby entities cannot change the mob's target.
        s.targetSelector.removeAllGoals(g -> true);
        // Yaw 0 faces +Z, so in these tests "front" means larger local z and "behind" means
        // smaller local z.
        s.snapFacing(0.0f);
        return s;
    }

    /** place に加え、盾を下ろし切った状態にして正面の相手を標的にする */
    private static ScutimnesEntity placeShielded(GameTestHelper helper, int z, Player front) {
        ScutimnesEntity s = place(helper, z);
        // Sets the shield fully down at once, skipping the lowering motion, so frontal protection
        // applies from the first checks; shieldGuardsOnlyAfterSettling covers the gradual path
        // instead.
        s.forceShieldDown(true);
        s.setTarget(front);
        return s;
    }

    /** モックプレイヤーをテストローカル座標に置く */
    private static Player mockAt(GameTestHelper helper, double x, double y, double z) {
        Player p = helper.makeMockPlayer(GameType.SURVIVAL);
        // absoluteVec turns test-local coordinates into world coordinates; positions are set
        // directly because mock players are not placed by the helper's spawn methods.
        p.setPos(helper.absoluteVec(new Vec3(x, y, z)));
        return p;
    }

    /** バニラの防具計算を通した後の威力（素通しの基準線） */
    private static float afterArmor(LivingEntity e, DamageSource source, float amount) {
        // Returns what vanilla armor and toughness alone leave from amount for this source. Tests
        // compare the real loss with it and halve amount first when the shield should apply, for
        // example afterArmor(s, source, 5.0f) for a shielded front hit of 10.
        return CombatRules.getDamageAfterAbsorb(e, amount, source,
                e.getArmorValue(), (float) e.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }

    // ---------------------------------------------------------------- 正面半減 / 背面素通し

    @GameTest(template = TEMPLATE, timeoutTicks = 20)
    public static void frontMeleeIsHalvedBackIsFull(GameTestHelper helper) {
        // 正面は +Z 側。盾を下ろし切っているときだけ半減が効く
        Player front = mockAt(helper, 3.5, 2.0, 4.5);
        // Front player at z 4.5 is 3 blocks ahead of the body centre at z 1.5, and the back player
        // at z −1.5 is 3 blocks behind it.
        Player back = mockAt(helper, 3.5, 2.0, -1.5);
        ScutimnesEntity s = placeShielded(helper, 1, front);

        helper.runAfterDelay(2, () -> {
            // Both sources are player attacks that differ only in the attacker's position, so any
            // difference in loss comes from the direction check.
            DamageSource fromFront = helper.getLevel().damageSources().playerAttack(front);
            DamageSource fromBack = helper.getLevel().damageSources().playerAttack(back);
            float before = s.getHealth();

            // With the shield down, a front hit of 10 must cost exactly the armor-reduced value of
            // 5, within 0.01.
            s.hurt(fromFront, 10.0f);
            float lost = before - s.getHealth();
            float want = afterArmor(s, fromFront, 5.0f);
            if (Math.abs(lost - want) > 0.01f) {
                helper.fail("正面の剣 10 は半分(防御後 " + want + ")のはずが " + lost);
                return;
            }

            // Clearing invulnerability makes the next hit count in full; otherwise vanilla would
            // apply only the part above the previous hit and the back check would measure a
            // smaller amount.
            s.invulnerableTime = 0;
            before = s.getHealth();
            s.hurt(fromBack, 10.0f);
            lost = before - s.getHealth();
            // A back hit gets no halving, so the expected value is the armor-reduced full 10.
            want = afterArmor(s, fromBack, 10.0f);
            if (Math.abs(lost - want) > 0.01f) {
                helper.fail("背面の剣 10 は全部(防御後 " + want + ")のはずが " + lost);
                return;
            }

            // 正面でも盾を上げていれば効かない
            s.invulnerableTime = 0;
            // With the shield raised, even a front hit must pass at the armor-reduced full 10.
            s.forceShieldDown(false);
            before = s.getHealth();
            s.hurt(fromFront, 10.0f);
            lost = before - s.getHealth();
            want = afterArmor(s, fromFront, 10.0f);
            if (Math.abs(lost - want) > 0.01f) {
                helper.fail("盾を上げていれば正面も全部(防御後 " + want + ")のはずが " + lost);
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------------- 盾は下ろし切ってから効く

    @GameTest(template = TEMPLATE, timeoutTicks = 30)
    public static void shieldGuardsOnlyAfterSettling(GameTestHelper helper) {
        Player front = mockAt(helper, 3.5, 2.0, 4.5);
        // Uses place rather than placeShielded, so the shield starts raised and the mob has to
        // lower it on its own for the target 3 blocks ahead.
        ScutimnesEntity s = place(helper, 1);
        s.setTarget(front);
        DamageSource fromFront = helper.getLevel().damageSources().playerAttack(front);

        // 5 tick 経ったときは下ろしている途中: まだ盾が効いてはいけない
        helper.runAfterDelay(5, () -> {
            // Action 1 is the lowering motion, according to the failure text; by tick 5 it must
            // already be under way.
            if (s.getAction() != 1) {
                helper.fail("正面 3 ブロックの標的で盾を下ろし始めていない(動作 " + s.getAction() + ")");
                return;
            }
            float before = s.getHealth();
            s.hurt(fromFront, 10.0f);
            float lost = before - s.getHealth();
            // While the shield is still being lowered, the hit must cost the full armor-reduced
            // 10, with no halving.
            if (Math.abs(lost - afterArmor(s, fromFront, 10.0f)) > 0.01f) {
                helper.fail("下ろしている途中なのに盾が効いている(減った量 " + lost + ")");
            }
        });

        // 15 tick 経てば下ろし切っている: ここから半減が効く
        helper.runAfterDelay(15, () -> {
            // The tick-5 hit left the mob invulnerable; clearing that lets this second 10 count in
            // full before the halving check.
            s.invulnerableTime = 0;
            float before = s.getHealth();
            s.hurt(fromFront, 10.0f);
            float lost = before - s.getHealth();
            // By tick 15 the lowering must be finished, so the loss must match afterArmor of 5.
            if (Math.abs(lost - afterArmor(s, fromFront, 5.0f)) > 0.01f) {
                helper.fail("盾が収まった後なのに半分になっていない(減った量 " + lost + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ----------------------------------------------------- 飛び道具は正面で跳ね返す

    @GameTest(template = TEMPLATE, timeoutTicks = 40)
    public static void frontArrowIsDeflected(GameTestHelper helper) {
        // 盾面は +Z 側。盾を下ろし切ってから正面(+Z)と背面(-Z)からそれぞれ矢を放つ
        Player front = mockAt(helper, 3.5, 2.0, 5.5);
        // The mob at z 2 has its centre at z 2.5, so the target at z 5.5 is 3 blocks ahead.
        ScutimnesEntity s = placeShielded(helper, 2, front);
        var level = helper.getLevel();
        // Holder slots so the scheduled lambdas can store both arrows and read them back later.
        final Arrow[] arrows = new Arrow[2];

        // 正面の矢
        helper.runAfterDelay(2, () -> {
            // The front arrow starts at z 6.2, 0.7 above the mob's feet level, and moves −1.5 per
            // tick toward the shield face.
            arrows[0] = new Arrow(EntityType.ARROW, level);
            arrows[0].setPos(helper.absoluteVec(new Vec3(3.5, 2.7, 6.2)));
            arrows[0].setDeltaMovement(0, 0, -1.5);
            level.addFreshEntity(arrows[0]);
        });
        helper.runAfterDelay(10, () -> {
            // Eight ticks after launch, the front arrow must not have cost any health.
            if (s.getHealth() < s.getMaxHealth()) {
                helper.fail("正面の矢が当たっている(体力 " + s.getHealth() + ")");
                return;
            }
            // 跳ね返ったので速度は +Z へ反転しているか、盾の手前に留まっているはず
            if (arrows[0].getDeltaMovement().z <= 0
                    && arrows[0].getZ() < helper.absoluteVec(new Vec3(0, 0, 5)).z) {
                // The check fails only when both are true: the velocity does not point toward +Z
                // and the arrow is still short of local z 5; a reversed arrow, or one still at or
                // beyond z 5, passes.
                helper.fail("正面の矢が跳ね返っていない");
                return;
            }
            // The rear arrow is launched only after the front check passes. It starts at z 0.3 and
            // moves +1.5 per tick into the mob's back, so the two arrows never fly at the same
            // time.
            arrows[1] = new Arrow(EntityType.ARROW, level);
            arrows[1].setPos(helper.absoluteVec(new Vec3(3.5, 2.7, 0.3)));
            arrows[1].setDeltaMovement(0, 0, 1.5);
            level.addFreshEntity(arrows[1]);
        });

        // 背面の矢は当たる
        helper.runAfterDelay(18, () -> {
            // The front arrow cost nothing, so any health lost by tick 18 must come from the rear
            // arrow.
            if (s.getHealth() >= s.getMaxHealth()) {
                helper.fail("背面から来た矢が当たっていない");
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------- 爆発だけ遮断、炎・魔法は通る

    @GameTest(template = TEMPLATE, timeoutTicks = 20)
    public static void frontExplosionBlockedFireAndMagicGoThrough(GameTestHelper helper) {
        Player front = mockAt(helper, 3.5, 2.0, 4.5);
        ScutimnesEntity s = placeShielded(helper, 1, front);

        helper.runAfterDelay(2, () -> {
            var level = helper.getLevel();
            // Blast centre at local (3.5, 2.5, 4.0), 2.5 blocks in front of the body centre at z
            // 1.5.
            Vec3 c = helper.absoluteVec(new Vec3(3.5, 2.5, 4.0));

            // 正面で TNT の爆発を起こす
            PrimedTnt tnt = new PrimedTnt(level, c.x, c.y, c.z, null);
            // The TNT entity is never added to the world; it only acts as the explosion's source.
            // Interaction NONE with radius 2 leaves the blocks intact.
            level.explode(tnt, c.x, c.y, c.z, 2.0f, Level.ExplosionInteraction.NONE);
            // From the front, explosion damage must be blocked completely, not just halved.
            if (s.getHealth() < s.getMaxHealth()) {
                helper.fail("正面の爆発で減っている(体力 " + s.getHealth() + ")");
                return;
            }

            // 炎は盾で止まらない
            s.invulnerableTime = 0;
            // Fire damage with the shield still down must lower health at all.
            s.hurt(level.damageSources().inFire(), 4.0f);
            if (s.getHealth() >= s.getMaxHealth()) {
                helper.fail("炎が盾で止まっている");
                return;
            }

            // 魔法もそのまま通る
            s.invulnerableTime = 0;
            // Compared with the raw 3 rather than afterArmor, so magic must arrive with no
            // reduction from either the shield or armor.
            float before = s.getHealth();
            s.hurt(level.damageSources().magic(), 3.0f);
            if (Math.abs(before - s.getHealth() - 3.0f) > 0.01f) {
                helper.fail("魔法 3 がそのまま通っていない(減った量 " + (before - s.getHealth()) + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------- ガードの溜めは上限 60

    @GameTest(template = TEMPLATE, timeoutTicks = 20)
    public static void guardAbsorbsFrontAndCapsAtSixty(GameTestHelper helper) {
        // ガードに切り替えて、正面から受けた量の溜まり方を見る
        Player front = mockAt(helper, 3.5, 2.0, 4.5);
        // The back attacker stands 3 blocks behind the body centre, at z −1.5.
        Player back = mockAt(helper, 3.5, 2.0, -1.5);
        ScutimnesEntity s = placeShielded(helper, 1, front);
        // Action 7 is the guard; it is forced at tick 1, and the checks run at tick 3.
        helper.runAfterDelay(1, () -> s.forceAction(7));

        helper.runAfterDelay(3, () -> {
            DamageSource fromFront = helper.getLevel().damageSources().playerAttack(front);
            DamageSource fromBack = helper.getLevel().damageSources().playerAttack(back);
            float before = s.getHealth();

            // 背面は素通りし、溜まらない
            s.hurt(fromBack, 10.0f);
            // A rear hit during the guard must pass at the armor-reduced full 10 and must add
            // nothing to the store.
            float lostBack = before - s.getHealth();
            if (Math.abs(lostBack - afterArmor(s, fromBack, 10.0f)) > 0.01f || s.getGuardStored() != 0.0f) {
                helper.fail("ガード中の背面は素通り・溜まらないはずが 減った "
                        + lostBack + " / 溜め " + s.getGuardStored());
                return;
            }

            // 無敵時間の中で正面から 2 回受ける
            before = s.getHealth();
            // Both front hits land inside the invulnerability left by the rear hit. The expected
            // 15 matches vanilla applying only the excess over the last hit: 25 − 10 = 15, then 25
            // − 25 = 0. Health must not change because the guard absorbs front damage.
            s.hurt(fromFront, 25.0f);
            s.hurt(fromFront, 25.0f);
            if (s.getHealth() != before || Math.abs(s.getGuardStored() - 15.0f) > 0.01f) {
                helper.fail("無敵時間の中の正面 25 × 2 は 0 で 15 だけ溜まるはずが "
                        + "体力 " + (before - s.getHealth()) + " 減・溜め " + s.getGuardStored());
                return;
            }

            // Invulnerability is cleared before each of these hits, so the full 25 and 15 are
            // stored: 15 + 25 + 15 = 55, with health still unchanged.
            s.invulnerableTime = 0;
            s.hurt(fromFront, 25.0f);
            s.invulnerableTime = 0;
            s.hurt(fromFront, 15.0f);
            if (s.getHealth() != before || Math.abs(s.getGuardStored() - 55.0f) > 0.01f) {
                helper.fail("無敵時間の明けた正面 25 + 15 で 55 溜まるはずが "
                        + "体力 " + (before - s.getHealth()) + " 減・溜め " + s.getGuardStored());
                return;
            }
            // 55 is below the 60 cap, so the guard must still be running.
            if (!s.isGuarding()) {
                helper.fail("上限の前にガードが終わっている(動作 " + s.getAction() + ")");
                return;
            }

            s.invulnerableTime = 0;
            // 55 + 25 = 80 passes the cap, so the store must clamp to 60 and the mob must switch
            // to action 9, which the failure text calls the slam.
            s.hurt(fromFront, 25.0f);
            // 55 + 25 は 60 に抑えられて頭打ちのはず
            if (Math.abs(s.getGuardStored() - 60.0f) > 0.01f) {
                helper.fail("溜めは 60 で頭打ちのはずが " + s.getGuardStored());
                return;
            }
            if (s.getAction() != 9) {
                helper.fail("上限に達したのに叩きつけへ移っていない(動作 " + s.getAction() + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------- 叩きつけで溜めを衝撃波として放つ

    @GameTest(template = TEMPLATE, timeoutTicks = 160)
    public static void slamReleasesStoredDamageAsShockwave(GameTestHelper helper) {
        // 斜め -45° を向かせ、正面の対角線上に標的を置く
        ScutimnesEntity s = helper.spawnWithNoFreeWill(ModEntities.SCUTIMNES.get(),
                new BlockPos(2, 2, 2));
        // Same setup as place, but spawned at (2, 2, 2) and turned to −45°.
        s.targetSelector.removeAllGoals(g -> true);
        // Yaw −45 points along +X and +Z together, so the front is the diagonal of rising x and z.
        s.snapFacing(-45.0f);
        s.forceShieldDown(true);
        // 体の中心から 3 ブロック前・対角線方向へ置く
        double diag = 3.0 / Math.sqrt(2.0);
        Player front = mockAt(helper, 2.5 + diag, 2.0, 2.5 + diag);
        s.setTarget(front);
        // slamStart holds the first tick at which action 9 is seen, and stays −1 until then;
        // checked stops the per-tick checks once the first wave has been examined.
        final int[] slamStart = {-1};
        final boolean[] checked = {false};

        helper.runAfterDelay(1, () -> {
            // Guard plus a single front hit of 20 stores 20, the amount the wave is later expected
            // to carry.
            s.forceAction(7);
            s.hurt(helper.getLevel().damageSources().playerAttack(front), 20.0f);
        });
        // 95 tick ではまだガード中で、溜めは 20 のまま
        helper.runAfterDelay(95, () -> {
            // At tick 95 the guard must still be running with 20 stored; the failure text ties the
            // guard's end to 5 seconds.
            if (!s.isGuarding() || Math.abs(s.getGuardStored() - 20.0f) > 0.01f) {
                helper.fail("5 秒経つ前にガードが終わっている、または溜めが 20 でない(動作 "
                        + s.getAction() + "・溜め " + s.getGuardStored() + ")");
            }
        });
        helper.onEachTick(() -> {
            if (checked[0]) {
                return;
            }
            // The test's own tick count, the same clock slamStart is recorded on.
            int tick = (int) helper.getTick();
            if (slamStart[0] < 0 && s.getAction() == 9) {
                slamStart[0] = tick;
            }
            // Each tick looks for waves near the mob and returns early until the first one
            // appears.
            List<ScutimnesShockwave> waves = waves(helper, s);
            if (waves.isEmpty()) {
                return;
            }
            checked[0] = true;
            // A wave that appears before any slam tick was seen counts as a failure.
            if (slamStart[0] < 0) {
                helper.fail("叩きつけを始める前に衝撃波が出ている");
                return;
            }
            // The wave must appear exactly 26 ticks after the slam starts; the failure text gives
            // that as a 4-tick blend plus 1.10 seconds, i.e. 22 ticks.
            if (tick - slamStart[0] != 26) {
                helper.fail("衝撃波が叩きつけの " + (tick - slamStart[0])
                        + " tick 目に出た(26 tick 目 = 補間 4 + 1.10 秒のはず)");
                return;
            }
            ScutimnesShockwave wave = waves.get(0);
            float yaw = s.getYRot();
            // The body yaw must wrap to −45 and the fan yaw must equal the body yaw; wrapDegrees
            // makes values such as 315 and −45 compare as equal.
            if (Math.abs(Mth.wrapDegrees(yaw + 45.0f)) > 0.01f
                    || Math.abs(Mth.wrapDegrees(wave.yawDegrees() - yaw)) > 0.01f) {
                helper.fail("扇の向き " + wave.yawDegrees() + " が本体の向き " + yaw + "(−45 のはず)と違う");
                return;
            }
            // 盾が叩いた点（原点の正面 2.5535）から出る
            double ahead = 2.55348;
            Vec3 want = s.position().add(ahead / Math.sqrt(2.0), 0, ahead / Math.sqrt(2.0));
            if (wave.position().distanceTo(want) > 0.01) {
                helper.fail("衝撃波の起点 " + wave.position() + " が盾の叩いた点 " + want
                        + "(原点の正面 2.5535)と違う");
                return;
            }
            // 満額がそのまま渡っている
            if (Math.abs(s.getLastSlamStored() - 20.0f) > 0.01f
                    || Math.abs(wave.storedDamage() - 20.0f) > 0.01f) {
                helper.fail("衝撃波に渡した量が 20 でない: " + s.getLastSlamStored() + " / " + wave.storedDamage());
                return;
            }
            // After the release the guard store must be exactly 0, while getLastSlamStored and the
            // wave both keep the 20 that was handed over.
            if (s.getGuardStored() != 0.0f) {
                helper.fail("叩きつけた後も溜めが残っている: " + s.getGuardStored());
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Searches the mob's block box grown by 6 in every direction; the expected origin, about 1.8
     * blocks off on each axis, lies well inside.
     */
    private static List<ScutimnesShockwave> waves(GameTestHelper helper, ScutimnesEntity s) {
        return helper.getLevel().getEntitiesOfClass(ScutimnesShockwave.class,
                new AABB(s.blockPosition()).inflate(6.0));
    }

    // ---------------------------------------- 旋回は 1 tick に 1.5° まで

    @GameTest(template = TEMPLATE, timeoutTicks = 60)
    public static void turnIsLimitedToOnePointFiveDegreesPerTick(GameTestHelper helper) {
        // 真後ろの相手へ毎 tick 向かせようとしても、1 tick に 1.5° ずつしか回らない
        ScutimnesEntity s = place(helper, 3);
        // Target directly behind: body centre z 3.5, player z −1.5, 5 blocks apart.
        Player behind = mockAt(helper, 3.5, 2.0, -1.5);
        // last starts as NaN, so the first tick only records a yaw without measuring a step.
        float[] last = {Float.NaN};
        float[] turned = {0.0f};
        helper.onEachTick(() -> {
            float yaw = s.getYRot();
            if (!Float.isNaN(last[0])) {
                // wrapDegrees keeps the step within −180..180, so crossing ±180 does not read as a
                // turn of nearly 360; the 1.501 limit allows float noise above 1.5.
                float step = Mth.wrapDegrees(yaw - last[0]);
                if (Math.abs(step) > 1.501f) {
                    helper.fail("1 tick に " + step + "° 回った");
                    return;
                }
                turned[0] += Math.abs(step);
            }
            // レンダラは yBodyRot/yHeadRot を読むので、yRot と揃っていなければならない
            if (Math.abs(Mth.wrapDegrees(s.f_20883_ - yaw)) > 0.001f
                    || Math.abs(Mth.wrapDegrees(s.f_20885_ - yaw)) > 0.001f) {
                // The mob's body and head rotation fields must match yRot within 0.001° on every
                // tick.
                helper.fail("体・頭の向きが yRot とずれている(体 " + s.f_20883_ + " 頭 " + s.f_20885_ + " yRot " + yaw + ")");
                return;
            }
            // Stored before the turn requests below, so next tick's step measures only what the
            // mob actually turned in one tick.
            last[0] = yaw;
            // Four turn requests each tick, all of which must still be held to 1.5° per tick:
            // lookAt with the widest limits, the look control, the move control toward the target,
            // and a raw yRot set 90° away.
            s.lookAt(behind, 180.0f, 90.0f);
            s.getLookControl().setLookAt(behind);
            s.getMoveControl().setWantedPosition(behind.getX(), s.getY(), behind.getZ(), 1.0);
            // yRot を直接 90° 回そうとしても制限が効くかを見る
            s.setYRot(yaw + 90.0f);
        });
        // 45 × 1.5 = 67.5° at most, short of the 180 needed; requiring at least 20 shows the mob
        // does turn toward the target.
        helper.runAfterDelay(45, () -> {
            // 45 tick で最大 67.5° なので真後ろには届かないが、少なくとも 20° は回っているはず
            if (turned[0] < 20.0f) {
                helper.fail("真後ろの相手へ回っていない(45 tick で " + turned[0] + "°)");
                return;
            }
            helper.succeed();
        });
    }

    // ----------------------------------- 盾の上げ下ろしの履歴効果と遠距離の標的

    @GameTest(template = TEMPLATE, timeoutTicks = 100)
    public static void shieldHysteresisAndRangedTarget(GameTestHelper helper) {
        // Pure checks of wantShieldDown before anything is spawned. By the cases: a raised shield
        // stays up at 12 and lowers at 10; a lowered one stays down at 14.9 and 15.0 and rises at
        // 15.1; a true last argument lowers it at 20; a false second argument raises it even at 3.
        if (ScutimnesEntity.wantShieldDown(false, true, 12.0, false)
                || !ScutimnesEntity.wantShieldDown(false, true, 10.0, false)
                || !ScutimnesEntity.wantShieldDown(true, true, 14.9, false)
                || !ScutimnesEntity.wantShieldDown(true, true, 15.0, false)
                || ScutimnesEntity.wantShieldDown(true, true, 15.1, false)
                || !ScutimnesEntity.wantShieldDown(false, true, 20.0, true)
                || ScutimnesEntity.wantShieldDown(true, false, 3.0, false)) {
            helper.fail("盾の上げ下げの判定(10 で下ろす・15 超で上げる・遠距離なら下ろす・標的なしで上げる)が違う");
            return;
        }

        // 弓を持った 20 ブロック先の標的には、近づかずに盾を下ろす
        ScutimnesEntity s = place(helper, 3);
        // Body centre at z 3.5 and target at z 23.5 makes 20 blocks, beyond the 15 raise
        // threshold, so only the bow can make the mob lower its shield.
        Player target = mockAt(helper, 3.5, 2.0, 23.5);
        target.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        s.setTarget(target);
        helper.runAfterDelay(3, () -> {
            // Action 1 (lowering) must begin within 3 ticks of setting the target.
            if (s.getAction() != 1) {
                helper.fail("弓を持った 20 ブロック先の標的で盾を下ろし始めていない(動作 " + s.getAction() + ")");
            }
        });
        helper.runAfterDelay(20, () -> {
            // By tick 20 the shield must be fully down with no action running; emptying the hand
            // then removes the bow.
            if (!s.isShieldDown() || s.isActing()) {
                helper.fail("盾を下ろしきっていない(動作 " + s.getAction() + ")");
                return;
            }
            target.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        });
        // 弓を手放したら、下ろし切ったあとでも上げ始める
        helper.runAfterDelay(23, () -> {
            // Three ticks later, action 2 (raising, per the failure text) must have started and
            // the shield must no longer count as down.
            if (s.getAction() != 2 || s.isShieldDown()) {
                helper.fail("弓を手放した 20 ブロック先の標的で盾を上げ始めていない(動作 " + s.getAction() + ")");
            }
        });
        // Raising must be finished by tick 42; the target is then moved to z 15.5, 12 blocks away.
        helper.runAfterDelay(42, () -> {
            if (s.isShieldDown() || s.isActing()) {
                helper.fail("盾を上げきっていない(動作 " + s.getAction() + ")");
                return;
            }
            // 距離 12 へ（10〜15 の間）: 上げたまま
            target.setPos(helper.absoluteVec(new Vec3(3.5, 2.0, 15.5)));
        });
        // Between 10 and 15 a raised shield must stay raised; the target then moves to z 13, 9.5
        // blocks away.
        helper.runAfterDelay(46, () -> {
            if (s.isShieldDown() || s.isActing()) {
                helper.fail("距離 12(10〜15)で上げた盾を下ろしている(動作 " + s.getAction() + ")");
                return;
            }
            // 距離 9.5 へ: 下ろす
            target.setPos(helper.absoluteVec(new Vec3(3.5, 2.0, 13.0)));
        });
        // Below 10, lowering must have started within 4 ticks.
        helper.runAfterDelay(50, () -> {
            if (s.getAction() != 1) {
                helper.fail("距離 9.5 で盾を下ろし始めていない(動作 " + s.getAction() + ")");
            }
        });
        // Fully down by tick 68; the target then moves to z 17.5, 14 blocks away.
        helper.runAfterDelay(68, () -> {
            if (!s.isShieldDown() || s.isActing()) {
                helper.fail("距離 9.5 で盾を下ろしきっていない(動作 " + s.getAction() + ")");
                return;
            }
            // 距離 14 へ（10〜15 の間）: 下ろしたまま
            target.setPos(helper.absoluteVec(new Vec3(3.5, 2.0, 17.5)));
        });
        // Between 10 and 15 a lowered shield must stay lowered; the target then moves to z 19,
        // 15.5 blocks away.
        helper.runAfterDelay(72, () -> {
            if (!s.isShieldDown() || s.isActing()) {
                helper.fail("距離 14(10〜15)で下ろした盾を上げている(動作 " + s.getAction() + ")");
                return;
            }
            // 距離 15.5 へ: 上げ始める
            target.setPos(helper.absoluteVec(new Vec3(3.5, 2.0, 19.0)));
        });
        // Beyond 15, raising (action 2) must have started within 4 ticks.
        helper.runAfterDelay(76, () -> {
            if (s.getAction() != 2) {
                helper.fail("距離 15.5 で盾を上げ始めていない(動作 " + s.getAction() + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------- バッシュは防具を大きく削る

    @GameTest(template = TEMPLATE, timeoutTicks = 40)
    public static void bashWearsArmorHeavily(GameTestHelper helper) {
        // Body centre at z 1.5 and the husk's at z 3.5 puts the husk 2 blocks ahead.
        ScutimnesEntity s = place(helper, 1);
        s.forceShieldDown(true);
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(3, 2, 3));
        husk.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        husk.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        husk.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        husk.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));

        s.setTarget(husk);
        // Action 3 is forced at tick 1; the failure texts call it the shield thrust.
        helper.runAfterDelay(1, () -> s.forceAction(3));
        // At tick 15 the thrust must not have landed yet; by tick 20 it must have.
        helper.runAfterDelay(15, () -> {
            if (husk.getHealth() < husk.getMaxHealth()) {
                helper.fail("盾を突き出す前に当たっている");
            }
        });
        helper.runAfterDelay(20, () -> {
            if (husk.getHealth() >= husk.getMaxHealth()) {
                helper.fail("正面 2 ブロックのハスクに当たっていない");
                return;
            }
            // 防具 4 部位すべてが bashArmorWear の分だけ削れている
            int want = ScutimnesEntity.bashArmorWear(8.0f);
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                int wear = husk.getItemBySlot(slot).getDamageValue();
                if (wear != want) {
                    helper.fail(slot.getName() + " の耐久の減りが " + want + " のはずが " + wear);
                    return;
                }
            }

            // プレイヤーの鉄の胴当てで、バニラの通常の削りと追加の削りを比べる（追加は通常の 2 倍）
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
            // A mock player in an iron chestplate takes 8 from a mob attack by the shielded mob.
            // The vanilla wear from that hit is the baseline, and the extra wear computed from
            // armorSeenDamage for the same hit must be exactly twice it. Difficulty is printed
            // because vanilla scales mob damage to players by it.
            DamageSource bashSource = helper.getLevel().damageSources().mobAttack(s);
            player.hurt(bashSource, 8.0f);
            int vanilla = player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue();
            int extra = ScutimnesEntity.bashArmorWear(ScutimnesEntity.armorSeenDamage(bashSource, player, 8.0f));
            // vanilla must be positive, so a case where both values are 0 cannot pass.
            if (vanilla <= 0 || extra != 2 * vanilla) {
                helper.fail("プレイヤーの防具の追加の削り " + extra + " が、バニラの通常ぶん "
                        + vanilla + " の 2 倍でない(難易度 " + helper.getLevel().getDifficulty() + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ------------------------------ 尻尾の薙ぎ払いは背後の相手だけに当たる

    @GameTest(template = TEMPLATE, timeoutTicks = 40)
    public static void tailSweepsFoesBehind(GameTestHelper helper) {
        // 背面は -Z 側: 真後ろにハスク、正面に豚を置く
        ScutimnesEntity s = place(helper, 4);
        // Body centre at z 4.5: the husk at z 1.5 is 3 blocks behind, and the pig at z 6.5 is 2
        // ahead.
        s.forceShieldDown(true);
        Husk behind = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(3, 2, 1));
        Pig ahead = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(3, 2, 6));

        s.setTarget(behind);
        helper.runAfterDelay(1, () -> {
            // A single direct combatTick with the husk makes the attack choice now; it must be
            // action 5 or 6, the tail sweeps according to the failure text.
            s.combatTick(behind);
            int act = s.getAction();
            if (act != 5 && act != 6) {
                helper.fail("真後ろ 3 ブロックの標的に尻尾の薙ぎ払いを選んでいない(動作 " + act + ")");
            }
        });
        // 尻尾が真後ろを通るまでは当たらない
        helper.runAfterDelay(16, () -> {
            // No hit by tick 16, because the tail has not yet crossed straight behind.
            if (behind.getHealth() < behind.getMaxHealth()) {
                helper.fail("尻尾が真後ろを通る前に当たっている(" + behind.getLastDamageSource() + ")");
            }
        });
        // At tick 22 the husk must be hurt while the pig stays untouched, so the sweep covers only
        // the rear.
        helper.runAfterDelay(22, () -> {
            if (behind.getHealth() >= behind.getMaxHealth()) {
                helper.fail("背後のハスクに尻尾が当たっていない");
                return;
            }
            // 正面の相手は尻尾では払わない
            if (ahead.getHealth() < ahead.getMaxHealth()) {
                helper.fail("正面の豚まで尻尾で払っている");
                return;
            }
            helper.succeed();
        });
    }

    // ------------------------------------------ 交戦直後は特殊攻撃(ガード)を出さない

    @GameTest(template = TEMPLATE, timeoutTicks = 700)
    public static void noSpecialRightAfterEngaging(GameTestHelper helper) {
        // 鉄ゴーレムと交戦させ続け、ガードが出るまでにバッシュを繰り返していることを見る
        ScutimnesEntity s = place(helper, 1);
        s.forceShieldDown(true);
        // Golem centre at z 3.5, 2 blocks ahead of the body centre.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new BlockPos(3, 2, 3));
        // 正面から少しずつ傷を与え続ける相手
        Player front = mockAt(helper, 3.5, 2.0, 12.0);

        s.setTarget(golem);
        final DamageSource fromFront = helper.getLevel().damageSources().playerAttack(front);
        // bashes counts entries into action 3 or 4; lastAction makes a bash that lasts several
        // ticks count only once.
        final int[] bashes = {0};
        final int[] lastAction = {0};
        helper.onEachTick(() -> {
            // ゴーレムの体力を補充し続けて交戦が途切れないようにし、10 tick ごとに正面から 1 与える
            golem.setHealth(golem.getMaxHealth());
            // Every 10 ticks the mob takes a front hit of 1, with invulnerability cleared so the
            // hit always registers.
            if (helper.getTick() % 10 == 0) {
                s.invulnerableTime = 0;
                s.hurt(fromFront, 1.0f);
            }
            // combatTick is driven by hand each tick with the golem as the opponent.
            s.combatTick(golem);
            int act = s.getAction();
            if (act != lastAction[0]
                    && (act == 3 || act == 4)) {
                bashes[0]++;
            }
            lastAction[0] = act;
            // On the first tick the guard shows up, it fails if the tick is below 115 or fewer
            // than 2 bashes were counted, and succeeds otherwise.
            if (s.isGuarding()) {
                if (helper.getTick() < 115) {
                    helper.fail("交戦から " + helper.getTick() + " tick でガード(特殊攻撃)を出した");
                    return;
                }
                if (bashes[0] < 2) {
                    helper.fail("バッシュ(通常攻撃)を " + bashes[0] + " 回しか出していないのにガードを出した");
                    return;
                }
                helper.succeed();
            }
        });
    }

    // ----------------------------------------------------------------------- 攻撃と攻撃範囲

    @GameTest(template = TEMPLATE, timeoutTicks = 20)
    public static void bashStartsOnlyWithinReach(GameTestHelper helper) {
        // 盾の届かない相手にはバッシュを振らず、届く相手には振る
        ScutimnesEntity s = place(helper, 1);
        s.forceShieldDown(true);
        Player near = mockAt(helper, 3.5, 2.0, 4.5);
        // Measured from the body centre at z 1.5: near is 3.0 away and far is 4.3.
        Player far = mockAt(helper, 3.5, 2.0, 5.8);

        s.setTarget(far);
        helper.runAfterDelay(1, () -> {
            // One combatTick against the far target must leave the mob with no action running.
            s.combatTick(far);
            if (s.isActing()) {
                helper.fail("原点から 4.3 の相手(届かない)にバッシュを振った(動作 " + s.getAction() + ")");
                return;
            }
            // After switching to the near target and ticking again, action 3 or 4 must have
            // started.
            s.setTarget(near);
            s.combatTick(near);
            int act = s.getAction();
            if (act != 3 && act != 4) {
                helper.fail("正面の相手(原点から 3.0)にバッシュを振っていない(動作 " + act + ")");
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 20)
    public static void tailOnlyForTargetsInsideSweep(GameTestHelper helper) {
        // 真後ろから 75° の相手には尻尾が届かず、左後ろ 50° の相手には届く
        ScutimnesEntity s = place(helper, 3);
        s.forceShieldDown(true);
        // Both players are 6.5 blocks from the body centre (3.5, 3.5), turned from straight behind
        // (−Z) toward +X: 75° gives about (9.78, 1.82) and 50° gives about (8.48, −0.68).
        Player outside = mockAt(helper, 3.5 + 6.5 * Math.sin(Math.toRadians(75)),
                2.0, 3.5 - 6.5 * Math.cos(Math.toRadians(75)));
        Player inside = mockAt(helper, 3.5 + 6.5 * Math.sin(Math.toRadians(50)),
                2.0, 3.5 - 6.5 * Math.cos(Math.toRadians(50)));

        s.setTarget(outside);
        helper.runAfterDelay(1, () -> {
            s.combatTick(outside);
            if (s.isActing()) {
                helper.fail("尻尾の届かない真後ろから 75° の相手に振った(動作 " + s.getAction() + ")");
                return;
            }
            s.setTarget(inside);
            s.combatTick(inside);
            // Action 5 is required, which the failure text names tail_l, for the left-rear target
            // at 50°.
            if (s.getAction() != 5) {
                helper.fail("左後ろ 50° の相手に左へ払う尻尾(tail_l)を振っていない(動作 " + s.getAction() + ")");
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 20)
    public static void taczArmorPiercingShareIsDeflectedToo(GameTestHelper helper) {
        // Shooter 5 blocks ahead of the body centre (z 6.5 against 1.5), and the rear attacker 5
        // blocks behind (z −3.5).
        Player shooter = mockAt(helper, 3.5, 2.0, 6.5);
        Player behind = mockAt(helper, 3.5, 2.0, -3.5);
        ScutimnesEntity s = placeShielded(helper, 1, shooter);

        helper.runAfterDelay(2, () -> {
            var level = helper.getLevel();
            // TaCZ のダメージ種別はこの環境に無いので、テスト用のレジストリに同じキーで登録し、
            // 防具貫通と盾貫通のタグを付ける
            var localRegistry = new MappedRegistry<DamageType>(
                    Registries.DAMAGE_TYPE, Lifecycle.experimental());
            // A standalone registry holds one damage type under the tacz:bullet_ignore_armor key
            // with exhaustion 0.1, so the world's own damage type registry is left alone.
            var tacz = localRegistry.register(
                    ResourceKey.create(Registries.DAMAGE_TYPE,
                            ResourceLocation.fromNamespaceAndPath("tacz", "bullet_ignore_armor")),
                    new DamageType("bullet", 0.1f), RegistrationInfo.BUILT_IN);
            // The tags exist only in this local registry; they mark the holder as bypassing both
            // armor and shields.
            localRegistry.bindTags(Map.of(
                    DamageTypeTags.BYPASSES_ARMOR, List.of(tacz),
                    DamageTypeTags.BYPASSES_SHIELD, List.of(tacz)));
            // 正面から飛んで来た弾の源
            Arrow fromFront = new Arrow(EntityType.ARROW, level);
            // The arrow is never added to the world. It is only the direct source, placed at z 4.5
            // and moving −3, so the hit reads as coming from the front.
            fromFront.setPos(helper.absoluteVec(new Vec3(3.5, 2.7, 4.5)));
            fromFront.setDeltaMovement(0, 0, -3.0);
            DamageSource front = new DamageSource(tacz, fromFront, shooter);
            // Setup guard: if the tag binding had not taken effect, the later checks would not be
            // testing a shield-bypassing source.
            if (!front.is(DamageTypeTags.BYPASSES_SHIELD)) {
                helper.fail("テストの前提が崩れた: 仮の TaCZ のダメージが #bypasses_shield に入っていない");
                return;
            }
            float before = s.getHealth();
            // Even though it is tagged as bypassing shields, a front hit of 10 must be stopped
            // completely.
            s.hurt(front, 10.0f);
            if (s.getHealth() != before) {
                helper.fail("正面から来た TaCZ の防具貫通ぶんが盾を抜けた(減った量 " + (before - s.getHealth()) + ")");
                return;
            }

            // ガード中も溜まる
            s.forceAction(7);
            s.hurt(front, 10.0f);
            if (s.getHealth() != before || Math.abs(s.getGuardStored() - 10.0f) > 0.01f) {
                helper.fail("ガード中の TaCZ の防具貫通ぶんが溜まっていない(溜め "
                        + s.getGuardStored() + "、減った量 " + (before - s.getHealth()) + ")");
                return;
            }

            Arrow fromBehind = new Arrow(EntityType.ARROW, level);
            fromBehind.setPos(helper.absoluteVec(new Vec3(3.5, 2.7, -1.5)));
            fromBehind.setDeltaMovement(0, 0, 3.0);
            // With invulnerability cleared, a rear hit from an arrow at z −1.5 moving +3 must cost
            // exactly 10; armor is bypassed, so the raw 10 is compared against the health taken
            // before all three hits.
            s.invulnerableTime = 0;
            s.hurt(new DamageSource(tacz, fromBehind, behind), 10.0f);
            if (Math.abs((before - s.getHealth()) - 10.0f) > 0.01f) {
                helper.fail("背面から来た TaCZ の防具貫通ぶんが 10 通っていない(減った量 "
                        + (before - s.getHealth()) + ")");
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 20)
    public static void autocannonShotsFromFrontAreDeflected(GameTestHelper helper) {
        Player front = mockAt(helper, 3.5, 2.0, 4.5);
        ScutimnesEntity s = placeShielded(helper, 1, front);

        helper.runAfterDelay(2, () -> {
            ServerLevel level = helper.getLevel();
            // 正面から撃たれれば盾で止まる
            float before = s.getHealth();
            // The source is built from a world position. From z 9.5, 8 blocks ahead and 3.2 high,
            // 15 damage must be blocked entirely.
            s.hurt(ModDamageTypes.autocannon(level, helper.absoluteVec(new Vec3(3.5, 3.2, 9.5))), 15.0f);
            if (s.getHealth() != before) {
                helper.fail("正面から撃った機関砲台の弾が盾を抜けた(減った量 " + (before - s.getHealth()) + ")");
                return;
            }
            // 背面から撃たれれば通るし、通常の防具計算も通す
            DamageSource fromBehind = ModDamageTypes.autocannon(level,
                    helper.absoluteVec(new Vec3(3.5, 3.2, -6.5)));
            // From z −6.5, behind the mob, the same 15 must pass with only armor reduction
            // applied.
            s.hurt(fromBehind, 15.0f);
            float lost = before - s.getHealth();
            if (Math.abs(lost - afterArmor(s, fromBehind, 15.0f)) > 0.01f) {
                helper.fail("背面から撃った機関砲台の弾が通っていない(減った量 " + lost + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ------------------------------------------------------------------------------ 盾の向き

    @GameTest(template = TEMPLATE, timeoutTicks = 360)
    public static void facesTurretWithShieldWhenNoTarget(GameTestHelper helper) {
        // 標的なしで背後の砲台から撃たれ続けると、盾を下ろして砲台へ向き直る
        ScutimnesEntity s = place(helper, 3);
        // 砲台は後ろ(-Z)の高所に据え、その水平方位を向きの到達点として使う
        Vec3 trunnion = helper.absoluteVec(new Vec3(5.5, 3.2, -9.5));
        // Yaw that faces a point in Minecraft's convention: atan2(dz, dx) in degrees minus 90.
        // Here dz = −13 and dx = 2, giving about −81.25 − 90 = −171.25°.
        float wantYaw = (float) (Mth.atan2(trunnion.z - s.getZ(), trunnion.x - s.getX()) * Mth.RAD_TO_DEG) - 90.0f;

        // 200 tick まで 5 tick ごとに砲台から撃つ
        helper.onEachTick(() -> {
            // Until tick 200, one damage every 5 ticks from the turret point while the mob is
            // alive; no target is ever set.
            if (helper.getTick() < 200 && helper.getTick() % 5 == 0 && s.isAlive()) {
                s.hurt(ModDamageTypes.autocannon(helper.getLevel(), trunnion), 1.0f);
            }
        });
        // By tick 30 the shot alone must have made the mob lower its shield.
        helper.runAfterDelay(30, () -> {
            if (!s.isShieldDown()) {
                helper.fail("標的なしで機関砲台に撃たれているのに盾を下ろしていない");
            }
        });
        helper.runAfterDelay(195, () -> {
            if (!s.isShieldDown()) {
                helper.fail("撃たれ続けている間に盾を上げた");
                return;
            }
            // At tick 195, while shots are still coming, the yaw must be within 5° of the turret
            // bearing.
            float off = Math.abs(Mth.wrapDegrees(s.getYRot() - wantYaw));
            if (off > 5.0f) {
                helper.fail("砲台へ向き直っていない(向き " + s.getYRot() + "、砲台の向き "
                        + wantYaw + "、ずれ " + off + "°)");
            }
        });
        // 撃たれなくなったあとは盾を上げる
        helper.runAfterDelay(300, () -> {
            // About 100 ticks after the last shot, the shield must be up with no action running.
            if (s.isShieldDown() || s.isActing()) {
                helper.fail("撃たれなくなってから盾を上げていない(下ろしている " + s.isShieldDown()
                        + "、動作 " + s.getAction() + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------- 正面からのポーション・ウィンドチャージは跳ね返さない

    @GameTest(template = TEMPLATE, timeoutTicks = 40)
    public static void frontSplashPotionIsNotDeflected(GameTestHelper helper) {
        Player front = mockAt(helper, 3.5, 2.0, 5.5);
        ScutimnesEntity s = placeShielded(helper, 2, front);
        var level = helper.getLevel();

        helper.runAfterDelay(2, () -> {
            // Probe point at z 4.2, 1.7 blocks in front of the body centre at z 2.5.
            Vec3 ahead = helper.absoluteVec(new Vec3(3.5, 2.7, 4.2));
            // 正面から来るポーションは跳ね返さない
            ThrownPotion probe = new ThrownPotion(level, ahead.x, ahead.y, ahead.z);
            probe.setDeltaMovement(0, 0, -1.0);
            // ウィンドチャージも同じ
            WindCharge wind = new WindCharge(level, ahead.x, ahead.y, ahead.z, new Vec3(0, 0, -1));
            // deflection is called directly without launching anything, which tests only the
            // decision: a potion and a wind charge moving −Z from the front must get NONE.
            if (s.deflection(probe) != ProjectileDeflection.NONE
                    || s.deflection(wind) != ProjectileDeflection.NONE) {
                helper.fail("正面から来たポーション・ウィンドチャージを跳ね返そうとしている");
                return;
            }

            // 同じ正面からの矢は跳ね返す
            Arrow arrow = new Arrow(EntityType.ARROW, level);
            arrow.setPos(ahead);
            arrow.setDeltaMovement(0, 0, -1.5);
            // An arrow from the same point and direction must get REVERSE, so the NONE results
            // above depend on the projectile type.
            if (s.deflection(arrow) != ProjectileDeflection.REVERSE) {
                helper.fail("正面から来た矢を跳ね返していない");
                return;
            }

            // 正面へ負傷のスプラッシュポーションを投げる
            Vec3 from = helper.absoluteVec(new Vec3(3.5, 2.7, 6.2));
            // A real harming splash potion is thrown from z 6.2 at −1 per tick into the shield
            // face.
            ThrownPotion potion = new ThrownPotion(level, from.x, from.y, from.z);
            potion.setItem(PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HARMING));
            potion.setDeltaMovement(0, 0, -1.0);
            level.addFreshEntity(potion);
        });
        helper.runAfterDelay(14, () -> {
            float lost = s.getMaxHealth() - s.getHealth();
            // By tick 14 at least 5.9 health must be gone.
            if (lost < 5.9f) {
                helper.fail("正面へ投げた負傷のポーションが効いていない(減った量 " + lost + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------------- ガードはエンチャントの乗った矢の威力を溜める

    @GameTest(template = TEMPLATE, timeoutTicks = 40)
    public static void guardStoresEnchantedArrowDamage(GameTestHelper helper) {
        Player front = mockAt(helper, 3.5, 2.0, 5.5);
        ScutimnesEntity s = placeShielded(helper, 2, front);
        var level = helper.getLevel();

        helper.runAfterDelay(1, () -> s.forceAction(7));
        helper.runAfterDelay(2, () -> {
            ItemStack bow = new ItemStack(Items.BOW);
            // Power V, taken from the world's enchantment registry.
            bow.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolderOrThrow(Enchantments.POWER), 5);
            // 射撃ダメージ増加 V の弓から放った矢を正面へ飛ばす
            Vec3 from = helper.absoluteVec(new Vec3(3.5, 2.7, 6.2));
            // This constructor also receives the bow as the firing weapon, so its enchantment can
            // apply to the arrow's damage.
            Arrow arrow = new Arrow(level, from.x, from.y, from.z, new ItemStack(Items.ARROW), bow);
            arrow.setDeltaMovement(0, 0, -1.5);
            level.addFreshEntity(arrow);
        });
        helper.runAfterDelay(10, () -> {
            if (s.getHealth() < s.getMaxHealth()) {
                helper.fail("ガード中の正面の矢が当たっている(体力 " + s.getHealth() + ")");
                return;
            }
            // The arrow must cause no health loss and must store exactly 7, within 0.01.
            if (Math.abs(s.getGuardStored() - 7.0f) > 0.01f) {
                helper.fail("射撃ダメージ増加 V の矢で 7 溜まるはずが " + s.getGuardStored());
                return;
            }
            helper.succeed();
        });
    }

    // ------------------------------------------------------ バッシュは当たる高さの相手にだけ振る

    @GameTest(template = TEMPLATE, timeoutTicks = 20)
    public static void bashOnlyAtHeightsItCanHit(GameTestHelper helper) {
        ScutimnesEntity s = place(helper, 1);
        s.forceShieldDown(true);
        // Both players stand 2 blocks ahead of the body centre: high is 4.5 above the mob's feet
        // (y 6.5 against 2) and low is 3 above.
        Player high = mockAt(helper, 3.5, 6.5, 3.5);
        Player low = mockAt(helper, 3.5, 5.0, 3.5);

        s.setTarget(high);
        helper.runAfterDelay(1, () -> {
            s.combatTick(high);
            if (s.isActing()) {
                helper.fail("4.5 ブロック上(当たらない高さ)の相手にバッシュを振った(動作 " + s.getAction() + ")");
                return;
            }
            s.setTarget(low);
            s.combatTick(low);
            int act = s.getAction();
            if (act != 3 && act != 4) {
                helper.fail("3 ブロック上(当たる高さ)の正面の相手にバッシュを振っていない(動作 " + act + ")");
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------- バッシュの溜めの間は動かず向きも変えない

    @GameTest(template = TEMPLATE, timeoutTicks = 40)
    public static void bashWindupHoldsStill(GameTestHelper helper) {
        // 左前 20° の相手にバッシュを振らせ、溜めの間に相手を動かす
        ScutimnesEntity s = place(helper, 1);
        s.forceShieldDown(true);
        // 2.2 blocks away at 20° off the facing toward +X: side ≈ 0.752 and ahead ≈ 2.067,
        // measured from the body centre (3.5, 1.5).
        double side = 2.2 * Math.sin(Math.toRadians(20.0));
        double ahead = 2.2 * Math.cos(Math.toRadians(20.0));
        Player target = mockAt(helper, 3.5 + side, 2.0, 1.5 + ahead);

        s.setTarget(target);
        final Vec3[] start = {null};
        helper.runAfterDelay(1, () -> {
            s.combatTick(target);
            // Must choose action 3, the left-shield bash per the failure text; the position is
            // recorded at that moment.
            if (s.getAction() != 3) {
                helper.fail("左前 20° の相手に左の盾のバッシュを振っていない(動作 " + s.getAction() + ")");
                return;
            }
            start[0] = s.position();
        });
        // 溜めの間に相手を遠ざける
        helper.runAfterDelay(4, () -> target.setPos(target.position().add(0, 0, 1.0)));
        helper.runAfterDelay(26, () -> {
            Vec3 now = s.position();
            // Only horizontal movement counts, so vertical settling cannot fail the check.
            double moved = Math.sqrt((now.x - start[0].x) * (now.x - start[0].x)
                    + (now.z - start[0].z) * (now.z - start[0].z));
            if (moved > 0.01) {
                helper.fail("バッシュの溜めの間に本体が " + moved + " ブロック動いた");
                return;
            }
            // At tick 26 the yaw must still wrap to 0, the facing set by place.
            if (Math.abs(Mth.wrapDegrees(s.getYRot())) > 0.01f) {
                helper.fail("バッシュの溜めの間に向きを変えた(" + s.getYRot() + "°)");
                return;
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------- 水中でも追跡を続ける

    @GameTest(template = TEMPLATE, timeoutTicks = 60)
    public static void huntKeepsGoingInWater(GameTestHelper helper) {
        // 水の中で浮く Goal が動いていても、追跡の Goal が止まらないことを見る
        flood(helper);
        // Spawned with its own goals intact, unlike place, so the goals actually run in the water.
        ScutimnesEntity s = helper.spawn(ModEntities.SCUTIMNES.get(), new BlockPos(3, 2, 3));
        s.targetSelector.removeAllGoals(g -> true);
        onlyFloatAndHunt(s);
        Player front = mockAt(helper, 3.5, 2.0, 6.5);
        s.setTarget(front);
        // From here the shared checker handles the per-tick checks and the final pass or fail.
        huntAndFloatTogether(helper, s);
    }

    /** 浮く Goal (FloatGoal) と追跡の Goal (HuntGoal) だけを残し、それ以外の Goal を外す */
    static void onlyFloatAndHunt(Mob mob) {
        // Keeps FloatGoal instances and any goal whose simple class name is HuntGoal; since the
        // match is by name, a goal class with a different name is removed.
        mob.goalSelector.removeAllGoals(g -> !(g instanceof FloatGoal)
                && !g.getClass().getSimpleName().equals("HuntGoal"));
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 40)
    public static void actionsIgnoreOtherTurnWishes(GameTestHelper helper) {
        // 尻尾の薙ぎ払いの最中、移動と視線で横を向かせようとし続ける
        ScutimnesEntity s = place(helper, 3);
        s.forceShieldDown(true);
        // Side player 3 blocks toward +X from the body centre (3.5, 3.5).
        Player side = mockAt(helper, 6.5, 2.0, 3.5);
        helper.runAfterDelay(1, () -> s.forceAction(5));
        helper.onEachTick(() -> {
            // While action 5 runs, three kinds of turn request point at the side player every
            // tick.
            if (s.getAction() == 5) {
                s.getMoveControl().setWantedPosition(side.getX(), s.getY(), side.getZ(), 1.0);
                s.getLookControl().setLookAt(side);
                s.lookAt(side, 180.0f, 90.0f);
            }
        });
        helper.runAfterDelay(25, () -> {
            // Precondition: if action 5 has already ended by tick 25, the yaw check would prove
            // nothing.
            if (s.getAction() != 5) {
                helper.fail("テストの前提が崩れた: 尻尾を振っている最中でない(動作 " + s.getAction() + ")");
                return;
            }
            // Despite those requests, the yaw must still wrap to 0.
            if (Math.abs(Mth.wrapDegrees(s.getYRot())) > 0.01f) {
                helper.fail("尻尾を振っている途中に、よその希望で向きが変わった(" + s.getYRot() + "°)");
                return;
            }
            helper.succeed();
        });
    }

    /** テスト場の x,z 0..6、y 2..3 を水で満たす */
    static void flood(GameTestHelper helper) {
        // Fills 7 × 7 × 2 = 98 blocks with water, covering the spawn block (3, 2, 3) and the space
        // above it.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                for (int y = 2; y <= 3; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
    }

    /** FloatGoal が動いている間に HuntGoal が止まっていないかを毎 tick 確かめる */
    static void huntAndFloatTogether(GameTestHelper helper, Mob mob) {
        // Holders the lambdas update: whether FloatGoal was ever seen running, the first conflict
        // tick (−1 for none), and a text dump of the goals at that tick.
        boolean[] sawFloat = {false};
        long[] conflictAt = {-1};
        String[] conflictGoals = {""};
        helper.onEachTick(() -> {
            // Ticks 0 to 2 are skipped.
            if (helper.getTick() < 3) {
                return;
            }
            if (runningGoal(mob, "FloatGoal")) {
                sawFloat[0] = true;
                // Records only the first tick on which FloatGoal runs without HuntGoal, along with
                // every goal's name, a running marker, its flags and the current target.
                if (!runningGoal(mob, "HuntGoal") && conflictAt[0] < 0) {
                    conflictAt[0] = helper.getTick();
                    StringBuilder sb = new StringBuilder();
                    mob.goalSelector.getAvailableGoals().forEach(g -> sb.append(g.getGoal().getClass().getSimpleName())
                            .append(g.isRunning() ? "(動)" : "").append(g.getFlags()).append(' '));
                    conflictGoals[0] = sb + " 標的 " + mob.getTarget();
                }
            }
        });
        // Decided at tick 43, inside the 60-tick timeout: fail if FloatGoal never ran, fail on any
        // conflict, succeed otherwise.
        helper.runAfterDelay(43, () -> {
            // FloatGoal が一度も動いていなければ前提が成り立たない
            if (!sawFloat[0]) {
                helper.fail("テストの前提が崩れた: 水の中で浮く Goal が一度も動いていない");
                return;
            }
            if (conflictAt[0] >= 0) {
                helper.fail(conflictAt[0] + " tick 目に、水の中で追跡の Goal が止まっていた(浮く Goal に JUMP を取られた?): "
                        + conflictGoals[0]);
                return;
            }
            helper.succeed();
        });
    }

    /**
     * True if any running goal has this simple class name, so any class sharing that name counts.
     */
    static boolean runningGoal(Mob mob, String simpleName) {
        return mob.goalSelector.getAvailableGoals().stream()
                .anyMatch(g -> g.isRunning() && g.getGoal().getClass().getSimpleName().equals(simpleName));
    }

    /**
     * No instances; only static tests and helpers.
     */
    private ScutimnesGameTests() {
    }
}
