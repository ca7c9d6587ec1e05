package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.TdHordePayload;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmTable;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * タワーディフェンス侵攻のゲームテスト。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

    @GameTest(template = "gametest_empty7", batch = "td_horde", timeoutTicks = 40)
    public static void hordeViewsFollowVirtualSwarms(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) {
            return;
        }
        double tx = target.getX() + 0.5;
        double tz = target.getZ() + 0.5;

        // 止まる輪の外(+x に 100)と内側(+z に 10)に 1 群ずつ置く
        TdTestAccess.addVirtualSwarm(s.server, new Vec3(tx + 100, target.getY(), tz),
                ModEntities.ARBORA.get(), 5, 0.2);
        TdTestAccess.addVirtualSwarm(s.server, new Vec3(tx, target.getY(), tz + 10),
                ModEntities.ARBORA.get(), 3, 0.2);

        List<TdHordePayload.Swarm> views = TdTestAccess.hordeViews(s.server);
        if (views.size() != 2) {
            s.fail("送る群れの数が " + views.size() + "(2 のはず)");
            return;
        }
        // The views come back in the order the swarms were added, so the first is the one at +x
        // 100 and the second is the one at +z 10.
        TdHordePayload.Swarm far = views.get(0);
        TdHordePayload.Swarm near = views.get(1);
        double hold = TdTestAccess.holdRing();
        // The far swarm points back toward the target, (-1, 0). It may advance only up to the hold
        // ring, so travel is 100 minus hold.
        if (Math.abs(far.dirX() + 1) > 1e-4f || Math.abs(far.dirZ()) > 1e-4f
                || Math.abs(far.speed() - 0.2f) > 1e-5f
                || Math.abs(far.travel() - (100 - hold)) > 1e-3) {
            s.fail("遠い群れ: 向き (" + far.dirX() + ", " + far.dirZ() + ")・速さ " + far.speed()
                    + "・進める距離 " + far.travel() + "((−1, 0)・0.2・" + (100 - hold) + " のはず)");
            return;
        }
        if (far.counts().size() != 1 || far.counts().get(0).type() != ModEntities.ARBORA.get()
                || far.counts().get(0).count() != 5) {
            s.fail("遠い群れの顔ぶれ: " + far.counts());
            return;
        }
        // 止まる輪の内側では歩かない
        if (Math.abs(near.dirX()) > 1e-4f || Math.abs(near.dirZ() + 1) > 1e-4f
                || near.speed() != 0f || near.travel() != 0f) {
            s.fail("止まる輪の内側の群れ: 向き (" + near.dirX() + ", " + near.dirZ() + ")・速さ "
                    + near.speed() + "・進める距離 " + near.travel() + "((0, −1)・0・0 のはず)");
            return;
        }

        // 書いて読み戻しても中身が変わらない
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, s.level.registryAccess());
            TdHordePayload sent = new TdHordePayload(views);
            TdHordePayload.STREAM_CODEC.encode(buf, sent);
            TdHordePayload back = TdHordePayload.STREAM_CODEC.decode(buf);
            // Zero readable bytes left means decode consumed exactly what encode wrote.
            if (!back.equals(sent) || buf.readableBytes() != 0) {
                s.fail("パケットに書いて読み戻すと中身が変わる: " + back + "(" + sent
                        + " のはず、残り " + buf.readableBytes() + " バイト)");
                return;
            }
        } finally {
            // Unpooled buffers are reference-counted, so they are released even when a check
            // fails.
            raw.release();
        }

        // 一時停止中は群れが進まない
        TdTestAccess.setPausedSince(s.server, s.level.getGameTime());
        for (TdHordePayload.Swarm paused : TdTestAccess.hordeViews(s.server)) {
            if (paused.speed() != 0f || paused.travel() != 0f) {
                s.fail("一時停止中なのに群れが進む: 速さ " + paused.speed() + "・進める距離 " + paused.travel());
                return;
            }
        }
        s.pass();
    }

    @GameTest(template = "gametest_empty7", batch = "td_spread", timeoutTicks = 40)
    public static void virtualSwarmsComeFromEveryDirectionAndAirIsCapped(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) {
            return;
        }
        double tx = target.getX() + 0.5;
        double tz = target.getZ() + 0.5;
        double deg = Math.PI / 180.0;

        // 向きの選び方。群れのいる向きから離れた隙間に次の向きを選ぶ
        RandomSource random = RandomSource.create(20260925L);
        for (int i = 0; i < 20; i++) {
            // The three swarms leave 180 to 360 degrees as the widest gap, and the pick must fall
            // in its middle half: centre 270, plus or minus 45, giving 225 to 315.
            double a = TdTestAccess.pickAngle(List.of(0.0, 90 * deg, 180 * deg), random);
            if (a < 225 * deg - 1e-9 || a > 315 * deg + 1e-9) {
                s.fail("0・90・180 度に群れがいるのに次の向きが " + Math.toDegrees(a)
                        + " 度(225〜315 度のはず)");
                return;
            }
            // Minus 350 degrees is the same direction as 10 degrees, so the gap runs from 10 to
            // 350 (340 wide). Its middle half is 180 plus or minus 85, giving 95 to 265.
            double w = TdTestAccess.pickAngle(List.of(350 * deg, -350 * deg), random);
            if (w < 95 * deg - 1e-9 || w > 265 * deg + 1e-9) {
                s.fail("350・10 度に群れがいるのに次の向きが " + Math.toDegrees(w)
                        + " 度(95〜265 度のはず)");
                return;
            }
        }

        // 何も無い所から 8 つ選べば、隣り合う向きの間は 90 度以下に収まる
        List<Double> taken = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            taken.add(TdTestAccess.pickAngle(taken, random));
        }
        // A small margin absorbs floating-point error in the degree conversion.
        if (widestGapDegrees(taken) > 90.000001) {
            s.fail("何も無い所から 8 つ足したのに、隣り合う向きの間が "
                    + widestGapDegrees(taken) + " 度開いている(90 度以下のはず)");
            return;
        }

        // 出現位置。0・90・180 度に群れを置いたとき、残り(225〜315 度)に出す
        for (double a : new double[]{0, 90, 180}) {
            TdTestAccess.addVirtualSwarm(s.server,
                    new Vec3(tx + Math.cos(a * deg) * 150, target.getY(), tz + Math.sin(a * deg) * 150),
                    ModEntities.ARBORA.get(), 4, 0.0);
        }
        TdTable table = DesignData.td();
        for (int i = 0; i < 8; i++) {
            double[] xz = TdTestAccess.ringPoint(s.server, random);
            double angle = Math.toDegrees(Math.atan2(xz[1] - tz, xz[0] - tx));
            // atan2 gives minus 180 to 180, so this shifts the result into 0 to 360 so that 270
            // can be compared with the range.
            angle = angle < 0 ? angle + 360 : angle;
            double r = Math.sqrt((xz[0] - tx) * (xz[0] - tx) + (xz[1] - tz) * (xz[1] - tz));
            if (angle < 224.999999 || angle > 315.000001
                    || r < table.virtualSpawnMin() - 1e-6 || r > table.virtualSpawnMax() + 1e-6) {
                s.fail("0・90・180 度に群れがいるのに、次の群れが " + angle + " 度・距離 " + r
                        + " に生まれる(225〜315 度・" + table.virtualSpawnMin() + "〜"
                        + table.virtualSpawnMax() + " のはず)");
                return;
            }
        }

        // 空の群れの数え方: 行進中の空の群れの頭数を足し合わせる
        TdTestAccess.clearVirtual(s.server);
        if (TdTestAccess.airAttackers(s.level) != 0) {
            s.fail("空の群れが無いのにヴェロフィルを " + TdTestAccess.airAttackers(s.level) + " 体と数えた");
            return;
        }
        TdTestAccess.addAirVirtualSwarm(s.server, new Vec3(tx + 150, target.getY() + 16, tz),
                ModEntities.VELOPHYLL.get(), 5);
        TdTestAccess.addAirVirtualSwarm(s.server, new Vec3(tx - 150, target.getY() + 16, tz),
                ModEntities.VELOPHYLL.get(), 4);
        // The count is the sum of heads across marching air swarms, 5 + 4 = 9.
        if (TdTestAccess.airAttackers(s.level) != 9) {
            s.fail("行進中の空の群れ 5 + 4 体を " + TdTestAccess.airAttackers(s.level) + " 体と数えた(9 のはず)");
            return;
        }

        // 空を禁じれば地上、空の割合 1 で許せば空の群れになる
        SwarmTable swarms = DesignData.swarm();
        // The roll is random, so it is repeated to make one lucky result unlikely.
        for (int i = 0; i < 10; i++) {
            // The last argument forbids air swarms even though the air share is 1.0.
            Object[] blocked = TdTestAccess.rollRoster(7, rosterTable(1.0, 0, 0, List.of()),
                    swarms, random, false);
            if (blocked == null || blocked[0] != Swarm.Kind.GROUND) {
                s.fail("空の群れを禁じたのに地上にならない: " + describeRoster(blocked));
                return;
            }
            Object[] allowed = TdTestAccess.rollRoster(7, rosterTable(1.0, 0, 0, List.of()),
                    swarms, random, true);
            if (allowed == null || allowed[0] != Swarm.Kind.AIR) {
                s.fail("空の割合 1 で空の群れにならない: " + describeRoster(allowed));
                return;
            }
        }
        s.pass();
    }

    /**
     * ラジアンで渡した向きを度に直し、円周上で隣り合う向きの間のいちばん広い隙間(度)を返す。
     * 向きが無ければ 360。
     */
    private static double widestGapDegrees(List<Double> angles) {
        // With no directions, the whole circle counts as one gap.
        if (angles.isEmpty()) {
            return 360.0;
        }
        double[] a = new double[angles.size()];
        for (int i = 0; i < a.length; i++) {
            // Java's % keeps the dividend's sign, so minus 350 gives minus 350 and is shifted to
            // 10.
            double d = Math.toDegrees(angles.get(i)) % 360;
            a[i] = d < 0 ? d + 360 : d;
        }
        Arrays.sort(a);
        double widest = 0.0;
        for (int i = 0; i < a.length; i++) {
            // The last angle wraps around to the first plus 360. For example, [10, 350] gives gaps
            // of 340 and 20.
            double next = i + 1 < a.length ? a[i + 1] : a[0] + 360;
            widest = Math.max(widest, next - a[i]);
        }
        return widest;
    }

    @GameTest(template = "gametest_empty7", batch = "td_opening", timeoutTicks = 120)
    public static void invasionOpensWithFullWaveOnMaterializeRing(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        int cap = 60;
        TdTable.Json json = new TdTable.Json();
        json.concurrentCap = cap;
        // The opening wave is expected to make more than 2 swarms even with this limit set to 2.
        json.maxVirtualSwarms = 2;
        json.virtualReserve = 0;
        // A radius of 200 puts the materialize ring at hold to 199.
        json.materializeRadius = 200.0;
        s.useTable(TdTable.fromJson(json));
        BlockPos target = s.abs(new BlockPos(1, 2, 1));
        // いちばん高い 1 体の値段で cap + 1 体ぶんの残量
        double budget = priciestTdCost() * (cap + 1);
        if (s.target(target) == null || !s.start(target, budget)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        String id = s.eventId();
        double tx = target.getX() + 0.5;
        double tz = target.getZ() + 0.5;
        double hold = TdTestAccess.holdRing();
        SwarmTable swarms = DesignData.swarm();
        // 一斉投入が cap に届かなくてよい幅: いちばん大きい群れ + 5
        int biggest = Math.max(swarms.maxSize(Swarm.Kind.GROUND), swarms.maxSize(Swarm.Kind.AIR)) + 5;
        // テスト場の内側に足す 1 体ずつの群れの数
        int arenaSwarms = 12;
        // A one-element array lets the tick lambda record when the arena swarms were added. -1
        // means they have not been added yet.
        long[] addedAt = {-1};
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            // Once the stage has passed or failed, later ticks do nothing.
            if (s.done) {
                return;
            }
            TdData.Event e = TdData.get(s.server).active();
            if (e == null) {
                s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")");
                return;
            }
            if (addedAt[0] < 0) {
                Object[] opening = TdTestAccess.opening(s.server);
                if (!(Boolean) opening[0]) {
                    // After 45 ticks without an opening wave, the test fails. Before that it keeps
                    // waiting.
                    if (helper.getTick() - begin > 45) {
                        s.fail("帳簿を 2 回待っても始めの一斉投入が来ない: " + describe(e));
                    }
                    return;
                }
                List<TdData.VirtualSwarm> made = e.virtualSwarms();
                int heads = e.virtualSize();
                if (made.size() <= 2 || heads > cap || heads <= cap - biggest) {
                    s.fail("一斉投入の群れ " + made.size() + " 個・" + heads + " 体(2 個より多く、"
                            + (cap - biggest) + " 体より多く " + cap + " 体以下のはず): " + describe(e));
                    return;
                }
                // 一斉投入の群れは実体化の輪(hold〜199)に生まれる
                List<Double> angles = new ArrayList<>();
                for (TdData.VirtualSwarm v : made) {
                    double r = Math.sqrt((v.x() - tx) * (v.x() - tx) + (v.z() - tz) * (v.z() - tz));
                    if (r < hold - 1e-6 || r > 199.000001) {
                        s.fail("一斉投入の群れがターゲットから " + r + " に生まれた(実体化の輪 "
                                + hold + "〜199 のはず)");
                        return;
                    }
                    angles.add(Math.atan2(v.z() - tz, v.x() - tx));
                }
                // 4 群れ以上なら向きが散っている
                if (made.size() >= 4 && widestGapDegrees(angles) > 160) {
                    s.fail("一斉投入の " + made.size() + " 群れの向きが偏っている(隣り合う向きの間が "
                            + widestGapDegrees(angles) + " 度。160 度以下のはず)");
                    return;
                }
                // 毎 tick 実体にする期限は 1〜100 tick 先
                long burstUntil = (Long) opening[1];
                long now = s.level.getGameTime();
                // The burst deadline must lie 1 to 100 ticks after now.
                if (burstUntil <= now || burstUntil > now + 100) {
                    s.fail("毎 tick 実体にする期限が " + (burstUntil - now) + " tick 先(1〜100 のはず)");
                    return;
                }
                Vec3 inside = helper.absoluteVec(new Vec3(4.5, 2, 4.5));
                // Twelve single-head, zero-speed swarms are added inside the arena so that the
                // check below can count them as they appear.
                for (int i = 0; i < arenaSwarms; i++) {
                    TdTestAccess.addVirtualSwarm(s.server, inside, ModEntities.ARBORA.get(), 1, 0.0);
                }
                addedAt[0] = helper.getTick();
                return;
            }
            // テスト場に足した群れが実体になったかを数える
            List<Mob> arboras = s.level.getEntitiesOfClass(Mob.class, s.attackerSweep(),
                    m -> m.getType() == ModEntities.ARBORA.get()
                            && EventMobs.has(m, EventMobs.Kind.TD, id));
            long waited = helper.getTick() - addedAt[0];
            // The failure message expects 8 swarms per tick during the burst, so all 12 should
            // appear well within 6 ticks.
            if (arboras.size() >= arenaSwarms) {
                s.spawned.addAll(arboras);
                s.pass();
            } else if (waited > 6) {
                // 6 tick を過ぎても全部そろわなければ失敗
                s.spawned.addAll(arboras);
                s.fail("一斉投入の直後なのに、テスト場の " + arenaSwarms + " の群れが " + waited
                        + " tick で " + arboras.size() + " 体しか実体にならない(1 tick に 8 群れのはず): "
                        + describe(e));
            }
        });
    }

}
