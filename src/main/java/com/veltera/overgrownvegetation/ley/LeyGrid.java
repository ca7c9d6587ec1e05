/*
 * Keeps, for each level, the positions of loaded pylons, and after each server level tick groups
 * them into connected networks and moves FE once per network. track and untrack fill and empty the
 * per-level set, and unloading a level drops its whole entry. collect walks mutually linked pylons
 * breadth-first and sorts the energy ports at wire ends into producers, consumers and buffers. It
 * also detaches one-sided wires and wires whose end has no port. Network.transfer moves energy
 * under a per-network cap, through pull and push, which share an amount evenly before draining the
 * rest.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.LeySpec;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.OvCaps;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModLey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 胞子の灯網ネットワークを束ねて回す。
 *
 * 読み込まれた灯杭を起点に網を集め、1 tick に 1 網 1 回だけ転送する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LeyGrid {

    /** 読み込まれた灯杭。 */
    private static final Map<Level, Set<BlockPos>> LOADED = new WeakHashMap<>();

    /**
     * Static holder only; never instantiated.
     */
    private LeyGrid() {}

    /**
     * The weak map lets a level be collected even without an unload event, and the linked set
     * keeps insertion order, so tick walks start from the earliest tracked pylon.
     */
    static void track(Level level, BlockPos pos) {
        LOADED.computeIfAbsent(level, l -> new LinkedHashSet<>()).add(pos.m_7949_());
    }

    static void untrack(Level level, BlockPos pos) {
        Set<BlockPos> set = LOADED.get(level);
        // An untracked level is a no-op.
        if (set != null) set.remove(pos);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload e) {
        // Drops the level's whole set; the next track call creates a fresh one.
        if (e.getLevel() instanceof Level level) LOADED.remove(level);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        // Only server levels run the grid.
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        Set<BlockPos> set = LOADED.get(level);
        if (set == null || set.isEmpty()) return;
        // One done set is shared by every collect call in this tick, so each pylon joins at most
        // one network and each network transfers once.
        Set<BlockPos> done = new HashSet<>();
        // Iterates a snapshot, so the loop is unaffected if the tracked set changes while networks
        // are walked.
        for (BlockPos start : new ArrayList<>(set)) {
            if (done.contains(start)) continue;
            Network n = collect(level, start, done);
            // collect returns null when the start position no longer holds a pylon entity.
            if (n != null) n.transfer();
        }
    }

    /**
     * 指定したブロックの隣に動いている生産機（灯脈汲みか、出すだけの口）があるか、
     * それらへ導線を張った灯杭の網に生産機があるかを返す。
     */
    public static boolean producerFeeds(ServerLevel level, BlockPos... targets) {
        // Set.of throws on duplicate or null targets, so callers must pass distinct positions.
        Set<BlockPos> self = Set.of(targets);
        for (BlockPos at : targets) {
            for (Direction d : Direction.values()) {
                BlockPos next = at.m_121945_(d);
                // Neighbours that are themselves targets are skipped, so a multi-block target
                // never counts itself, and unloaded positions are not queried.
                if (self.contains(next) || !ChunkEdgeGuard.isLoaded(level, next)) continue;
                BlockEntity be = level.m_7702_(next);
                if (be instanceof LeyPumpBlockEntity pump) {
                    // A pump counts only with efficiency above zero; NaN fails this test as well.
                    if (pump.efficiency() > 0) return true;
                } else {
                    // The side asked for is the neighbour's face pointing back at the target.
                    IEnergyStorage s = OvCaps.getCapability(level, Capabilities.EnergyStorage.BLOCK, next,
                        d.m_122424_());
                    // 灯杭の口は生産機に数えない
                    if (s != null && s.canExtract() && !s.canReceive() && !(be instanceof LeyPylonBlockEntity)) {
                        return true;
                    }
                }
            }
        }
        Set<BlockPos> set = LOADED.get(level);
        if (set == null || set.isEmpty()) return false;
        // A fresh done set keeps this query apart from the tick walk.
        Set<BlockPos> done = new HashSet<>();
        for (BlockPos start : new ArrayList<>(set)) {
            // Only pylons that still exist and hold a link to one of the targets start a walk.
            if (done.contains(start) || !(level.m_7702_(start) instanceof LeyPylonBlockEntity pylon)) continue;
            boolean linked = false;
            for (BlockPos target : targets) {
                if (pylon.hasLink(target)) {
                    linked = true;
                    break;
                }
            }
            if (!linked) continue;
            // collect prunes broken wires and drops wire items here too, so this query can change
            // the world.
            Network n = collect(level, start, done);
            // Buffers alone never count; the network needs at least one producer port.
            if (n != null && !n.producers.isEmpty()) return true;
        }
        return false;
    }

    /**
     * 起点の灯杭から幅優先でたどり、互いにつながった灯杭を 1 本の網にまとめる。
     * 訪れた灯杭は {@code done} に記録する。
     */
    public static Network collect(ServerLevel level, BlockPos start, Set<BlockPos> done) {
        // Returns null when the start is not a pylon entity, so callers must check.
        if (!(level.m_7702_(start) instanceof LeyPylonBlockEntity)) return null;

        Network n = new Network();
        Set<BlockPos> face = new HashSet<>();     // 同じ端点の口は 1 回だけ数える
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        // The start is marked before the loop so no link can queue it again.
        done.add(start);

        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            if (!(level.m_7702_(at) instanceof LeyPylonBlockEntity pylon)) continue;

            n.pylons.add(at);
            IEnergyStorage bank = pylon.batteryStorage();   // 電池の抱えた蓄えもこの網のもの
            if (bank != null) {
                n.buffers.add(bank);
                n.batteryHolders.add(pylon);
            }

            // Links are removed after the loop, so the collection being iterated is not changed
            // mid-loop.
            List<BlockPos> gone = new ArrayList<>(); // 外す導線
            for (BlockPos to : pylon.links()) {
                if (!ChunkEdgeGuard.isLoaded(level, to)) continue; // 読み込まれていない端は飛ばす
                BlockEntity otherBE = level.m_7702_(to);
                if (otherBE instanceof LeyPylonBlockEntity other) {
                    // 互いに向き合った導線だけが"つながっている"。
                    if (!other.hasLink(at)) {
                        // A one-sided link is removed from this pylon only, and no wire item
                        // drops.
                        gone.add(to);
                        continue;
                    }
                    // done.add is true only on first sight, so each pylon is queued once across
                    // the whole tick.
                    if (done.add(to)) queue.add(to);
                    continue;
                }
                // 端に電力の口が無ければ導線を外し、導線を 1 本落とす。
                Direction hanging = Direction.m_122372_(
                        at.m_123341_() - to.m_123341_(), at.m_123342_() - to.m_123342_(),
                        at.m_123343_() - to.m_123343_());
                // The offset from the far end back to this pylon picks the face queried; at
                // (0,64,0) and to (3,64,0) give (-3,0,0).
                IEnergyStorage far = LeyWires.energyAt(level, to, hanging);
                // With no port, the link is removed and one wire item drops at this pylon's
                // centre.
                if (far == null) {
                    gone.add(to);
                    Containers.m_18992_(level, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5,
                            new ItemStack(ModLey.WIRE.get()));
                    continue;
                }
                // face is keyed by position only, so a machine wired from two pylons counts once,
                // whatever side.
                if (!face.add(to)) continue;
                boolean out = far.canExtract();
                boolean in = far.canReceive();
                // A port that can neither extract nor receive is ignored, but its link is kept.
                if (out && in) n.buffers.add(far);       // バッテリー
                else if (out) n.producers.add(far);      // 生産機
                else if (in) n.consumers.add(far);       // 消費機
            }
            for (BlockPos to : gone) pylon.removeLink(to);
        }
        return n;
    }

    /**
     * Result of one collect walk: collect fills the lists, transfer and the pylon status text read
     * them, and batteryHolders are the pylons whose batteries went into buffers.
     */
    public static final class Network {
        public final List<BlockPos> pylons = new ArrayList<>();
        public final List<IEnergyStorage> producers = new ArrayList<>();
        public final List<IEnergyStorage> consumers = new ArrayList<>();
        public final List<IEnergyStorage> buffers = new ArrayList<>();
        private final List<LeyPylonBlockEntity> batteryHolders = new ArrayList<>();

        /**
         * 生産機（足りなければ備蓄）から消費機へ流し、余りは備蓄へ入れる。上限が残れば生産機から備蓄へ充電する。
         *
         * <p>1 本の網に許す転送は {@code wireNetworkPerTick} まで。戻り値は網の中で動いた総量。
         */
        public int transfer() {
            LeySpec ley = DesignData.sporeField().ley();
            int cap = ley.wireNetworkPerTick();

            int wantConsumers = 0; // 消費機が今だけなら受け取れる量
            // Simulated receive of Integer.MAX_VALUE per consumer, summed through sat, so two
            // consumers each able to take 1,500,000,000 give 2,147,483,647 instead of overflowing.
            for (IEnergyStorage s : consumers) wantConsumers = sat((long) wantConsumers + s.receiveEnergy(Integer.MAX_VALUE, true));
            // With no consumers the budget is 0 and the first phase is skipped.
            int budget = Math.min(cap, wantConsumers);

            int moved = 0;
            if (budget > 0) {
                int got = pull(producers, budget);
                // Buffers only cover a producer shortfall: budget 1000 with producers giving 600
                // asks buffers for 400.
                if (got < budget) got += pull(buffers, budget - got);
                int left = push(consumers, got);
                left = push(buffers, left);           // 受け止め切れなかった分は備蓄へ
                // moved counts only energy that was placed somewhere.
                moved += got - left;
                if (left > 0) OvergrownVegetation.LOGGER.debug("LeyGrid: {} FE をどこにも渡せなかった", left);
                // cap drops by got, not moved, so energy placed nowhere still uses the limit; cap
                // 1000 and got 700 leave 300 for charging.
                cap -= got;
            }

            // 上限が残っていれば、生産機から備蓄へ充電する。
            if (cap > 0 && !buffers.isEmpty() && !producers.isEmpty()) {
                int spill = 0;
                // Free buffer capacity, found and saturated the same way as consumer demand.
                for (IEnergyStorage s : buffers) spill = sat((long) spill + s.receiveEnergy(Integer.MAX_VALUE, true));
                int take = pull(producers, Math.min(cap, spill));
                // Only what buffers accepted adds to moved.
                moved += take - push(buffers, take);
            }

            if (moved > 0) {
                // Battery-holding pylons are marked changed whenever anything moved, even if their
                // own battery was untouched.
                for (LeyPylonBlockEntity h : batteryHolders) h.m_6596_();
            }
            return moved;
        }
    }

    /**
     * Two rounds: each source is first asked for an equal share, then the rest is asked of each
     * source in list order; the result can fall short when sources run dry.
     */
    private static int pull(List<IEnergyStorage> from, int amount) {
        if (amount <= 0 || from.isEmpty()) return 0;
        // 均等に 1 周させ、取り切れなかった分を残りの口から取る。
        int got = 0;
        // The floor of 1 keeps small amounts moving: amount 2 over 5 sources gives share 1, so the
        // first two sources are each asked for 1.
        int share = Math.max(1, amount / from.size());
        for (IEnergyStorage s : from) {
            // The min stops the last share from asking past amount; 10 over 3 sources asks 3, 3,
            // 3, then the rest in round two.
            got += s.extractEnergy(Math.min(share, amount - got), false);
            if (got >= amount) return got;
        }
        for (IEnergyStorage s : from) {
            got += s.extractEnergy(amount - got, false);
            if (got >= amount) return got;
        }
        return got;
    }

    /**
     * Returns the amount no target accepted; with an empty list or a non-positive amount the input
     * comes back unchanged.
     */
    private static int push(List<IEnergyStorage> to, int amount) {
        if (amount <= 0 || to.isEmpty()) return amount;
        int left = amount;
        // Same even share and floor of 1 as pull.
        int share = Math.max(1, amount / to.size());
        for (IEnergyStorage s : to) {
            left -= s.receiveEnergy(Math.min(share, left), false);
            if (left <= 0) return 0;
        }
        for (IEnergyStorage s : to) {
            left -= s.receiveEnergy(left, false);
            if (left <= 0) return 0;
        }
        return left;
    }

    /**
     * Clamps a long sum into 0 to Integer.MAX_VALUE; negatives become 0.
     */
    private static int sat(long v) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, v));
    }
}
