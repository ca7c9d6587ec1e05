package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.entity.WaterLedgeHop;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;


/**
 * PrefixGameTestTemplate(false) keeps the class name off template lookups, so every test here
 * loads the "gametest_empty7" structure by that exact name.
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

    @GameTest(template = "gametest_empty7", batch = "td_wire", timeoutTicks = 400)
    public static void arboraCutsBarbedWire(GameTestHelper s) {
        var st = new TdStage(s);
        var wire = ModBlocks.BARBED_WIRE.get().defaultBlockState();
        for (int z = 0; z <= 6; z++) {
            st.put(st.abs(new BlockPos(3, 2, z)), wire);
        }
        BlockPos tower = st.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity target = st.target(tower);
        // If no target comes back or the event won't start, the method returns without calling
        // pass or fail itself.
        if (target == null || !st.start(tower, 0.0D)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        UUID senId = UUID.randomUUID();
        Mob arbora = st.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), senId, 0, 1, st.eventId(), false);
        arbora.setInvulnerable(true);
        // The alive count is kept equal to the number of members spawned just above: one here, two
        // in the two-member tests.
        TdTestAccess.setAlive(st.server, 1);

        Swarm swarm = SwarmManager.get(st.level, senId);
        if (swarm == null) { st.fail("TD の攻め手の群れが湧かせた時点で登録されていない"); return; }
        swarm.setTestBounds(s.getBounds());

        s.onEachTick(() -> {
            if (st.done) return;
            for (int z = 0; z <= 6; z++) {
                // The wire line at x = 3 spans the whole width, z 0..6, so the mob starting at x
                // 1.5 must cross it to reach the tower at x 5. Any wire cell that is gone counts
                // as a cut.
                if (!st.level.getBlockState(st.abs(new BlockPos(3, 2, z))).is(wire.getBlock())) {
                    st.pass();
                    return;
                }
            }
            // This fails at tick 350, ahead of the 400-tick timeout, so the failure carries
            // position and outcome details instead of a bare timeout.
            if (s.getTick() >= 350) {
                st.fail("アルボラが 350 tick のうちに鉄線を切らない: 位置 " + s.relativeVec(arbora.position())
                        + " / 生きている " + arbora.isAlive()
                        + " / 侵攻の結果 " + TdData.get(st.server).lastOutcome());
            }
        });
    }


    @GameTest(template = "gametest_empty7", batch = "td_brace", timeoutTicks = 500)
    public static void scutimnesAdvancesUnderTurretFire(GameTestHelper s) {
        var st = new TdStage(s);
        BlockPos turretAt = st.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity turret = st.target(turretAt);
        if (turret == null || !st.start(turretAt, 0.0D)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        var escort = st.mob(ModEntities.SCUTIMNES.get(), new Vec3(1.5, 2.0, 3.5), false, null, st.eventId());
        TdTestAccess.setAlive(st.server, 1);
        // The shot origin is relative z -9.5, north of the structure. Damage therefore comes from
        // outside the arena rather than from the target.
        net.minecraft.world.phys.Vec3 cannon = s.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 3.2, -9.5));
        // maxHp is the baseline, so this assumes the target starts at full health.
        float hpBefore = turret.maxHp();
        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            // One point of autocannon damage every 5 ticks keeps the mob under fire. The isAlive
            // guard stops hits on a corpse.
            if (s.getTick() % 5 == 0 && escort.isAlive()) {
                escort.hurt(ModDamageTypes.autocannon(st.level, cannon), 1.0F);
            }
            // The 0.001 margin ignores float noise, so only real damage counts as a hit.
            if (turret.hp() < hpBefore - 0.001F) {
                // Reaching the target is not enough: the shield must also be down at the moment
                // the hit lands.
                if (!escort.isShieldDown()) {
                    st.fail("撃たれながらターゲットを叩いたのに盾を下ろしていない");
                } else {
                    st.pass();
                }
                return;
            }
            if (s.getTick() >= 450) {
                st.fail("撃たれている間に 450 tick のうちにターゲットへ進まない: 位置 "
                        + s.relativeVec(escort.position()) + " / 向き " + escort.getYRot()
                        + " / 盾 " + escort.isShieldDown() + " / 動作 " + escort.getAction());
            }
        });
    }


    @GameTest(template = "gametest_empty7", batch = "water_hop", timeoutTicks = 260)
    public static void landMobHopsOutOfPoolOntoHighBank(GameTestHelper s) {
        var st = new TdStage(s);
        var stone = Blocks.STONE.defaultBlockState();
        // pool at x 1..3, z 1..5, surrounded by a bank two blocks high
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                boolean pool = x >= 1 && x <= 3 && z >= 1 && z <= 5;
                if (pool) {
                    st.put(st.abs(new BlockPos(x, 2, z)), Blocks.WATER.defaultBlockState());
                } else {
                    st.put(st.abs(new BlockPos(x, 2, z)), stone);
                    st.put(st.abs(new BlockPos(x, 3, z)), stone);
                }
            }
        }
        Mob arbora = st.mob(ModEntities.ARBORA.get(), new Vec3(2.5, 2.2, 3.5), false, null, null);
        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            // Bank stone fills y 2 and 3, so standing on it puts the feet at base + 4. The 3.9
            // threshold leaves a small tolerance and still rules out anyone still in the pool.
            if (!arbora.isInWater() && arbora.onGround() && arbora.getY() >= st.abs(BlockPos.ZERO).getY() + 3.9) {
                st.pass();
                return;
            }
            if (s.getTick() >= 240) {
                st.fail("水たまりから 240 tick のうちに岸へ上がらない: 位置 "
                        + s.relativeVec(arbora.position()) + " / 水の中 "
                        + arbora.isInWater() + " / 横にぶつかっている "
                        + arbora.horizontalCollision);
            }
        });
    }

    @GameTest(template = "gametest_empty7", batch = "water_hop", timeoutTicks = 40)
    public static void ledgeHopFromPoolBottomClearsHighBank(GameTestHelper s) {
        var st = new TdStage(s);
        var stone = Blocks.STONE.defaultBlockState();
        // pool at x 1..3, z 1..5, surrounded by a bank two blocks high
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                boolean pool = x >= 1 && x <= 3 && z >= 1 && z <= 5;
                if (pool) {
                    st.put(st.abs(new BlockPos(x, 2, z)), Blocks.WATER.defaultBlockState());
                } else {
                    st.put(st.abs(new BlockPos(x, 2, z)), stone);
                    st.put(st.abs(new BlockPos(x, 3, z)), stone);
                }
            }
        }
        Mob arbora = st.mob(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), false, null, null);
        // The hop check relies on the exact spawn spot, a cell next to the west bank. A shift of
        // more than 1e-6 voids the setup.
        if (s.relativeVec(arbora.position()).distanceTo(new Vec3(1.5, 2.0, 3.5)) > 1e-06) {
            st.fail("置いた場所から動かされた(前提が崩れている): " + s.relativeVec(arbora.position()));
            return;
        }
        // face west, towards the bank at x = 0
        arbora.setYRot(90.0F);
        // Body and head yaw are set as well, so all three rotations agree on west.
        arbora.setYBodyRot(90.0F);
        arbora.setYHeadRot(90.0F);
        if (!(arbora instanceof PathfinderMob mob) || !WaterLedgeHop.tryHop(mob)) {
            st.fail("水たまりの底から西の岸へ跳ね上げられない(岸の上に体が出られる高さが見つからない)");
            return;
        }
        int baseY = st.abs(BlockPos.ZERO).getY();
        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            if (!arbora.isInWater() && arbora.onGround() && arbora.getY() >= baseY + 3.9) {
                st.pass();
                return;
            }
            // Twelve ticks is far below the 40-tick timeout. A single hop has to clear the bank,
            // not a later walk-out.
            if (s.getTick() >= 12) {
                st.fail("水たまりの底から跳ねて 12 tick のうちに岸へ上がらない: 位置 "
                        + s.relativeVec(arbora.position()) + " / 水の中 " + arbora.isInWater());
            }
        });
    }


    @GameTest(template = "gametest_empty7", batch = "wide_climb", timeoutTicks = 20)
    public static void wideMobPathClimbsNorthAndWest(GameTestHelper s) {
        var st = new TdStage(s);
        var wall = Blocks.STONE.defaultBlockState();
        for (int px = 0; px <= 6; px++) {
            for (int pz = 0; pz <= 6; pz++) {
                // Stone stays only where pz <= 2 or px <= 2, an L-shaped one-block step along the
                // north and west. The mob starts on the lower corner and each goal at y 3 sits on
                // top of the step.
                boolean keep = pz <= 2 || px <= 2;
                if (!keep) {
                    continue;
                }
                st.put(st.abs(new BlockPos(px, 2, pz)), wall);
            }
        }
        Mob f = st.mob(ModEntities.FALCIMNES.get(), new Vec3(5.0, 2.0, 5.0), true, null, null);
        // The size is refreshed so the bounding box used for pathing, and shown in the failure
        // message, is the current one.
        f.refreshDimensions();
        // Vanilla ground navigation only builds a path while the mob is on ground, in liquid or
        // riding. A freshly spawned mob isn't on ground yet at tick 0.
        f.setOnGround(true);

        PathNavigation nav = f.getNavigation();
        // Accuracy 0 requires the path to end on the goal block itself.
        Path north = nav.createPath(st.abs(new BlockPos(3, 3, 0)), 0);
        Path west  = nav.createPath(st.abs(new BlockPos(0, 3, 3)), 0);
        if (north == null || !north.canReach() || west == null || !west.canReach()) {
            st.fail("幅 " + f.getBbWidth() + " の体の経路が 1 段を上れない: 北 "
                    + (north != null && north.canReach()) + " / 西 "
                    + (west != null && west.canReach()));
            return;
        }
        // Only path construction is checked, so the test passes at once without ticking.
        st.pass();
    }

    @GameTest(template = "gametest_empty7", batch = "td_gap", timeoutTicks = 900)
    public static void mixedSwarmSlipsThroughGapItsLeaderFits(GameTestHelper s) {
        var st = new TdStage(s);
        var stone = Blocks.STONE.defaultBlockState();
        // wall across x = 4 with a gap at z 3..4, y 2..3
        for (int z = 0; z <= 6; z++) {
            for (int y = 2; y <= 7; y++) {
                // && binds tighter than ||, so this reads (z not 3 and not 4) or y > 3. That
                // leaves a gap two wide (z 3..4) and two high (y 2..3).
                if (z != 3 && z != 4 || y > 3) {
                    st.put(st.abs(new BlockPos(4, y, z)), stone);
                }
            }
        }
        BlockPos tower = st.abs(new BlockPos(6, 2, 3));
        TargetBlockEntity target = st.target(tower);
        if (target == null || !st.start(tower, 0.0D)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        String ev = st.eventId();
        UUID senId = UUID.randomUUID();
        Mob gapArbora = st.member(ModEntities.ARBORA.get(), new Vec3(2.5, 2.0, 5.5), senId, 0, 2, ev, false);
        Mob gapShielder = st.member(ModEntities.OVERGROWN_SHIELDER.get(), new Vec3(1.5, 2.0, 1.5), senId, 1, 2, ev,
                false);
        TdTestAccess.setAlive(st.server, 2);

        Swarm swarm = SwarmManager.get(st.level, senId);
        if (swarm == null) { st.fail("TD の攻め手の群れが湧かせた時点で登録されていない"); return; }
        swarm.setTestBounds(s.getBounds());
        float max = target.maxHp();

        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            int holes = 0;
            StringBuilder where = new StringBuilder();
            for (int z = 0; z <= 6; z++) {
                for (int y = 2; y <= 7; y++) {
                    BlockPos cell = st.abs(new BlockPos(4, y, z));
                    BlockState here = st.level.getBlockState(cell);
                    // a wall cell outside the gap that no longer collides was broken; list at most four
                    if ((z != 3 && z != 4 || y > 3) && here.getCollisionShape(st.level, cell).isEmpty()
                            && ++holes <= 4) {
                        where.append(" (4, ").append(y).append(", ").append(z).append(")=")
                                .append(BuiltInRegistries.BLOCK.getKey(here.getBlock()).getPath());
                    }
                }
            }
            Swarm now = SwarmManager.get(st.level, senId);
            String state = now == null ? "群れなし"
                    : now.mode() + " / 壊す壁 " + now.breachPos() + " / 先導役 "
                    + (now.vanguard() == null ? "なし"
                    : now.vanguard().getType().toShortString() + " "
                    + s.relativeVec(now.vanguard().position()));
            // Breaking is checked before damage, so a tick that both breaches and hits the target
            // still fails.
            if (holes > 0) {
                st.fail("隙間を先導役が通れるのに壁を " + holes + " マス壊した:" + where + " / " + state
                        + " / アルボラ " + gapArbora.isAlive() + " " + gapArbora.getHealth() + " "
                        + gapArbora.getRemovalReason() + " " + gapArbora.getLastDamageSource()
                        + " / スカトゥリウム " + gapShielder.isAlive() + " "
                        + gapShielder.getHealth() + " " + gapShielder.getRemovalReason() + " "
                        + gapShielder.getLastDamageSource() + " "
                        + s.relativeVec(gapShielder.position()));
                return;
            }
            if (target.hp() < max - 0.001F) {
                st.pass();
                return;
            }
            if (s.getTick() >= 850) {
                st.fail("隙間の向こうのターゲットを 850 tick のうちに削らない: " + state);
            }
        });
    }

    @GameTest(template = "gametest_empty7", batch = "td_pedestal", timeoutTicks = 500)
    public static void targetOnPedestalIsStruck(GameTestHelper s) {
        var st = new TdStage(s);
        // The stone lifts the target one block, onto y 3.
        st.put(st.abs(new BlockPos(3, 2, 3)), Blocks.STONE.defaultBlockState());
        BlockPos tower = st.abs(new BlockPos(3, 3, 3));
        TargetBlockEntity target = st.target(tower);
        if (target == null || !st.start(tower, 0.0D)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        String ev = st.eventId();
        UUID senId = UUID.randomUUID();
        // Two members approach from opposite sides, west at x 1.5 and east at x 5.5.
        st.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), senId, 0, 2, ev, false);
        st.member(ModEntities.ARBORA.get(), new Vec3(5.5, 2.0, 3.5), senId, 1, 2, ev, false);
        TdTestAccess.setAlive(st.server, 2);

        Swarm swarm = SwarmManager.get(st.level, senId);
        if (swarm == null) { st.fail("TD の攻め手の群れが湧かせた時点で登録されていない"); return; }
        swarm.setTestBounds(s.getBounds());
        float max = target.maxHp();

        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            if (target.hp() < max - 0.001F) {
                st.pass();
                return;
            }
            if (s.getTick() >= 450) {
                Swarm now = SwarmManager.get(st.level, senId);
                st.fail("1 段の台の上のターゲットを 450 tick のうちに削らない: 群れ "
                        + (now == null ? "なし"
                        : now.mode() + " / 先導役 " + (now.vanguard() == null ? "なし"
                        : s.relativeVec(now.vanguard().position())
                        + " / 輪の位置 " + now.blockEngageSlot(now.vanguard()))));
            }
        });
    }

    @GameTest(template = "gametest_empty7", batch = "td_climb", timeoutTicks = 1400)
    public static void climberSwarmCrossesWallWithoutBreaking(GameTestHelper s) {
        // Both climb tests share one setup and differ only in this flag.
        climberCrossing(s, false);
    }

    @GameTest(template = "gametest_empty7", batch = "td_climb_lip", timeoutTicks = 1400)
    public static void climberSwarmRoundsOverhang(GameTestHelper s) {
        climberCrossing(s, true);
    }
}
