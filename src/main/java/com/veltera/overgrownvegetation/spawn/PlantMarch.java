/*
 * Keeps a walk-to-a-point order in a mob's persistent data and runs a movement goal that carries
 * it out. begin writes the order (base id, target X and Z, start game time) under one key, active,
 * baseId and target read it back, and end removes it; the goal stops once the key is gone. onJoin
 * runs on every server-side join, so goals are re-added both for new mobs and for mobs reloaded
 * with a saved order. Each goal tick first checks for arrival or timeout. It then steers with the
 * flow field and, when that fails, falls back to navigation toward a waypoint a bounded step
 * ahead.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.data.BaseMemoryTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.BaseMemory;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerPack;
import com.veltera.overgrownvegetation.perf.FlowFields;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 植物兵が抱える「基地へ歩く命令」。
 *
 * 目標の座標をエンティティの永続タグ({@code ov_plant_march})へ刻み、{@link MarchGoal} が進軍する。
 *
 *   - 終了: 到達 / marchTimeoutTicks 経過で命令を降ろす。
 *   - 永続: タグ化 → チャンクアンロード・再ロードを跨いで歩き続ける。
 *           EntityJoinLevelEvent でゴールを再登録するので復帰する。
 *
 * 対象は設計の marchable な種。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlantMarch {

    private PlantMarch() {}

    /**
     * Persistent-data key holding the order compound; active() tests only whether this key is
     * present.
     */
    private static final String KEY = "ov_plant_march";

    /* ── 命令の出し入れ ── */

    /** 兵に基地への進軍命令を刻む。発令可ならtrue(PathfinderMob でない・marchable でない兵は拒否)。 */
    public static boolean begin(Mob mob, BaseMemory.Base base) {
        return begin(mob, base.id(), base.centerX(), base.centerZ());
    }

    /** 座標指定版(コマンド用も含む)。 */
    public static boolean begin(Mob mob, int baseId, double x, double z) {
        // Only pathfinding mobs whose type the design marks marchable get an order; any other mob
        // keeps its data untouched and the call returns false.
        if (!(mob instanceof PathfinderMob) || !DirectorHooks.marchable(mob.m_6095_())) return false;
        // A fresh compound replaces any earlier order, so a second call retargets the mob and
        // restarts its timeout clock from the current game time.
        CompoundTag t = new CompoundTag();
        t.m_128405_("Base", baseId);
        t.m_128347_("X", x);
        t.m_128347_("Z", z);
        t.m_128356_("Since", mob.m_9236_().m_46467_());
        mob.getPersistentData().m_128365_(KEY, t);
        return true;
    }

    public static boolean active(Mob mob) {
        return mob.getPersistentData().m_128441_(KEY);
    }

    /** 進軍先の基地id(命令が無ければ-1)。 */
    public static int baseId(Mob mob) {
        // The command path also stores -1 as the base id, so -1 here does not by itself mean there
        // is no order.
        return active(mob) ? mob.getPersistentData().m_128469_(KEY).m_128451_("Base") : -1;
    }

    @Nullable
    public static Vec3 target(Mob mob) {
        if (!active(mob)) return null;
        CompoundTag t = mob.getPersistentData().m_128469_(KEY);
        // Y is the mob's own current height, so only the horizontal part of the returned point is
        // the target.
        return new Vec3(t.m_128459_("X"), mob.m_20186_(), t.m_128459_("Z"));
    }

    public static void end(Mob mob) {
        // Removing the key is enough to stop the goal, because both its start and continue checks
        // require an active order.
        mob.getPersistentData().m_128473_(KEY);
    }

    /* ── 世界再開時の復帰 ── */

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // Goals are only added on the logical server side.
        if (e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof PathfinderMob mob)) return;
        // 群れの記録(ov_pack)を持つ兵は群れへ戻し、兵種ごとのゴールを種で静的に足す。
        if (e.getLevel() instanceof ServerLevel sl && mob.getPersistentData().m_128403_("ov_pack"))
            CrawlerPack.rejoin(sl, mob);
        // These goals get priority 0 against 2 for marching, so the goal selector prefers them
        // whenever they compete.
        if (DirectorHooks.packFollower(mob.m_6095_()))
            mob.f_21345_.m_25352_(0, new CrawlerPack.ExternalFollowGoal(mob));
        if (DirectorHooks.breaker(mob.m_6095_()))
            mob.f_21345_.m_25352_(0, new BreachGoal(mob));
        // The march goal is attached to every marchable mob even without an order; it stays idle
        // until begin() writes one.
        if (!DirectorHooks.marchable(mob.m_6095_())) return;
        mob.f_21345_.m_25352_(2, new MarchGoal(mob));
    }

    /* ── 行進ゴール ── */

    static final class MarchGoal extends Goal {

        private final PathfinderMob mob;
        /**
         * Countdown of goal ticks before the next fallback navigation request; it is zeroed
         * whenever the flow field succeeds, so a later failure requests a path at once.
         */
        private int repath;
        /**
         * Current fallback waypoint distance, kept between MIN_STEP and MAX_STEP: halved after
         * each unreachable path and reset after a reachable one.
         */
        private double stepBlocks;

        MarchGoal(PathfinderMob mob) {
            this.mob = mob;
            this.stepBlocks = MAX_STEP;
            // Claims only the move flag, so goals using other flags can run alongside it.
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // 命令あり・現在ターゲット無し。
            return PlantMarch.active(mob) && mob.m_5448_() == null;
        }

        /**
         * Continuing uses the same test, so the goal stops as soon as the order ends or the mob
         * gains a target, and can start again while the order remains.
         */
        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            // Zeroing repath makes the first tick that falls through to navigation request a path
            // immediately.
            repath = 0;
            flow.reset();
        }

        // 流れ場で進む間だけ毎tick更新する。
        @Override
        public boolean m_183429_() {
            return flow.active();
        }

        @Override
        public void m_8041_() {
            // Stopping navigation here keeps the mob from finishing a half-walked waypoint after
            // it gains a target or loses its order.
            mob.m_21573_().m_26573_();
            flow.reset();
        }

        @Override
        public void m_8037_() {
            CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
            double tx = tag.m_128459_("X");
            double tz = tag.m_128459_("Z");
            double dx = tx - mob.m_20185_(), dz = tz - mob.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            BaseMemoryTable cfg = DesignData.director().base;
            // 工兵は接触圏の 2.0 まで寄ってから着いたとみなす。
            double arriveR = DirectorHooks.breaker(mob.m_6095_()) ? 2.0 : cfg.marchArriveBlocks;
            // The timeout counts from the game time saved by begin(), so it survives reloads; for
            // example, Since 1000 with a limit of 6000 ends the order once the game time passes
            // 7000.
            boolean done = dist <= arriveR
                    || mob.m_9236_().m_46467_() - tag.m_128454_("Since") > cfg.marchTimeoutTicks;
            if (done) {
                end(mob);
                mob.m_21573_().m_26573_();
                return;
            }

            // While the flow field is active, three ticks out of four only reapply the last
            // steering, and a full steer runs when the tick count is a multiple of four.
            if (flow.active() && (mob.f_19797_ & 3) != 0) {
                flow.reapply(mob);
                return;
            }

            // 流れ場で進める。届かなければ従来のA*分割へ落ちる。
            if (flow.steer(mob, tx, tz, 1.0, 0, null)) {
                repath = 0;
                return;
            }
            // After a flow failure, a new path is requested only when the countdown runs out or
            // the current path is finished.
            if (--repath > 0 && !mob.m_21573_().m_26571_()) return;
            repath = 20;

            // dist is positive here whenever the arrive radius is not negative, so the division is
            // defined. Example: a mob at (0, 0) with target (100, 0) and step 24 gets waypoint x
            // 24, z 0; unreachable paths then cut the step to 12, then 6, where it stays.
            double step = Math.min(dist, stepBlocks);
            int sx = Mth.m_14107_(mob.m_20185_() + (dx / dist) * step);
            int sz = Mth.m_14107_(mob.m_20189_() + (dz / dist) * step);
            int sy = groundY(mob.m_9236_(), sx, sz);
            mob.m_21573_().m_26519_(sx + 0.5, sy, sz + 0.5, 1.0);
            Path path = mob.m_21573_().m_26570_();
            // 経路が届けば段を最大に戻し、届かなければ段を半分に畳んで足元から探し直す。
            stepBlocks = path != null && path.m_77403_() ? MAX_STEP : Math.max(MIN_STEP, stepBlocks * 0.5);
        }

        /** 地上Y(未ロード域は自位置にフォールバックしてA*へ判断を戻す)。 */
        private int groundY(Level level, int x, int z) {
            // An unloaded chunk is not loaded for this lookup; the mob's own block Y is used
            // instead.
            if (!(level instanceof ServerLevel sl) || sl.m_7726_().m_7131_(x >> 4, z >> 4) == null)
                return mob.m_146904_();
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, top - 1, z);
            // The downward scan covers at most 64 blocks below the heightmap top and never goes
            // below the level's minimum height.
            int floor = Math.max(level.m_141937_(), top - 64);
            while (m.m_123342_() > floor) {
                BlockState bs = level.m_8055_(m);
                // Blocks with either tag are passed over like air, and the first other solid block
                // counts as ground. Example: top 80, a tagged block at 79 and a solid one at 78
                // give 79. If nothing qualifies, the result is floor + 1.
                if (!bs.m_204336_(BlockTags.f_13106_) && !bs.m_204336_(BlockTags.f_13035_) && bs.m_280555_()) break;
                m.m_122184_(0, -1, 0);
            }
            return m.m_123342_() + 1;
        }

        /**
         * Fallback waypoints lie at most 24 and at least 6 blocks ahead.
         */
        static final double MAX_STEP = 24;
        static final double MIN_STEP = 6;

        /** 長距離分割の流れ場。 */
        private final FlowFields.Steer flow = new FlowFields.Steer();
    }
}
