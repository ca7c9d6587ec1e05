package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.ecosystem.EcosystemData;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmMembership;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdDirection;
import com.veltera.overgrownvegetation.td.TdEvents;
import com.veltera.overgrownvegetation.td.TdSiege;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTargets;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

    @GameTest(template = "gametest_empty7", batch = "td_abandon", timeoutTicks = 200)
    public static void abandonedInvasionRefundsBudgetAndVirtual(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        TdTable.Json json = new TdTable.Json();
        // Twenty ticks lets abandonment happen well inside the 150-tick limit below.
        json.abandonTicks = 20;
        s.useTable(TdTable.fromJson(json));
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        // Both `target` and `start` have already recorded the failure when they return null or
        // false.
        if (s.target(target) == null) return;
        EcosystemData eco = EcosystemData.get(s.server);
        eco.setBiomass(300.0);
        if (!s.start(target, null)) return;
        TdTestAccess.addVirtualSwarm(s.server, Vec3.atCenterOf(target).add(150.0, 0.0, 0.0),
                ModEntities.ARBORA.get(), 4, 0.5);
        // 一時停止中は仮想の群れの位置が動かず、消えもしないことを毎 tick 確かめる。
        double[] last = {eco.biomass()};
        // NaN means no paused tick has been seen yet. If the swarm list is empty on a paused tick,
        // x is NaN, so recording is simply retried on the next paused tick.
        double[] pausedX = {Double.NaN};
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            // `onEachTick` keeps firing after pass or fail, so later ticks must do nothing.
            if (s.done) return;
            long t = helper.getTick() - begin;
            TdData data = TdData.get(s.server);
            TdData.Event e = data.live();
            double now = eco.biomass();
            if (e != null) {
                if (e.paused()) {
                    if (!TdEvents.isPaused(s.level)) {
                        s.fail("侵攻が一時停止しているのに TdEvents.isPaused が false");
                        return;
                    }
                    double x = e.virtualSwarms().isEmpty()
                            ? Double.NaN : e.virtualSwarms().get(0).x();
                    if (Double.isNaN(pausedX[0])) {
                        pausedX[0] = x;
                    } else if (Double.isNaN(x) || Math.abs(x - pausedX[0]) > 1.0e-9) {
                        s.fail("一時停止中に仮想の群れが進んだ・消えた: x "
                                + pausedX[0] + " → " + x);
                        return;
                    }
                }
                // 一時停止中でも、取りやめまでの猶予は進む。
                if (t > 150) {
                    s.fail("誰もいないまま取りやめにならない: " + describe(e));
                    return;
                }
                last[0] = now;
                return;
            }
            // Ending while `pausedX` is still NaN means the event never paused, which also fails
            // the test.
            if (Double.isNaN(pausedX[0])) {
                s.fail("一時停止を経ずに終わった(" + data.lastOutcome() + ")");
                return;
            }
            if (data.lastOutcome() != TdData.Outcome.ABANDONED) {
                s.fail("取りやめ以外の終わり方: " + data.lastOutcome());
                return;
            }
            // The refund is read as the biomass change on the first tick with no live event.
            // `last[0]` holds the value from the tick before, so only that final tick's change is
            // counted.
            double refund = now - last[0];
            // The expected refund is the 300 budget plus the cost of the four virtual Arbora. For
            // example, with a cost of 12.5 each: 300 + 4 × 12.5 = 350.
            double expected = 300.0 + arboraCost(4);
            if (Math.abs(refund - expected) > 1.0e-6) {
                s.fail("取りやめの払い戻しが " + refund + "(予算 300 + 仮想の群れ アルボラ 4 体 × "
                        + arboraCost(1) + " = " + expected + " のはず)");
                return;
            }
            s.pass();
        });
    }

    // ===========================================================================
    // 補助
    // ===========================================================================

    private static double arboraCost(int count) {
        return count * MobStats.tdCost(ModEntities.ARBORA.get());
    }

    private static double priciestTdCost() {
        // Starting at 1.0 means the result is never below 1, even if every cost is lower.
        double max = 1.0;
        for (DeferredHolder<EntityType<?>, ? extends EntityType<?>> holder : ModEntities.ENTITY_TYPES.getEntries()) {
            // The raw cast is needed because the holder's entity type is a wildcard.
            max = Math.max(max, MobStats.tdCost((EntityType) holder.get()));
        }
        return max;
    }

    /**
     * Mobs without an attack damage attribute strike for the table's support damage instead.
     */
    private static float frontDamage(Mob mob, TdTable td) {
        return mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                ? (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE)
                : td.siegeDamageSupport();
    }

    private static void expectStrike(TdStage s, TargetBlockEntity be, Swarm swarm, BlockPos target,
                                     Mob mob, float expected, String who) {
        float amount = TdTestAccess.siegeDamage(mob, swarm);
        // Damage is compared with a 1e-3 tolerance because it is a float.
        if (Math.abs(amount - expected) > 1.0e-3f) {
            s.fail(who + " の 1 回の削りが " + amount + "(" + expected + " のはず)");
            return;
        }
        float before = be.hp();
        boolean hit = TdTestAccess.strike(mob, swarm, target, false);
        float lost = before - be.hp();
        // A strike must report a hit exactly when its expected damage is above zero. A zero-damage
        // strike has to return false.
        if (hit != (expected > 0.0f)) {
            s.fail(who + " が叩いた答えが " + hit + "(削る量 " + expected + ")");
            return;
        }
        if (Math.abs(lost - expected) > 1.0e-3f) {
            s.fail(who + " の一撃で耐久が " + lost + " 減った(" + expected + " のはず)");
        }
    }

    private static void expectAlive(TdStage s, int alive, int killed, String what) {
        TdData.Event e = TdData.get(s.server).active();
        // No active event means the invasion has already ended, so its outcome is reported
        // instead.
        if (e == null) {
            s.fail(what + ": 侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")");
            return;
        }
        if (e.alive() != alive || e.killed() != killed) {
            s.fail(what + ": 生きている " + e.alive() + " / 倒した " + e.killed()
                    + "(" + alive + " / " + killed + " のはず)");
        }
    }

    private static void expectLoaded(TdStage s, int expected, String what) {
        int n = TdTicker.loadedAttackers(s.level);
        if (n != expected) {
            s.fail(what + ": 読み込まれている攻め手の表に " + n + " 体(" + expected + " 体のはず)");
        }
    }

    private static String describe(@Nullable TdData.Event e) {
        if (e == null) return "侵攻なし";
        return e.state() + " 予算 " + String.format(Locale.ROOT, "%.2f", e.budget())
                + " / 仮想 " + e.virtualSwarms().size() + " 群れ " + e.virtualSize() + " 体"
                + " / 生きている " + e.alive() + "(値段 " + String.format(Locale.ROOT, "%.1f", e.aliveCost()) + ")"
                + "/ 倒した " + e.killed() + (e.paused() ? " / 一時停止" : "");
    }

    /** 高さ 40 に浮かせたターゲットと、その真下と 16 マス横に置いた石の目印。 */
    private record SkyBase(TdStage s, BlockPos target, BlockPos nearProbe, BlockPos farProbe) {
        static SkyBase build(TdStage s) {
            BlockPos target = s.abs(new BlockPos(3, 40, 3));
            BlockPos near = target.below();
            BlockPos far = target.offset(16, 0, 0);
            // The far probe is 16 blocks away in x, so it may fall in another chunk. Both chunks
            // are forced.
            s.forceChunk(target);
            s.forceChunk(far);
            BlockState stone = Blocks.STONE.defaultBlockState();
            s.put(near, stone);
            s.put(far, stone);
            s.put(far.above(), Blocks.AIR.defaultBlockState());
            return new SkyBase(s, target, near, far);
        }

        boolean nearIsStone() {
            return s.level.getBlockState(nearProbe).is(Blocks.STONE);
        }

        boolean farIsStone() {
            return s.level.getBlockState(farProbe).is(Blocks.STONE);
        }
    }

    /** 壁探しの試験用。置いたブロックを覚えておき、まとめて空気へ戻す。 */
    private static final class WallScan {
        final GameTestHelper helper;
        final net.minecraft.server.level.ServerLevel level;
        final Vec3 from;
        final BlockPos target;
        final List<BlockPos> placed = new ArrayList<>();

        WallScan(GameTestHelper helper, Vec3 from, BlockPos target) {
            this.helper = helper;
            this.level = helper.getLevel();
            this.from = from;
            this.target = target;
        }

        void put(int x, int y, int z, BlockState state) {
            BlockPos abs = helper.absolutePos(new BlockPos(x, y, z));
            // These blocks are not recorded in `TdStage.built`, so the test must call `clear()`
            // itself. Only clients are notified.
            level.setBlock(abs, state, Block.UPDATE_CLIENTS);
            placed.add(abs);
        }

        void clear() {
            BlockState air = Blocks.AIR.defaultBlockState();
            for (BlockPos p : placed) level.setBlock(p, air, Block.UPDATE_CLIENTS);
            placed.clear();
        }

        void expect(String what, int width, int height, @Nullable BlockPos expected) {
            BlockPos found = TdSiege.scanWall(level, helper.absoluteVec(from),
                    helper.absolutePos(target), width, height);
            // The result is compared in template-relative coordinates, so expectations do not
            // depend on where the test is placed.
            BlockPos rel = found != null ? toRelative(helper, found) : null;
            if (!Objects.equals(rel, expected)) {
                helper.fail(what + ": 壊す壁が "
                        + (rel == null ? "なし" : rel.toShortString())
                        + "(期待は " + (expected == null ? "なし" : expected.toShortString()) + ")");
            }
        }
    }

    /**
     * TD 試験の土台。試験の間に変えた世界の状態を、片づけで元へ戻す。
     */
    private static final class TdStage {
        final GameTestHelper helper;
        final ServerLevel level;
        final MinecraftServer server;
        final List<Entity> spawned = new ArrayList<>();
        final List<BlockPos> built = new ArrayList<>();
        private final CompoundTag ledger;
        private final long[][] devices;
        private final double biomass;
        private final TdTable table;
        boolean done;

        TdStage(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel();
            this.server = level.getServer();
            // World state is taken here, before the test changes anything; `cleanUp` puts each
            // piece back.
            this.ledger = TdTestAccess.isolate(server);
            this.devices = com.veltera.overgrownvegetation.spore.SporeDeviceData.isolateForTests(level);
            this.biomass = com.veltera.overgrownvegetation.ecosystem.EcosystemData.get(server).biomass();
            this.table = com.veltera.overgrownvegetation.data.DesignData.td();
            com.veltera.overgrownvegetation.td.TdTicker.setIgnorePlayersForTests(false);
            TdTestAccess.setBridgeShape(0, 0, 1, 1, null);

            // 不合格で終わったときも片づけを済ませる。
            helper.testInfo.addListener(new GameTestListener() {
                @Override public void testStructureLoaded(GameTestInfo info) {}
                @Override public void testPassed(GameTestInfo info, GameTestRunner runner) {}
                @Override public void testFailed(GameTestInfo info, GameTestRunner runner) {
                    // `fail` and `pass` run `cleanUp` before calling the helper, so when this
                    // listener fires afterwards `done` is already set and cleanup is not repeated.
                    // Timeouts and other failures reach cleanup only through here.
                    if (TdStage.this.done) return;
                    try {
                        cleanUp();
                    } catch (RuntimeException e) {
                        OvergrownVegetation.LOGGER.error(
                                "TD \u306e\u30c6\u30b9\u30c8\u306e\u7247\u4ed8\u3051\u306b\u5931\u6557: {}",
                                info.getTestName(), e);
                    }
                }
                @Override
                public void testAddedForRerun(GameTestInfo oldTest, GameTestInfo newTest,
                                              GameTestRunner runner) {}
            });
        }

        /** テンプレート空間の座標を、この試験の実座標へ。 */
        BlockPos abs(BlockPos rel) {
            return helper.absolutePos(rel);
        }

        void put(BlockPos abs, BlockState state) {
            level.setBlock(abs, state, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            // The position is stored immutable, because a mutable `BlockPos` passed in could
            // change after being recorded.
            built.add(abs.immutable());
        }

        void forceChunk(BlockPos abs) {
            // An arithmetic shift gives the chunk coordinate, also for negatives: x = -1 gives
            // chunk -1, not 0.
            int cx = abs.getX() >> 4;
            int cz = abs.getZ() >> 4;
            level.setChunkForced(cx, cz, true);
            // `getChunk` loads the forced chunk now rather than on a later tick.
            level.getChunk(cx, cz);
        }

        /** ターゲットブロックを置き、台帳(TdTargets)から引く。載らなければ不合格。 */
        @Nullable
        TargetBlockEntity target(BlockPos abs) {
            put(abs, ModBlocks.TARGET_BLOCK.get().defaultBlockState());
            TargetBlockEntity be = TdTargets.get(level, abs);
            if (be == null) {
                fail("置いたターゲットブロックが台帳(TdTargets)に載らない: "
                        + level.getBlockState(abs));
            }
            return be;
        }

        boolean start(BlockPos target, @Nullable Double budget) {
            return start(target, budget, TdDirection.AROUND);
        }

        boolean start(BlockPos target, @Nullable Double budget, TdDirection direction) {
            if (!TdTicker.forceStart(level, target, budget, direction)) {
                fail("侵攻を始められない(進行中のイベントが残っている?)");
                return false;
            }
            return true;
        }

        String eventId() {
            String id = TdEvents.activeEventId(level);
            if (id == null) {
                fail("侵攻中のイベントの id が無い");
                // Once `done` is set, `fail` returns without throwing. This throw keeps the method
                // from returning null.
                throw new IllegalStateException("unreachable");
            }
            return id;
        }

        /** 試験用の表に差し替える。片づけで元の表へ戻す。 */
        void useTable(com.veltera.overgrownvegetation.td.TdTable table) {
            com.veltera.overgrownvegetation.data.DesignData.setTdForTests(table);
        }

        // ---- 召喚 -------------------------------------------------------------------

        /** 試験用の mob を出し、片づけで消すために覚えておく。 */
        <T extends Mob> T mob(EntityType<T> type, Vec3 rel, boolean noAi,
                              @Nullable SwarmMembership membership,
                              @Nullable String tdEventId) {
            T mob = type.create(level);
            if (mob == null) {
                fail("作れない: " + EntityType.getKey(type));
                // Same as in `eventId`: the throw guarantees `mob` is never returned as null.
                throw new IllegalStateException("unreachable");
            }
            Vec3 abs = helper.absoluteVec(rel);
            mob.moveTo(abs.x, abs.y, abs.z, 0.0f, 0.0f);
            if (noAi) mob.setNoAi(true);
            if (membership != null) mob.setData(ModAttachments.SWARM, membership);
            if (tdEventId != null) {
                com.veltera.overgrownvegetation.raid.EventMobs.tag(
                        mob, com.veltera.overgrownvegetation.raid.EventMobs.Kind.TD, tdEventId);
            }
            mob.addTag("overgrown_vegetation.td_spawn_exempt");
            level.addFreshEntity(mob);
            spawned.add(mob);
            return mob;
        }

        /** TD の群れの一員として出す。 */
        <T extends Mob> T member(EntityType<T> type, Vec3 rel, UUID swarmId, int slot,
                                 int peak, String eventId, boolean noAi) {
            return mob(type, rel, noAi,
                    new SwarmMembership(swarmId, slot, SwarmOrigin.TD, eventId, peak), eventId);
        }

        <T extends Mob> T climber(EntityType<T> type, Vec3 rel, UUID swarmId, int slot,
                                  int peak, String eventId) {
            return mob(type, rel, false,
                    new SwarmMembership(swarmId, slot, SwarmOrigin.TD, eventId, peak, true), eventId);
        }

        Husk husk(double x, double z, @Nullable String tdEventId) {
            return mob(EntityType.HUSK, new Vec3(x, 2.0, z), true, null, tdEventId);
        }

        /** 片づけで TD の攻め手を探す範囲。試験の境界から 40 マス広げる。 */
        AABB attackerSweep() {
            // The 40-block margin reaches TD attackers that have moved out of the test area.
            return helper.getBounds().inflate(40.0);
        }

        // ---- 片づけ -----------------------------------------------------------------

        void pass() {
            if (done) return;
            cleanUp();
            helper.succeed();
        }

        void fail(String message) {
            if (done) return;
            cleanUp();
            helper.fail(message);
        }

        private void cleanUp() {
            // `done` is set first so the `testFailed` listener and the per-tick callbacks skip
            // everything once cleanup has started.
            done = true;
            // 召喚したものは消す。
            for (Entity e : List.copyOf(spawned)) {
                if (!e.isRemoved()) e.discard();
            }
            // TD の印が付いた mob と、試験場のそばに落ちたアイテム・経験値も消す。
            AABB near = helper.getBounds().inflate(2.0);
            for (Entity e : level.getEntitiesOfClass(Entity.class, attackerSweep(),
                    e -> (e instanceof Mob m && com.veltera.overgrownvegetation.raid.EventMobs
                            .taggedAt(m, com.veltera.overgrownvegetation.raid.EventMobs.Kind.TD) >= 0)
                            || ((e instanceof ItemEntity || e instanceof ExperienceOrb)
                            && near.intersects(e.getBoundingBox())))) {
                e.discard();
            }
            // `forceStop` is only called while an event is still live.
            if (TdData.get(server).live() != null) TdTicker.forceStop(server);
            BlockState air = Blocks.AIR.defaultBlockState();
            // Blocks are removed newest first, so a spot that was written twice ends as air either
            // way. Only clients are notified, not neighbours.
            for (int i = built.size() - 1; i >= 0; i--) {
                level.setBlock(built.get(i), air, Block.UPDATE_CLIENTS);
            }
            com.veltera.overgrownvegetation.td.TdTicker.setIgnorePlayersForTests(false);
            com.veltera.overgrownvegetation.td.TdTestAccess.setViewers(null);
            // This restores the table captured in the constructor, which undoes any `useTable`
            // call.
            com.veltera.overgrownvegetation.data.DesignData.setTdForTests(table);
            com.veltera.overgrownvegetation.ecosystem.EcosystemData.get(server).setBiomass(biomass);
            TdTestAccess.restore(server, ledger);
            com.veltera.overgrownvegetation.spore.SporeDeviceData.restoreForTests(level, devices);
        }
    }

    private TdGameTests() {
    }
}
