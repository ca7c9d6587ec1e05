/*
 * Launches drift logs into overgrown water near players on a timer and provides the spawn helpers
 * other drift code uses. The tick handler checks the switch, dimension, interval, phase and chance
 * gates, then calls tryLaunch. tryLaunch alternates findSite and the paid launch until its quota
 * is met or either one fails. findSite samples loaded overgrown chunks around non-spectator
 * players, and siteAt accepts a column only with land nearby and an open downwind stretch that
 * ends in land. spawnAt only places a log; launch and the ferry add payment around it.
 */
package com.veltera.overgrownvegetation.drift;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModDrift;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 丸太の投下。オーバーワールドで一定間隔ごとに、段階と確率の条件が揃えば
 * プレイヤーの近くの変異域の水面へ丸太を流す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DriftLaunches {

    private DriftLaunches() {}

    /**
     * 自動の投下のスイッチ。false にすると {@link #onLevelTick} からは流さない
     * (コマンドからの投下は動く)。
     */
    public static volatile boolean selfThinking = true;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!selfThinking) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;

        DriftTable.Launch pol = DesignData.drift().launch;
        // Days become ticks at 24000 per day with a floor of 200: intervalDays 0.5 gives 12000,
        // while 0.005 would give 120 and is raised to 200.
        long every = Math.max(200L, (long) (pol.intervalDays * 24000.0));
        // Fires only on ticks where game time is an exact multiple of the interval, so there is at
        // most one attempt per interval.
        if (!DesignData.drift().enabled || level.m_46467_() % every != 0) return;
        if (PhaseData.get(level).getPhase() < pol.minPhase) return;
        // Passes when a uniform draw in [0, 1) is below chance, so chance 0 never launches and
        // chance 1 always does.
        if (level.m_213780_().m_188500_() >= pol.chance) return;

        tryLaunch(level, level.m_213780_());
    }

    // ---- つぎに流す数の決定 ---

    /**
     * 上限と1回あたりの数の範囲で、投下点を探して流す。
     *
     * @return 出した体数。払えなかった等で 0。
     */
    public static int tryLaunch(ServerLevel level, RandomSource rng) {
        DriftTable.Launch pol = DesignData.drift().launch;
        int room = pol.maxAlive - alive(level);
        int made = 0;
        // With maxAlive 6, 4 alive and perLaunch 3, toMake is 2. When more than maxAlive are
        // already alive, toMake is negative and nothing is made.
        int toMake = Math.min(room, pol.perLaunch);
        for (int i = 0; i < toMake; i++) {
            BlockPos site = findSite(level, rng);
            // The first missing site or failed launch ends the batch, and the count made so far is
            // returned.
            if (site == null) break;
            if (launch(level, site) == null) break;         // 払えないか出せないならやめる
            made++;
        }
        return made;
    }

    /** 生きている丸太と帳面の上の丸太の合計。 */
    public static int alive(ServerLevel level) {
        // Ledger entries are counted alongside live log entities, so they also take up room under
        // maxAlive.
        return level.m_143280_(ModDrift.DRIFT_MIMIC.get(), entity -> entity.m_6084_()).size()
                + DriftLedger.count(level);
    }

    /** 代金を払い、丸太を出す。払えなければ null。 */
    @Nullable
    public static DriftMimicEntity launch(ServerLevel level, BlockPos waterCell) {
        double cost = DriftCosts.launchPrice();
        // The log is spawned before paying, and it is discarded if payment fails. launched is only
        // counted after a successful payment.
        DriftMimicEntity mimic = spawnAt(level, waterCell);
        if (mimic == null) return null;
        if (!DriftCosts.pay(level, cost, "drift_launch")) {
            mimic.m_146870_();    // 払えなければ丸太は出さない
            return null;
        }
        ForestEconomy.markPaid(mimic, cost);
        DriftStats.launched++;
        return mimic;
    }

    /** 置くだけ。支払いはしない。 */
    @Nullable
    static DriftMimicEntity spawnAt(ServerLevel level, BlockPos waterCell) {
        DriftMimicEntity mimic = ModDrift.DRIFT_MIMIC.get().m_20615_(level);
        if (mimic == null) return null;
        // Centres the log in the cell, 0.6 above its base, with a random yaw and zero pitch.
        mimic.m_7678_(waterCell.m_123341_() + 0.5, waterCell.m_123342_() + 0.6,
                waterCell.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360F, 0F);
        mimic.m_6518_(level, level.m_6436_(waterCell),
                MobSpawnType.EVENT, null, null);
        mimic.born = level.m_46467_();   // 生まれた時刻
        level.m_7967_(mimic);
        return mimic;
    }

    /** 風のベクトルの受け皿(x, z)。 */
    private static final double[] WIND = new double[2];

    /**
     * 投下点を引く。プレイヤーの近くの変異域のチャンクを試し、
     * 風下に開けた水と陸がある水面を探す。
     */
    @Nullable
    public static BlockPos findSite(ServerLevel level, RandomSource rng) {
        DriftTable.Launch pol = DesignData.drift().launch;

        // 観戦者以外のプレイヤーの近くから探す
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_5833_()) near.add(p);
        }
        if (near.isEmpty()) return null;

        // 今の風向きを単位ベクトルにする
        DriftWind.now(level, null, WIND);
        double wx = WIND[0];
        double wz = WIND[1];
        // Normalizing makes each downwind step in siteAt about one block long; below 1e-6 there is
        // no usable direction, so no site is chosen.
        double mag = Math.hypot(wx, wz);
        if (mag < 1e-6) return null;                        // 無風なら投げない
        wx /= mag;
        wz /= mag;

        PhaseData data = PhaseData.get(level);
        int surface = level.m_5736_() - 1;
        for (int i = 0; i < pol.samples; i++) {
            ServerPlayer p = near.get(rng.m_188503_(near.size()));
            // Offsets span -scanChunks..scanChunks on each axis; with scanChunks 3, nextInt(7) - 3
            // yields -3..3 around the player's chunk.
            int cx = (p.m_146903_() >> 4) + rng.m_188503_(pol.scanChunks * 2 + 1) - pol.scanChunks;
            int cz = (p.m_146907_() >> 4) + rng.m_188503_(pol.scanChunks * 2 + 1) - pol.scanChunks;

            // 変異域の中 — 清浄な水からは生まれない
            if (!data.isOvergrownKey(ChunkPos.m_45589_(cx, cz))) continue;
            // Chunks that are not already loaded are skipped, so the search works only on loaded
            // terrain.
            if (level.m_7726_().m_7131_(cx, cz) == null) continue;

            int x = (cx << 4) + rng.m_188503_(16);
            int z = (cz << 4) + rng.m_188503_(16);
            BlockPos site = siteAt(level, x, z, surface, wx, wz);
            // The first accepted column wins; if all samples miss, there is no site.
            if (site != null) return site;
        }
        return null;
    }

    /**
     * (x, z) の水面から風下を調べ、投下点を返す。
     *
     * <p>起点の周り 5x5 に陸があり、風下へ開けた水が続いた先に陸があるときだけ、
     * 起点から風下へ本体が届く範囲で十分な深さの水面を返す。
     */
    @Nullable
    public static BlockPos siteAt(ServerLevel level, int x, int z, int surface, double wx, double wz) {
        return siteAt(level, x, z, surface, wx, wz, DesignData.drift().drift.minDepth);
    }

    @Nullable
    public static BlockPos siteAt(
            ServerLevel level, int x, int z, int surface, double wx, double wz, int minDepth) {
        DriftTable.Launch pol = DesignData.drift().launch;
        // 水面でなければ出さない
        int wy = DriftShore.waterSurfaceY(level, new BlockPos(x, surface, z));
        // waterSurfaceY reports Integer.MIN_VALUE when it finds no water surface.
        if (wy == Integer.MIN_VALUE) return null;
        // 起点の周り 5x5 に陸があること
        boolean nearLand = false;
        // The outer loop condition and the inner break together end the 5x5 scan at the first LAND
        // column.
        for (int dx = -2; dx <= 2 && !nearLand; dx++)
            for (int dz = -2; dz <= 2; dz++)
                if (DriftShore.column(level, x + dx, z + dz, wy) == DriftShore.Col.LAND) {
                    nearLand = true;
                    break;
                }
        if (!nearLand) return null;

        // 風下へ進み、水でない最初の列までの開けた水を数える
        int openWater = 0;
        int landDist = 0;
        for (int t = 1; t <= pol.landRange; t++) {
            int bx = Mth.m_14107_(x + 0.5 + wx * t);
            int bz = Mth.m_14107_(z + 0.5 + wz * t);
            DriftShore.Col c = DriftShore.column(level, bx, bz, wy);
            // Any non-water column ends the walk. Because it stops at the first one, openWater
            // always equals landDist - 1.
            if (c == DriftShore.Col.WATER) { openWater++; continue; }
            landDist = t;
            break;
        }
        // landDist stays 0 when every step up to landRange was water, meaning no shore in range.
        // Land at step 5, for example, gives 4 open cells.
        if (landDist == 0 || openWater < pol.minOpenWater) return null;
        // 本体の半径とつかむ距離の範囲で、陸の手前までに十分な深さの水面を探す
        int supportFrom = (int) Math.ceil(
                DesignData.drift().drift.bodyRadius + DesignData.drift().drift.gripReach);
        // The deep-water search runs from the start column toward the shore and never reaches the
        // land column. For example, bodyRadius 1.2 plus gripReach 0.5 gives ceil(1.7) = 2, and
        // with land at step 2 only steps 0 and 1 are checked.
        int vegReach = Math.min(supportFrom, landDist - 1);
        for (int t = 0; t <= vegReach; t++) {
            int bx = Mth.m_14107_(x + 0.5 + wx * t);
            int bz = Mth.m_14107_(z + 0.5 + wz * t);
            if (DriftShore.depth(level, bx, bz, wy, minDepth) >= minDepth)
                return new BlockPos(bx, wy, bz);
        }
        return null;        // 浅い水しかない
    }

    @Nullable
    static Mob spawnRider(ServerLevel level, EntityType<? extends Mob> type, BlockPos near) {
        Mob m = type.m_20615_(level);
        if (m == null) return null;
        m.m_7678_(near.m_123341_() + 0.5, near.m_123342_() + 1.0, near.m_123343_() + 0.5, 0F, 0F);
        m.m_6518_(level, level.m_6436_(near), MobSpawnType.EVENT, null, null);
        level.m_7967_(m);
        return m;
    }

}
