package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.entity.AbstractOvergrownInvaderEntity;
import com.veltera.overgrownvegetation.network.TdHordePayload;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;
import com.veltera.overgrownvegetation.td.HordeFormation;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

    // 空の群れは、送った隊列の位置の空中に実体化する。
    @GameTest(template = "gametest_empty7", batch = "td_air", timeoutTicks = 120)
    public static void airSwarmMaterializesInTheAirWhereItsSpritesWere(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(0, 2, 0));
        if (s.target(target) == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        String id = s.eventId();

        // 中心の周り 3x3 チャンクを読み込んだままにする
        BlockPos middle = s.abs(new BlockPos(3, 0, 3));
        // The nine chunks around the test area's middle, 16 blocks apart, are forced loaded.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                s.forceChunk(middle.offset(dx * 16, 0, dz * 16));
        // 決まった位置・向きに 1 体だけ直接湧かせ、印と所属が付くことを確かめる
        Vec3 spot = helper.absoluteVec(new Vec3(3.5, 28.0, 3.5));
        var placed = SwarmSpawner.spawnPlaced(s.level,
                List.of(new SwarmSpawner.Placement(
                        ModEntities.VELOPHYLL.get(), spot.x, spot.y, spot.z, 45.0F)),
                SwarmOrigin.TD, id, null);
        s.spawned.addAll(placed.members());
        if (placed.members().size() != 1) { s.fail("決まった位置にヴェロフィルが湧かない: " + placed.members().size() + " 体"); return; }
        Mob one = (Mob) placed.members().get(0);
        // The yaw difference is wrapped, so a yaw stored as 405° or -315° still counts as 45°.
        if (one.position().distanceTo(spot) > 1.0E-6 || Math.abs(Mth.wrapDegrees(one.getYRot() - 45.0f)) > 1.0E-3f
                || !EventMobs.has(one, EventMobs.Kind.TD, id) || !one.hasData(ModAttachments.SWARM)) {
            s.fail("決まった位置・向きに湧かない / 印・所属が無い: " + one.position() + "・向き " + one.getYRot() + "(" + spot + "・45 のはず)");
            return;
        }
        // The probe mob carries the same TD mark and event id as the flyers counted each tick.
        // Left alive, it would be checked against the air placements and could fail the test.
        one.discard();
        // 仮想の空の群れ(3 体)を足す
        Vec3 center = helper.absoluteVec(new Vec3(3.5, 24.0, 3.5));
        TdTestAccess.addAirVirtualSwarm(s.server, center, ModEntities.VELOPHYLL.get(), 3);
        List<SwarmSpawner.Placement> expected = TdTestAccess.airPlacements(s.level, 0);
        var views = TdTestAccess.hordeViews(s.server);
        if (expected.size() != 3 || views.size() != 1) {
            s.fail("空の群れの湧く位置が " + expected.size() + " つ・送る群れが " + views.size() + " つ(3 と 1 のはず)");
            return;
        }
        // 湧く予定地点の x・z は送る群れの隊列と一致し、高さは中心より 2 を超えて下がらない
        var view = views.get(0);
        var slots = HordeFormation.slots(view.id(), view.counts());
        for (int i = 0; i < expected.size(); i++) {
            var p = expected.get(i);
            double sx = HordeFormation.x(view.x(), view.dirX(), view.dirZ(), slots.get(i));
            double sz = HordeFormation.z(view.z(), view.dirX(), view.dirZ(), slots.get(i));
            // The i-th placement is paired with the i-th formation slot, so the placements must
            // come out in slot order. Height may dip at most 2 below the center, with 1e-6 slack
            // for rounding.
            if (Math.abs(p.x() - sx) > 1.0E-4 || Math.abs(p.z() - sz) > 1.0E-4 || p.y() < center.y - 2.0 - 1.0E-6) {
                s.fail("空の群れの " + i + " 体目の湧く位置 (" + p.x() + ", " + p.y() + ", " + p.z()
                        + ") が身代わりの隊列 (" + sx + ", ≥" + (center.y - 2.0) + ", " + sz + ") と違う");
                return;
            }
        }

        // This is the absolute y of relative height 9. Flyers must be at least 3 above it, so at
        // least relative y 12.
        double ceiling = helper.absoluteVec(new Vec3(0.0, 9.0, 0.0)).y;
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) return;
            TdData.Event e = TdData.get(s.server).active();
            if (e == null) { s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")"); return; }
            if (!e.virtualSwarms().isEmpty()) {
                // A non-NaN sidestep angle means the swarm could not be placed and began walking
                // the ring. Reaching that state fails the test even before the timeout.
                if (!Double.isNaN(TdTestAccess.sidestepAngle(s.server, 0))) {
                    s.fail("空の群れを置けずに横歩きを始めた(空中に湧かせていない?)");
                } else if (helper.getTick() - begin > 45L) {
                    s.fail("帳簿を 2 回待っても空の群れが実体にならない: " + describe(e));
                }
                return;
            }
            List<Mob> flyers = s.level.getEntitiesOfClass(Mob.class, s.attackerSweep(),
                    m -> m.getType() == ModEntities.VELOPHYLL.get()
                            && EventMobs.has(m, EventMobs.Kind.TD, id) && !m.isRemoved());
            s.spawned.addAll(flyers);
            if (flyers.isEmpty()) { s.fail("空の群れが仮想の一覧から消えたのに、ヴェロフィルが 1 体もいない"); return; }
            for (Mob m : flyers) {
                // いちばん近い予定地点から 2 以内で、天井より 3 以上上にいること
                double best = Double.MAX_VALUE;
                SwarmSpawner.Placement near = null;
                for (SwarmSpawner.Placement p : expected) {
                    // Entity order is not tied to placement order, so each flyer is matched to its
                    // nearest planned point instead of by index.
                    double d = m.position().distanceTo(new Vec3(p.x(), p.y(), p.z()));
                    if (d < best) { best = d; near = p; }
                }
                if (near == null || best > 2.0 || m.getY() < ceiling + 3.0) {
                    s.fail("ヴェロフィルが予定の位置の空中にいない: " + m.position()
                            + "(いちばん近い予定 " + (near == null ? "なし" : "(" + near.x() + ", " + near.y() + ", " + near.z() + ")")
                            + "、天井 " + ceiling + ")");
                    return;
                }
            }
            s.pass();
        });
    }

    // 置けない群れは跳ばずに、保持の輪に沿って行き先の向きまで歩く。
    @GameTest(template = "gametest_empty7", batch = "td_sidestep", timeoutTicks = 260)
    public static void unplaceableSwarmWalksAlongTheRingInsteadOfJumping(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        TdTable.Json json = new TdTable.Json();
        json.materializeRadius = 400.0;
        s.useTable(TdTable.fromJson(json));
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        // The +0.5 uses the center of the target block, the point the ring is measured from.
        double tx = target.getX() + 0.5;
        double tz = target.getZ() + 0.5;
        double hold = TdTestAccess.holdRing();
        double speed = 1.0;
        // 目標の +x 側、保持の輪の上に仮想の群れを置いて横歩きを始めさせる
        TdTestAccess.addVirtualSwarm(s.server, new Vec3(tx + hold, target.getY(), tz),
                ModEntities.ARBORA.get(), 3, speed);
        // The fixed seed makes the chosen sidestep angle the same on every run.
        TdTestAccess.startSidestep(s.server, 0, RandomSource.create(4L));
        double goal = TdTestAccess.sidestepAngle(s.server, 0);
        // 1 度のラジアン
        double deg = 0.017453292519943295;
        // The goal must lie between 10° and 20° on either side of the start, with 1e-9 slack for
        // the degree-to-radian rounding.
        if (Double.isNaN(goal) || Math.abs(goal) < 10.0 * deg - 1e-09 || Math.abs(goal) > 20.0 * deg + 1e-09) {
            s.fail("横歩きの行き先が " + Math.toDegrees(goal) + " 度(±10〜20 度のはず)");
            return;
        }
        List<TdHordePayload.Swarm> views = TdTestAccess.hordeViews(s.server);
        if (views.size() != 1) {
            s.fail("送る群れが " + views.size() + " つ(1 のはず)");
            return;
        }
        // 送る形は輪の接線方向・群れの速さ・残りの弧の長さ
        TdHordePayload.Swarm view = views.get(0);
        // The swarm starts on the +x side at angle 0, so the ring tangent is (0, +1) for a
        // positive goal and (0, -1) for a negative one. The travel is the arc length, |goal|·hold.
        // For example, with hold 10 and goal 15° (0.2618 rad), it is 2.618 blocks.
        float expectZ = goal > 0.0 ? 1.0F : -1.0F;
        if (Math.abs(view.dirX()) > 1.0E-4F || Math.abs(view.dirZ() - expectZ) > 1.0E-4F
                || Math.abs(view.speed() - speed) > 1.0E-5F
                || Math.abs(view.travel() - Math.abs(goal) * hold) > 1.0E-3) {
            s.fail("横歩きの送る形: 向き (" + view.dirX() + ", " + view.dirZ()
                    + ")・速さ " + view.speed() + "・残り " + view.travel() + "((0, "
                    + expectZ + ")・" + speed + "・" + Math.abs(goal) * hold + " のはず)");
            return;
        }

        // This starts at the spawn point, so the first tick's step is measured from where the
        // swarm was added.
        double[] last = {tx + hold, tz};
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) return;
            TdData.Event e = TdData.get(s.server).active();
            if (e == null) { s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")"); return; }
            List<TdData.VirtualSwarm> virtual = e.virtualSwarms();
            if (virtual.isEmpty()) { s.fail("横歩きの群れが消えた: " + describe(e)); return; }
            TdData.VirtualSwarm v = virtual.get(0);
            double step = Math.sqrt((v.x() - last[0]) * (v.x() - last[0])
                    + (v.z() - last[1]) * (v.z() - last[1]));
            double r = Math.sqrt((v.x() - tx) * (v.x() - tx) + (v.z() - tz) * (v.z() - tz));
            // 1 回の移動は速さ×間隔まで、目標からの距離は輪の半径のまま
            if (step > speed * TdTestAccess.moveInterval() + 1e-06 || Math.abs(r - hold) > 1e-06) {
                s.fail("横歩きで 1 度に " + step + " ブロック動いた・距離 " + r + "("
                        + speed * TdTestAccess.moveInterval() + " 以下・距離 " + hold + " のはず)");
                return;
            }
            last[0] = v.x();
            last[1] = v.z();
            // A NaN angle means the sidestep has finished. The final bearing around the target
            // must then equal the chosen goal.
            if (Double.isNaN(TdTestAccess.sidestepAngle(s.server, 0))) {
                double reached = Math.atan2(v.z() - tz, v.x() - tx);
                if (Math.abs(reached - goal) > 1e-06) {
                    s.fail("横歩きの着いた向きが " + Math.toDegrees(reached) + " 度(" + Math.toDegrees(goal) + " 度のはず)");
                    return;
                }
                s.pass();
            } else if (helper.getTick() - begin > 240L) {
                s.fail("横歩きが終わらない(いま " + Math.toDegrees(Math.atan2(v.z() - tz, v.x() - tx))
                        + " 度、行き先 " + Math.toDegrees(goal) + " 度)");
            }
        });
    }

    /**
     * The mob is placed with AI off at a relative position and recorded in s.spawned.
     */
    private static <T extends Mob> T placeRaw(TdStage s, EntityType<T> type, Vec3 rel) {
        T mob = type.create(s.level);
        // The throw keeps the method from going on with a null mob after the failure is reported.
        if (mob == null) { s.fail("作れない: " + EntityType.getKey(type)); throw new IllegalStateException("unreachable"); }
        Vec3 abs = s.helper.absoluteVec(rel);
        mob.moveTo(abs.x, abs.y, abs.z, 0.0F, 0.0F);
        mob.setNoAi(true);
        s.level.addFreshEntity(mob);
        s.spawned.add(mob);
        return mob;
    }

    /// 群れの状態と、各メンバーの位置・登りの状態・経路(先頭 16 点)を一行にまとめる。

    private static String climbDebug(GameTestHelper helper, Swarm swarm) {
        StringBuilder out = new StringBuilder(swarm.mode().toString())
                .append(" blocked=").append(swarm.consecutiveBlockedLegs());
        for (Mob m : swarm.members()) {
            out.append(" | ").append(swarm.isVanguard(m) ? "V " : "F ").append(helper.relativeVec(m.position()));
            if (m instanceof AbstractOvergrownInvaderEntity inv) {
                out.append(inv.isClinging() ? " cling" : "").append(m.onGround() ? " ground" : "")
                        .append(" {").append(inv.debugClimbState()).append('}');
            }
            // A mob with no current path yields null here, and then only its position and climb
            // state are written.
            Path path = m.getNavigation().getPath();
            if (path != null) {
                // The node index shows how far along the path the mob is. "partial" marks a path
                // that does not reach its goal.
                out.append(" path[").append(path.getNextNodeIndex()).append('/').append(path.getNodeCount())
                        .append(path.canReach() ? " reach" : " partial").append("]:");
                for (int i = 0; i < path.getNodeCount() && i < 16; i++) {
                    BlockPos n = toRelative(helper, path.getNode(i).asBlockPos());
                    out.append(' ').append(n.getX()).append(',').append(n.getY()).append(',').append(n.getZ());
                }
            }
        }
        return out.toString();
    }

    // 足 y = 2 のアルボラの手は隣の列の y = 1〜4 に届き、y = 5 と 2 列先には届かない
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void blockReachCoversFloorAndPedestal(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var arbora = ModEntities.ARBORA.get().create(level);
        if (arbora == null) { helper.fail("アルボラを作れない"); return; }
        var at = helper.absoluteVec(new Vec3(1.5, 2.0, 3.5));
        arbora.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        arbora.setNoAi(true);
        level.addFreshEntity(arbora);
        try {
            for (int y : new int[]{1, 2, 3, 4}) {
                BlockPos pos = helper.absolutePos(new BlockPos(2, y, 3));
                // Both the reach test and the "arrived" height test with zero margin must accept
                // every height from y 1 to y 4.
                if (!Swarm.canReachBlock(arbora, pos)) {
                    helper.fail("アルボラ(足 y = 2)の手が隣の列の y = " + y + " に届かない");
                    return;
                }
                if (!Swarm.withinBlockReachHeight(arbora, pos, 0.0)) {
                    helper.fail("「着いた」の高さの判定が y = " + y + " を外す");
                    return;
                }
            }
            if (Swarm.canReachBlock(arbora, helper.absolutePos(new BlockPos(2, 5, 3)))
                    || Swarm.withinBlockReachHeight(arbora, helper.absolutePos(new BlockPos(2, 5, 3)), 0.0)) {
                helper.fail("アルボラ(足 y = 2)の手が y = 5 まで届く");
                return;
            }
            // Column 4 is two columns past the mob's column 1, at foot height.
            if (Swarm.canReachBlock(arbora, helper.absolutePos(new BlockPos(4, 2, 3)))) {
                helper.fail("アルボラの手が 2 列先の塊に届く");
                return;
            }
            helper.succeed();
        } finally {
            arbora.discard();
        }
    }

}
