/*
 * Game tests for the gun turret block, registered through the mod event bus so that the methods
 * marked with GameTest run against an empty structure. Most tests call place to put a turret at
 * AT, load it with autocannon rounds and set its mode, then spawn targets or spore bombs. They
 * check the turret's ammo, target, overgrown flag or registry entry later, inside runAfterDelay
 * callbacks or a startSequence chain. The state and engageReport helpers only build failure text,
 * and wipe resets the overgrown flag between trials. Tests with their own batch name run apart
 * from the main gun_turret batch.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.block.GunTurretBlock;
import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;
import com.veltera.overgrownvegetation.block.GunTurretMode;
import com.veltera.overgrownvegetation.block.SporeDeviceBlockEntity;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.defense.GunTurretGeometry;
import com.veltera.overgrownvegetation.defense.GunTurretTargeting;
import com.veltera.overgrownvegetation.defense.GunTurrets;
import com.veltera.overgrownvegetation.entity.VelophyllBombEntity;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.siege.ShellTracker;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 機関砲台のゲームテスト。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class GunTurretGameTests {

    /**
     * Structure name shared by every test; because PrefixGameTestTemplate is false, it is looked
     * up as given, with no class-name prefix.
     */
    private static final String TEMPLATE = "gametest_empty7";
    /**
     * Default batch; the purifier, split and pick tests use their own batch names instead.
     */
    private static final String BATCH = "gun_turret";

    /**
     * Listens on the mod event bus and hands this class to RegisterGameTestsEvent; without it the
     * annotated test methods would never be registered.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(GunTurretGameTests.class);
        }

        private Registration() {
        }
    }

    /**
     * Positions are relative to the test structure; PREY lies three blocks along +x from the
     * turret at AT, on the same row and height.
     */
    private static final BlockPos AT = new BlockPos(2, 2, 2);
    private static final BlockPos PREY = new BlockPos(5, 2, 2);

    @GameTest(template = TEMPLATE, timeoutTicks = 400, batch = BATCH)
    public static void turretShootsHostile(GameTestHelper helper) {
        // The turret starts with 32 rounds; any count below 32 after 200 ticks proves that at
        // least one round was fired at the stationary spider.
        GunTurretBlockEntity turret = place(helper, 32);
        Spider prey = helper.spawn(EntityType.SPIDER, PREY);
        // With AI off the spider stays at PREY, so the only variable is whether the turret
        // engages.
        prey.setNoAi(true);

        helper.runAfterDelay(200L, () -> {
            if (turret.ammoCount() >= 32) {
                helper.fail("射程内に敵がいるのに一発も撃っていない " + state(turret, prey));
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 200, batch = BATCH)
    public static void emptyTurretDoesNothing(GameTestHelper helper) {
        // Passing 0 makes place skip setItem, so the magazine stays as the new block entity
        // created it.
        GunTurretBlockEntity turret = place(helper, 0);
        Spider prey = helper.spawn(EntityType.SPIDER, PREY);
        prey.setNoAi(true);

        helper.runAfterDelay(80L, () -> {
            // Neither an armed state nor a held target is allowed, not merely an unchanged ammo
            // count.
            if (turret.isArmed() || turret.hasTarget()) {
                helper.fail("弾が無いのに撃つ気でいる " + state(turret, prey));
                return;
            }
            helper.succeed();
        });
    }

    /**
     * 胞子榴弾(=子弾込みの {@link VelophyllBombEntity})を途中で撃ち落とせること。
     *
     * <p>証拠は小さな子弾爆弾が散っていること。弾倉が減ったことも併せて見る。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 300, batch = BATCH)
    public static void turretInterceptsSporeShell(GameTestHelper helper) {
        // The turret is given 64 rounds; a count below 64 at the end shows it fired at the shell.
        GunTurretBlockEntity turret = place(helper, 64);
        ServerLevel level = helper.getLevel();
        // Shell start point: 3.8 blocks above the bottom centre of the turret block and 1.6 blocks
        // toward -z.
        Vec3 origin = Vec3.atBottomCenterOf(helper.absolutePos(AT)).add(0, 3.8, -1.6);
        // 砲塔を先に弾の位置へ向けておく。
        double[] aim = GunTurretGeometry.aimAt(GunTurretGeometry.trunnion(helper.absolutePos(AT), 0.0), origin);
        // The code reads aimAt's result as index 1 for azimuth and index 0 for elevation, the same
        // order engageReport uses for the required elevation.
        turret.setAzimuth(aim[1]);
        turret.setElevation(aim[0]);

        // 初速ゼロの胞子弾を撃ち出す。
        int id = ShellTracker.get(level)
                .fireSpore(level, origin, Vec3.ZERO, 0.01, 10F, 2);

        // 3〜40 tick の間、周囲の胞子爆弾の最大数を記録する。
        int[] mostBomblets = {0};
        // Schedules 38 callbacks, ticks 3 through 40. Each counts VelophyllBombEntity instances in
        // a box reaching 24 blocks from the origin and keeps the running maximum. A one-element
        // array is used because the lambdas cannot reassign a local.
        for (long t = 3; t <= 40; t++) {
            helper.runAfterDelay(t, () -> {
                int bombs = level.getEntitiesOfClass(VelophyllBombEntity.class,
                        new AABB(origin, origin).inflate(24)).size();
                mostBomblets[0] = Math.max(mostBomblets[0], bombs);
            });
        }

        // Runs after the last sample at tick 40. It passes only if at least one bomblet was seen
        // at some tick and the magazine dropped below 64.
        helper.runAfterDelay(45L, () -> {
            if (mostBomblets[0] <= 0) {
                helper.fail("増援を運ぶ胞子弾を撃ち落とせていない(小さな胞子爆弾が 1 つも散っていない)"
                        + " [残弾 " + turret.ammoCount() + " / 弾はまだ飛行中 "
                        + (ShellTracker.get(level).shell(id) != null) + "]");
                return;
            }
            if (turret.ammoCount() >= 64) {
                helper.fail("撃ったのに弾が減っていない");
                return;
            }
            helper.succeed();
        });
    }

    /** 砲台そのものが汚染され、過繁茂した砲台になる。 */
    @GameTest(template = TEMPLATE, timeoutTicks = 100, batch = BATCH)
    public static void turretGetsOvergrown(GameTestHelper helper) {
        // Loaded with 16 rounds and powered, so the later checks can show that corruption keeps
        // this exact count.
        GunTurretBlockEntity turret = place(helper, 16);
        turret.setPowered(true);
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(AT);
        BlockState clean = level.getBlockState(pos);
        // Precondition: a clean turret must be eligible for corruption, or the rest of the test
        // would prove nothing.
        if (!CorruptionRegistry.canCorrupt(level, pos, clean)) {
            helper.fail("きれいな砲台が汚染の対象から外れている");
            return;
        }

        // corrupt only computes the new state; nothing changes in the world until placeCorrupted
        // at the next step.
        BlockState corrupted = CorruptionRegistry.corrupt(level, pos, clean, level.random);
        if (CorruptionRegistry.noChange(clean, corrupted)) {
            helper.fail("汚染しても何も変わらない(汚染の経路が素通りする)");
            return;
        }
        if (!corrupted.getValue(GunTurretBlock.OVERGROWN)) {
            helper.fail("汚染先が「過繁茂した機関砲台」になっていない: " + corrupted);
            return;
        }
        // Applies the corrupted state with UPDATE_ALL; the re-read state and block entity below
        // confirm the replacement kept the same block and its inventory.
        CorruptionRegistry.placeCorrupted(level, pos, clean, corrupted, Block.UPDATE_ALL);

        BlockState after = level.getBlockState(pos);
        if (!after.is(ModBlocks.GUN_TURRET.get())
                || !after.getValue(GunTurretBlock.OVERGROWN)) {
            helper.fail("置き換わった結果が過繁茂した機関砲台ではない: " + after);
            return;
        }
        // 汚染されても弾倉の中身は残ること。
        if (!(level.getBlockEntity(pos) instanceof GunTurretBlockEntity kept)
                || kept.ammoCount() != 16) {
            helper.fail("汚染で弾倉の中身が消えた");
            return;
        }
        // 過繁茂済みの砲台はもう汚染の対象から外れていること。
        if (CorruptionRegistry.canCorrupt(level, pos, after)) {
            helper.fail("もう過繁茂しているのに、まだ汚染の対象になっている");
            return;
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 400, batch = BATCH)
    public static void overgrownTurretStopsShooting(GameTestHelper helper) {
        // The turret is overgrown before any target exists, so it never gets a chance to lock on
        // first.
        GunTurretBlockEntity turret = place(helper, 32);
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(AT);
        ((GunTurretBlock) ModBlocks.GUN_TURRET.get()).setOvergrown(level, pos, level.getBlockState(pos), true);

        Spider prey = helper.spawn(EntityType.SPIDER, PREY);
        prey.setNoAi(true);

        helper.runAfterDelay(200L, () -> {
            if (turret.isArmed() || turret.hasTarget()) {
                helper.fail("覆われているのに撃つ気でいる " + state(turret, prey));
                return;
            }
            // 撃たないだけでなく、弾も消費しないこと。
            if (turret.ammoCount() != 32) {
                helper.fail("覆われているのに弾が減っている(残り "
                        + turret.ammoCount() + "/32)");
                return;
            }
            helper.succeed();
        });
    }

    /** 胞子爆弾の炸裂で砲台が覆われる。 */
    @GameTest(template = TEMPLATE, timeoutTicks = 200, batch = BATCH)
    public static void sporeBombCoversTurret(GameTestHelper helper) {
        // The returned block entity is not kept; the checks below re-read it from the level by
        // absolute position.
        place(helper, 16);
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(AT);
        Vec3 center = Vec3.atCenterOf(pos);

        // 置いた砲台が台帳に載っていること。
        if (GunTurrets.nearestWorking(level, center, 8.0) == null) {
            helper.fail("置いた砲台が台帳に載っていない(スカトゥリウムに見つけてもらえない)");
            return;
        }

        // 砲台の 3 ブロック上に胞子爆弾を置く。
        level.addFreshEntity(new VelophyllBombEntity(
                level, center.add(0, 3.0, 0), Vec3.ZERO, null, 0.5F));

        // After 60 ticks the bomb placed three blocks above must have marked the turret overgrown
        // and removed it from nearestWorking's results. The 16 rounds must also still be in the
        // block entity.
        helper.runAfterDelay(60L, () -> {
            BlockState state = level.getBlockState(pos);
            if (!state.getValue(GunTurretBlock.OVERGROWN)) {
                helper.fail("胞子爆弾が炸裂したのに砲台が覆われていない");
                return;
            }
            // 覆われた砲台は台帳から外れていること。
            if (GunTurrets.nearestWorking(level, center, 8.0) != null) {
                helper.fail("止まった砲台が台帳に残っている(スカトゥリウムが撃ち続けてしまう)");
                return;
            }
            // 覆われても弾倉の中身は残ること。
            if (!(level.getBlockEntity(pos) instanceof GunTurretBlockEntity turret)
                    || turret.ammoCount() != 16) {
                helper.fail("覆われたときに弾倉の中身が消えた");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * 迫撃砲弾の着弾で、指定した確率で機関砲台が覆われて止まる。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 40, batch = BATCH)
    public static void mortarDisablesTurretByChance(GameTestHelper helper) {
        // No ammo is needed here; only the overgrown roll made by corruptNear is measured.
        place(helper, 0);
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(AT);
        Vec3 center = Vec3.atCenterOf(pos);

        // 固定シードで、再現できる乱数を使う。
        RandomSource random = RandomSource.create(20_260_924L);
        int trials = 400;
        int covered = 0;
        // corruptNear's return value is added as a count. Each trial rolls at 0.15 and then wipe
        // clears the cover, so every trial starts from an uncovered turret.
        for (int i = 0; i < trials; i++) {
            covered += GunTurrets.corruptNear(level, center, 1.0, 0.15, random);
            wipe(level, pos);
        }
        // Expected value is 400 × 0.15 = 60. The band 35..85 allows 25 either way, so a seeded
        // result like 58 passes while 20 or 100 fails.
        if (covered < 35 || covered > 85) {
            helper.fail("15% で振ったのに " + trials + " 回中 " + covered
                    + " 回止まった(期待 60 前後)");
            return;
        }
        // 確率 0 と 1 の両端も確かめる。
        if (GunTurrets.corruptNear(level, center, 1.0, 0.0, random) != 0) {
            helper.fail("確率 0 なのに止まった");
            return;
        }
        if (GunTurrets.corruptNear(level, center, 1.0, 1.0, random) != 1) {
            helper.fail("確率 1 なのに止まらなかった");
            return;
        }
        helper.succeed();
    }

    /**
     * 迫撃砲弾は普通の爆弾と別の確率を使い、その区別はセーブを挟んでも残る。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 20, batch = BATCH)
    public static void mortarShellKeepsItsChance(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The expected chances come from the design-data defense table, not from constants in the
        // test.
        DefenseTable table = DesignData.defense();

        // Both entities are built identically; the second differs only by asMortarShell, which
        // returns the same bomb so it can be chained.
        VelophyllBombEntity bomb = new VelophyllBombEntity(level, Vec3.ZERO, Vec3.ZERO, null);
        VelophyllBombEntity shell = new VelophyllBombEntity(level, Vec3.ZERO, Vec3.ZERO, null).asMortarShell();
        // Plain bombs must report the table's bomb chance and mortar shells the mortar chance; the
        // values are compared with exact equality.
        if (bomb.turretDisableChance() != table.turretBombDisableChance()) {
            helper.fail("迫撃砲でない爆弾が bombDisableChance を使っていない: "
                    + bomb.turretDisableChance());
            return;
        }
        if (shell.turretDisableChance() != table.turretMortarDisableChance()) {
            helper.fail("迫撃砲の弾が mortarDisableChance を使っていない: "
                    + shell.turretDisableChance());
            return;
        }

        // セーブして読み直しても迫撃砲の弾のままであること。
        CompoundTag tag = new CompoundTag();
        // saveWithoutId writes the entity's fields into the tag. A fresh entity of the registered
        // type then loads it, so the mortar flag has to travel through this tag to survive.
        shell.saveWithoutId(tag);
        VelophyllBombEntity loaded = new VelophyllBombEntity(ModEntities.VELOPHYLL_BOMB.get(), level);
        loaded.load(tag);
        if (!loaded.isMortarShell()) {
            helper.fail("セーブを挟んだら迫撃砲の弾でなくなった");
            return;
        }
        helper.succeed();
    }

    /** 次の試行のために覆いを剥がす。 */
    private static void wipe(ServerLevel level, BlockPos pos) {
        // Only acts while the block at the position is still a gun turret; any other block is left
        // alone.
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof GunTurretBlock turret) {
            turret.setOvergrown(level, pos, state, false);
        }
    }

    /**
     * 稼働中の胞子除去装置の圏内では砲台が覆われない。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 400, batch = "gun_turret_purifier")
    public static void purifierKeepsTurretClean(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // ほかの試験が残した装置の影響を受けないよう隔離し、最後に必ず戻す。
        long[][] devices = SporeDeviceData.isolateForTests(level);
        GunTurretBlockEntity turret = place(helper, 16);
        turret.setPowered(true);
        BlockPos pos = helper.absolutePos(AT);

        // 除去装置に燃料(レッドストーン)とフィルターを入れて動かす。
        BlockPos devicePos = new BlockPos(5, 2, 5);
        helper.setBlock(devicePos, ModBlocks.SPORE_PURIFIER.get().defaultBlockState());
        var device = (SporeDeviceBlockEntity)
                helper.getBlockEntity(devicePos);
        device.setItem(0, new ItemStack(Items.REDSTONE, 8));
        device.setItem(2, new ItemStack(
                ModItems.SPORE_FILTER.get()));

        // 80 ticks gives the device time to become active before the protection checks run.
        helper.runAfterDelay(80L, () -> {
            try {
                // These two checks are preconditions: if the device is off or the turret is
                // outside its range, the test fails as set up wrongly rather than as a corruption
                // bug.
                if (!device.isActive()) {
                    helper.fail("胞子除去装置が動いていない(テストの前提が崩れている)");
                    return;
                }
                if (!SporeDeviceData.protectsFromCorruption(level, pos)) {
                    helper.fail("砲台が稼働中の除去装置の圏内に入っていない(テストの前提が崩れている)");
                    return;
                }
                BlockState clean = level.getBlockState(pos);
                if (CorruptionRegistry.canCorrupt(level, pos, clean)) {
                    helper.fail("除去装置の圏内なのに、通常の汚染の対象になっている");
                    return;
                }
                // Probability 1.0 and an 8-block radius mean the turret would surely be covered
                // without the purifier, so only the purifier's protection can keep it clean.
                GunTurrets.corruptNear(level, Vec3.atCenterOf(pos), 8.0, 1.0, level.getRandom());
                // 確率 1 で振っても実際に覆われていないことを見る。
                if (level.getBlockState(pos).getValue(GunTurretBlock.OVERGROWN)) {
                    helper.fail("除去装置の圏内なのに、胞子爆弾で覆われた");
                    return;
                }
                helper.succeed();
            } finally {
                // Runs on every path out of the callback, including the early fail returns and any
                // exception, so the saved device data always goes back.
                SporeDeviceData.restoreForTests(level, devices);
            }
        });
    }

    /** 目標が 2 体いるときは 2 台で別々の相手を狙う。 */
    @GameTest(template = TEMPLATE, timeoutTicks = 400, batch = "gun_turret_split")
    public static void twoTurretsSplitTargets(GameTestHelper helper) {
        // Two DUAL turrets stand side by side at x=2 and x=3. The spiders are at (5,2,2) and
        // (5,2,4), one in each turret's row.
        GunTurretBlockEntity first = place(helper, 32);
        GunTurretBlockEntity second = place(helper, new BlockPos(3, 2, 2), 32,
                GunTurretMode.DUAL);

        Spider left = helper.spawn(EntityType.SPIDER, PREY);
        Spider right = helper.spawn(EntityType.SPIDER, new BlockPos(5, 2, 4));
        for (Spider s : new Spider[]{left, right}) {
            s.setNoAi(true);
            // 撃たれても死なず、目標として残り続けるようにする。
            s.setInvulnerable(true);
        }

        // A negative targetEntityId is treated as no target. Both ids must be set and different,
        // which shows the two turrets did not pick the same spider.
        helper.runAfterDelay(120L, () -> {
            int a = first.targetEntityId();
            int b = second.targetEntityId();
            if (a < 0 || b < 0) {
                helper.fail("どちらかが目標を持っていない [" + a + " / " + b + "]"
                        + " 1 台目 " + state(first, left)
                        + " / 2 台目 " + state(second, right)
                        // 2 台目が目標を掴めない理由も添える。
                        + " / 2 台目→左 " + engageReport(helper, new BlockPos(3, 2, 2), second, left)
                        + " / 2 台目→右 " + engageReport(helper, new BlockPos(3, 2, 2), second, right));
                return;
            }
            if (a == b) {
                helper.fail("2 台が同じ相手を狙っている(札が効いていない)");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * 防空モードは地上のクモを狙わず、弾も使わない。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 300, batch = BATCH)
    public static void airModeIgnoresGroundTargets(GameTestHelper helper) {
        // AIR mode with a stationary ground spider in range: after 200 ticks it must hold no
        // target and still have all 32 rounds.
        GunTurretBlockEntity turret = place(helper, AT, 32,
                GunTurretMode.AIR);
        Spider prey = helper.spawn(EntityType.SPIDER, PREY);
        prey.setNoAi(true);

        helper.runAfterDelay(200L, () -> {
            if (turret.hasTarget() || turret.ammoCount() != 32) {
                helper.fail("防空モードなのに地上のクモを狙っている " + state(turret, prey));
                return;
            }
            helper.succeed();
        });
    }

    /** 対地モードは空中の胞子爆弾を撃たない。 */
    @GameTest(template = TEMPLATE, timeoutTicks = 300, batch = BATCH)
    public static void groundModeIgnoresAirTargets(GameTestHelper helper) {
        // GROUND mode with a spore bomb 3.5 blocks up and 1.5 blocks toward -z; only the ammo
        // count is checked, after 30 ticks.
        GunTurretBlockEntity turret = place(helper, AT, 32,
                GunTurretMode.GROUND);
        ServerLevel level = helper.getLevel();
        Vec3 above = Vec3.atBottomCenterOf(helper.absolutePos(AT)).add(0.0, 3.5, -1.5);
        level.addFreshEntity(new VelophyllBombEntity(level, above, Vec3.ZERO, null, 0.4F));

        helper.runAfterDelay(30L, () -> {
            if (turret.ammoCount() != 32) {
                helper.fail("対地モードなのに胞子爆弾を撃っている(残弾 "
                        + turret.ammoCount() + "/32)");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * 目標を掴めない理由を数字で言う(距離・必要仰角・遮蔽・撃てるかどうか)。
     */
    private static String engageReport(GameTestHelper helper, BlockPos rel, GunTurretBlockEntity turret,
            Spider prey) {
        // Reports from the turret's current azimuth. It gives the distance from trunnion to aim
        // point (partial tick 1.0), the elevation needed (aim[0]), the first blocking point or
        // none, and canEngage's verdict at the prey's own range.
        BlockPos pos = helper.absolutePos(rel);
        Vec3 point = GunTurretTargeting.aimPoint(prey, 1.0F);
        Vec3 trunnion = GunTurretGeometry.trunnion(
                pos, turret.azimuth());
        double[] aim = GunTurretGeometry.aimAt(trunnion, point);
        Vec3 blocked = GunTurretTargeting.blockedAt(
                helper.getLevel(), pos, turret.azimuth(), point);
        return "(距離 " + String.format("%.1f", Math.sqrt(point.distanceToSqr(trunnion)))
                + " / 必要仰角 " + String.format("%.1f", aim[0])
                + " / 遮蔽 " + (blocked == null ? "なし" : blocked)
                + " / 撃てる " + GunTurretTargeting.canEngage(
                helper.getLevel(), pos, turret.azimuth(), point, GunTurretTargeting.rangeFor(prey)) + ")";
    }

    /**
     * 砲台は正面の相手を優先して選び、撃っている間は乗り換えない。
     *
     * <p>正面の相手が消えたら、手前の相手へ移る。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 200, batch = "gun_turret_pick")
    public static void turretPrefersAimedTargetAndKeepsIt(GameTestHelper helper) {
        // (3,2,5) の砲台から見て、北 4 に正面の相手、東 2 に横の相手を置く。
        BlockPos at = new BlockPos(3, 2, 5);
        // This test places the turret itself rather than through place, so it keeps the block's
        // default mode.
        helper.setBlock(at, ModBlocks.GUN_TURRET.get().defaultBlockState());
        if (!(helper.getBlockEntity(at) instanceof GunTurretBlockEntity turret)) {
            throw new IllegalStateException("機関砲台のブロックエンティティが作られていない");
        }
        // 64 rounds is enough to keep firing through the 60-tick hold phase.
        turret.setItem(0, new ItemStack(ModItems.AUTOCANNON_ROUND.get(), 64));
        // 砲塔を先に方位 0・仰角 0 に据えておく。
        turret.setAzimuth(0.0);
        turret.setElevation(0.0);

        Husk side = pickTarget(helper, new BlockPos(5, 2, 5));
        Husk ahead = pickTarget(helper, new BlockPos(3, 2, 1));
        // One-element arrays hold the third husk and the recorded ammo, because they are set
        // inside one sequence step and read in a later one.
        final Husk[] closer = new Husk[1];
        int[] ammo = new int[1];

        // The steps fire at 15, 75 and 90 ticks. First the turret must choose the husk ahead and
        // the ammo is recorded, then a nearer husk is added at (3,2,3). It must stay on the husk
        // ahead and fire, and after that husk is discarded it must switch to the nearer one.
        helper.startSequence()
                .thenExecuteAfter(15, () -> {
                    if (turret.targetEntityId() != ahead.getId()) {
                        helper.fail("正面(北 4)ではなく " + turret.targetEntityId()
                                + " を選んだ(横 " + side.getId() + "・正面 " + ahead.getId() + ")"
                                + "方位 " + turret.azimuth());
                    }
                    ammo[0] = turret.ammoCount();
                    // 正面の相手より手前に 3 体目を置く。
                    closer[0] = pickTarget(helper, new BlockPos(3, 2, 3));
                })
                .thenExecuteAfter(60, () -> {
                    if (turret.targetEntityId() != ahead.getId()) {
                        helper.fail("撃っている相手を捨てて " + turret.targetEntityId()
                                + " へ乗り換えた(正面 " + ahead.getId() + "・近い 3 体目 "
                                + closer[0].getId() + ")");
                    }
                    // Ammo must have dropped since the 15-tick snapshot, which shows the turret
                    // kept firing at its first choice rather than only holding it.
                    if (turret.ammoCount() >= ammo[0]) {
                        helper.fail("正面の相手を狙ったまま 60 tick 撃っていない(弾 "
                                + turret.ammoCount() + ")方位 " + turret.azimuth()
                                + "・仰角 " + turret.elevation());
                    }
                    // 正面の相手を消す。
                    ahead.discard();
                })
                .thenExecuteAfter(15, () -> {
                    // 正面の相手が消えたら、手前の 3 体目へ乗り換えること。
                    if (turret.targetEntityId() != closer[0].getId()) {
                        helper.fail("正面の相手が消えたあと、手前の 3 体目ではなく "
                                + turret.targetEntityId() + " を選んだ(横 " + side.getId() + ")");
                    }
                })
                .thenSucceed();
    }

    /** 動かず死なないハスクを置く。 */
    private static Husk pickTarget(GameTestHelper helper, BlockPos pos) {
        // With AI off and invulnerable, the husk stays put and survives being shot, so it stays a
        // valid target for the whole sequence.
        Husk husk = helper.spawn(EntityType.HUSK, pos);
        husk.setNoAi(true);
        husk.setInvulnerable(true);
        return husk;
    }

    /**
     * Formats ammo, armed flag, target flag, elevation and azimuth (one decimal) and the prey's
     * health or death, for failure messages only.
     */
    private static String state(GunTurretBlockEntity turret, Spider prey) {
        return "[弾 " + turret.ammoCount()
                + " / 射撃可 " + turret.isArmed()
                + " / 目標 " + turret.hasTarget()
                + " / 仰角 " + String.format("%.1f", turret.elevation())
                + " / 方位 " + String.format("%.1f", turret.azimuth())
                + " / 相手 " + (prey.isAlive() ? prey.getHealth() + " 生存" : "死亡") + "]";
    }

    private static GunTurretBlockEntity place(GameTestHelper helper, int rounds) {
        // Default setup: the turret at AT in DUAL mode.
        return place(helper, AT, rounds, GunTurretMode.DUAL);
    }

    private static GunTurretBlockEntity place(GameTestHelper helper, BlockPos at, int rounds,
            GunTurretMode mode) {
        // The mode is set on the block state before placement, so the block entity is created
        // under that mode.
        helper.setBlock(at, ModBlocks.GUN_TURRET.get().defaultBlockState()
                .setValue(GunTurretBlock.MODE, mode));
        if (!(helper.getBlockEntity(at) instanceof GunTurretBlockEntity turret)) {
            // Fails the test at once if the turret block did not create its block entity; none of
            // the later checks could run without it.
            throw new IllegalStateException("機関砲台のブロックエンティティが作られていない");
        }
        // With 0 rounds slot 0 is not touched at all, so an "empty" turret means whatever a new
        // block entity starts with.
        if (rounds > 0) {
            turret.setItem(0,
                    new ItemStack(ModItems.AUTOCANNON_ROUND.get(), rounds));
        }
        return turret;
    }

    /**
     * Private constructor: the class only holds static tests and helpers.
     */
    private GunTurretGameTests() {
    }
}
