/*
 * Game tests for the shockwave entity: each one spawns damage-tracking pigs at positions relative
 * to the test structure, fires a wave through wave(), and after a delay reads lost health to check
 * range, fan angle, height cut-off, falloff, single hits, ally sparing and zero-charge behaviour;
 * the remaining tests call ScutimnesShockwave.falloff, findSurface and buildColumns directly or
 * inspect the damage type registry. Every pig gets 100 health through tough() so damage shows up
 * as lost health instead of death. Delayed checks run CHECK_AT ticks after the wave, within each
 * test's 60-tick timeout. Registration adds the class to the game test registry on the mod event
 * bus.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.entity.ScutimnesShockwave;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 衝撃波のゲームテスト。衝撃波は GameTestHelper.absoluteVec で絶対座標に変換した位置に出す。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class ScutimnesShockwaveGameTests {

    /**
     * Every test names this template directly and shares one batch; with the prefix flag off, the
     * template name is used as written rather than prefixed with the class name.
     */
    private static final String TEMPLATE = "gametest_empty7";
    private static final String BATCH = "scutimnes_shockwave";

    /** 衝撃波を出してから結果を判定するまでのティック数。 */
    private static final long CHECK_AT = 30L;

    /** ダメージ比較の許容誤差。 */
    private static final float EPS = 0.05F;

    @GameTest(template = TEMPLATE, timeoutTicks = 20, batch = BATCH)
    public static void falloffMatchesSpec(GameTestHelper helper) {
        // 起点からの距離と、期待する減衰係数
        double[][] cases = {{0, 1f}, {0.5, 1f}, {1, 1f}, {3.5, 0.65}, {6, 0.3}, {8, 0.3}};
        // Each row is {distance, expected factor}: 1 out to distance 1, 0.65 at 3.5, and 0.3 at 6
        // and at 8; 8 is outside the hit range but still has a defined factor.
        for (double[] c : cases) {
            float got = ScutimnesShockwave.falloff(c[0]);
            if (Math.abs(got - c[1]) > 1e-4) {
                helper.fail("起点から " + c[0] + " ブロックの減衰が " + c[1] + " ではなく " + got);
                return;
            }
        }
        // The test runs synchronously inside the first tick, so it succeeds as soon as every row
        // matches within 1e-4.
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void nearHitsHarderThanFar(GameTestHelper helper) {
        // The wave starts at (3.5, 0.5) facing yaw 0 (+z). The near pig is at dx -1, dz 1.5, about
        // 1.80 blocks away; the far pig is at dx 1.5, dz 4.5, about 4.74 blocks. Both are inside
        // the fan and within 6 blocks.
        Pig owner = pig(helper, 0.5, 0.5);
        Pig near = pig(helper, 2.5, 2.0);
        Pig far = pig(helper, 5.0, 5.0);
        wave(helper, owner, 3.5, 0.5, 0, 20);
        // These are fixed expectations for a stored amount of 20, compared within EPS after
        // CHECK_AT ticks.
        float wantNear = 19.012f;
        float wantFar = 10.778f;
        helper.runAfterDelay(CHECK_AT, () -> {
            float gotNear = lost(near);
            float gotFar = lost(far);
            if (Math.abs(gotNear - wantNear) > EPS || Math.abs(gotFar - wantFar) > EPS) {
                helper.fail("ダメージが式と合わない: 近い豚 " + gotNear + "(期待 " + wantNear
                        + ")、遠い豚 " + gotFar + "(期待 " + wantFar + ")");
                return;
            }
            // The ordering check stays separate so a failure message shows which pig was weaker,
            // even if both values are within tolerance.
            if (!(gotNear > gotFar)) {
                helper.fail("近い豚のほうが強く当たっていない: 近い " + gotNear + " / 遠い " + gotFar);
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void nothingBeyondRange(GameTestHelper helper) {
        Pig owner = pig(helper, 6.5, 4.0);
        // 起点から 6 ブロックより外 → 当たらない
        Pig beyond = pig(helper, 5.3, 5.3);
        // 扇の中、起点から約 3 ブロック → 当たる
        Pig inside = pig(helper, 2.6, 2.6);
        // Yaw -45 points along +x+z, the diagonal through both pigs. From the start point (0.3,
        // 0.3), "beyond" is 5·√2 ≈ 7.07 blocks away and "inside" is 2.3·√2 ≈ 3.25 blocks. A
        // wrongly signed yaw would miss both, so "inside" going unhit points to a facing error.
        wave(helper, owner, 0.3, 0.3, -45, 20);
        helper.runAfterDelay(CHECK_AT, () -> {
            if (lost(beyond) > 0) {
                helper.fail("6 ブロックの外の豚に当たった(" + lost(beyond) + ")");
                return;
            }
            if (lost(inside) <= 0) {
                helper.fail("扇の中の 3 ブロック先の豚に当たっていない(向きの取り違え?)");
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void fanEdgeIsSixtyDegreesPlusBodyWidth(GameTestHelper helper) {
        Pig owner = pig(helper, 3.5, 6.5);
        // 正面から 64° → 当たる
        Pig inside = pig(helper, 3.5 + 3 * Math.sin(Math.toRadians(64)), 0.5 + 3 * Math.cos(Math.toRadians(64)));
        // 正面から 73° → 当たらない
        Pig outside = pig(helper, 3.5 - 3 * Math.sin(Math.toRadians(73)), 0.5 + 3 * Math.cos(Math.toRadians(73)));
        // Both pigs sit 3 blocks from the start point, on opposite sides of the +z axis. "inside"
        // is at about (6.20, 1.82), 64° to the right. "outside" is at about (0.63, 1.38), 73° to
        // the left. This puts the asserted 68.6° edge between them on both sides.
        wave(helper, owner, 3.5, 0.5, 0, 20);
        helper.runAfterDelay(CHECK_AT, () -> {
            if (lost(inside) <= 0) {
                helper.fail("正面から 64°(縁 68.6° の内)の豚に当たっていない");
                return;
            }
            if (lost(outside) > 0) {
                helper.fail("正面から 73°(縁 68.6° の外)の豚に当たった(" + lost(outside) + ")");
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void nothingOutsideFan(GameTestHelper helper) {
        // 真横・真後ろには当たらず、真正面には当たる
        Pig owner = pig(helper, 6.4, 0.6);
        // Measured from the start point (3.5, 2.5): left and right are at dx ∓2.7, dz 0.5, about
        // 79° off the front. "behind" is at dz -1.9. "front" is straight ahead at dz 2.5. The
        // owner is placed behind and to the side so it cannot be mistaken for a target.
        Pig left = pig(helper, 0.8, 3.0);
        Pig right = pig(helper, 6.2, 3.0);
        Pig behind = pig(helper, 3.5, 0.6);
        Pig front = pig(helper, 3.5, 5.0);
        wave(helper, owner, 3.5, 2.5, 0, 20);
        helper.runAfterDelay(CHECK_AT, () -> {
            if (lost(left) > 0 || lost(right) > 0) {
                helper.fail("扇の外(真横)の豚に当たった: 左 " + lost(left) + " / 右 " + lost(right));
                return;
            }
            if (lost(behind) > 0) {
                helper.fail("真後ろの豚に当たった(" + lost(behind) + ")");
                return;
            }
            if (lost(front) <= 0) {
                helper.fail("真正面の豚に当たっていない");
                return;
            }
            helper.succeed();
        });
    }

    // 床から 0.5 以上浮いている敵には当たらず、それ未満の敵と地上の敵には当たる
    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void airborneTargetIsNotHit(GameTestHelper helper) {
        Pig owner = pig(helper, 0.5, 0.5);
        // Heights above the floor are 1.0 and 0.6 (must be missed) and 0.4 (must be hit), which
        // brackets the 0.5 cut-off. The grounded pig is the control.
        Pig high = floatingPig(helper, 2, 1.0, 4.5);
        Pig above = floatingPig(helper, 2.3, 0.6, 3);
        Pig below = floatingPig(helper, 4.7, 0.4, 3);
        Pig grounded = pig(helper, 5, 4.5);
        wave(helper, owner, 3.5, 0.5, 0, 20);
        // 床の高さ
        double floor = helper.absoluteVec(new Vec3(0, 2, 0)).y;
        helper.runAfterDelay(CHECK_AT, () -> {
            // 前提の確認: 浮かせた豚が落ちていないこと
            if (above.getY() < floor + 0.5 || high.getY() < floor + 0.5) {
                helper.fail("テストの前提が崩れた: 浮かせた豚が落ちている(y=" + above.getY() + " / " + high.getY() + ")");
                return;
            }
            if (lost(high) > 0 || lost(above) > 0) {
                helper.fail("浮いている豚に当たった(1.0 上 " + lost(high) + " / 0.6 上 " + lost(above) + ")");
                return;
            }
            if (lost(below) <= 0) {
                helper.fail("床から 0.4 上(0.5 未満)の豚に当たっていない");
                return;
            }
            if (lost(grounded) <= 0) {
                helper.fail("地上の豚に当たっていない");
                return;
            }
            helper.succeed();
        });
    }

    // 地上にいる乗り物に乗った者・ボートの上に立つ者には当たる
    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void ridersAndBoatStandersAreHit(GameTestHelper helper) {
        Pig owner = pig(helper, 0.5, 0.5);
        // Full knockback resistance and 100 health keep the horse in place and alive. The rider is
        // spawned away from the horse and mounted later.
        AbstractHorse horse = helper.spawnWithNoFreeWill(EntityType.HORSE, new Vec3(2, 2, 3.5));
        horse.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        horse.setHealth(100);
        horse.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        Pig rider = pig(helper, 2, 5.5);
        Boat boat = helper.spawn(EntityType.BOAT, new Vec3(5.2, 2, 3.5));
        Pig onBoat = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(5.2, 2.6, 3.5));
        tough(onBoat);
        // Mounting is forced one tick after spawning. A refused mount only records a failure; the
        // tick-5 check then fails on the vehicle test.
        helper.runAfterDelay(1, () -> {
            if (!rider.startRiding(horse, true)) {
                helper.fail("テストの前提が崩れた: 豚を馬に乗せられない");
            }
        });
        // The wave is fired only after both preconditions hold: the rider's feet and the pig on
        // the boat must both be at least 0.5 above the floor. A hit therefore shows that these
        // targets are not treated as airborne.
        helper.runAfterDelay(5, () -> {
            // 前提の確認: 豚が馬に乗っていて、床から 0.5 以上上にいること
            double floor = helper.absoluteVec(new Vec3(0, 2, 0)).y;
            if (rider.getVehicle() != horse || rider.getY() < floor + 0.5) {
                helper.fail("テストの前提が崩れた: 馬に乗った豚の足が地面から 0.5 以上上にない(y=" + rider.getY() + ")");
                return;
            }
            // 前提の確認: ボートの豚は乗客ではなく、ボートの上に立っていること
            if (onBoat.isPassenger() || onBoat.getY() < floor + 0.5) {
                helper.fail("テストの前提が崩れた: 豚がボートの上に立っていない(y=" + onBoat.getY()
                        + "、乗っている " + onBoat.isPassenger() + ")");
                return;
            }
            wave(helper, owner, 3.5, 0.5, 0, 20);
        });
        // 35 ticks is the tick-5 wave plus CHECK_AT, which matches the other tests' wait.
        helper.runAfterDelay(35L, () -> {
            if (lost(rider) <= 0 || lost(onBoat) <= 0) {
                helper.fail("地面に居る乗り物・ボートの上の豚に当たっていない: 馬に乗った豚 "
                        + lost(rider) + " / ボートの上の豚 " + lost(onBoat) + "(ボート " + boat.position() + ")");
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void hitsEachTargetOnce(GameTestHelper helper) {
        Pig owner = pig(helper, 0.5, 0.5);
        Pig target = pig(helper, 3.5, 3.0);
        // Full knockback resistance keeps the target 2.5 blocks straight ahead, so a second pass
        // of the wave would still reach it.
        target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        wave(helper, owner, 3.5, 0.5, 0, 30);
        float want = 25.59f;
        // 毎ティック無敵時間を消し、2 回目のヒットがあればダメージに表れるようにする
        for (long t = 1; t < CHECK_AT; t++) {
            // One task is scheduled for each tick from 1 to 29. Each clears hurt invulnerability,
            // so a repeat hit in any of those ticks would add damage and push the total toward
            // about double the expected value.
            helper.runAfterDelay(t, () -> target.invulnerableTime = 0);
        }
        helper.runAfterDelay(CHECK_AT, () -> {
            float got = lost(target);
            if (Math.abs(got - want) > EPS) {
                helper.fail("1 回ぶんのダメージ " + want + " ではなく " + got + "(2 回当たると約 " + want * 2 + ")");
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void ownerAndAlliesAreSpared(GameTestHelper helper) {
        Pig owner = pig(helper, 3.5, 2.5);
        // The raw cast lets the mod's entity type, whose generic parameter isn't Mob here, be
        // passed to spawnWithNoFreeWill.
        Mob ally = helper.spawnWithNoFreeWill((EntityType) ModEntities.PARASITIZED_PIG.get(), new Vec3(1.8, 2.0, 3.5));
        // 対照: 同じ扇の中の敵には当たる
        Pig foe = pig(helper, 5.2, 3.5);
        // The owner is only 2 blocks ahead of the start point and the ally is inside the fan, so
        // only the owner and ally rules can keep them unhurt. The foe is the control that shows
        // the wave did fire.
        wave(helper, owner, 3.5, 0.5, 0, 20);
        helper.runAfterDelay(CHECK_AT, () -> {
            if (lost(owner) > 0) {
                helper.fail("持ち主に当たった(" + lost(owner) + ")");
                return;
            }
            if (lost(ally) > 0) {
                helper.fail("仲間(過繁茂した豚)に当たった(" + lost(ally) + ")");
                return;
            }
            if (lost(foe) <= 0) {
                helper.fail("同じ扇の中の、汚染側でない豚に当たっていない");
                return;
            }
            helper.succeed();
        });
    }

    // 溜めた量 0 の衝撃波はダメージを出さず、押し出すだけ
    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void emptyWaveOnlyPushes(GameTestHelper helper) {
        Pig owner = pig(helper, 0.5, 0.5);
        Pig target = pig(helper, 3.5, 2.0);
        double startZ = target.getZ();
        // A stored amount of 0 must deal no damage. The target is 1.5 blocks straight ahead, so a
        // push shows up as z increasing by at least 0.2.
        wave(helper, owner, 3.5, 0.5, 0, 0);
        helper.runAfterDelay(CHECK_AT, () -> {
            if (lost(target) > 0) {
                helper.fail("溜めた量 0 なのにダメージが出た(" + lost(target) + ")");
                return;
            }
            if (target.getZ() < startZ + 0.2) {
                helper.fail("押し出されていない(z " + startZ + " → " + target.getZ() + ")");
                return;
            }
            helper.succeed();
        });
    }

    // 自前のダメージ種別が登録され、盾無視・バニラのノックバックなし・難易度で増減しない設定になっていること
    @GameTest(template = TEMPLATE, timeoutTicks = 20, batch = BATCH)
    public static void ownDamageTypeIsRegistered(GameTestHelper helper) {
        // The holder is looked up through the level's registry access. An empty Optional means no
        // damage type is registered under that key.
        Optional<Holder.Reference<DamageType>> type = helper.getLevel().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolder(ScutimnesShockwave.DAMAGE_TYPE);
        if (type.isEmpty()) {
            helper.fail("ダメージの種類 " + ScutimnesShockwave.DAMAGE_TYPE.location() + " が無い(json の置き忘れ)");
            return;
        }
        if (!type.get().is(DamageTypeTags.BYPASSES_SHIELD)) {
            helper.fail("衝撃波が盾で防げてしまう(#minecraft:bypasses_shield に入っていない)");
            return;
        }
        if (!type.get().is(DamageTypeTags.NO_KNOCKBACK)) {
            helper.fail("バニラのノックバックが衝撃波の押し出しに重なる(#minecraft:no_knockback に入っていない)");
            return;
        }
        if (type.get().value().scaling() != DamageScaling.NEVER) {
            helper.fail("衝撃波のダメージが難易度で増減する(scaling が never でない)");
            return;
        }
        helper.succeed();
    }

    // 地表走査が植物・水・樹冠を飛ばし、列の構築が扇の中に収まることを確かめる
    @GameTest(template = TEMPLATE, timeoutTicks = 20, batch = BATCH)
    public static void surfaceSearchSkipsPlantsAndCanopy(GameTestHelper helper) {
        // The setup is as follows. The poppy column has grass at layer 1, a poppy at 2 and
        // persistent leaves at 4, so the leaves do not decay during the test. Stone at layer 2
        // makes a one-block step. Water at layer 2 sits above the floor.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.GRASS_BLOCK);
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.POPPY);
        helper.setBlock(new BlockPos(3, 4, 3), Blocks.OAK_LEAVES.defaultBlockState()
                .setValue(LeavesBlock.PERSISTENT, true));
        helper.setBlock(new BlockPos(4, 2, 3), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 4), Blocks.WATER);

        // セットアップの確認
        if (!helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(3, 2, 3))).is(Blocks.POPPY)) {
            helper.fail("テストの前提が崩れた: ポピーが置けていない");
            return;
        }

        Vec3 origin = helper.absoluteVec(new Vec3(3.5, 2, 0.5));
        // The start point is at relative y 2, so baseY is the absolute floor layer one below it.
        // The 0.001 keeps floor() from dropping a layer when the converted y lands just below an
        // integer.
        int baseY = Mth.floor(origin.y + 0.001) - 1;
        // 最初に見つかった不一致だけを problem[0] に残す
        String[] problem = {null};
        // Each call passes the same column and expected position. The expectations are: the poppy
        // column resolves to the grass at layer 1, skipping both the plant and the canopy; the
        // stone column resolves to layer 2; and the water column resolves to layer 1 beneath the
        // water.
        check(helper, baseY, new BlockPos(3, 1, 3), new BlockPos(3, 1, 3), "ポピーの下", problem);
        check(helper, baseY, new BlockPos(4, 2, 3), new BlockPos(4, 2, 3), "1 段上がった石", problem);
        check(helper, baseY, new BlockPos(2, 1, 4), new BlockPos(2, 1, 4), "水の下", problem);
        if (problem[0] != null) {
            helper.fail(problem[0]);
            return;
        }

        // 列の確認: 起点の列以外は距離 6 以内、正面から 60° 以内であること
        List<ScutimnesShockwave.Column> columns = ScutimnesShockwave.buildColumns(
                helper.getLevel(), origin, 0, 60);
        if (columns.isEmpty()) {
            helper.fail("扇の中の列が 1 つも無い");
            return;
        }
        boolean sawPoppyColumn = false;
        for (var c : columns) {
            double cx = c.pos().getX() + 0.5 - origin.x;
            double cz = c.pos().getZ() + 0.5 - origin.z;
            double d = Math.sqrt(cx * cx + cz * cz);
            // The apex column is the one holding the start point. It is exempt because its
            // distance can be near 0, where cz / d is meaningless.
            boolean apex = c.pos().getX() == Mth.floor(origin.x) && c.pos().getZ() == Mth.floor(origin.z);
            // The column must be within 6 blocks, and cz / d (the cosine from +z) must be at least
            // cos 60° = 0.5; tiny tolerances absorb rounding. For the poppy column, the center
            // (3.5, 3.5) minus the start point (3.5, 0.5) gives cz 3 and d 3, so the cosine is 1.
            if (!apex && (d > 6.000001 || cz / d < 0.499999)) {
                helper.fail("扇の外に列がある: " + c.pos() + "(距離 " + d + "、正面からの cos " + (cz / d) + ")");
                return;
            }
            if (c.pos().equals(helper.absolutePos(new BlockPos(3, 1, 3)))) {
                sawPoppyColumn = true;
            }
        }
        if (!sawPoppyColumn) {
            helper.fail("正面 3 ブロックの列(ポピーの下の床)が扇に入っていない");
            return;
        }
        helper.succeed();
    }

    /**
     * Once problem[0] holds a mismatch, later calls return at once, so the message reports the
     * first failing column. findSurface receives absolute x/z and the absolute baseY.
     */
    private static void check(GameTestHelper helper, int baseY, BlockPos column, BlockPos want, String what, String[] problem) {
        if (problem[0] != null) return;
        BlockPos abs = helper.absolutePos(column);
        BlockPos got = ScutimnesShockwave.findSurface(helper.getLevel(), abs.getX(), baseY, abs.getZ());
        BlockPos expected = helper.absolutePos(want);
        if (!expected.equals(got)) {
            problem[0] = what + "の地表が " + expected + " ではなく " + got;
        }
    }

    /**
     * Pigs stand at relative y 2, the same height wave() uses for the start point.
     */
    private static Pig pig(GameTestHelper helper, double x, double z) {
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(x, 2, z));
        tough(pig);
        return pig;
    }

    /** 体力を 100 にして、テスト中に倒れないようにする。 */
    private static void tough(Pig pig) {
        pig.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        pig.setHealth(100);
    }

    /**
     * With gravity off and motion zeroed, the pig hovers at 2 + height until the check runs.
     */
    private static Pig floatingPig(GameTestHelper helper, double x, double height, double z) {
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(x, 2 + height, z));
        tough(pig);
        pig.setNoGravity(true);
        pig.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        return pig;
    }

    /**
     * The position is converted from structure-relative to world coordinates at y 2. Yaw 0 faces
     * +z, and stored is passed through as the charged amount.
     */
    private static void wave(GameTestHelper helper, LivingEntity owner, double x, double z, float yaw, float stored) {
        ScutimnesShockwave.spawn(helper.getLevel(), owner, helper.absoluteVec(new Vec3(x, 2, z)), yaw, stored);
    }

    /**
     * Every test target starts at full health, so max minus current health is the total damage
     * taken since spawning.
     */
    private static float lost(LivingEntity e) {
        return e.getMaxHealth() - e.getHealth();
    }

    private ScutimnesShockwaveGameTests() {
    }

    /** MOD バスの登録イベントでこのクラスのゲームテストを登録する。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registering the class lets the annotated static methods be collected as game tests
            // under the holder's namespace.
            event.register(ScutimnesShockwaveGameTests.class);
        }

        private Registration() {
        }
    }
}
