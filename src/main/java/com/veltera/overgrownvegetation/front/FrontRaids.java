/*
 * Moves heads from the fronts near a base into new RAID units that march on that base, and winds
 * those raids down later. send picks fronts within range, nearest first, and fills RAID units from
 * their DEFEND and EXPAND swarms; it then records a Raid in a static list. Every 20 ticks the
 * server tick handler checks each Raid: it drops units that vanished or changed purpose and counts
 * the heads left. A raid that lost too much, ran too long or has no units left is closed, and its
 * units go home as DEFEND. retryEmpty keeps a count of empty tries per base and asks BaseMemory to
 * schedule the next try.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FrontTable;
import com.veltera.overgrownvegetation.director.BaseMemory;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.RaidScales;
import com.veltera.overgrownvegetation.horde.UnitPurpose;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 前線から拠点への襲撃。前線の守り・広げの部隊から、守りの下限を残した頭を RAID の部隊に分けて
 * 拠点へ歩かせる。規模ごとに出せる割合（raidShare*）と硬い上限（raidCap*、日数で伸びる）があり、
 * 拠点に退けられた回数だけ大きくなる（repelGrowth、repelMaxFactor まで）。
 * 送った頭の raidLossRepelShare を失った襲撃は退けられたとして引き返す。
 * 出せる部隊が無ければ raidRetryDays 後に raidRetryMax 回まで試し直す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrontRaids {

    /** 1 回の襲撃。units は RAID の部隊 id。 */
    public record Raid(long id, int baseId, RaidScales.RaidScale scale, LongArrayList units, int heads,
                       long startedAt) {
    }

    /**
     * Running totals read by describe; onServerStopped does not reset them.
     */
    public static long raidsSent, headsSent, repels;

    /**
     * Held only in memory and cleared on server stop, so after a restart RAID units have no record
     * and the tick sends them home.
     */
    private static final List<Raid> RAIDS = new ArrayList<>();
    /** 拠点 id → 続けて空振りした回数。 */
    private static final Int2IntOpenHashMap EMPTY_TRIES = new Int2IntOpenHashMap();
    /**
     * Starts at 1 and is not reset on stop, so raid ids do not repeat while the process runs.
     */
    private static long nextId = 1;

    private FrontRaids() {
    }

    /** 前線の襲撃を出せるか（前線が有効で、前線が 1 つ以上ある）。 */
    public static boolean active(ServerLevel level) {
        if (!FrontDirector.enabled()) return false;
        // Game test servers are skipped unless tickInGameTests is set.
        if (!FrontDirector.tickInGameTests && level.m_7654_() instanceof GameTestServer) return false;
        return !Fronts.get(level.m_7654_()).fronts().isEmpty();
    }

    /** 拠点に向かっている襲撃があるか。 */
    public static boolean raidOn(MinecraftServer server, int baseId) {
        // Scans the static list linearly; a base with several raids still gives true.
        for (Raid r : RAIDS) if (r.baseId == baseId) return true;
        return false;
    }

    /** その群れが属する大規模の襲撃（無ければ null）。 */
    @Nullable
    public static Raid largeRaidOf(MinecraftServer server, VirtualHordes.Swarm swarm) {
        for (Raid r : RAIDS) {
            // Returns the first match; send always makes fresh units, so a unit id is added to
            // only one raid.
            if (r.scale == RaidScales.RaidScale.LARGE && r.units.contains(swarm.id())) return r;
        }
        return null;
    }

    /** その群れが属する、その大きさの襲撃（無ければ null）。 */
    @Nullable
    public static Raid raidOf(MinecraftServer server, VirtualHordes.Swarm swarm, RaidScales.RaidScale scale) {
        for (Raid r : RAIDS) {
            if (r.scale == scale && r.units.contains(swarm.id())) return r;
        }
        return null;
    }

    /** 襲撃の部隊の実体の数。 */
    public static int realHeads(ServerLevel level, Raid raid) {
        Long2IntOpenHashMap real = FrontDirector.realByUnit(level);
        int n = 0;
        // Sums the real entity count that realByUnit reports for each unit id of the raid.
        for (long id : raid.units) n += real.get(id);
        return n;
    }

    /**
     * 前線から襲撃に出せる頭数：守り・広げの部隊の仮想の頭のうち、守りの下限
     * （unitMin と、実体を含む全体の defendShareQuiet の大きい方）を超える分。
     */
    public static int raidable(VirtualHordes hordes, Fronts.Front front, Long2IntOpenHashMap real) {
        FrontTable t = DesignData.front();
        int total = 0, movable = 0;
        for (VirtualHordes.Swarm s : hordes.ofFront(front.id)) {
            // Swarms listed under the front whose own front field differs are left out of both
            // sums.
            if (s.front() != front.id) continue;
            total += s.size() + real.get(s.id());
            if ((s.purpose() == UnitPurpose.DEFEND || s.purpose() == UnitPurpose.EXPAND)
                    && !FrontDirector.reinforcing(s.id())) movable += s.size();
        }
        // Example: unitMin 4, defendShareQuiet 0.3, total 50 gives keep 15; with movable 40 the
        // result is min(40, 35) = 35. With total 10, keep is 4 and movable 8 gives 6.
        int keep = Math.max(t.unitMin, (int) Math.ceil(t.defendShareQuiet * total));
        // Only virtual heads can leave, and the result is never negative even when real entities
        // already exceed the share.
        return Math.max(0, Math.min(movable, total - keep));
    }

    /**
     * 拠点へ襲撃を出す。近い前線から順に、規模の割合と上限まで頭を RAID の部隊に分ける。
     * 出した部隊の数を返す（0 は出せなかった）。
     */
    public static int send(ServerLevel level, BaseMemory.Base base, double day, RaidScales.RaidScale scale) {
        if (!active(level)) return 0;
        MinecraftServer server = level.m_7654_();
        FrontTable t = DesignData.front();
        Fronts fronts = Fronts.get(server);
        VirtualHordes hordes = VirtualHordes.get(server);
        Long2IntOpenHashMap real = FrontDirector.realByUnit(level);
        double bx = base.centerX(), bz = base.centerZ();
        List<Fronts.Front> near = new ArrayList<>();
        for (Fronts.Front f : fronts.fronts()) {
            double dx = f.x - bx, dz = f.z - bz;
            // Squared distances are compared, so no square root is needed.
            if (dx * dx + dz * dz <= t.raidRangeBlocks * t.raidRangeBlocks) near.add(f);
        }
        if (near.isEmpty()) return 0;
        near.sort(Comparator.comparingDouble(f -> (f.x - bx) * (f.x - bx) + (f.z - bz) * (f.z - bz)));
        double share = switch (scale) {
            case SMALL -> t.raidShareSmall;
            case MEDIUM -> t.raidShareMedium;
            case LARGE -> t.raidShareLarge;
        };
        int cap = switch (scale) {
            case SMALL -> t.raidCapSmall(day);
            case MEDIUM -> t.raidCapMedium(day);
            // LARGE has no table cap; only a positive maxTotal below can limit it.
            case LARGE -> Integer.MAX_VALUE;
        };
        // 退けられるほど大きな襲撃になる
        double grow = Math.min(t.repelMaxFactor, 1.0 + t.repelGrowth * base.repelled());
        double factor = RaidScales.Knobs.countFactor[scale.ordinal()];
        if (cap != Integer.MAX_VALUE) cap = (int) Math.round(cap * grow * factor);
        int maxTotal = RaidScales.Knobs.maxTotal[scale.ordinal()];
        // A maxTotal of 0 or less means no extra ceiling.
        if (maxTotal > 0) cap = Math.min(cap, maxTotal);
        int unitMax = t.unitMax(DirectorGates.phase(level));
        long now = level.m_46467_();
        LongArrayList units = new LongArrayList();
        int sent = 0;
        for (Fronts.Front f : near) {
            if (sent >= cap) break;
            // Example: raidable 35 and share 0.4 give floor(14.0) = 14, further limited by the cap
            // still left.
            int want = Math.min(cap - sent, (int) Math.floor(raidable(hordes, f, real) * share));
            if (want <= 0) continue;
            List<VirtualHordes.Swarm> donors = new ArrayList<>();
            for (VirtualHordes.Swarm s : hordes.ofFront(f.id)) {
                if (s.front() == f.id && s.size() > 0 && !FrontDirector.reinforcing(s.id())
                        && (s.purpose() == UnitPurpose.DEFEND || s.purpose() == UnitPurpose.EXPAND)) donors.add(s);
            }
            // 広げの部隊から先に、拠点に近い順
            donors.sort(Comparator.comparingInt((VirtualHordes.Swarm s) -> s.purpose() == UnitPurpose.EXPAND ? 0 : 1)
                    .thenComparingDouble(s -> (s.x() - bx) * (s.x() - bx) + (s.z() - bz) * (s.z() - bz)));
            // Units are not shared between fronts; each front starts filling its own.
            VirtualHordes.Swarm unit = null;
            int taken = 0;
            for (VirtualHordes.Swarm donor : donors) {
                while (taken < want && donor.size() > 0) {
                    // A new RAID unit is opened at the donor's position when none exists yet or
                    // the current one has reached unitMax.
                    if (unit == null || unit.size() >= unitMax) {
                        unit = hordes.newUnit(donor.x(), donor.y(), donor.z(), f.id, UnitPurpose.RAID, now);
                        unit.setBase(base.id());
                        unit.assign(UnitPurpose.RAID, bx, bz, now);
                        units.add(unit.id());
                    }
                    // The paid value moved is the donor's drop in paid across takeHeads.
                    double before = donor.paid();
                    int n = 0;
                    for (Map.Entry<ResourceLocation, Integer> e
                            : donor.takeHeads(Math.min(want - taken, unitMax - unit.size())).entrySet()) {
                        unit.addHeads(e.getKey(), e.getValue(), 0.0);
                        n += e.getValue();
                    }
                    // Stops using a donor that gives nothing, so the while loop cannot spin.
                    if (n <= 0) break;
                    unit.paidAdd(before - donor.paid());
                    taken += n;
                }
                if (taken >= want) break;
            }
            sent += taken;
        }
        if (units.isEmpty()) return 0;
        hordes.touch();
        // heads records the total sent; the tick compares it with the heads left to judge repels.
        RAIDS.add(new Raid(nextId++, base.id(), scale, units, sent, now));
        raidsSent++;
        headsSent += sent;
        // The count of units created, not heads.
        return units.size();
    }

    /**
     * 空振りの扱い。出せなければ（opened が 0）raidRetryDays 後に試し直しを入れて true、
     * 回数を使い切っていれば false。出せたときは回数を戻して false。
     */
    public static boolean retryEmpty(BaseMemory memory, BaseMemory.Base base, double day, int opened) {
        if (opened > 0) {
            // A successful send resets the base's empty tries.
            EMPTY_TRIES.remove(base.id());
            return false;
        }
        FrontTable t = DesignData.front();
        // A base not yet in the map reads as 0.
        int tries = EMPTY_TRIES.get(base.id());
        // Example: raidRetryMax 2 allows two retries (tries 0 → 1, 1 → 2); the third empty send
        // removes the entry and returns false.
        if (tries >= t.raidRetryMax) {
            EMPTY_TRIES.remove(base.id());
            return false;
        }
        EMPTY_TRIES.put(base.id(), tries + 1);
        memory.retryWave(base, day + t.raidRetryDays);
        return true;
    }

    /** 襲撃の見回り：消えた部隊を外し、大きく減った襲撃は引き返させ、終わった襲撃を畳む。 */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once in each 20 counts, when the counter modulo 20 is 13.
        if (server.m_129921_() % 20 != 13) return;
        ServerLevel level = server.m_129783_();
        if (!FrontDirector.enabled()) return;
        VirtualHordes hordes = VirtualHordes.get(server);
        Fronts fronts = Fronts.get(server);
        Long2IntOpenHashMap real = FrontDirector.realByUnit(level);
        long now = level.m_46467_();
        FrontTable t = DesignData.front();
        LongOpenHashSet inRaid = new LongOpenHashSet();
        // Walks backward so removing by index does not skip the next raid.
        for (int i = RAIDS.size() - 1; i >= 0; i--) {
            Raid r = RAIDS.get(i);
            int left = 0;
            for (int k = r.units.size() - 1; k >= 0; k--) {
                VirtualHordes.Swarm s = hordes.byId(r.units.getLong(k));
                // Units that are gone or no longer RAID are dropped from the raid.
                if (s == null || s.purpose() != UnitPurpose.RAID) {
                    r.units.removeLong(k);
                    continue;
                }
                left += s.size() + real.get(s.id());
            }
            // Example: heads 40, raidLossRepelShare 0.5, left 18: lost 22 ≥ 20, so repelled. Both
            // virtual and real heads count as left.
            boolean repelled = r.heads > 0 && r.heads - left >= r.heads * t.raidLossRepelShare;
            // Taking 24000 ticks as a day, raidGatherMaxDays 3 closes a raid after 120000 ticks.
            boolean stale = now - r.startedAt > (long) ((t.raidGatherMaxDays + 2.0) * 24000);
            // A raid whose units are all gone closes without counting a repel.
            if (r.units.isEmpty() || repelled || stale) {
                if (repelled) {
                    repels++;
                    BaseMemory memory = BaseMemory.get(server);
                    BaseMemory.Base b = memory.byId(r.baseId);
                    if (b != null) memory.addRepelled(b);
                }
                for (long id : r.units) goHome(level, fronts, hordes.byId(id), now);
                RAIDS.remove(i);
                continue;
            }
            // Live raid units are gathered so the orphan pass below leaves them alone.
            inRaid.addAll(r.units);
        }
        // 襲撃に属さない RAID の部隊（再起動で記録が無くなったもの）は持ち場へ帰す
        for (VirtualHordes.Swarm s : new ArrayList<>(hordes.swarms())) {
            // Only swarms that are units, have purpose RAID and belong to no open raid are sent
            // home.
            if (s.unit() && s.purpose() == UnitPurpose.RAID && !inRaid.contains(s.id())) goHome(level, fronts, s, now);
        }
        hordes.touch();
    }

    /**
     * Returns a unit to a front as a DEFEND unit with no base.
     */
    private static void goHome(ServerLevel level, Fronts fronts, @Nullable VirtualHordes.Swarm s, long now) {
        if (s == null) return;
        Fronts.Front f = fronts.byId(s.front());
        // Falls back to the nearest front when the unit's own front no longer exists; with no
        // front at all the unit is left unchanged.
        if (f == null) f = fronts.nearest(s.x(), s.z(), -1);
        if (f == null) return;
        s.setFront(f.id);
        s.setBase(-1);
        double[] p = FrontDirector.post(level, f, level.m_213780_());
        s.assign(UnitPurpose.DEFEND, p[0], p[1], now);
        // Entities tagged with this unit id get their stored purpose set to DEFEND too, so their
        // data matches the unit.
        for (Entity e : level.m_8583_()) {
            CompoundTag d = e.getPersistentData();
            if (d.m_128441_(VirtualHordes.UNIT_KEY) && d.m_128454_(VirtualHordes.UNIT_KEY) == s.id()) {
                d.m_128359_("ov_unit_purpose", UnitPurpose.DEFEND.name());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only open raids and empty-try counts are cleared; the totals and nextId stay.
        RAIDS.clear();
        EMPTY_TRIES.clear();
    }

    public static String describe(ServerLevel level) {
        // Locale.ROOT keeps number formatting the same on every host.
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                "襲撃 %d 件(通算 %d 回・%d 頭・退けられた %d)", RAIDS.size(), raidsSent, headsSent, repels));
        for (Raid r : RAIDS) {
            // Lists each open raid with its unit count, heads sent and current real entities.
            sb.append(String.format(Locale.ROOT, " / #%d 拠点 #%d %s規模 部隊 %d 頭 %d 実体 %d",
                    r.id, r.baseId, r.scale.label, r.units.size(), r.heads, realHeads(level, r)));
        }
        return sb.toString();
    }
}
