/*
 * GameTests for the swarm system: each test spawns mod mobs that carry a swarm membership
 * attachment, looks the resulting Swarm up through SwarmManager, and checks its decisions and the
 * members' state over several ticks. Every test builds a Stage, which records spawned entities,
 * placed blocks and newly forced chunks and routes pass and fail through one cleanup, after which
 * its done flag makes every later check return early. The two long tests keep their phase state in
 * CorridorRun or AirRun and advance it from helper.onEachTick. The shorter ones schedule checks
 * with runAfterDelay at multiples of the think interval read from DesignData, so their timing
 * follows the design table.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.VelophyllEntity;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmMember;
import com.veltera.overgrownvegetation.swarm.SwarmMembership;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmPaths;
import com.veltera.overgrownvegetation.swarm.SwarmTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * 群れの司令塔（{@link Swarm}）のゲームテスト。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class SwarmGameTests {
    /** すべてのテストの構造物テンプレート。 */
    private static final String TEMPLATE = "gametest_empty7";
    private static final String BATCH = "swarm";

    /** 東向きの yaw。 */
    private static final float EAST = -90.0F;

    /** 通路の床の相対 Y。 */
    private static final int CORRIDOR_FLOOR_Y = 12;
    /** 通路の内側の東端の相対 X。 */
    private static final int CORRIDOR_END_X = 76;
    /** 陣形を確かめる前に先導役が歩く水平距離（ブロック）。 */
    private static final double WALK_DISTANCE = 20.0;
    /** 空の群れが狩りになってから観察を始めるまでの tick。 */
    private static final int AIR_SETTLE_TICKS = 40;
    /** 空の群れを観察する tick。 */
    private static final int AIR_OBSERVE_TICKS = 60;
    /** 後続と先頭の水平距離の許容（横の間隔の倍数）。 */
    private static final double AIR_TOLERANCE_SPACINGS = 4.0;
    /** 後続と先頭の高さの差の許容（ブロック）。 */
    private static final double AIR_TOLERANCE_DY = 16.0;
    private static final int AIR_STRIP_END_X = 176;

    /** このクラスのゲームテストを登録する。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Handler on the mod event bus; the class is a nested subscriber so it is found through
         * the annotation alone.
         */
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registering the holder class makes its @GameTest methods visible; with
            // PrefixGameTestTemplate(false) the template name is used as written, without a
            // class-name prefix.
            event.register(SwarmGameTests.class);
        }

        private Registration() {
        }
    }

    // -------------------------------------------------------------
    // 先導役の選び方
    // -------------------------------------------------------------

    /**
     * 先導役は前衛 → アルボラ → 番号の順に選ばれ、倒されると 1 回考えるうちに次の一員へ選び直される。
     */
    @GameTest(template = TEMPLATE, batch = BATCH, timeoutTicks = 100)
    public static void vanguardPrefersFrontAndReelectsOnDeath(GameTestHelper helper) {
        // No member has AI here, so only the swarm's own think step changes the vanguard; the test
        // kills each expected vanguard in turn and waits for the next one.
        var s = new Stage(helper);
        var id = UUID.randomUUID();
        // Slots are 0 to 3 in spawn order, yet the expected order below puts the slot-0 sporophyll
        // last, so slot number alone must not decide the vanguard.
        var sporophyll = s.arenaMember(ModEntities.SPOROPHYLL.get(), 1.5, 1.5, id, 0, 4, SwarmOrigin.TEST, "");
        var shielder = s.arenaMember(ModEntities.OVERGROWN_SHIELDER.get(), 5.0, 1.8, id, 1, 4, SwarmOrigin.TEST, "");
        var first = s.arenaMember(ModEntities.ARBORA.get(), 1.5, 5.5, id, 2, 4, SwarmOrigin.TEST, "");
        var second = s.arenaMember(ModEntities.ARBORA.get(), 4.5, 5.5, id, 3, 4, SwarmOrigin.TEST, "");
        // A null result means Stage.swarm has already failed the test and cleaned up, so nothing
        // is scheduled.
        if (s.swarm(id, helper.getBounds()) == null) {
            return;
        }

        // 期待する先導役の順。先導役になったら倒して次へ進む。
        final List<Mob> order = List.of(first, second, shielder, sporophyll);
        // Each reelection must land within interval + 1 ticks of the previous kill (or of test
        // start for the first election).
        final int interval = DesignData.swarm().thinkIntervalTicks();
        // One-element arrays let the per-tick lambda update the stage index and the time of the
        // last change.
        final int[] stage = {0};
        // Starts at the current game time, so the first deadline runs from the first tick rather
        // than from zero.
        final long[] changedAt = {s.level.getGameTime()};
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            long now = s.level.getGameTime();
            var swarm = SwarmManager.get(s.level, id);
            if (swarm == null) {
                s.fail("群れが名簿から消えた(倒したのは " + stage[0] + " 体)");
                return;
            }
            // The vanguard flag is counted over all four mobs every tick; two at once fails even
            // in the middle of a handover.
            int vanguards = 0;
            for (Mob m : order) {
                if (SwarmMember.isVanguard(m)) {
                    vanguards++;
                }
            }
            if (vanguards > 1) {
                s.fail("先導役が " + vanguards + " 体いる");
                return;
            }
            Mob vanguard = swarm.vanguard();
            Mob expected = order.get(stage[0]);
            // Identity comparison: the swarm must report the exact expected mob, which must still
            // be alive.
            if (vanguard == expected) {
                if (!expected.isAlive()) {
                    s.fail("死んだ一員が先導役のまま: " + name(swarm, expected));
                    return;
                }
                // The last mob in the order only has to be elected; it is not killed.
                if (stage[0] == order.size() - 1) {
                    s.pass();
                    return;
                }
                // kill() can be cancelled, so the test checks isAlive right after and fails rather
                // than waiting on a vanguard that never dies.
                expected.kill();
                if (expected.isAlive()) {
                    s.fail("倒せなかった: " + name(swarm, expected));
                    return;
                }
                // The deadline restarts at the kill; for example, with an interval of 20, the next
                // vanguard must appear by 21 ticks later, and tick 22 fails.
                changedAt[0] = now;
                stage[0]++;
                return;
            }
            // Strictly greater than interval + 1, so a think that falls exactly one tick late
            // still passes.
            if (now - changedAt[0] > interval + 1) {
                s.fail((stage[0] == 0 ? "最初に考えたあと" : "先導役を倒して 1 回考えたあと")
                        + "の先導役が " + name(swarm, vanguard) + "(期待は " + name(swarm, expected) + "。前衛 → アルボラ → 番号の順)");
            }
        });
    }

    // -------------------------------------------------------------
    // 通路での陣形と区間の引き継ぎ
    // -------------------------------------------------------------

    /**
     * 通路を歩かせ、後続が陣形を保って付いていくこと、先導役を倒したら次の先導役が歩いていた区間を
     * 引き直さずに引き継ぐことを確かめる。
     */
    @GameTest(template = TEMPLATE, batch = BATCH, timeoutTicks = 700)
    public static void followersKeepFormationAndInheritTheLeg(GameTestHelper helper) {
        // The corridor run is a state machine; all of its work happens in CorridorRun.tick once
        // the forced chunks tick entities.
        var s = new Stage(helper);
        var run = new CorridorRun(s);
        // The forced rectangle matches the sweep box built in setUp, x from -2 to CORRIDOR_END_X +
        // 3 (79) and z from -3 to 10, so every block and member of the run sits in ticking chunks.
        run.chunks = s.forceChunks(-2, -3, 79, 10);
        helper.onEachTick(run::tick);
    }

    /** 通路のテストの段階ごとの状態。 */
    private static final class CorridorRun {
        /**
         * Compared with helper.getTick(), which counts from test start, not from a phase change.
         */
        private static final int LOAD_LIMIT = 150;
        /**
         * WALK_LIMIT and NEXT_LEG_LIMIT are measured against phaseAt, the game time the current
         * phase began.
         */
        private static final int WALK_LIMIT = 330;
        private static final int NEXT_LEG_LIMIT = 150;
        /** 次の区間を歩き始めてから先導役を倒すまでの tick。 */
        private static final int KILL_DELAY = 5;

        /**
         * Phases run LOADING, WALKING, FORMATION, WAIT_LEG, KILL_WAIT, AFTER_KILL; KILL_WAIT can
         * return to WAIT_LEG if the lead's leg ended before the kill.
         */
        private enum Phase {
            LOADING,
            WALKING,
            FORMATION,
            WAIT_LEG,
            KILL_WAIT,
            AFTER_KILL
        }

        /**
         * Shared Stage; its done flag stops the run after the first pass or fail.
         */
        final Stage s;
        /** 強制読み込みしたチャンク。 */
        List<ChunkPos> chunks = List.of();
        Phase phase = Phase.LOADING;
        final UUID id = UUID.randomUUID();
        /** 番号 1 から 4 の後続。 */
        final List<Mob> followers = new ArrayList<>();
        /** 後続の湧いた位置。 */
        final List<Vec3> followerStarts = new ArrayList<>();
        /**
         * The slot-0 arbora that must be the first vanguard and is later killed mid-leg.
         */
        Mob lead;
        /**
         * Spawn position of the lead, the origin for the WALK_DISTANCE measure.
         */
        Vec3 leadStart;
        /**
         * Game time the current phase began; every per-phase timeout subtracts it from now.
         */
        long phaseAt;
        /**
         * LEG request count and path object saved when WAIT_LEG starts; a new leg needs a higher
         * count and a different Path instance.
         */
        long legsAtCheck;
        @Nullable
        Path pathAtCheck;
        /** 倒す直前に先導役が歩いていた区間の行き先。 */
        @Nullable
        BlockPos oldLegTarget;
        /**
         * LEG count just before the kill; after the handover it must be unchanged to show the new
         * vanguard reused the leg.
         */
        long legsBeforeKill;
        /**
         * -1 until the replacement vanguard is first seen, so its election time is recorded once.
         */
        long electedAt = -1L;

        CorridorRun(Stage s) {
            this.s = s;
        }

        /**
         * Before the swarm exists only the chunk-loading wait runs; after setUp every tick first
         * requires the swarm to still be registered, then runs the handler for the current phase.
         */
        void tick() {
            if (s.done) {
                return;
            }
            long now = s.level.getGameTime();

            if (phase == Phase.LOADING) {
                // Checked at the corridor floor height, because a chunk can be loaded before it
                // ticks entities there.
                if (s.chunksTicking(chunks, CORRIDOR_FLOOR_Y)) {
                    setUp(now);
                } else if (s.helper.getTick() > LOAD_LIMIT) {
                    s.fail("通路のチャンク(" + chunks.size() + " 個)が " + LOAD_LIMIT + " tick で動く状態にならない");
                }
                return;
            }

            // A swarm that drops out of SwarmManager fails in any phase after loading.
            var swarm = SwarmManager.get(s.level, id);
            if (swarm == null) {
                s.fail("群れが名簿から消えた(段階 " + phase + ")");
                return;
            }

            switch (phase) {
                case WALKING -> walking(swarm, now);
                case FORMATION -> formation(swarm, now);
                case WAIT_LEG -> waitLeg(swarm, now);
                case KILL_WAIT -> killWait(swarm, now);
                case AFTER_KILL -> afterKill(swarm, now);
                // LOADING is handled above, so no other phase reaches this branch.
                default -> {
                }
            }
        }

        /**
         * Builds the corridor only once the chunks tick, then spawns five arboras with AI on and
         * points the swarm at a mock player at the far end.
         */
        private void setUp(long now) {
            int y = CORRIDOR_FLOOR_Y;

            // 石の床と、その周りを囲むガラスの柵。
            var floor = Blocks.STONE.defaultBlockState();
            var rail = Blocks.GLASS.defaultBlockState();
            // Stone covers x -1 to 77 and z -1 to 7; the interior cells x 0 to 76, z 0 to 6 stay
            // open, and the one-block border gets two glass blocks so members cannot walk off the
            // floor.
            for (int x = -1; x <= CORRIDOR_END_X + 1; x++) {
                for (int z = -1; z <= 7; z++) {
                    boolean inside = x >= 0 && x <= CORRIDOR_END_X && z >= 0 && z <= 6;

                    // Every block goes through Stage.block, so cleanup resets it to air.
                    s.block(new BlockPos(x, y, z), floor);
                    if (!inside) {
                        s.block(new BlockPos(x, y + 1, z), rail);
                        s.block(new BlockPos(x, y + 2, z), rail);
                    }
                }
            }

            // Feet stand one block above the floor block at CORRIDOR_FLOOR_Y.
            double feetY = y + 1;
            EntityType<ArboraEntity> arboraType = ModEntities.ARBORA.get();
            // The lead starts at x 12.5; slot 1 is straight behind at x 10.0, slots 2 and 3 sit
            // two blocks to each side, and slot 4 trails at x 7.5, all facing east with peak 5.
            lead = s.member(arboraType, new Vec3(12.5, feetY, 3.5), EAST, id, 0, 5, SwarmOrigin.TEST, "", false);
            followers.add(s.member(arboraType, new Vec3(10.0, feetY, 3.5), EAST, id, 1, 5, SwarmOrigin.TEST, "", false));
            followers.add(s.member(arboraType, new Vec3(10.0, feetY, 5.5), EAST, id, 2, 5, SwarmOrigin.TEST, "", false));
            followers.add(s.member(arboraType, new Vec3(10.0, feetY, 1.5), EAST, id, 3, 5, SwarmOrigin.TEST, "", false));
            followers.add(s.member(arboraType, new Vec3(7.5, feetY, 3.5), EAST, id, 4, 5, SwarmOrigin.TEST, "", false));
            // Starting positions are saved so the formation check can require real movement, not
            // just standing near a formation point.
            leadStart = lead.position();
            for (var f : followers) {
                followerStarts.add(f.position());
            }

            // 後片付けで一掃する範囲。群れの行動範囲にも使う。
            var sweep = s.box(-2, y - 2, -3, CORRIDOR_END_X + 3, y + 8, 10);
            // Set before the swarm lookup, so a failure there still sweeps the corridor area
            // during cleanup.
            s.sweep = sweep;

            // The same box is passed as the swarm's test bounds, which limits the swarm to the
            // corridor.
            var swarm = s.swarm(id, sweep);
            if (swarm == null) {
                return;
            }

            // 通路の東の端に置いたモックのプレイヤーを標的にして歩かせる。
            var quarry = s.mockPlayer(new Vec3(CORRIDOR_END_X - 1.5, feetY, 3.5));
            // The mock player at x 74.5 gives the swarm a target at the east end to hunt toward.
            swarm.commandTarget(quarry);

            phase = Phase.WALKING;
            phaseAt = now;
        }

        /**
         * Waits until the lead has walked WALK_DISTANCE horizontally, failing if the vanguard is
         * missing too long, is not the lead, or the walk takes longer than WALK_LIMIT ticks.
         */
        private void walking(Swarm swarm, long now) {
            var table = DesignData.swarm();

            var vanguard = swarm.vanguard();
            if (vanguard == null) {
                // A null vanguard is allowed only until the first think, interval + 1 ticks after
                // WALKING began.
                if (now - phaseAt > table.thinkIntervalTicks() + 1) {
                    s.fail("最初に考えても先導役が決まらない");
                }
                return;
            }
            if (vanguard != lead) {
                s.fail("先導役が番号 0 のアルボラでない: " + name(swarm, vanguard));
                return;
            }

            // Horizontal only, so a step up or down does not count as walked distance.
            double walked = horizontal(lead.position(), leadStart);
            if (walked >= WALK_DISTANCE) {
                phase = Phase.FORMATION;
                phaseAt = now;
                // Runs the formation check on the same tick so settling is judged from the moment
                // the walk finished.
                formation(swarm, now);
                return;
            }
            // The failure message includes mode, target, the vanguard-wait flag and the LEG count
            // to show why the lead stalled.
            if (now - phaseAt > WALK_LIMIT) {
                s.fail(String.format(Locale.ROOT,
                        "先導役が %d tick で %.0f ブロック歩かない(歩いたのは %.1f、モード %s、標的 %s、待ち %s、区間 %d 本)",
                        WALK_LIMIT, WALK_DISTANCE, walked,
                        swarm.mode(), swarm.target(), swarm.shouldVanguardWait(),
                        swarm.pathRequests(SwarmPaths.RequestKind.LEG)));
            }
        }

        /**
         * Each tick requires every follower to have a formation point, be a follower, stand within
         * laggardDistance of its point and not be marked lagging; up to two think intervals are
         * allowed to settle.
         */
        private void formation(Swarm swarm, long now) {
            var table = DesignData.swarm();

            double laggard = table.laggardDistance();
            double worstDistance = 0.0;
            String worstName = "";
            // Starts false when the swarm reports any laggard, so that flag alone keeps the check
            // from settling.
            boolean allSettled = !swarm.anyLagging();

            for (var f : followers) {
                var point = swarm.formationPoint(f);
                if (point == null || !swarm.isFollower(f)) {
                    allSettled = false;
                    worstName = name(swarm, f) + " に陣形の位置が無い";
                    // A missing point makes this follower the worst case with an infinite distance
                    // and stops the loop, since later members cannot make the tick pass.
                    worstDistance = Double.MAX_VALUE;
                    break;
                }
                double d = f.position().distanceTo(point);
                if (d > worstDistance) {
                    worstDistance = d;
                    worstName = name(swarm, f);
                }
                // Accumulates with &=, so one follower too far or lagging keeps allSettled false.
                allSettled &= d <= laggard && !swarm.isLagging(f);
            }

            // ふつうに付いていく後続は自分で経路を引かない。
            long recoveries = swarm.pathRequests(SwarmPaths.RequestKind.RECOVERY);
            // Checked on every FORMATION tick, before settling is judged; a single RECOVERY
            // request fails at once.
            if (recoveries != 0) {
                s.fail("ふつうに付いていく後続が経路を引いた(立て直し " + recoveries + " 本)");
                return;
            }

            if (!allSettled) {
                // Two full think intervals from the start of FORMATION; for example, with an
                // interval of 20, the swarm must settle within 40 ticks.
                if (now - phaseAt > 2L * table.thinkIntervalTicks()) {
                    s.fail(String.format(Locale.ROOT,
                            "先導役が %.0f ブロック歩いたあと、陣形から外れている: いちばん遠いのは %s(%.2f、許容 %.1f)、遅れの印 %s",
                            WALK_DISTANCE, worstName, worstDistance, laggard, swarm.anyLagging()));
                }
                return;
            }

            // Each follower must also have moved at least 12 blocks horizontally from where it
            // spawned, proving it followed the 20-block walk.
            for (int i = 0; i < followers.size(); i++) {
                var f = followers.get(i);
                double moved = horizontal(f.position(), followerStarts.get(i));
                if (moved < 12.0) {
                    s.fail(String.format(Locale.ROOT,
                            "後続 %s が付いてきていない(動いたのは %.1f ブロック)",
                            name(swarm, f), moved));
                    return;
                }
            }

            // At least one LEG request must be counted, showing the lead walked on swarm-issued
            // legs.
            if (swarm.pathRequests(SwarmPaths.RequestKind.LEG) < 1) {
                s.fail("先導役の区間が数えに入っていない(区間を使わずに歩いた?)");
                return;
            }

            // Snapshots the LEG count and current path so WAIT_LEG can spot the next new leg.
            phase = Phase.WAIT_LEG;
            phaseAt = now;
            legsAtCheck = swarm.pathRequests(SwarmPaths.RequestKind.LEG);
            pathAtCheck = lead.getNavigation().getPath();
        }

        /** 先導役が新しい区間を歩き始めるのを待つ。 */
        private void waitLeg(Swarm swarm, long now) {
            // A new leg needs all of: a higher LEG count, a non-null path that is a different
            // object from the snapshot, a path not yet done, and the lead still being vanguard.
            Path path = lead.getNavigation().getPath();
            if (swarm.pathRequests(SwarmPaths.RequestKind.LEG) > legsAtCheck && path != null && path != pathAtCheck
                    && !path.isDone() && swarm.vanguard() == lead) {
                phase = Phase.KILL_WAIT;
                phaseAt = now;
                return;
            }
            // Fails if no such leg starts within NEXT_LEG_LIMIT ticks of entering WAIT_LEG.
            if (now - phaseAt > NEXT_LEG_LIMIT) {
                s.fail("先導役が次の区間を歩き始めない(区間 " + swarm.pathRequests(SwarmPaths.RequestKind.LEG)
                        + " 本、モード " + swarm.mode() + "、待ち " + swarm.shouldVanguardWait() + ")");
            }
        }

        /** 区間の途中で先導役を倒す。区間が終わっていたら次の区間を待ち直す。 */
        private void killWait(Swarm swarm, long now) {
            // Waits KILL_DELAY ticks so the lead is a few steps into the new leg before it is
            // killed.
            if (now - phaseAt < KILL_DELAY) {
                return;
            }
            Path path = lead.getNavigation().getPath();
            if (path != null && !path.isDone() && swarm.vanguard() == lead) {
                // The leg's target and LEG count are captured before kill() so afterKill can
                // compare them with the new vanguard's path.
                oldLegTarget = path.getTarget();
                legsBeforeKill = swarm.pathRequests(SwarmPaths.RequestKind.LEG);
                lead.kill();
                // kill() can be cancelled; a surviving lead fails the test instead of leaving
                // AFTER_KILL waiting.
                if (lead.isAlive()) {
                    s.fail("先導役を倒せなかった");
                    return;
                }
                phase = Phase.AFTER_KILL;
                phaseAt = now;
                return;
            }
            // The leg ended or the lead lost the vanguard role before the kill; the current path
            // becomes the new snapshot so WAIT_LEG waits for another fresh leg.
            phase = Phase.WAIT_LEG;
            phaseAt = now;
            legsAtCheck = swarm.pathRequests(SwarmPaths.RequestKind.LEG);
            pathAtCheck = path;
        }

        /** 番号 1 が先導役に選ばれ、前の区間をそのまま歩くのを確かめる。 */
        private void afterKill(Swarm swarm, long now) {
            // Expects the slot-1 follower to become vanguard within interval + 1 ticks of the
            // kill, then to walk toward the same target with no new LEG request; it gets 6 ticks
            // after election to start moving.
            int interval = DesignData.swarm().thinkIntervalTicks();
            Mob vanguard = swarm.vanguard();
            // Until a living replacement appears, only the reelection deadline is checked.
            if (vanguard == null || vanguard == lead) {
                if (now - phaseAt > interval + 1) {
                    s.fail("先導役を倒して 1 回考えても選び直さない(先導役 " + name(swarm, vanguard) + ")");
                }
                return;
            }
            Mob expected = followers.get(0);
            if (vanguard != expected) {
                s.fail("選び直した先導役が番号 1 のアルボラでない: " + name(swarm, vanguard));
                return;
            }
            // Election time is stored on the first tick the replacement is seen, and lateness is
            // judged only then.
            if (electedAt < 0L) {
                electedAt = now;
                if (now - phaseAt > interval + 1) {
                    s.fail("選び直しが 1 回考えるより遅い(" + (now - phaseAt) + " tick)");
                    return;
                }
            }
            Path path = vanguard.getNavigation().getPath();
            if (path != null && !path.isDone()) {
                // oldLegTarget was set in killWait before entering AFTER_KILL, so it is not null
                // here.
                if (!path.getTarget().equals(oldLegTarget)) {
                    s.fail("新しい先導役の経路の行き先 " + path.getTarget().toShortString()
                            + " が前の区間の行き先 " + oldLegTarget.toShortString()
                            + " と違う(区間を引き継がずに引き直した?)");
                    return;
                }
                long legs = swarm.pathRequests(SwarmPaths.RequestKind.LEG);
                // An unchanged count shows the target match comes from the inherited leg, not from
                // a new request to the same place.
                if (legs != legsBeforeKill) {
                    s.fail("新しい先導役が区間を引き直した(区間の数え " + legsBeforeKill + " → " + legs + ")");
                    return;
                }
                s.pass();
                return;
            }
            // A replacement that stays without an active path for more than 6 ticks after election
            // fails, and the message shows whether it is waiting on laggards.
            if (now - electedAt > 6L) {
                s.fail("新しい先導役が歩き始めない(引き継いだ区間が使われていない、または遅れを待っている: "
                        + swarm.shouldVanguardWait() + ")");
            }
        }
    }

    // -------------------------------------------------------------
    // 反撃
    // -------------------------------------------------------------

    /**
     * プレイヤーでない相手に殴られた後続はひとりで反撃し、群れの標的は替わらない。
     * プレイヤーに殴られたら、そのプレイヤーが群れの標的になる。
     */
    @GameTest(template = TEMPLATE, batch = BATCH, timeoutTicks = 100)
    public static void hurtFollowerRetaliatesAloneAndPlayerTakesTheSwarm(GameTestHelper helper) {
        // Three no-AI arboras share a swarm, with two no-AI husks and a mock player; checks run
        // just after the first, second and third thinks, at interval + 1, 2 × interval + 3 and 3 ×
        // interval + 5 ticks (21, 43 and 65 for an interval of 20).
        var s = new Stage(helper);
        var id = UUID.randomUUID();
        EntityType<ArboraEntity> arboraType = ModEntities.ARBORA.get();
        // Slot 0 is expected to lead, which makes slots 1 and 2 followers; the first scheduled
        // check confirms slot 2 is a follower.
        Mob lead = s.arenaMember(arboraType, 1.5, 1.5, id, 0, 3, SwarmOrigin.TEST, "");
        Mob near = s.arenaMember(arboraType, 3.5, 1.5, id, 1, 3, SwarmOrigin.TEST, "");
        Mob bitten = s.arenaMember(arboraType, 5.5, 1.5, id, 2, 3, SwarmOrigin.TEST, "");
        Husk quarry = s.husk(1.5, 5.5);
        Husk biter = s.husk(5.5, 5.5);
        var player = s.mockPlayer(new Vec3(3.5, 2.0, 5.5));
        var swarm = s.swarm(id, helper.getBounds());
        if (swarm == null) {
            return;
        }
        // The husk target is set by command, and the first check waits for a think to hand it to
        // every member.
        swarm.commandTarget(quarry);
        int interval = DesignData.swarm().thinkIntervalTicks();

        // 1 回考えたあと: ハスクが全員へ渡っていれば、番号 2 をハスクに殴らせる。
        helper.runAfterDelay(interval + 1L, () -> {
            // swarmNow returns null once the test is done and fails it if the swarm is gone, so
            // either case ends this check.
            var sw = s.swarmNow(id);
            if (sw == null || s.done) {
                return;
            }
            // Swarm target and all three members' getTarget must already be the commanded husk.
            if (sw.target() != quarry || lead.getTarget() != quarry || near.getTarget() != quarry
                    || bitten.getTarget() != quarry) {
                s.fail("考えたあとに群れの標的(ハスク)が全員へ渡っていない: 群れ " + sw.target()
                        + " / 先導役 " + lead.getTarget() + " / 後続 " + near.getTarget() + ", " + bitten.getTarget());
                return;
            }
            if (!sw.isFollower(bitten)) {
                s.fail("番号 2 のアルボラが後続でない(先導役 " + name(sw, sw.vanguard()) + ")");
                return;
            }
            // hurt returns false when the damage is not applied; without it retaliation cannot be
            // observed, so the test fails.
            if (!bitten.hurt(s.level.damageSources().mobAttack(biter), 1.0F)) {
                s.fail("ハスクの攻撃が後続に効かない(確かめられない)");
                return;
            }
            // Checked on the same tick as the hit: the bitten follower must target the biter both
            // on the entity and in the swarm's local target, without waiting for a think.
            if (bitten.getTarget() != biter || sw.localTarget(bitten) != biter) {
                s.fail("殴られた後続がその場で殴った相手を狙わない: " + bitten.getTarget());
                return;
            }
            // A hit from a non-player must leave the swarm-wide target unchanged.
            if (sw.target() != quarry) {
                s.fail("プレイヤーでない相手に殴られて群れの標的が替わった: " + sw.target());
            }
        });

        // 2 回目: 反撃が残っていれば、番号 1 をプレイヤーに殴らせる。
        helper.runAfterDelay(2L * interval + 3L, () -> {
            var sw = s.swarmNow(id);
            if (sw == null || s.done) {
                return;
            }
            // After another think, the swarm's target handover must not overwrite the bitten
            // follower's personal target.
            if (bitten.getTarget() != biter) {
                s.fail("次に考えたら、殴られた後続の反撃が群れの標的で上書きされた: " + bitten.getTarget());
                return;
            }
            // Retaliation stays local: the lead, the other follower and the swarm all keep the
            // husk.
            if (lead.getTarget() != quarry || near.getTarget() != quarry || sw.target() != quarry) {
                s.fail("殴られていない一員まで反撃した(群れで反撃した): 先導役 " + lead.getTarget()
                        + " / 後続 " + near.getTarget() + " / 群れ " + sw.target());
                return;
            }
            // The slot-1 follower is hit by the mock player through a player attack source.
            if (!near.hurt(s.level.damageSources().playerAttack(player), 1.0F)) {
                s.fail("プレイヤー(モック)の攻撃が後続に効かない(確かめられない)");
                return;
            }
            // A player hit changes the swarm target on the same tick, with RETALIATION as the
            // recorded reason.
            if (sw.target() != player || sw.targetReason() != Swarm.TargetReason.RETALIATION) {
                s.fail("プレイヤーに殴られても群れの標的が替わらない: " + sw.target() + "(理由 " + sw.targetReason() + ")");
                return;
            }
            if (near.getTarget() != player) {
                s.fail("プレイヤーに殴られた後続がそのプレイヤーを狙わない: " + near.getTarget());
            }
        });

        // 3 回目: プレイヤーが先導役へ渡り、番号 2 の反撃はまだ続いている。
        helper.runAfterDelay(3L * interval + 5L, () -> {
            // After the third think the player must still be the swarm target and must have
            // reached the lead, which was never hit.
            var sw = s.swarmNow(id);
            if (sw == null || s.done) {
                return;
            }
            if (sw.target() != player) {
                s.fail("次に考えたら、群れの標的がプレイヤーから外れた: " + sw.target() + "(理由 " + sw.targetReason() + ")");
                return;
            }
            if (lead.getTarget() != player) {
                s.fail("群れの標的になったプレイヤーが、殴られていない先導役へ渡らない: " + lead.getTarget());
                return;
            }
            // The husk-bitten follower must still hold its own target, ignoring the new swarm
            // target.
            if (bitten.getTarget() != biter) {
                s.fail("先に殴られた後続の反撃(100 tick)が途中で切れた: " + bitten.getTarget());
                return;
            }
            s.pass();
        });
    }

    // -------------------------------------------------------------
    // 押し合い
    // -------------------------------------------------------------

    /** 同じ群れの一員どうしは押し合わず、違う群れの一員とは押し合う。 */
    @GameTest(template = TEMPLATE, batch = BATCH, timeoutTicks = 60)
    public static void sameSwarmMembersDoNotPush(GameTestHelper helper) {
        // Checks both a direct Entity.push call and overlap over a few ticks; swarm A has three
        // members and swarm B one.
        var s = new Stage(helper);
        var idA = UUID.randomUUID();
        var idB = UUID.randomUUID();
        EntityType<ArboraEntity> arboraType = ModEntities.ARBORA.get();
        // a1 and a2 stand 0.3 blocks apart in A; a3 and b1 stand 0.4 apart in different swarms, so
        // both pairs overlap.
        Mob a1 = s.arenaMember(arboraType, 1.5, 1.5, idA, 0, 3, SwarmOrigin.TEST, "");
        Mob a2 = s.arenaMember(arboraType, 1.8, 1.5, idA, 1, 3, SwarmOrigin.TEST, "");
        Mob a3 = s.arenaMember(arboraType, 4.9, 5.5, idA, 2, 3, SwarmOrigin.TEST, "");
        Mob b1 = s.arenaMember(arboraType, 5.3, 5.5, idB, 0, 1, SwarmOrigin.TEST, "");
        if (s.swarm(idA, helper.getBounds()) == null || s.swarm(idB, helper.getBounds()) == null) {
            return;
        }
        List<Mob> all = List.of(a1, a2, a3, b1);
        // Velocities are zeroed so moved() sees only what the push adds.
        all.forEach(m -> m.setDeltaMovement(Vec3.ZERO));
        // push between two members of the same swarm must leave both velocities at zero.
        a1.push(a2);
        if (moved(a1) || moved(a2)) {
            s.fail("同じ群れの一員どうしが押し合った(push)");
            return;
        }
        // The cross-swarm pair must both gain velocity from the same call.
        a3.push(b1);
        if (!moved(a3) || !moved(b1)) {
            s.fail("違う群れの一員が押し合わない(push)");
            return;
        }
        // Reset again so the delayed check measures only what the following ticks add.
        all.forEach(m -> m.setDeltaMovement(Vec3.ZERO));

        // 重ねて置いたまま数 tick 動かし、衝突による押し合いを確かめる。
        helper.runAfterDelay(3L, () -> {
            // After three ticks the same-swarm pair must still have no horizontal velocity, while
            // the cross-swarm pair must have some.
            if (s.done) {
                return;
            }
            if (moved(a1) || moved(a2)) {
                s.fail(String.format(Locale.ROOT,
                        "重ねて置いた同じ群れの 2 体に押し合いの速度が付いた: %s / %s",
                        a1.getDeltaMovement(), a2.getDeltaMovement()));
                return;
            }
            if (!moved(a3) || !moved(b1)) {
                s.fail(String.format(Locale.ROOT,
                        "重ねて置いた違う群れの 2 体に押し合いの速度が付かない: %s / %s",
                        a3.getDeltaMovement(), b1.getDeltaMovement()));
                return;
            }
            s.pass();
        });
    }

    // -------------------------------------------------------------
    // 残党の合流
    // -------------------------------------------------------------

    /**
     * 一員を失った群れの残党は、猶予のあと、合流してよくて空きのある群れにだけ入る。
     * 防衛の群れ、テストの群れ、満杯の群れには入らず、テストの群れの残りは合流しない。
     */
    @GameTest(template = TEMPLATE, batch = BATCH, timeoutTicks = 240)
    public static void remnantJoinsOnlyACompatibleSwarmWithRoom(GameTestHelper helper) {
        // Builds six swarms of different origins and sizes, fills one to its ground limit, kills
        // one member each of a summoned swarm and a test swarm, then waits for the summoned
        // swarm's two survivors to merge into the only compatible swarm with room.
        var s = new Stage(helper);
        SwarmTable table = DesignData.swarm();
        // Ground-swarm size limit from the design table; the near-full swarm F and both loners are
        // sized from it.
        int max = table.maxSize(Swarm.Kind.GROUND);
        int interval = table.thinkIntervalTicks();
        int settle = table.settleWindowTicks();

        // R 3, M 2, D 2, T 3 and T2 2 make 12 members, F has max - 1, plus two loners, so the grid
        // needs max + 13 cells out of 49; for example, a max of 36 is the largest that fits.
        if (max < 3 || max + 13 > 49) {
            s.fail("maxSize(地上)= " + max + " ではテスト場(7×7)に並ばない");
            return;
        }
        // The deadline below is settle + 3 × interval + 30 test ticks; requiring the sum + 40 to
        // stay within 230 leaves margin under the 240-tick timeout, e.g. settle 100 and interval
        // 20 give a 190-tick deadline.
        if (settle + 3 * interval + 40 > 230) {
            s.fail("settleWindowTicks = " + settle + " が長すぎてこのテストの時間(240 tick)に収まらない");
            return;
        }

        // Random event ids: R, M, D and F share one, while T and T2 share another, so only origin
        // and room separate the candidate swarms.
        String event = "swarm-gametest-" + UUID.randomUUID();
        String testEvent = "swarm-gametest-" + UUID.randomUUID();
        EntityType<ArboraEntity> arboraType = ModEntities.ARBORA.get();
        // Grid of used arena cells, indexed [x][z], shared by cellMember, cellLoner and freeCell.
        var used = new boolean[7][7];

        // R: 1 体を失って残党になる召喚の群れ
        var rId = UUID.randomUUID();
        // Summoned swarm R, peak 3, in row 0; it becomes a two-member remnant when r2 dies.
        var r0 = s.cellMember(used, arboraType, 0, 0, rId, 0, 3, SwarmOrigin.SUMMON, event);
        var r1 = s.cellMember(used, arboraType, 1, 0, rId, 1, 3, SwarmOrigin.SUMMON, event);
        var r2 = s.cellMember(used, arboraType, 2, 0, rId, 2, 3, SwarmOrigin.SUMMON, event);

        // M: 残党が合流してよい召喚の群れ
        var mId = UUID.randomUUID();
        // Summoned swarm M with two members in column 6; after the remnant joins, its size must be
        // 4.
        s.cellMember(used, arboraType, 6, 0, mId, 0, 2, SwarmOrigin.SUMMON, event);
        s.cellMember(used, arboraType, 6, 1, mId, 1, 2, SwarmOrigin.SUMMON, event);

        // D: 防衛の群れ
        var dId = UUID.randomUUID();
        // Defense-origin swarm D with room to spare; its size must stay 2.
        s.cellMember(used, arboraType, 0, 2, dId, 0, 2, SwarmOrigin.DEFENSE, event);
        s.cellMember(used, arboraType, 1, 2, dId, 1, 2, SwarmOrigin.DEFENSE, event);

        // T: 1 体を失うテストの群れ
        var tId = UUID.randomUUID();
        // Test-origin swarm T; t2 below is T's slot-2 member, not part of the T2 swarm, and its
        // survivors t0 and t1 must stay in T.
        var t0 = s.cellMember(used, arboraType, 3, 2, tId, 0, 3, SwarmOrigin.TEST, testEvent);
        var t1 = s.cellMember(used, arboraType, 4, 2, tId, 1, 3, SwarmOrigin.TEST, testEvent);
        var t2 = s.cellMember(used, arboraType, 5, 2, tId, 2, 3, SwarmOrigin.TEST, testEvent);

        // T2: もう一つのテストの群れ
        var t2Id = UUID.randomUUID();
        // Second test-origin swarm T2, a candidate the remnant must not join.
        s.cellMember(used, arboraType, 3, 3, t2Id, 0, 2, SwarmOrigin.TEST, testEvent);
        s.cellMember(used, arboraType, 4, 3, t2Id, 1, 2, SwarmOrigin.TEST, testEvent);

        // F: 上限の 1 体手前の召喚の群れ
        var fId = UUID.randomUUID();
        // F is spawned with peak max - 1 and max - 1 members: slot 0 here and slots 1 to max - 2
        // in the loop.
        s.cellMember(used, arboraType, 0, 4, fId, 0, max - 1, SwarmOrigin.SUMMON, event);
        for (int slot = 1; slot < max - 1; slot++) {
            // freeCell scans rows 4, 5 and 6 first, so F fills the southern rows before any gaps
            // in rows 0 to 3.
            int[] freeCell = freeCell(used);
            s.cellMember(used, arboraType, freeCell[0], freeCell[1], fId, slot, max - 1, SwarmOrigin.SUMMON, event);
        }

        // F を満杯にする 1 体と、満杯の F に入れようとする 1 体
        int[] nearCell = freeCell(used);
        // Two no-AI mobs without membership: extra brings F to exactly max, overflow then tries to
        // join a full swarm.
        var extra = s.cellLoner(used, arboraType, nearCell[0], nearCell[1]);
        int[] lostCell = freeCell(used);
        var overflow = s.cellLoner(used, arboraType, lostCell[0], lostCell[1]);

        var bounds = helper.getBounds();
        var nearlyFull = s.swarm(fId, bounds);
        if (s.swarm(rId, bounds) == null
                || s.swarm(mId, bounds) == null
                || s.swarm(dId, bounds) == null
                || s.swarm(tId, bounds) == null
                || s.swarm(t2Id, bounds) == null
                || nearlyFull == null) {
            return;
        }

        // join must return F itself and raise its size to exactly max.
        if (SwarmManager.join(extra, nearlyFull) != nearlyFull || nearlyFull.size() != max) {
            s.fail("上限の手前の群れに 1 体入れられない(大きさ " + nearlyFull.size() + " / 上限 " + max + ")");
            return;
        }
        // Joining a full swarm must return null, leave overflow with neither a swarm nor an
        // attachment, and keep F at max.
        if (SwarmManager.join(overflow, nearlyFull) != null || SwarmMember.isInSwarm(overflow)
                || SwarmMember.hasSwarmAttachment(overflow) || nearlyFull.size() != max) {
            s.fail("満杯の群れにさらに入った(大きさ " + nearlyFull.size() + " / 上限 " + max + ")");
            return;
        }

        // R and T each lose a member; the merge rules are then watched every tick.
        r2.kill();
        t2.kill();

        // Absolute test-tick limit, checked against helper.getTick().
        long deadline = settle + 3L * interval + 30;
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }

            // On every tick, r0 and r1 must never appear in D, F, T or T2, even briefly.
            for (Mob m : List.of(r0, r1)) {
                var sw = SwarmManager.get(m);
                if (sw != null && (sw.id().equals(dId) || sw.id().equals(fId) || sw.id().equals(tId)
                        || sw.id().equals(t2Id))) {
                    s.fail("残党が合流してはいけない群れへ入った: " + sw);
                    return;
                }
            }
            // t0 and t1 must stay in T with no merge or departure.
            for (Mob m : List.of(t0, t1)) {
                var sw = SwarmManager.get(m);
                if (sw == null || !sw.id().equals(tId)) {
                    s.fail("テストの群れの残りが合流・離脱した(テストの群れは合流しない): " + sw);
                    return;
                }
            }
            // No registered swarm may exceed the size limit for its own kind at any time.
            for (var sw : SwarmManager.swarms(s.level)) {
                if (sw.size() > table.maxSize(sw.kind())) {
                    s.fail("上限を超えた群れがある: " + sw);
                    return;
                }
            }

            var ofR0 = SwarmManager.get(r0);
            var ofR1 = SwarmManager.get(r1);
            // Success needs both survivors in M, after the settle window, with M at 4, D at 2, F
            // at max and R no longer registered.
            if (ofR0 != null && ofR1 != null && ofR0.id().equals(mId) && ofR1.id().equals(mId)) {
                // helper.getTick() counts from test start, and the kills happen during setup, so
                // this measures time since the remnant formed.
                if (helper.getTick() < settle) {
                    s.fail("組み直し直後の猶予(" + settle + " tick)より前に合流した(" + helper.getTick() + " tick)");
                    return;
                }
                var m = ofR0;
                var d = SwarmManager.get(s.level, dId);
                var full = SwarmManager.get(s.level, fId);
                if (m.size() == 4 && d != null && d.size() == 2 && full != null && full.size() == max) {
                    if (SwarmManager.get(s.level, rId) != null) {
                        s.fail("全員が移ったのに元の群れが名簿に残っている");
                    } else {
                        s.pass();
                    }
                    return;
                }
                s.fail("合流のあとの大きさが違う: M " + m.size() + "(期待 4)/ D " + (d == null ? "なし" : d.size())
                        + " / F " + (full == null ? "なし" : full.size()) + "(期待 " + max + ")");
                return;
            }
            // Fails only after the deadline with neither survivor in M; until then each tick keeps
            // checking.
            if (helper.getTick() > deadline) {
                s.fail("残党が " + deadline + " tick までに合流しない: r0 → " + ofR0 + ", r1 → " + ofR1);
            }
        });
    }

    // -------------------------------------------------------------
    // 自然の群れの存続
    // -------------------------------------------------------------

    /** プレイヤーがいなくても、自然の群れの一員は 1 体ずつ消されない。 */
    @GameTest(template = TEMPLATE, batch = BATCH, timeoutTicks = 80)
    public static void naturalSwarmStaysWithoutPlayers(GameTestHelper helper) {
        // The level must have no players, since this test checks that members stay when no player
        // is near.
        var s = new Stage(helper);
        if (!s.level.players().isEmpty()) {
            s.fail("プレイヤーがいるワールドでは確かめられない(GameTest サーバーで走らせること)");
            return;
        }
        var id = UUID.randomUUID();
        EntityType<ArboraEntity> arboraType = ModEntities.ARBORA.get();
        // Three natural-origin members without AI; only one is marked persistent, so the other two
        // depend on the swarm to stay.
        Mob plain = s.arenaMember(arboraType, 1.5, 1.5, id, 0, 3, SwarmOrigin.NATURAL, "");
        Mob second = s.arenaMember(arboraType, 3.5, 3.5, id, 1, 3, SwarmOrigin.NATURAL, "");
        Mob persistent = s.arenaMember(arboraType, 5.5, 5.5, id, 2, 3, SwarmOrigin.NATURAL, "");
        persistent.setPersistenceRequired();
        if (s.swarm(id, helper.getBounds()) == null) {
            return;
        }
        List<Mob> all = List.of(plain, second, persistent);
        for (Mob m : all) {
            // removeWhenFarAway takes a squared distance; 1.0E6 is 1000 blocks, and every member
            // must still answer false.
            if (m.removeWhenFarAway(1.0E6)) {
                s.fail("群れの一員の removeWhenFarAway が true(バニラが一員を 1 体ずつ消してしまう)");
                return;
            }
        }
        int interval = DesignData.swarm().thinkIntervalTicks();
        // After four thinks plus two ticks, all three must remain alive and not removed, in a
        // swarm of size 3.
        helper.runAfterDelay(4L * interval + 2L, () -> {
            if (s.done) {
                return;
            }
            for (Mob m : all) {
                if (m.isRemoved() || !m.isAlive()) {
                    s.fail("プレイヤーがいないのに一員が消えた: " + m + "(永続 " + m.isPersistenceRequired() + ")");
                    return;
                }
            }
            var sw = SwarmManager.get(s.level, id);
            if (sw != null && sw.size() == 3) {
                s.pass();
                return;
            }
            s.fail("群れの一員が減った: " + sw);
        });
    }

    // -------------------------------------------------------------
    // 空の群れ
    // -------------------------------------------------------------

    /** 空の群れの後続は、飛んでいく先頭から離れず、地上に降りない。 */
    @GameTest(template = TEMPLATE, batch = BATCH, timeoutTicks = 420)
    public static void airFollowersStayNearTheLeader(GameTestHelper helper) {
        // Forces a strip from x -16 to 176 and z -16 to 22 for the flight east; AirRun fails if
        // the leader passes relative x 168 before observation ends.
        var s = new Stage(helper);
        var run = new AirRun(s);
        run.chunks = s.forceChunks(-16, -16, 176, 22);
        helper.onEachTick(run::tick);
    }

    /** 空の群れのテストの段階ごとの状態。 */
    private static final class AirRun {
        /**
         * Test-tick limit for the forced strip to start ticking entities at the flight height.
         */
        private static final int LOAD_LIMIT = 200;
        /** ヴェロフィルを湧かせる相対 Y。 */
        private static final double ALTITUDE = 30.0;

        /**
         * LOADING, then WAIT_LEADER until the leader is vanguard in HUNT mode, SETTLE for
         * AIR_SETTLE_TICKS, then OBSERVE for AIR_OBSERVE_TICKS.
         */
        private enum Phase {
            LOADING,
            WAIT_LEADER,
            SETTLE,
            OBSERVE
        }

        final Stage s;
        List<ChunkPos> chunks = List.of();
        Phase phase = Phase.LOADING;
        final UUID id = UUID.randomUUID();
        /**
         * Slot-0 velophyll that must become vanguard.
         */
        VelophyllEntity leader;
        final List<VelophyllEntity> followers = new ArrayList<>();
        /**
         * Game time the current phase began.
         */
        long phaseAt;
        /**
         * Leader position when OBSERVE begins; the flight distance is measured from it.
         */
        Vec3 observeStart;
        /**
         * Largest horizontal follower-to-leader distance seen during OBSERVE, logged on success.
         */
        double worst;
        /**
         * Game time of spawning; sampling and trace times count from it.
         */
        long spawnedAt;
        /** 観察を始める前の、後続と先頭の水平距離の最大。 */
        double settleWorst;
        /** 失敗したときにログへ出す経過。 */
        final List<String> trace = new ArrayList<>();

        AirRun(Stage s) {
            this.s = s;
        }

        /** 2 tick ごとに全員の様子を経過へ書き足す。 */
        private void sample(Swarm swarm, long now) {
            // Samples on even ticks after spawning and stops once the trace holds more than 120
            // lines, so at most 121 are kept.
            if ((now - spawnedAt) % 2L != 0L || trace.size() > 120) {
                return;
            }
            var b = new StringBuilder();
            b.append(String.format(Locale.ROOT, "t=%d %s 先導=%s %s", now - spawnedAt, phase,
                    name(swarm, swarm.vanguard()), swarm.mode()));
            List<VelophyllEntity> all = new ArrayList<>();
            all.add(leader);
            all.addAll(followers);
            for (var v : all) {
                // settleWorst is updated only on sampled ticks before OBSERVE, so it is a sample
                // maximum.
                if (v != leader && phase != Phase.OBSERVE) {
                    settleWorst = Math.max(settleWorst, horizontal(v.position(), leader.position()));
                }
                Vec3 rel = s.helper.relativeVec(v.position());
                b.append(String.format(Locale.ROOT,
                        " | #%d (%.1f,%.1f,%.1f) yaw=%.0f v=%.2f st=%d 標的=%s 離れ=%.1f",
                        swarm.slot(v), rel.x, rel.y, rel.z, v.getYRot(),
                        v.getDeltaMovement().horizontalDistance(),
                        v.getActionState(), v.hasAttackTarget(),
                        horizontal(v.position(), leader.position())));
            }
            trace.add(b.toString());
        }

        /**
         * After setup, every tick requires the swarm to be registered, all three velophylls alive
         * and the leader inside the strip before sampling and advancing the phase.
         */
        void tick() {
            if (s.done) {
                return;
            }
            long now = s.level.getGameTime();

            if (phase == Phase.LOADING) {
                // Relative Y 30 matches ALTITUDE, where the velophylls spawn and fly.
                if (s.chunksTicking(chunks, 30)) {
                    setUp(now);
                } else if (s.helper.getTick() > LOAD_LIMIT) {
                    s.fail("空の帯のチャンク(" + chunks.size() + " 個)が " + LOAD_LIMIT + " tick で動く状態にならない");
                }
                return;
            }

            var swarm = SwarmManager.get(s.level, id);
            if (swarm == null) {
                s.fail("空の群れが名簿から消えた(段階 " + phase + ")");
                return;
            }
            if (!leader.isAlive() || followers.stream().anyMatch(f -> !f.isAlive())) {
                s.fail("ヴェロフィルが死んだ(段階 " + phase + ")");
                return;
            }
            // Past relative x 168 the leader nears the end of the forced strip at 176, so later
            // checks would run near chunks that may not tick.
            if (s.helper.relativeVec(leader.position()).x > 168.0) {
                s.fail("先頭が強制読み込みの帯の端まで来た(テストの帯が短い)");
                return;
            }
            // Sampled before the phase switch, so a failing tick's own state is already in the
            // trace.
            sample(swarm, now);

            switch (phase) {
                case WAIT_LEADER -> {
                    Mob vanguard = swarm.vanguard();
                    // Moves on only when the leader is vanguard and the swarm is hunting; a
                    // different vanguard fails at once.
                    if (vanguard == leader && swarm.mode() == Swarm.Mode.HUNT) {
                        phase = Phase.SETTLE;
                        phaseAt = now;
                    } else if (vanguard != null && vanguard != leader) {
                        s.fail("空の群れの先頭が番号 0 でない: " + name(swarm, vanguard));
                    } else if (now - phaseAt > 2L * DesignData.swarm().thinkIntervalTicks() + 2L) {
                        s.fail("空の群れの先頭が決まらない・狩りにならない(先頭 " + name(swarm, vanguard)
                                + "、モード " + swarm.mode() + ")");
                    }
                }
                case SETTLE -> {
                    // SETTLE only waits, giving the followers time to reach their places before
                    // distances are judged.
                    if (now - phaseAt >= AIR_SETTLE_TICKS) {
                        phase = Phase.OBSERVE;
                        phaseAt = now;
                        observeStart = leader.position();
                    }
                }
                case OBSERVE -> observe(swarm, now);
                default -> {
                }
            }
        }

        /**
         * Spawns three velophylls with AI at ALTITUDE, the followers one lateral spacing behind
         * the leader and one spacing to each side, then commands a distant target.
         */
        private void setUp(long now) {
            spawnedAt = now;
            EntityType<VelophyllEntity> type = ModEntities.VELOPHYLL.get();
            // Lateral spacing from the design table; the spawn offsets and the observe tolerance
            // both scale with it.
            double spacing = DesignData.swarm().airLateralSpacing();
            leader = s.member(type, new Vec3(6.5, ALTITUDE, 3.5), EAST, id, 0, 3, SwarmOrigin.TEST, "", false);
            followers.add(s.member(type, new Vec3(6.5 - spacing, ALTITUDE, 3.5 + spacing), EAST, id, 1, 3,
                    SwarmOrigin.TEST, "", false));
            followers.add(s.member(type, new Vec3(6.5 - spacing, ALTITUDE, 3.5 - spacing), EAST, id, 2, 3,
                    SwarmOrigin.TEST, "", false));
            // Test bounds reach to relative x 720, past the quarry at 640.5, so the target lies
            // inside the swarm's area.
            var bounds = s.box(-40.0, 20.0, -80.0, 720.0, 300.0, 90.0);
            var swarm = s.swarm(id, bounds);
            if (swarm == null) {
                return;
            }
            // The kind is decided by the swarm for velophylls; a non-air swarm fails before any
            // flight is checked.
            if (swarm.kind() != Swarm.Kind.AIR) {
                s.fail("ヴェロフィルの群れが空の群れになっていない: " + swarm);
                return;
            }
            // 遠くのモックのプレイヤーを標的にして東へ飛ばせる。
            var quarry = s.mockPlayer(new Vec3(640.5, ALTITUDE, 3.5));
            swarm.commandTarget(quarry);
            phase = Phase.WAIT_LEADER;
            phaseAt = now;
        }

        /**
         * Each OBSERVE tick fails if a follower is grounded, is more than 4 lateral spacings from
         * the leader horizontally, or differs by more than 16 blocks in height; with a spacing of
         * 3 the horizontal limit is 12.
         */
        private void observe(Swarm swarm, long now) {
            double tolerance = AIR_TOLERANCE_SPACINGS * DesignData.swarm().airLateralSpacing();
            for (var f : followers) {
                if (f.isGrounded()) {
                    s.fail("空の群れの後続が地上に降りた: " + name(swarm, f));
                    return;
                }
                double h = horizontal(f.position(), leader.position());
                double dy = Math.abs(f.getY() - leader.getY());
                worst = Math.max(worst, h);
                // The whole trace is logged before failing so the approach to the breach can be
                // read.
                if (h > tolerance || dy > AIR_TOLERANCE_DY) {
                    OvergrownVegetation.LOGGER.error(
                            "空の群れのテストの経過(湧かせてからの tick・段階・先導役・モード・位置・向き・速さ):\n{}",
                            String.join("\n", trace));
                    s.fail(String.format(Locale.ROOT,
                            "空の群れの後続 %s が先頭から離れた: 水平 %.1f(許容 %.1f)、高さの差 %.1f(許容 %.1f)、見始めて %d tick",
                            name(swarm, f), h, tolerance, dy, AIR_TOLERANCE_DY, now - phaseAt));
                    return;
                }
            }
            // After AIR_OBSERVE_TICKS, the leader must have flown 40 blocks from observeStart,
            // otherwise a stationary swarm would pass the distance checks.
            if (now - phaseAt >= AIR_OBSERVE_TICKS) {
                double flown = horizontal(leader.position(), observeStart);
                if (flown < 40.0) {
                    s.fail(String.format(Locale.ROOT,
                            "先頭がほとんど飛んでいない(%d tick で %.1f ブロック)。止まった群れでは確かめにならない",
                            AIR_OBSERVE_TICKS, flown));
                    return;
                }
                OvergrownVegetation.LOGGER.info(
                        "空の群れ: 後続と先頭の距離は最大 {}(許容 {}。整うまでは最大 {})、先頭は {} tick で {} ブロック",
                        String.format(Locale.ROOT, "%.1f", worst), tolerance,
                        String.format(Locale.ROOT, "%.1f", settleWorst), AIR_OBSERVE_TICKS,
                        String.format(Locale.ROOT, "%.1f", flown));
                s.pass();
            }
        }
    }

    // -------------------------------------------------------------
    // スポロフィルへの標的
    // -------------------------------------------------------------

    /** 司令塔はスポロフィルへ標的を渡さない。アルボラには渡す。 */
    @GameTest(template = TEMPLATE, batch = BATCH, timeoutTicks = 80)
    public static void sporophyllIsNeverHandedATarget(GameTestHelper helper) {
        // An arbora and a sporophyll with AI share a swarm; an invulnerable no-AI husk is
        // commanded as the target, and every tick checks that the sporophyll never holds or is
        // given a target.
        var s = new Stage(helper);
        var id = UUID.randomUUID();

        var arbora = s.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2, 3.5), EAST, id, 0, 2, SwarmOrigin.TEST, "", false);
        var sporophyll = s.member(ModEntities.SPOROPHYLL.get(), new Vec3(4.5, 2, 3.5), EAST, id, 1, 2, SwarmOrigin.TEST, "", false);
        // 倒されて標的が消えないように、ハスクは無敵にする。
        var quarry = s.husk(1.5, 6.0);
        quarry.setInvulnerable(true);

        var swarm = s.swarm(id, helper.getBounds());
        if (swarm == null) {
            return;
        }

        swarm.commandTarget(quarry);
        int interval = DesignData.swarm().thinkIntervalTicks();

        // Latched flag set once the arbora targets the husk, which shows target handover works.
        var arboraGotIt = new boolean[] {false};

        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            var sw = SwarmManager.get(s.level, id);
            // Checked before the swarm lookup, so a target the sporophyll obtained without the
            // swarm also fails.
            LivingEntity held = sporophyll.getTarget();
            if (held != null) {
                s.fail("スポロフィルが標的を持った: " + held);
                return;
            }
            // Both the handed and the engage target recorded for the sporophyll must be null.
            if (sw != null && (sw.handedTarget(sporophyll) != null || sw.engageTarget(sporophyll) != null)) {
                s.fail("司令塔がスポロフィルへ標的を渡した: " + sw.handedTarget(sporophyll));
                return;
            }
            if (arbora.getTarget() == quarry) {
                arboraGotIt[0] = true;
            }
            // After three thinks plus five ticks the test ends, passing only if the arbora did
            // receive the husk at some point.
            if (helper.getTick() >= 3L * interval + 5) {
                if (!arboraGotIt[0]) {
                    s.fail("アルボラにも標的が渡らない(受け渡しが動いていないので、スポロフィルの確かめにならない)");
                    return;
                }
                s.pass();
            }
        });
    }

    // -------------------------------------------------------------
    // テストの場
    // -------------------------------------------------------------

    private static final class Stage {
        /**
         * Per-test environment that spawns relative to the test structure, records everything it
         * creates, and reports the first outcome.
         */
        final GameTestHelper helper;
        final ServerLevel level;
        /** このテストが湧かせたエンティティ。後片付けで discard する。 */
        final List<Entity> spawned = new ArrayList<>();
        /** このテストが置いたブロックの絶対位置。後片付けで空気に戻す。 */
        final List<BlockPos> built = new ArrayList<>();
        /** このテストが強制読み込みしたチャンク。後片付けで解く。 */
        final List<ChunkPos> forced = new ArrayList<>();
        /** 後片付けでプレイヤー以外のエンティティを一掃する範囲。 */
        @Nullable AABB sweep;
        /**
         * Set by cleanUp; pass and fail do nothing once it is true, and the tick handlers use it
         * to stop.
         */
        boolean done;

        Stage(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel();
        }

        /** 相対位置にモブを湧かせる。所属があれば湧かせる前に書く。 */
        <T extends Mob> T mob(EntityType<T> type, Vec3 rel, float yaw,
                              boolean noAi, @Nullable SwarmMembership membership) {
            // create may return null; fail reports the test and the throw stops the caller, which
            // expects a mob.
            var mob = type.create(level);
            if (mob == null) {
                fail("作れない: " + EntityType.getKey(type));
                throw new IllegalStateException("unreachable");
            }
            // Positions are relative to the test structure and converted to world coordinates
            // here.
            var abs = helper.absoluteVec(rel);
            mob.moveTo(abs.x, abs.y, abs.z, yaw, 0);
            mob.setYHeadRot(yaw);
            mob.setYBodyRot(yaw);
            if (noAi) {
                mob.setNoAi(true);
            }
            // The membership is written before addFreshEntity so it is already present when the
            // mob joins the level; Stage.swarm then expects the swarm to be registered.
            if (membership != null) {
                OvAttach.setData(mob, ModAttachments.SWARM, membership);
            }
            level.addFreshEntity(mob);
            // Recorded so cleanUp discards it even if it leaves the sweep box.
            spawned.add(mob);
            return mob;
        }

        <T extends Mob> T member(EntityType<T> type, Vec3 rel, float yaw,
                                 UUID id, int slot, int peak, SwarmOrigin origin, String eventId,
                                 boolean noAi) {
            // SwarmMembership takes id, slot, origin, eventId, then peak, a different order from
            // this method's parameters.
            return mob(type, rel, yaw, noAi, new SwarmMembership(id, slot, origin, eventId, peak));
        }

        /** テスト場の床の上に、AI なしの一員を東向きで湧かせる。 */
        <T extends Mob> T arenaMember(EntityType<T> type, double x, double z,
                                      UUID id, int slot, int peak, SwarmOrigin origin, String eventId) {
            // Relative Y 2 is the arena floor level used by the short tests, and these members
            // always spawn without AI.
            return member(type, new Vec3(x, 2, z), EAST, id, slot, peak, origin, eventId, true);
        }

        /** マス目の中央に一員を湧かせ、そのマスを使用済みにする。 */
        <T extends Mob> T cellMember(boolean[][] used, EntityType<T> type,
                                     int x, int z, UUID id, int slot, int peak, SwarmOrigin origin,
                                     String eventId) {
            // Marks the cell [x][z] before spawning so freeCell skips it.
            used[x][z] = true;
            return arenaMember(type, x + 0.5, z + 0.5, id, slot, peak, origin, eventId);
        }

        /** マス目の中央に群れに属さないモブを湧かせ、そのマスを使用済みにする。 */
        <T extends Mob> T cellLoner(boolean[][] used, EntityType<T> type, int x, int z) {
            used[x][z] = true;
            return mob(type, new Vec3(x + 0.5, 2, z + 0.5), EAST, true, null);
        }

        Husk husk(double x, double z) {
            // No-AI husk on the arena floor, facing east.
            return mob(EntityType.HUSK, new Vec3(x, 2, z), EAST, true, null);
        }

        Player mockPlayer(Vec3 rel) {
            // The mock player is not recorded in spawned, and the cleanup sweep skips players.
            var player = helper.makeMockPlayer(GameType.SURVIVAL);
            var abs = helper.absoluteVec(rel);
            player.moveTo(abs.x, abs.y, abs.z, 0, 0);
            return player;
        }

        /** 登録された群れを引き、行動範囲を設定する。無ければ失敗にする。 */
        @Nullable
        Swarm swarm(UUID id, AABB bounds) {
            // A swarm missing right after spawning fails the test, and callers return on null.
            var swarm = SwarmManager.get(level, id);
            if (swarm == null) {
                fail("群れ " + id + " が湧かせた時点で登録されていない(所属を addFreshEntity の前に書いたのに Join で入らない)");
                return null;
            }
            // Sets the bounds on the swarm itself, so tests that pass the structure bounds keep
            // the swarm inside the arena.
            swarm.setTestBounds(bounds);
            return swarm;
        }

        /** 今の群れを引く。終わっていれば null、名簿に無ければ失敗にする。 */
        @Nullable
        Swarm swarmNow(UUID id) {
            // Returns null without failing once the test has finished, so late scheduled checks
            // end quietly.
            if (done) {
                return null;
            }
            var swarm = SwarmManager.get(level, id);
            if (swarm == null) {
                fail("群れ " + id + " が名簿から消えた");
            }
            return swarm;
        }

        /** 相対座標の 2 点から絶対座標の箱を作る。 */
        AABB box(double x0, double y0, double z0, double x1, double y1, double z1) {
            // Both corners are converted separately; AABB orders the coordinates, so corner order
            // does not matter.
            return new AABB(helper.absoluteVec(new Vec3(x0, y0, z0)), helper.absoluteVec(new Vec3(x1, y1, z1)));
        }

        void block(BlockPos rel, BlockState state) {
            var abs = helper.absolutePos(rel);
            // UPDATE_ALL so neighbours react to the new floor; the absolute position is stored for
            // cleanup.
            level.setBlock(abs, state, Block.UPDATE_ALL);
            built.add(abs);
        }

        /** 相対座標の長方形にかかるチャンクを強制読み込みする。 */
        List<ChunkPos> forceChunks(int x0, int z0, int x1, int z1) {
            // Chunk coordinates come from shifting world coordinates right by 4, which rounds down
            // for negatives too, e.g. x -17 gives chunk -2; min and max keep the range ordered.
            var a = helper.absolutePos(new BlockPos(x0, 0, z0));
            var b = helper.absolutePos(new BlockPos(x1, 0, z1));
            int cx0 = Math.min(a.getX(), b.getX()) >> 4;
            int cx1 = Math.max(a.getX(), b.getX()) >> 4;
            int cz0 = Math.min(a.getZ(), b.getZ()) >> 4;
            int cz1 = Math.max(a.getZ(), b.getZ()) >> 4;
            var out = new ArrayList<ChunkPos>();
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cz = cz0; cz <= cz1; cz++) {
                    // Only chunks this test newly forced are recorded, so cleanup releases just those.
                    if (level.setChunkForced(cx, cz, true)) forced.add(new ChunkPos(cx, cz));
                    // Every chunk in the range is returned for the ticking check, including ones
                    // already forced before the test.
                    out.add(new ChunkPos(cx, cz));
                }
            }
            return out;
        }

        /** すべてのチャンクの中央が、相対 Y relY でエンティティを動かす状態かどうか。 */
        boolean chunksTicking(List<ChunkPos> chunks, int relY) {
            // Converts one relative Y to world Y and checks the middle of each chunk at that
            // height.
            int y = helper.absolutePos(new BlockPos(0, relY, 0)).getY();
            for (var c : chunks) {
                if (!level.isPositionEntityTicking(new BlockPos(c.getMiddleBlockX(), y, c.getMiddleBlockZ()))) {
                    return false;
                }
            }
            return true;
        }

        /** 一度だけ後片付けをして成功にする。 */
        void pass() {
            // Runs cleanUp before reporting success; later calls do nothing.
            if (done) {
                return;
            }
            cleanUp();
            helper.succeed();
        }

        /**
         * Same single-shot behaviour as pass, so only the first failure message is reported.
         */
        void fail(String message) {
            if (done) {
                return;
            }
            cleanUp();
            helper.fail(message);
        }

        /**
         * Marks the stage done first, then discards spawned entities, clears non-player entities
         * in the sweep box, resets placed blocks to air and releases only the chunks this test
         * newly forced.
         */
        private void cleanUp() {
            done = true;
            // Iterates a copy of the spawned list, and skips entities already removed, such as
            // killed members.
            for (Entity e : List.copyOf(spawned)) {
                if (!e.isRemoved()) {
                    e.discard();
                }
            }
            if (sweep != null) {
                // The sweep also catches entities not in spawned, such as drops from killed
                // members, inside the test area.
                for (Entity e : level.getEntitiesOfClass(Entity.class, sweep, e1 -> !(e1 instanceof Player))) {
                    e.discard();
                }
            }
            var air = Blocks.AIR.defaultBlockState();
            for (BlockPos p : built) {
                // UPDATE_CLIENTS sends the change to clients without the neighbour updates that
                // UPDATE_ALL triggers.
                level.setBlock(p, air, Block.UPDATE_CLIENTS);
            }
            for (ChunkPos c : forced) {
                level.setChunkForced(c.x, c.z, false);
            }
        }
    }

    /** 7×7 のテスト場で空いているマスを、行 4, 5, 6, 1, 2, 3, 0 の順に探す。 */
    private static int[] freeCell(boolean[][] used) {
        // Returns the first free cell as {x, z}, scanning x from 0 to 6 within each row; throws
        // when every cell is used.
        int[] rows = {4, 5, 6, 1, 2, 3, 0};
        for (int z : rows) {
            for (int x = 0; x < 7; x++) {
                if (!used[x][z]) {
                    return new int[] {x, z};
                }
            }
        }
        throw new IllegalStateException("テスト場のマスが足りない");
    }

    private static boolean moved(Entity e) {
        // Compares the squared horizontal speed with 1.0E-9, so any speed above about 3.2E-5
        // blocks per tick counts as moved.
        return e.getDeltaMovement().horizontalDistanceSqr() > 1.0E-9;
    }

    /**
     * Ignores Y, so climbing or altitude changes do not count as distance.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Builds "<registry path>#<slot>" for messages, adds the dead marker for a dead mob, and
     * prints the "none" text for null.
     */
    private static String name(Swarm swarm, @Nullable Mob mob) {
        if (mob == null) {
            return "なし";
        }
        return EntityType.getKey(mob.getType()).getPath()
                + "#" + swarm.slot(mob) + (mob.isAlive() ? "" : "(死亡)");
    }

    /**
     * Holder for static tests only, never instantiated.
     */
    private SwarmGameTests() {
    }
}
