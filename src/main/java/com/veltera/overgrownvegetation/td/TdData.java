/*
 * Keeps the persistent state of the tower-defense event in the overworld's data storage: at most
 * one event, plus the end tick and outcome of the last event that finished. Event and VirtualSwarm
 * each write and read their own CompoundTag, and each loader fills missing keys with defaults so
 * partial saves still load. begin replaces the stored event, and end marks it ENDED but keeps it
 * readable through last(), so live() and active() filter by state rather than by presence. The
 * boss bar, the shown remaining time and the defeat marker live only in memory and are never
 * written by save.
 */
package com.veltera.overgrownvegetation.td;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * タワーディフェンスのイベント永続データ。
 *
 * <p>オーバーワールドに 1 つだけ保持する（侵攻対象のディメンションは
 * {@link Event#dimension} で別途持つ）。
 */
public final class TdData extends OvSavedData {

    private static final String ID = "overgrown_vegetation_td";

    /**
     * The loader ignores the registry provider and delegates to load; a fresh instance comes from
     * the private constructor, which starts with the boss bar hidden.
     */
    public static final OvSavedData.Factory<TdData> FACTORY =
        new OvSavedData.Factory<>(TdData::new, (tag, provider) -> load(tag), null);

    /** イベントの状態。{@link #ENDED} は終端。 */
    public enum State {
        /** 警告フェーズ。 */
        WARNING("warning"),
        /** 本戦。 */
        ACTIVE("active"),
        /** 終端。 */
        ENDED("ended");

        private final String key;

        State(String key) {
            this.key = key;
        }

        /**
         * Unknown or absent keys fall back to ENDED, so a save with an unreadable state loads as a
         * finished event that live() and active() never report.
         */
        static State byKey(String key) {
            for (State s : values()) if (s.key.equals(key)) return s;
            return ENDED;
        }
    }

    /** 試合の決着。 */
    public enum Outcome {
        NONE("none"),
        VICTORY("victory"),
        DEFEAT("defeat"),
        /** 警告中にランドマークが除去された。 */
        CANCELLED("cancelled"),
        ABANDONED("abandoned");

        private final String key;

        Outcome(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * Unknown or absent keys fall back to NONE.
         */
        static Outcome byKey(String key) {
            for (Outcome o : values()) if (o.key.equals(key)) return o;
            return NONE;
        }
    }

    /**
     * 未ロード領域で仮想移動する群れ。
     */
    public static final class VirtualSwarm {
        /**
         * Kept across save and load; a saved swarm without an id gets a fresh random one when
         * loaded.
         */
        final UUID id;
        final boolean air;
        double x;
        double y;
        double z;
        double speed;
        /** 種名→体数。 */
        final Object2IntLinkedOpenHashMap<String> counts = new Object2IntLinkedOpenHashMap<>();
        int failures;
        /** 迂回中の偏向角（ラジアン）。迂回していなければ NaN。 */
        double sidestepAngle = Double.NaN;
        int sidestepSign;
        /** 壁を登る群れか。 */
        boolean climber;

        VirtualSwarm(UUID id, boolean air, double x, double y, double z, double speed) {
            this.id = id;
            this.air = air;
            this.x = x;
            this.y = y;
            this.z = z;
            this.speed = speed;
        }

        /** 群れの体数。 */
        public int size() {
            // Entries with a negative count add nothing: counts {a=3, b=-1} give 3, not 2.
            int total = 0;
            for (Object2IntMap.Entry<String> e : counts.object2IntEntrySet()) {
                total += Math.max(0, e.getIntValue());
            }
            return total;
        }

        public boolean air() {
            return air;
        }

        public boolean climber() {
            return climber;
        }

        public double x() {
            return x;
        }

        public double y() {
            return y;
        }

        public double z() {
            return z;
        }

        /**
         * Only id, air, climber, position, speed and counts are written; failures, sidestepAngle
         * and sidestepSign are not, so a loaded swarm restarts with 0 failures and no sidestep
         * (NaN).
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putBoolean("air", air);
            // Written only when true; load reads an absent flag as false, so both cases round-trip
            // to the same value.
            if (climber) tag.putBoolean("climber", true);
            tag.putDouble("x", x);
            tag.putDouble("y", y);
            tag.putDouble("z", z);
            tag.putDouble("speed", speed);
            ListTag list = new ListTag();
            // The linked map keeps insertion order, so counts are written in the order species
            // were first added.
            for (Object2IntMap.Entry<String> e : counts.object2IntEntrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("type", e.getKey());
                entry.putInt("n", e.getIntValue());
                list.add(entry);
            }
            tag.put("counts", list);
            return tag;
        }

        static VirtualSwarm load(CompoundTag tag) {
            VirtualSwarm v = new VirtualSwarm(tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID(),
                tag.getBoolean("air"), tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"),
                tag.getDouble("speed"));
            v.climber = tag.getBoolean("climber");
            ListTag list = tag.getList("counts", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Non-positive counts are dropped and addTo merges repeated species, so entries
                // a=2 and a=3 load as a=5.
                int n = entry.getInt("n");
                if (n > 0) v.counts.addTo(entry.getString("type"), n);
            }
            return v;
        }
    }

    /**
     * 侵攻イベント 1 件（{@link TdData} が持つのは同時に 1 件まで）。
     */
    public static final class Event {
        final UUID id;
        /** 侵攻対象のディメンション。 */
        final ResourceKey<Level> dimension;
        /** ランドマークブロックの座標。 */
        final BlockPos target;
        State state;
        /** 現状態に入った game time。 */
        long stateSince;
        /** 一時停止の開始 game time（停止中のみ {@code >= 0}）。 */
        long pausedSince = -1L;
        /** 残り侵攻量。 */
        double budget;
        /** 初期総侵攻量。 */
        double initialTotal;
        /** ロード域の生存侵入者数。 */
        int alive;
        /** ロード域の生存侵入者のコスト合計。 */
        double aliveCost;
        /** このイベント中に倒した侵攻者数。 */
        int killed;
        boolean refundable;
        /** 次の新規発生を試行する game time。 */
        long nextSwarmTick;
        /** 未ロード仮想ロースター。 */
        final List<VirtualSwarm> virtual = new ArrayList<>();
        /** ロード域が無くなった開始 tick（-1 は該当なし）。 */
        long noLoadedSince = -1L;
        /** 現在のフェーズ。 */
        int phase = -1;
        /** 入口の開閉状態。 */
        boolean opened = true;
        /** 表示専用：バースト終端 tick。 */
        long burstUntil = Long.MIN_VALUE;
        /** 表示専用の侵攻方向。 */
        TdDirection direction = TdDirection.AROUND;
        boolean directionChosen;

        Event(UUID id, ResourceKey<Level> dimension, BlockPos target, State state, long stateSince) {
            this.id = id;
            this.dimension = dimension;
            // Stored immutable so a caller that later mutates its BlockPos cannot move the
            // landmark.
            this.target = target.immutable();
            this.state = state;
            this.stateSince = stateSince;
        }

        public UUID id() {
            return id;
        }

        /** UUID の文字列表現。 */
        public String eventId() {
            return id.toString();
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public BlockPos target() {
            return target;
        }

        public State state() {
            return state;
        }

        public long stateSince() {
            return stateSince;
        }

        public boolean paused() {
            // pausedSince doubles as the pause flag: -1 means running, and any non-negative tick
            // means paused since that tick.
            return pausedSince >= 0L;
        }

        public long pausedSince() {
            return pausedSince;
        }

        public double budget() {
            return budget;
        }

        public double initialTotal() {
            return initialTotal;
        }

        public int alive() {
            return alive;
        }

        /** 生存者がいなければ 0、負値は 0 に丸める。 */
        public double aliveCost() {
            // With alive at 0, a leftover cost such as 2.5 still reads as 0.
            return alive > 0 ? Math.max(0.0D, aliveCost) : 0.0D;
        }

        public int killed() {
            return killed;
        }

        public boolean refundable() {
            return refundable;
        }

        public TdDirection direction() {
            return direction;
        }

        public boolean directionChosen() {
            return directionChosen;
        }

        /** 仮想ロースターの複製。 */
        public List<VirtualSwarm> virtualSwarms() {
            // The list is unmodifiable but shallow: the swarm objects themselves are shared with
            // the event.
            return List.copyOf(virtual);
        }

        /** 仮想ロースターの総体数。 */
        public int virtualSize() {
            int total = 0;
            for (VirtualSwarm v : virtual) total += v.size();
            return total;
        }

        /**
         * noLoadedSince and burstUntil are not written, so after load they restart at -1 and
         * Long.MIN_VALUE.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("dimension", dimension.location().toString());
            tag.putLong("target", target.asLong());
            tag.putString("state", state.key);
            tag.putLong("stateSince", stateSince);
            // Always written, even as -1, so load falls back to -1 only when the key is missing
            // entirely.
            tag.putLong("pausedSince", pausedSince);
            tag.putDouble("budget", budget);
            tag.putDouble("initialTotal", initialTotal);
            tag.putInt("alive", alive);
            tag.putDouble("aliveCost", aliveCost);
            tag.putInt("killed", killed);
            tag.putBoolean("refundable", refundable);
            tag.putLong("nextSwarmTick", nextSwarmTick);
            tag.putInt("phase", phase);
            tag.putBoolean("opened", opened);
            tag.putString("direction", direction.key());
            tag.putBoolean("directionChosen", directionChosen);
            ListTag list = new ListTag();
            for (VirtualSwarm v : virtual) list.add(v.save());
            tag.put("virtual", list);
            return tag;
        }

        @Nullable
        static Event load(CompoundTag tag) {
            ResourceLocation dimId = ResourceLocation.tryParse(tag.getString("dimension"));
            // An event without an id or with an unparsable dimension cannot be rebuilt; returning
            // null leaves the caller with no event.
            if (!tag.hasUUID("id") || dimId == null) return null;
            Event e = new Event(tag.getUUID("id"),
                ResourceKey.create(Registries.DIMENSION, dimId),
                BlockPos.of(tag.getLong("target")),
                State.byKey(tag.getString("state")),
                tag.getLong("stateSince"));
            e.pausedSince = tag.contains("pausedSince") ? tag.getLong("pausedSince") : -1L;
            e.budget = tag.getDouble("budget");
            e.initialTotal = tag.getDouble("initialTotal");
            e.alive = tag.getInt("alive");
            // A save without aliveCost assumes a cost of 1 per living intruder; for example, alive
            // 4 gives aliveCost 4.
            e.aliveCost = tag.contains("aliveCost") ? tag.getDouble("aliveCost") : e.alive;
            e.killed = tag.getInt("killed");
            e.refundable = tag.getBoolean("refundable");
            e.nextSwarmTick = tag.getLong("nextSwarmTick");
            // A missing phase means no phase yet (-1), and a missing opened flag means the
            // entrance is open, matching the field defaults.
            e.phase = tag.contains("phase") ? tag.getInt("phase") : -1;
            e.opened = !tag.contains("opened") || tag.getBoolean("opened");
            e.direction = TdDirection.byKey(tag.getString("direction"));
            e.directionChosen = tag.getBoolean("directionChosen");
            ListTag list = tag.getList("virtual", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                VirtualSwarm v = VirtualSwarm.load(list.getCompound(i));
                // Swarms whose counts all dropped out on load are discarded rather than kept as
                // empty entries.
                if (v.size() > 0) e.virtual.add(v);
            }
            return e;
        }
    }

    /** 最終イベント終了 tick（再発生クールダウンの基準）。無イベント履歴は {@link Long#MIN_VALUE}。 */
    private long lastEventEndTick = Long.MIN_VALUE;
    private Outcome lastOutcome = Outcome.NONE;
    @Nullable
    private Event event;

    /**
     * TD の BOSS バー（使いまわし、可視性と購読者で制御）。
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
        Component.translatable("event.overgrown_vegetation.td.boss", 0),
        BossEvent.BossBarColor.GREEN,
        BossEvent.BossBarOverlay.NOTCHED_10
    );

    /** バーに表示した残り時間。-1 は非表示。 */
    private long shownRemaining = -1L;
    /** 敗北処理中のランドマーク座標。 */
    @Nullable
    private BlockPos defeatingPos;
    /**
     * Paired with defeatingPos; neither is saved, so a restart clears the defeat marker.
     */
    @Nullable
    private ResourceKey<Level> defeatingDimension;

    private TdData() {
        bossEvent.setVisible(false);
    }

    public static TdData get(MinecraftServer server) {
        // The data always lives in the overworld's storage, whichever dimension the event targets.
        return OvSavedData.computeIfAbsent(server.overworld().getDataStorage(), FACTORY, ID);
    }

    private static TdData load(CompoundTag tag) {
        TdData data = new TdData();
        // Pairs with save, which omits the key for Long.MIN_VALUE, so a world with no finished
        // event round-trips as never having had one.
        data.lastEventEndTick = tag.contains("lastEventEndTick") ? tag.getLong("lastEventEndTick") : Long.MIN_VALUE;
        data.lastOutcome = Outcome.byKey(tag.getString("lastOutcome"));
        if (tag.contains("event", Tag.TAG_COMPOUND)) {
            // Event.load may return null, which leaves the data with no event.
            data.event = Event.load(tag.getCompound("event"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        if (lastEventEndTick != Long.MIN_VALUE) {
            tag.putLong("lastEventEndTick", lastEventEndTick);
        }
        tag.putString("lastOutcome", lastOutcome.key);
        if (event != null) {
            tag.put("event", event.save());
        }
        return tag;
    }

    // ===== 状態 =====

    /** 進行中（警告／本戦）のイベント。終端済みは {@code null}。 */
    @Nullable
    public Event live() {
        // An ENDED event is still stored but is reported as null here; WARNING and ACTIVE both
        // count as live.
        return event != null && event.state != State.ENDED ? event : null;
    }

    /** 本戦中のイベント。 */
    @Nullable
    public Event active() {
        return event != null && event.state == State.ACTIVE ? event : null;
    }

    /** 最後のイベント。終端済みも含む。 */
    @Nullable
    public Event last() {
        return event;
    }

    public long lastEventEndTick() {
        return lastEventEndTick;
    }

    public Outcome lastOutcome() {
        return lastOutcome;
    }

    /** 再発生クールダウン明けの判定。 */
    public boolean cooldownOver(long gameTime, int cooldownTicks) {
        // The MIN_VALUE check comes first because gameTime - Long.MIN_VALUE would overflow.
        // Example: end tick 1000 and cooldown 600 give false at 1500 (500 elapsed) and true from
        // 1600.
        return lastEventEndTick == Long.MIN_VALUE || gameTime - lastEventEndTick >= cooldownTicks;
    }

    // ===== 書き換え =====

    /**
     * クールダウン中なら終了 tick を 1 tick 進め、クールダウン明けを遅らせる。
     */
    void holdCooldown(long gameTime, int cooldownTicks) {
        // Does nothing without a finished event or once the cooldown is over, so it can only hold
        // a cooldown that is still running.
        if (lastEventEndTick == Long.MIN_VALUE
            || gameTime - lastEventEndTick >= cooldownTicks) return;
        // Moving the end tick forward by one per call keeps the elapsed time constant when called
        // once per tick: end 1000 at tick 1500 becomes end 1001 at tick 1501, still 500 elapsed.
        lastEventEndTick = lastEventEndTick + 1L;
        setDirty();
    }

    Event begin(UUID eventId, ResourceKey<Level> dimension, BlockPos target, State state, long gameTime) {
        // Replaces any stored event, ended or not, and leaves lastEventEndTick untouched, so the
        // cooldown record survives.
        event = new Event(eventId, dimension, target, state, gameTime);
        // -1 marks the bar as not yet showing a time for the new event.
        shownRemaining = -1L;
        setDirty();
        return event;
    }

    /**
     * The event object stays stored, so last() still returns it with its final counters while
     * live() and active() return null.
     */
    void end(Event e, Outcome outcome, long gameTime) {
        e.state = State.ENDED;
        e.stateSince = gameTime;
        e.pausedSince = -1L;
        // Clearing the virtual roster makes virtualSize() 0 and keeps ended swarms out of the next
        // save.
        e.virtual.clear();
        lastEventEndTick = gameTime;
        lastOutcome = outcome;
        // Hiding the bar also drops all subscribed players and resets the shown time to -1.
        hideBossBar();
        setDirty();
    }

    ServerBossEvent bossEvent() {
        return bossEvent;
    }

    long shownRemaining() {
        return shownRemaining;
    }

    void setShownRemaining(long seconds) {
        shownRemaining = seconds;
    }

    void hideBossBar() {
        bossEvent.removeAllPlayers();
        bossEvent.setVisible(false);
        shownRemaining = -1L;
    }

    // ===== 敗北処理中のランドマーク =====

    /** 敗北処理中のランドマークをマークする（{@code null} で解除）。 */
    void setDefeating(@Nullable ResourceKey<Level> dimension, @Nullable BlockPos pos) {
        // Not marked dirty and not saved; passing null for both clears the marker.
        defeatingDimension = dimension;
        defeatingPos = pos != null ? pos.immutable() : null;
    }

    /** この座標のランドマークが敗北処理中か。 */
    boolean isDefeating(ResourceKey<Level> dimension, BlockPos pos) {
        // Both position and dimension must match; a cleared marker fails the null check first, and
        // a null defeatingDimension never equals a real key.
        return defeatingPos != null && defeatingPos.equals(pos) && dimension.equals(defeatingDimension);
    }

    // ===== 診断 =====

    /** 状態ラベル文字列（内部の {@link State#key} と 1:1）。 */
    static String describeState(@Nullable Event event) {
        // Returns none when no event is stored; an ENDED event yields ended.
        return event == null ? "none" : event.state.key.toLowerCase(Locale.ROOT);
    }
}
