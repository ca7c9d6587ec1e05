/*
 * Forge game tests for the Acumnes entity and its spine projectile, all run in the gametest_empty7
 * structure. PrefixGameTestTemplate(false) keeps that template name free of a class prefix, and
 * the MOD-bus Registration class hands this class to RegisterGameTestsEvent. Each test spawns
 * entities without AI, then either creates a spine directly or starts the aim skill through
 * debugStartSkill. Checks on health, liveness or the current skill run in runAfterDelay callbacks,
 * which call fail or succeed. A test that reaches neither ends at its timeoutTicks.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.adaptation.Adaptation;
import com.veltera.overgrownvegetation.entity.AcumnesEntity;
import com.veltera.overgrownvegetation.entity.AcumnesSpine;
import com.veltera.overgrownvegetation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * アクムネスと棘の Game Test。
 *
 * どの試験も構造 gametest_empty7(7×7 の空の区画)を使う。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class AcumnesGameTests {

    /** このクラスの試験を登録する。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(AcumnesGameTests.class);
        }

        private Registration() {
        }
    }

    /** ネザライト防具一式を着せたハスクを、勝手に動かない状態で出す。 */
    private static Husk armoredHusk(GameTestHelper helper, BlockPos pos) {
        // spawnWithNoFreeWill keeps the husk from wandering off the shot line. Full netherite
        // would cut a normal 12-point hit well below the 11.5 loss the tests require.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, pos);
        husk.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        husk.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        husk.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        husk.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
        return husk;
    }

    /**
     * 棘は防具を無視する — 防具を着込んだハスクにも 12 の体力減少が通り、当たった棘は消える。
     * 的を直接据え、棘を直接出して減った体力だけを見る(発射は別試験の仕事)。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 40)
    public static void spineIgnoresArmor(GameTestHelper helper) {
        // The husk stands at x 3, z 5, in line with the spine's start at x 3.5, z 1.5, so the
        // spine only has to fly along +Z. It starts at height 3.0, one block above the husk's
        // feet.
        Husk husk = armoredHusk(helper, new BlockPos(3, 2, 5));

        // 棘の持ち主として出すアクムネス。
        AcumnesEntity owner = helper.spawnWithNoFreeWill(ModEntities.ACUMNES.get(), new BlockPos(1, 2, 1));

        // 的の手前から +Z 向き(的の方)に棘を出す。
        Vec3 from = helper.absoluteVec(new Vec3(3.5D, 3.0D, 1.5D));
        // 12.0F is the damage the later check expects. absoluteVec has turned the
        // structure-relative start into world coordinates.
        AcumnesSpine spine = new AcumnesSpine(helper.getLevel(), owner, AcumnesSpine.SNIPE, from, new Vec3(0.0D, 0.0D, 1.0D), 12.0F, 0);
        helper.getLevel().addFreshEntity(spine);

        // Ten ticks give the spine time to cover the few blocks to the husk. The 11.5 threshold
        // rather than 12 allows for float rounding, and a husk's 20 max health keeps it alive so
        // the loss can be read.
        helper.runAfterDelay(10L, () -> {
            float lost = husk.getMaxHealth() - husk.getHealth();
            if (lost < 11.5F) {
                helper.fail("防具を貫いていない(減った体力 " + lost + "、12 のはず)");
                return;
            }
            // A spine that is still alive after the hit means it did not remove itself on impact.
            if (spine.isAlive()) {
                helper.fail("当たった棘が消えていない");
                return;
            }
            helper.succeed();
        });
    }

    /** 棘は味方のアクムネスに当たらない。その位置へ棘を撃ち、体力が減らないことを確かめる。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 40)
    public static void spineIgnoresAllies(GameTestHelper helper) {
        // 体格を 1.0 に固定する。
        AcumnesEntity ally = helper.spawnWithNoFreeWill(ModEntities.ACUMNES.get(), new BlockPos(3, 2, 5));
        // With scale fixed at 1.0, the ally's hitbox size is known and sits on the spine's +Z path
        // at x 3.5.
        ally.getAttribute(Attributes.SCALE).setBaseValue(1.0D);

        Vec3 from = helper.absoluteVec(new Vec3(3.5D, 3.0D, 1.5D));
        // This spine is created with a null owner, and the only check is that the Acumnes in its
        // path loses no health.
        AcumnesSpine spine = new AcumnesSpine(helper.getLevel(), null, AcumnesSpine.SNIPE, from, new Vec3(0.0D, 0.0D, 1.0D), 12.0F, 0);
        helper.getLevel().addFreshEntity(spine);

        helper.runAfterDelay(10L, () -> {
            // Full health after 10 ticks means the spine passed the ally or stopped without
            // damaging it.
            if (ally.getHealth() < ally.getMaxHealth()) {
                helper.fail("味方のアクムネスに当たった");
                return;
            }
            helper.succeed();
        });
    }

    /** 出現時は適応の対象(group_5)で、体格 1.8、重力なしで浮かぶ。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 20)
    public static void spawnsAsFloatingG5(GameTestHelper helper) {
        AcumnesEntity acumnes = helper.spawnWithNoFreeWill(ModEntities.ACUMNES.get(), new BlockPos(3, 2, 3));
        // isAdaptive is checked on the entity type, so the result holds for every Acumnes, not
        // only this one.
        if (!Adaptation.isAdaptive(acumnes.getType())) {
            helper.fail("group_5 に入っていない(適応が効かない)");
            return;
        }
        // getScale is a float, so 1.8 is compared with a 0.001 tolerance.
        if (Math.abs(acumnes.getScale() - 1.8F) > 0.001F) {
            helper.fail("体格が 1.8 でない: " + acumnes.getScale());
            return;
        }
        if (!acumnes.isNoGravity()) {
            helper.fail("重力がある(空を飛ぶ種)");
            return;
        }
        helper.succeed();
    }

    // ===== 射撃 =====

    /** 的を狙うと、予兆のあと本当に棘を撃ち、防具越しに当てる。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 120)
    public static void aimsThenFires(GameTestHelper helper) {
        AcumnesEntity acumnes = helper.spawnWithNoFreeWill(ModEntities.ACUMNES.get(), new BlockPos(3, 2, 1));
        // 体格を 1.0 に固定する。
        acumnes.getAttribute(Attributes.SCALE).setBaseValue(1.0D);
        Husk husk = armoredHusk(helper, new BlockPos(3, 2, 6));
        // debugStartSkill starts S_AIM on the husk directly, so the test does not depend on target
        // selection.
        acumnes.debugStartSkill(husk, AcumnesEntity.S_AIM, 0);

        // 狙い始めて 1.5 秒はまだ予兆の途中: 当たっておらず、狙いが続いている。
        helper.runAfterDelay(30L, () -> {
            if (husk.getHealth() < husk.getMaxHealth()) {
                helper.fail("狙いの予兆の途中(狙い始めて 1.5 秒)で当たっている");
            }
            if (acumnes.skill() != AcumnesEntity.S_AIM) {
                helper.fail("狙いが続いていない(動作 " + acumnes.skill() + ")");
            }
        });
        // 予兆のあとに撃った棘が的に当たっている。
        helper.runAfterDelay(70L, () -> {
            // By 70 ticks (3.5 seconds), the wind-up and the flight to z 6 must be finished. The
            // 120-tick timeout leaves slack beyond that.
            float lost = husk.getMaxHealth() - husk.getHealth();
            if (lost < 11.5F) {
                helper.fail("撃っていない・防具を貫いていない(減った体力 " + lost + ")");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * 壁の向こうの標的は撃てない — 狙いの途中で射線を石の壁で塞ぐと、標的に当てずに狙いをやめる。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 120)
    public static void wallCancelsTheShot(GameTestHelper helper) {
        AcumnesEntity acumnes = helper.spawnWithNoFreeWill(ModEntities.ACUMNES.get(), new BlockPos(3, 2, 1));
        // 体格を 1.0 に固定する。
        acumnes.getAttribute(Attributes.SCALE).setBaseValue(1.0D);
        Husk husk = armoredHusk(helper, new BlockPos(3, 2, 6));
        acumnes.debugStartSkill(husk, AcumnesEntity.S_AIM, 0);

        // The wall goes up at 10 ticks, while the aim is still winding up, as aimsThenFires checks
        // at 30 ticks.
        helper.runAfterDelay(10L, () -> {
            // 狙いの途中で、使い手と的の間(z = 4)を石の壁で塞ぐ。
            for (int x = 0; x < 7; x++) {
                for (int y = 1; y < 7; y++) {
                    helper.setBlock(new BlockPos(x, y, 4), Blocks.STONE);
                }
            }
        });
        helper.runAfterDelay(80L, () -> {
            // 的は無傷で、狙いも解けているはず。
            if (husk.getHealth() < husk.getMaxHealth()) {
                helper.fail("壁の向こうの標的に当たった");
                return;
            }
            // The skill must have left S_AIM, so a spine that is merely blocked while the aim
            // continues still fails.
            if (acumnes.skill() == AcumnesEntity.S_AIM) {
                helper.fail("射線を切っても狙い続けている(動作 " + acumnes.skill() + ")");
                return;
            }
            helper.succeed();
        });
    }

}
