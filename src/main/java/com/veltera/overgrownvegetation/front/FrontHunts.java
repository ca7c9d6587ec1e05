/*
 * Runs a periodic hunt loop over the server's players. For each player judged seen, nearby DEFEND
 * and EXPAND unit swarms are split into new HUNT swarms aimed at that player's last seen position,
 * and they are re-aimed whenever that position moves. Per-player state sits in a static map keyed
 * by UUID, which is cleared when the server stops. Once a player has been unseen past a limit and
 * all of its hunters have arrived, a search timer runs; when it expires, the hunters go back to
 * DEFEND posts and a cooldown blocks new hunts. Each pass also ends HUNT swarms whose player is
 * not an eligible player in the list.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FrontTable;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestVision;
import com.veltera.overgrownvegetation.horde.UnitPurpose;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 追猎——看见谁，就派谁的队。
 *
 * <p>每个在线玩家都盯着。看见了，离得近的防守/扩张队被拽出来去追；
 * 丢了目标，它们会去他最后出现的地方搜一搜；搜不到就各回各的岗，留下一个冷却——别追个没完。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrontHunts {

    /** 每个玩家的追猎状态。 */
    static final class Hunt {
        /**
         * Last seen position the hunters are steered to; it stays at 0 until the player is first
         * seen, and new hunts only start on a seen pass, so it is always set by then.
         */
        double lastX;
        double lastZ;
        long lastSeen = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE means no cooldown, so the check now >= cooldownUntil passes on the first
         * sighting.
         */
        long cooldownUntil = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE means no search is running; any sighting resets it to this value.
         */
        long searchSince = Long.MIN_VALUE;
    }

    private static final Map<UUID, Hunt> HUNTS = new HashMap<>();

    private FrontHunts() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Only proceeds when the server counter modulo 40 equals 13, so the hunt logic runs on one
        // value in every 40 consecutive counter values.
        if (server.m_129921_() % 40 != 13) return;
        // Game-test servers are skipped unless the director's test flag allows them.
        if (!FrontDirector.tickInGameTests && server instanceof GameTestServer) return;
        if (!FrontDirector.enabled()) return;
        ServerLevel level = server.m_129783_();
        tick(level, level.m_6907_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Drops all per-player hunt state, so timers and cooldowns do not carry over to the next
        // server start.
        HUNTS.clear();
    }

    // ================= 核心循环 =================

    /** 测试钩子：非空时由它决定玩家是否被看见。 */
    @Nullable public static Predicate<ServerPlayer> seenForTests;

    /**
     * Counters: started counts start calls that pulled at least one unit, pulled sums the units
     * moved, and ended counts every swarm passed to end.
     */
    public static long started, pulled, ended;

    /**
     * Checks in order: the test hook, then forest awareness, then the vision reason, where NONE
     * means unseen.
     */
    public static boolean seen(ServerLevel level, ServerPlayer p) {
        if (seenForTests != null) return seenForTests.test(p);
        if (ForestAwareness.noticed(level, p)) return true;
        ForestVision.Why why = ForestVision.why(level, p.m_20183_());
        FrontTable ft = DesignData.front();
        // 焦土内部是否算被看见：开关打开时，站在已蔓生区块里不算
        if (why == ForestVision.Why.FOREST && ft.awareInsideNeedsNotice) {
            // Block coordinates shifted right by 4 give chunk coordinates rounded down, e.g. x =
            // -1 gives chunk -1 and x = 31 gives chunk 1.
            if (PhaseData.get(level).isOvergrownKey(ChunkPos.m_45589_(p.m_146903_() >> 4, p.m_146907_() >> 4))) {
                return false;
            }
        }
        return why != ForestVision.Why.NONE;
    }

    public static void tick(ServerLevel level, List<ServerPlayer> players) {
        VirtualHordes hordes = VirtualHordes.get(level.m_7654_());
        long now = level.m_46467_();
        FrontTable ft = DesignData.front();

        for (ServerPlayer p : players) {
            // Players failing any of these three checks get no state update and no hunt this pass.
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) continue;
            Hunt st = HUNTS.computeIfAbsent(p.m_20148_(), u -> new Hunt());
            boolean sees = seen(level, p);

            if (sees) {
                st.lastX = p.m_20185_(); st.lastZ = p.m_20189_();
                st.lastSeen = now;
                st.searchSince = Long.MIN_VALUE;
            }

            List<VirtualHordes.Swarm> mine = huntersOf(hordes, p.m_20148_());
            if (mine.isEmpty()) {
                // A hunt starts only on a seen pass after the cooldown. If start pulls nothing,
                // the next pass simply tries again.
                if (sees && now >= st.cooldownUntil) start(level, hordes, p, st);
                continue;
            }

            // Seconds are turned into ticks at 20 per second; for example, huntLostSeconds = 7.5
            // means the player is lost after more than 150 ticks without a sighting.
            boolean lost = now - st.lastSeen > (long) (ft.huntLostSeconds * 20.0);
            boolean arrived = mine.stream().allMatch(VirtualHordes.Swarm::arrived);

            if (lost && arrived) {
                // 到了地方，没看见——搜一搜
                if (st.searchSince == Long.MIN_VALUE) st.searchSince = now;
                // When the search runs out, the hunters return to defence and a cooldown is set.
                // The loop skips re-aiming for this player.
                if (now - st.searchSince > (long) (ft.huntSearchSeconds * 20.0)) {
                    end(level, hordes, mine);
                    st.cooldownUntil = now + (long) (ft.huntCooldownSeconds * 20.0);
                    continue;
                }
            }
            // 让追猎真的「追」：目标最后位置动了就改道
            for (VirtualHordes.Swarm s : mine) {
                // Swarms are re-aimed only when their target differs from the last seen spot by
                // more than 2 blocks on either axis. The original purposeSince is kept so the hunt
                // age is not reset.
                if (Math.abs(s.tx() - st.lastX) > 2 || Math.abs(s.tz() - st.lastZ) > 2) {
                    s.assign(UnitPurpose.HUNT, st.lastX, st.lastZ, s.purposeSince());
                }
            }
            // Real mobs belonging to these hunters are marched to the same spot.
            retargetReal(level, mine, st.lastX, st.lastZ);
            hordes.touch();
        }

        // 收尾：找不到自己目标的追猎群（主人下线/死亡）收队，别让它无主游荡
        for (VirtualHordes.Swarm s : new ArrayList<>(hordes.swarms())) {
            if (s.purpose() != UnitPurpose.HUNT) continue;
            UUID hunt = s.hunt();
            boolean owner = false;
            for (ServerPlayer p : players) {
                if (p.m_20148_().equals(hunt) && p.m_6084_() && !p.m_5833_() && !p.m_7500_()) { owner = true; break; }
            }
            // A hunt whose player is absent, not alive or otherwise ineligible (same checks as the
            // main loop) is ended.
            if (!owner) end(level, hordes, List.of(s));
        }
    }

    /**
     * Collects the HUNT swarms tagged with this player's UUID; an empty list means no hunt is
     * active.
     */
    static List<VirtualHordes.Swarm> huntersOf(VirtualHordes hordes, UUID player) {
        List<VirtualHordes.Swarm> out = new ArrayList<>();
        for (VirtualHordes.Swarm s : hordes.swarms()) {
            if (s.purpose() == UnitPurpose.HUNT && player.equals(s.hunt())) out.add(s);
        }
        return out;
    }

    /** 从防守/扩张队里抽调去追 @return 调走的数量 */
    static int start(ServerLevel level, VirtualHordes hordes, ServerPlayer p, Hunt st) {
        FrontTable ft = DesignData.front();
        // Budget is the maximum number of units per hunt for the current phase. Zero or less
        // disables hunting.
        int budget = ft.huntMax(DirectorGates.phase(level));
        if (budget <= 0) return 0;

        Fronts fronts = Fronts.get(level.m_7654_());
        Long2IntOpenHashMap real = FrontDirector.realByUnit(level);

        // 每条补给线的 [防守兵力, 总兵力]，虚拟人数加上真实实体数
        Map<Integer, int[]> load = new HashMap<>();
        Map<Integer, Double> paidPerFront = new HashMap<>();
        for (VirtualHordes.Swarm s : hordes.swarms()) {
            if (!s.unit()) continue;
            int[] l = load.computeIfAbsent(s.front(), k -> new int[2]);
            paidPerFront.merge(s.front(), s.paid(), Double::sum);
            int supported = s.size() + real.get(s.id());
            l[1] += supported;
            if (s.purpose() == UnitPurpose.DEFEND) l[0] += supported;
        }

        // 射程内、能抽的：防守 + 扩张，近的先走
        double range = ft.huntRangeBlocks;
        List<VirtualHordes.Swarm> cands = new ArrayList<>();
        for (VirtualHordes.Swarm s : hordes.swarms()) {
            if (!s.unit() || s.size() <= 0) continue;
            if (s.purpose() != UnitPurpose.DEFEND && s.purpose() != UnitPurpose.EXPAND) continue;
            if (!FrontDirector.near(s, p.m_20185_(), p.m_20189_(), range)) continue;
            cands.add(s);
        }
        // Sorted by squared horizontal distance to the player, so the closest swarms are drawn
        // from first.
        cands.sort(Comparator.comparingDouble(s -> (s.x() - p.m_20185_()) * (s.x() - p.m_20185_()) + (s.z() - p.m_20189_()) * (s.z() - p.m_20189_())));

        int pulled = 0;
        long now = level.m_46467_();
        for (VirtualHordes.Swarm s : cands) {
            if (pulled >= budget) break;
            int give = s.size();
            if (s.purpose() == UnitPurpose.DEFEND) {
                int[] l = load.get(s.front());
                Fronts.Front f = fronts.byId(s.front());
                boolean attacked = f != null && FrontDirector.attacked(f, paidPerFront.getOrDefault(s.front(), 0.0));
                double share = attacked ? ft.defendShareAttacked : ft.defendShareQuiet;
                double keep = share * l[1];
                // Example: share 0.5, total 10 and defend 6 give keep 5.0, so at most floor(6 - 5)
                // = 1 unit may leave. A result of 0 or less skips the swarm.
                give = Math.min(give, (int) Math.floor(l[0] - keep));
                if (give <= 0) continue;        // 这条线太紧，不许拆了
            }
            // Also capped by the budget that remains, so the total pulled never exceeds it.
            give = Math.min(give, budget - pulled);

            double payPer = s.paid();
            Map<ResourceLocation, Integer> heads = s.takeHeads(give);
            // n is what takeHeads actually returned, and it may be less than give.
            int n = heads.values().stream().mapToInt(Integer::intValue).sum();
            if (n <= 0) continue;

            VirtualHordes.Swarm hunt = hordes.newUnit(s.x(), s.y(), s.z(), s.front(), UnitPurpose.HUNT, now);
            for (var e : heads.entrySet()) hunt.addHeads(e.getKey(), e.getValue(), 0.0);
            // 原队因抽人减少的 paid 记到追猎队上
            hunt.paidAdd(payPer - s.paid());
            hunt.setHunt(p.m_20148_());
            hunt.assign(UnitPurpose.HUNT, st.lastX, st.lastZ, now);

            // Lowers the DEFEND tally so later candidates on the same front see fewer defenders.
            // The total is left unchanged.
            if (s.purpose() == UnitPurpose.DEFEND) load.get(s.front())[0] -= n;
            pulled += n;
        }
        if (pulled > 0) {
            started++; FrontHunts.pulled += pulled;
            hordes.touch();
        }
        return pulled;
    }

    /** 收队：追猎群回各自防守岗，追猎身份去掉 */
    static void end(ServerLevel level, VirtualHordes hordes, List<VirtualHordes.Swarm> hunters) {
        Fronts fronts = Fronts.get(level.m_7654_());
        for (VirtualHordes.Swarm s : hunters) {
            Fronts.Front f = fronts.byId(s.front());
            // A swarm whose front is missing is posted where it stands.
            double[] post = f != null ? FrontDirector.post(level, f, level.m_213780_())
                : new double[]{s.x(), s.z()};
            s.setHunt(null);
            s.assign(UnitPurpose.DEFEND, post[0], post[1], level.m_46467_());
            ended++;
        }
        // 真实体：意图标签改回防守
        Set<Long> ids = new HashSet<>();
        for (VirtualHordes.Swarm s : hunters) ids.add(s.id());
        // Rewrites the purpose tag on living mobs whose ov_unit id belongs to one of the ended
        // swarms.
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof Mob mob) || !mob.m_6084_()) continue;
            if (!ids.contains(mob.getPersistentData().m_128454_("ov_unit"))) continue;
            if (!mob.getPersistentData().m_128441_("ov_unit")) continue;
            mob.getPersistentData().m_128359_("ov_unit_purpose", UnitPurpose.DEFEND.name());
        }
        hordes.touch();
    }

    static void retargetReal(ServerLevel level, List<VirtualHordes.Swarm> hunters, double tx, double tz) {
        Set<Long> ids = new HashSet<>();
        for (VirtualHordes.Swarm s : hunters) ids.add(s.id());
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof Mob mob) || !mob.m_6084_()) continue;
            if (!mob.getPersistentData().m_128441_("ov_unit")) continue;
            if (!ids.contains(mob.getPersistentData().m_128454_("ov_unit"))) continue;
            // Mobs that already have a target are left to fight. Only idle ones are sent on the
            // march.
            if (mob.m_5448_() != null) continue;
            VirtualHordes.marchTo(mob, -1, tx, tz);
        }
    }

    // ================= 测试钩子 =================

    public static void ageForTests(UUID player, long ticks) {
        Hunt st = HUNTS.get(player);
        if (st == null) return;
        // Moves the timestamps back to simulate elapsed time. Unset values and the cooldown are
        // left untouched.
        if (st.lastSeen != Long.MIN_VALUE) st.lastSeen -= ticks;
        if (st.searchSince != Long.MIN_VALUE) st.searchSince -= ticks;
    }

    public static void clearForTests() { HUNTS.clear(); }

    public static long cooldownUntil(UUID player) {
        Hunt st = HUNTS.get(player);
        // Returns Long.MIN_VALUE when no state exists for the player.
        return st == null ? Long.MIN_VALUE : st.cooldownUntil;
    }
}
