/*
 * Keeps a saved, per-dimension ledger of ley stakes and vents that are away from the loaded
 * column. Each record holds an energy reading and the tick it was taken, and the current remaining
 * energy is worked out on read from the elapsed ticks and the net drain. touch creates records,
 * mirrored refreshes them when the machine is seen, and markAway or 40 unseen ticks make them
 * count as away. forget, dropGone and the periodic sweep remove records whose block entity is
 * missing in a loaded chunk. payAway and applyAway charge away machines after moving their
 * baseline to now. A version counter rises on structural or away-state changes and is read through
 * version(level).
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.survival.vent.AirFilters;
import com.veltera.overgrownvegetation.survival.vent.VentBlockEntity;
import com.veltera.overgrownvegetation.survival.vent.VentStock;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 留守の台帳。column を離れた霊脈杭・換気機の状態を絶対時刻つきで書き留め、
 * 経過した tick のぶんだけ残量を自分で減らして読む。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AbsentWards extends OvSavedData {
    public static final String ID = "overgrown_vegetation_absent_wards";

    /** 最後に見えてからこの tick 数を越えたら留守とみなす。 */
    public static final int AWAY_AFTER_TICKS = 40;

    public static final int MIRROR_TICKS = 20;

    /**
     * 1 基の留守状態。{@link #asOf} 時点の {@link #energy} から、経過 tick ぶん
     * {@link #netDrain} を引いた値を残量として読む。
     */
    public static final class Machine {
        /**
         * The position in the long form that keys the maps; blockPos unpacks it again.
         */
        public final long pos;
        /** true なら換気機、false なら霊脈杭。 */
        public final boolean vent;

        /** {@link #asOf} の時点での残量。 */
        public int energy;
        /** {@link #energy} を読んだ時刻 (tick)。 */
        public long asOf;
        /** 最後に column に在った時刻 (tick)。 */
        public long lastSeen;
        /** 1 tick あたりの消費。 */
        public double drainPerTick;
        /** 1 tick あたりの受け取り (表示用)。 */
        public double inflowPerTick;
        /** 発電機につながっていたか (表示用)。 */
        public boolean producerLinked;
        /** 発電機から足りているか。足りていれば差し引きは 0。 */
        public boolean supplied;
        /** 換気機の在庫。霊脈杭では null。 */
        @Nullable public VentStock stock;

        /** 在庫やフィルターの中身が変わるたびに上がる改定番号。 */
        public int revision;

        /** フィルターへの負荷の小数部の持ち越し。 */
        public double loadCarry;

        /**
         * Defaults to true, so every record built by load counts as away until mirrored or touch
         * clears the flag.
         */
        public boolean away = true;

        Machine(long pos, boolean vent) {
            this.pos = pos;
            this.vent = vent;
            // Only vents get a stock; stakes keep null, which the vent checks below rely on.
            if (vent) this.stock = new VentStock();
        }
        /** 残量から実際に引く量。足りている設備や、使えない在庫の換気機は 0。 */
        public double netDrain() {
            // A supplied machine never loses energy, and a vent whose stock is missing or unusable
            // does not burn energy either.
            if (supplied) return 0.0;
            return vent && (stock == null || !stock.usable()) ? 0.0 : drainPerTick;
        }
        public BlockPos blockPos() { return BlockPos.m_122022_(pos); }
        /**
         * Energy at 100, drain 0.5, asOf 1000 and now 1050 give floor(100 - 25) = 75. A now before
         * asOf counts as zero elapsed ticks, the result never drops below 0, and the 1e-9 keeps a
         * value such as 74.9999999 from flooring one unit too low.
         */
        public int energyAt(long now) {
            return (int) Math.max(0.0, Math.floor(
                    energy - netDrain() * Math.max(0L, now - asOf) + 1e-9));
        }
        public boolean isAway(long now) {
            // The flag covers explicit marking, and the time test catches machines that simply
            // stopped being mirrored, for example lastSeen 1000 counts as away from tick 1041.
            return away || now - lastSeen > AWAY_AFTER_TICKS;
        }

        /** まだ守っているか。換気機は在庫が使え、1 回分の FE があること。 */
        public boolean guarding(long now) {
            // A stake guards while it has any energy left, while a vent also needs a usable stock
            // and enough energy for one run, at least 1 FE even if feNeeded reports 0.
            if (!vent) return supplied || energyAt(now) > 0;
            return stock != null && stock.usable()
                    && (supplied || energyAt(now) >= Math.max(1, VentBlockEntity.feNeeded()));
        }

        /** 今まで残量を進め、起点をその時刻に据え直す。 */
        void advance(long now) {
            // Must run before energy is changed directly, otherwise the drain since the old asOf
            // would later be taken from the new value as well.
            energy = energyAt(now);
            asOf = now;
        }

        /** 残量が尽きる時刻。差し引きが無ければ {@link Long#MAX_VALUE}。 */
        public long expiry() {
            // Computed from the stored baseline, not from now: energy 75 at asOf 1050 with rate
            // 0.5 expires at 1050 + ceil(150) = 1200.
            double rate = netDrain();
            return rate <= 0.0 ? Long.MAX_VALUE : asOf + (long) Math.ceil(energy / rate);
        }
    }

    public static final OvSavedData.Factory<AbsentWards> FACTORY =
            new OvSavedData.Factory<>(AbsentWards::new, AbsentWards::load, null);
    /**
     * One ledger per dimension key. On a miss, get asks the level's m_8895_ storage for the ID,
     * using the factory's loader and constructor, and caches the result.
     */
    private static final Map<ResourceKey<Level>, AbsentWards> CACHE = new HashMap<>();

    public static AbsentWards get(ServerLevel level) {
        AbsentWards wards = CACHE.get(level.m_46472_());
        if (wards == null) {
            wards = level.m_8895_()
                    .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
            CACHE.put(level.m_46472_(), wards);
        }
        return wards;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Dropping the cache makes the next server run fetch fresh ledgers instead of reusing
        // instances from the stopped one.
        CACHE.clear();
    }

    /**
     * Stakes and vents live in separate maps, so one of each can share a position without
     * clashing.
     */
    final Long2ObjectOpenHashMap<Machine> stakes = new Long2ObjectOpenHashMap<>();
    final Long2ObjectOpenHashMap<Machine> vents = new Long2ObjectOpenHashMap<>();

    /** 台帳の改定番号。記録の出入りや留守の切り替えで上がる。 */
    int version;

    /** 記録を取り出す。無ければ今の時刻で在として作る。 */
    public static Machine touch(ServerLevel level, BlockPos pos, boolean vent) {
        AbsentWards wards = get(level);
        Long2ObjectOpenHashMap<Machine> map = vent ? wards.vents : wards.stakes;
        Machine machine = map.get(pos.m_121878_());
        if (machine == null) {
            machine = new Machine(pos.m_121878_(), vent);
            long now = level.m_46467_();
            machine.asOf = now;
            machine.lastSeen = now;
            machine.away = false;
            map.put(pos.m_121878_(), machine);
            wards.version++;
            wards.m_77762_();
        }
        return machine;
    }

    @Nullable
    public static Machine find(ServerLevel level, BlockPos pos, boolean vent) {
        AbsentWards wards = get(level);
        return (vent ? wards.vents : wards.stakes).get(pos.m_121878_());
    }

    /** 設備が見えた: 起点と最後に見えた時刻を今に据える。留守からの復帰なら改定する。 */
    public static void mirrored(ServerLevel level, Machine machine) {
        AbsentWards wards = get(level);
        long now = level.m_46467_();
        boolean returning = machine.isAway(now);
        machine.asOf = now;
        machine.lastSeen = now;
        machine.away = false;
        if (returning) wards.version++;
        wards.m_77762_();
    }

    /**
     * Unknown or already-away positions change nothing, so repeated calls do not bump the version.
     */
    public static void markAway(ServerLevel level, BlockPos pos, boolean vent) {
        Machine machine = find(level, pos, vent);
        if (machine != null && !machine.away) {
            machine.away = true;
            AbsentWards wards = get(level);
            wards.version++;
            wards.m_77762_();
        }
    }

    /**
     * The version only moves when a record was actually removed.
     */
    public static void forget(ServerLevel level, BlockPos pos, boolean vent) {
        AbsentWards wards = get(level);
        if ((vent ? wards.vents : wards.stakes).remove(pos.m_121878_()) != null) {
            wards.version++;
            wards.m_77762_();
        }
    }

    /** 留守のまま守っている杭の位置。持ち主が消えた記録はついでに畳む。 */
    public static List<BlockPos> guardingStakes(ServerLevel level) {
        // Because of the short-circuit, only away and guarding records get the block-entity check.
        // Removals are queued and applied by dropGone after the loop, so the map is not changed
        // while its values are being iterated.
        AbsentWards wards = get(level);
        if (wards.stakes.isEmpty()) return List.of();
        long now = level.m_46467_();
        List<BlockPos> result = new ArrayList<>();
        for (Machine machine : wards.stakes.values()) {
            if (machine.isAway(now) && machine.guarding(now) && !wards.gone(level, machine)) {
                result.add(machine.blockPos());
            }
        }
        wards.dropGone();
        return result;
    }

    /** {@link #guardingStakes} の換気機版。 */
    public static List<Machine> guardingVents(ServerLevel level) {
        AbsentWards wards = get(level);
        if (wards.vents.isEmpty()) return List.of();
        long now = level.m_46467_();
        List<Machine> result = new ArrayList<>();
        for (Machine machine : wards.vents.values()) {
            if (machine.isAway(now) && machine.guarding(now) && !wards.gone(level, machine)) {
                result.add(machine);
            }
        }
        wards.dropGone();
        return result;
    }

    /** 走査中に見つけた撤去予定。走査の後で {@link #dropGone} が消す。 */
    private final LongArrayList goneStakes = new LongArrayList();
    private final LongArrayList goneVents = new LongArrayList();

    /** chunk が読み込まれていて持ち主のブロックエンティティが無ければ撤去を予約する。 */
    private boolean gone(ServerLevel level, Machine machine) {
        BlockPos pos = machine.blockPos();
        if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return false;
        BlockEntity entity = level.m_7702_(pos);
        boolean owned = machine.vent ? entity instanceof VentBlockEntity
                : entity instanceof LeyStakeBlockEntity;
        if (!owned) (machine.vent ? goneVents : goneStakes).add(machine.pos);
        return !owned;
    }

    /**
     * One version bump covers the whole batch, and returning early when both queues are empty
     * leaves the version untouched.
     */
    private void dropGone() {
        if (goneStakes.isEmpty() && goneVents.isEmpty()) return;
        for (long pos : goneStakes) stakes.remove(pos);
        for (long pos : goneVents) vents.remove(pos);
        goneStakes.clear();
        goneVents.clear();
        version++;
        m_77762_();
    }

    /** 留守で守っている杭のうち、残量が尽きる最も早い時刻。 */
    static long nextStakeExpiry(ServerLevel level) {
        AbsentWards wards = get(level);
        long now = level.m_46467_();
        long soonest = Long.MAX_VALUE;
        for (Machine machine : wards.stakes.values()) {
            if (machine.isAway(now) && machine.guarding(now)) {
                soonest = Math.min(soonest, machine.expiry());
            }
        }
        return soonest;
    }

    static int version(ServerLevel level) {
        return get(level).version;
    }

    /** 留守の杭の残量から支払う。効率で割った量を切り上げて引く。 */
    static void payAway(ServerLevel level, BlockPos pos, int energy) {
        // Advancing first makes the payment come off the current level. Paying 30 at efficiency
        // 0.8 removes ceil(37.5) = 38, and energy is clamped at 0.
        Machine machine = find(level, pos, false);
        if (machine == null || energy <= 0) return;
        machine.advance(level.m_46467_());
        machine.energy = Math.max(0, machine.energy - (int) Math.ceil(energy
                / WorldDifficultyData.pushbackEfficiency()));
        AbsentWards wards = get(level);
        wards.version++;
        wards.m_77762_();
    }

    /** 留守の換気機のフィルターに負荷を積み、在庫を回す。小数は持ち越す。 */
    public static void applyAway(ServerLevel level, BlockPos pos, double units,
            int minutes, SporeFieldTable sporeTable) {
        // minutes only works as a guard here; the load comes from units alone.
        Machine machine = find(level, pos, true);
        if (machine == null || machine.stock == null || minutes <= 0) return;
        machine.advance(level.m_46467_());
        boolean changed = false;
        if (!machine.stock.filter.m_41619_() && units > 0.0) {
            // The fraction carries over between calls. With units 3 and load per unit 0.4, the
            // carry becomes 1.2, 1 is absorbed and 0.2 stays for next time.
            machine.loadCarry += units * VentBlockEntity.loadPerUnit(sporeTable);
            int whole = (int) machine.loadCarry;
            machine.loadCarry -= whole;
            AirFilters.absorb(machine.stock.filter, whole);
            changed = true;
        }
        // rotate runs even when no load was added, and a true result alone is enough to count as a
        // change.
        if (machine.stock.rotate()) changed = true;
        if (changed) {
            machine.revision++;
            AbsentWards wards = get(level);
            wards.version++;
            wards.m_77762_();
        }
    }

    /** 留守の換気機がこの枠で浄化できる上限。フィルターの残りで頭打ちにする。 */
    public static double awayBudget(ServerLevel level, Machine machine, int minutes,
            SporeFieldTable table) {
        // rotate can change the stock here too, so revision is raised. The ledger version is not
        // raised, because no record or away state changed.
        if (machine.stock == null) return 0.0;
        if (machine.stock.rotate()) {
            machine.revision++;
            get(level).m_77762_();
        }
        if (machine.stock.filter.m_41619_()) return 0.0;
        double loadPerUnit = VentBlockEntity.loadPerUnit(table);
        double affordable = loadPerUnit <= 0.0 ? Double.POSITIVE_INFINITY
                : AirFilters.remaining(machine.stock.filter) / loadPerUnit;
        // With a cap of 5 per update over 3 minutes and a filter that can take 8 load at 0.5 per
        // unit, the limit is min(15, 16) = 15. A load per unit of 0 or less removes the filter
        // limit.
        return Math.min(table.vent().capPerUpdate() * minutes, affordable);
    }

    /** 200 tick ごとに、読み込まれた chunk で持ち主が消えた留守の記録を掃く。 */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Reads CACHE directly instead of calling get, so the tick never loads a ledger that
        // nothing has asked for yet. The check fires once every 200 ticks, at an offset of 17.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46467_() % 200 != 17) return;
        AbsentWards wards = CACHE.get(level.m_46472_());
        if (wards == null || (wards.stakes.isEmpty() && wards.vents.isEmpty())) return;
        long now = level.m_46467_();
        sweep(level, wards, wards.stakes, now, false);
        sweep(level, wards, wards.vents, now, true);
    }

    /**
     * Unlike gone and dropGone, this removes records at once through the iterator and bumps the
     * version for each one. Present records and records in chunks that are not loaded are skipped.
     */
    private static void sweep(ServerLevel level, AbsentWards wards,
                Long2ObjectOpenHashMap<Machine> map, long now, boolean vent) {
        for (Iterator<Machine> it = map.values().iterator(); it.hasNext(); ) {
            Machine machine = it.next();
            if (!machine.isAway(now)) continue;
            BlockPos pos = machine.blockPos();
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) continue;
            BlockEntity entity = level.m_7702_(pos);
            boolean gone = vent ? !(entity instanceof VentBlockEntity)
                    : !(entity instanceof LeyStakeBlockEntity);
            if (gone) {
                it.remove();
                wards.version++;
                wards.m_77762_();
            }
        }
    }

    static AbsentWards load(CompoundTag tag, HolderLookup.Provider provider) {
        AbsentWards wards = new AbsentWards();
        // Type 10 is the NBT compound tag, so only compound entries are read. A vent with no stock
        // entry keeps the empty stock its constructor made.
        ListTag list = tag.m_128437_("machines", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag m = list.m_128728_(i);
            Machine machine = new Machine(m.m_128454_("pos"), m.m_128471_("vent"));
            machine.energy = m.m_128451_("energy");
            machine.asOf = m.m_128454_("asOf");
            machine.lastSeen = m.m_128454_("lastSeen");
            machine.drainPerTick = m.m_128459_("drain");
            machine.inflowPerTick = m.m_128459_("inflow");
            machine.producerLinked = m.m_128471_("linked");
            machine.supplied = m.m_128471_("supplied");
            machine.revision = m.m_128451_("revision");
            machine.loadCarry = m.m_128459_("loadCarry");
            if (machine.vent && machine.stock != null && m.m_128441_("stock")) {
                machine.stock.load(m.m_128469_("stock"));
            }
            (machine.vent ? wards.vents : wards.stakes).put(machine.pos, machine);
        }
        return wards;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // Both maps go into one list, and the vent flag sends each entry back to the right map on
        // load. The away flag is not written; lastSeen is.
        for (Long2ObjectOpenHashMap<Machine> map : List.of(stakes, vents)) {
            for (Machine machine : map.values()) {
                CompoundTag m = new CompoundTag();
                m.m_128356_("pos", machine.pos);
                m.m_128379_("vent", machine.vent);
                m.m_128405_("energy", machine.energy);
                m.m_128356_("asOf", machine.asOf);
                m.m_128356_("lastSeen", machine.lastSeen);
                m.m_128347_("drain", machine.drainPerTick);
                m.m_128347_("inflow", machine.inflowPerTick);
                m.m_128379_("linked", machine.producerLinked);
                m.m_128379_("supplied", machine.supplied);
                m.m_128405_("revision", machine.revision);
                m.m_128347_("loadCarry", machine.loadCarry);
                if (machine.stock != null) {
                    CompoundTag stockTag = new CompoundTag();
                    machine.stock.save(stockTag);
                    m.m_128365_("stock", stockTag);
                }
                list.add(m);
            }
        }
        tag.m_128365_("machines", list);
        return tag;
    }

    /** 留守の設備の数と、いちばん近い留守の設備の状態を文字列にする。 */
    public static String describe(ServerLevel level, BlockPos pos, boolean vent) {
        int[] c = counts(level, vent);
        String name = vent ? "換気機" : "杭";
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                "留守の%s: 覚え %d・留守 %d(守っている %d)", name, c[0], c[1], c[2]));
        Machine m = nearestAway(level, pos, vent);
        if (m != null) {
            long now = level.m_46467_();
            long expiry = m.expiry();

            // expiry minus now divided by 1200 gives minutes at 20 ticks per second, so 3000 ticks
            // shows as 2.5 minutes.
            String eta = !m.guarding(now) ? "切れている"
                    : expiry == Long.MAX_VALUE ? "切れない(発電機から足りている)"
                    : String.format(Locale.ROOT, "あと %.1f 分", (expiry - now) / 1200.0);
            sb.append(String.format(Locale.ROOT,
                    "・いちばん近い留守 %d,%d,%d: %d FE・使う %.2f FE/t・受け取る %.2f FE/t%s・%s",
                    BlockPos.m_121983_(m.pos), BlockPos.m_122008_(m.pos), BlockPos.m_122015_(m.pos),
                    m.energyAt(now), m.drainPerTick, m.inflowPerTick,
                    m.supplied ? "(発電機から足りている・減らない)"
                            : m.producerLinked ? "(発電機あり・足りない)" : "(発電機なし)",
                    eta));
            if (m.stock != null) {
                sb.append(String.format(Locale.ROOT, "・フィルター %s・予備 %d・詰まった物 %d",
                        m.stock.filter.m_41619_() ? "-"
                            : AirFilters.percentLeft(m.stock.filter) + "%",
                        m.stock.spareFilled(), m.stock.cloggedFilled()));
            }
        }
        return sb.toString();
    }

    /** [覚え, 留守, 留守のうち守っている]。 */
    public static int[] counts(ServerLevel level, boolean vent) {
        AbsentWards wards = get(level);
        long now = level.m_46467_();
        // Only away records can count as guarded, so the result always satisfies total >= away >=
        // guarded.
        int total = 0, away = 0, guarded = 0;
        for (Machine m : (vent ? wards.vents : wards.stakes).values()) {
            total++;
            if (m.isAway(now)) {
                away++;
                if (m.guarding(now)) guarded++;
            }
        }
        return new int[]{total, away, guarded};
    }

    @Nullable
    public static Machine nearestAway(ServerLevel level, BlockPos pos, boolean vent) {
        AbsentWards wards = get(level);
        long now = level.m_46467_();
        Machine best = null;
        double bestDist = Double.MAX_VALUE;
        // Present records are ignored. The strict comparison keeps the first record found on a
        // tie, in map iteration order, and the method returns null when nothing is away.
        for (Machine m : (vent ? wards.vents : wards.stakes).values()) {
            if (!m.isAway(now)) continue;
            double dist = m.blockPos().m_123331_(pos);
            if (dist < bestDist) { bestDist = dist; best = m; }
        }

        return best;
    }

    public static Machine putAwayForTests(ServerLevel level, BlockPos pos, boolean vent, int energy,
            double drainPerTick) {
        AbsentWards wards = get(level);
        // Replaces any record already at the position with a new away one.
        Machine machine = new Machine(pos.m_121878_(), vent);
        long now = level.m_46467_();
        machine.energy = energy;
        machine.asOf = now;
        machine.lastSeen = now;
        machine.drainPerTick = drainPerTick;
        machine.away = true;
        (vent ? wards.vents : wards.stakes).put(machine.pos, machine);
        wards.version++;
        wards.m_77762_();
        return machine;
    }

    public static void ageForTests(ServerLevel level, Machine machine, long ticks) {
        // Shifting both asOf and lastSeen back makes the elapsed drain and the away timeout act as
        // if that many ticks had passed.
        machine.asOf -= ticks;
        machine.lastSeen -= ticks;
        machine.away = true;
        get(level).version++;
    }

    /** 保存して読み直した内容で台帳を置き換える。 */
    public static void reloadForTests(ServerLevel level) {
        AbsentWards wards = get(level);
        // Runs a save and load round trip; since away is not saved, every reloaded record comes
        // back as away.
        AbsentWards reloaded = load(wards.save(new CompoundTag(), level.m_9598_()), level.m_9598_());
        wards.stakes.clear();
        wards.vents.clear();
        wards.stakes.putAll(reloaded.stakes);
        wards.vents.putAll(reloaded.vents);
        wards.version++;
    }

    public static void clearForTests(ServerLevel level, BlockPos pos) {
        forget(level, pos, false);
        forget(level, pos, true);
    }

    /** 流入を測る窓の長さ (tick)。最低 20。 */
    static double designWindowTicks() {
        // supplyWindowSeconds of 10 gives 200 ticks, and 0 or a negative value gives the 20 tick
        // minimum.
        return Math.max(20, DesignData.pushBack().absent.supplyWindowSeconds * 20);
    }
}
