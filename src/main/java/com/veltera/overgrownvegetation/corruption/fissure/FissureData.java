/*
 * Keeps the saved, server-wide record of fissures, each with its route, growth counters, borers
 * and its own list of cell keys. It also holds a world cell ledger that maps cell keys to Cell
 * rows, a map of known-cell kinds with optional mouth positions, a set of pump positions and a
 * plan day. The mutators keep the ledger and each fissure's cells list in step, and every one ends
 * with m_77762_, the same call that changed() exposes for outside edits. save flattens all of this
 * into one compound tag. load rebuilds it and raises nextId past every stored id.
 */
package com.veltera.overgrownvegetation.corruption.fissure;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * 瘴域内に開く**裂け目**の台帳。
 *
 * <p>裂け目ごとに**道（格子キー列）と成長の進みを保存する**ので、
 * 読み込み直した後も同じ先へ進み直す。穿ったセルの台帳と既知セル、
 * 汲む器官の位置もここに置く。</p>
 */
public final class FissureData extends OvSavedData {

    /**
     * Name under which get() finds or creates this data in the overworld's data storage.
     */
    private static final String ID = "overgrown_vegetation_fissures";

    /**
     * The constructor builds empty data, and the loader ignores the registry provider and defers
     * to the static load.
     */
    public static final Factory<FissureData> FACTORY =
            new Factory<>(FissureData::new, (tag, provider) -> load(tag), null);

    /** 既知セルの種別。 */
    public static final byte K_NONE = 1;
    /**
     * Kinds start at 1 so that a stored K_NONE stays distinct from the 0 that known() returns for
     * a key that was never recorded.
     */
    public static final byte K_CAVE = 2;
    public static final byte K_MOUTH = 3;

    /** 裂け目の状態。 */
    public enum State {
        /** 洞窟待ち。 */
        PENDING,
        /** 開いている——根を伸ばしている。 */
        OPEN,
        /** 枯れた。 */
        DEAD,
    }

    /** 一本の裂け目。 */
    public static final class Fissure {
        /**
         * Taken from nextId in add, so it is unique among fissures held in this data.
         */
        public final int id;
        /** 計画地の座標（再計画で動く）。 */
        public int x;
        public int z;
        /** 計画の種。 */
        public final int seed;
        /**
         * Starts as PENDING in the constructor, and load falls back to PENDING when the saved name
         * is not a State constant.
         */
        public State state;
        /** 再計画の回数。 */
        public int relocations;
        /** 投入した量の積算。 */
        public double paid;
        /** 計画した時刻。 */
        public long plannedAt;
        /** 開いた時刻。{@code -1} なら未だ開いていない。 */
        public long openedAt = -1L;
        /** 計画地の地表。 */
        @Nullable
        public BlockPos floor;
        /** 根の収束する一点（巣の中心）。 */
        @Nullable
        public BlockPos core;
        /** 地底の道（格子キー列）。未計画なら {@code null}。 */
        @Nullable
        public long[] route;
        /** 道が口まで届くか。 */
        public boolean routeHitsMouth;
        /** 整数の成長ポイント。道をこの歩数ぶん歩く。 */
        public int grown;
        public boolean nestSpread;
        public int nestLayer;
        /** 口へ届いた時刻。{@link Long#MIN_VALUE} なら未だ届いていない。 */
        public long mouthAt = Long.MIN_VALUE;
        /** 枝ごとの進み。 */
        public int[] armDone = new int[0];
        public int pointsDone;
        /** 世界に刻んだセル。 */
        public final LongArrayList placed = new LongArrayList();
        /** 枯らした数。 */
        public int withered;
        /** 枯れた時刻。{@code -1} なら未だ枯れていない。 */
        public long diedAt = -1L;
        /** 外の道の出口。 */
        @Nullable
        public BlockPos outletMouth;
        /** 出口の向き（未定なら NaN）。 */
        public double outletYaw = Double.NaN;
        /** マウンドを作ったか。 */
        public boolean moundDone;
        /** 外へ伸びる送り込む器官。 */
        public final List<Borer> borers = new ArrayList<>();
        /** 台帳に載ったこの裂け目のセルのキー。 */
        public final LongArrayList cells = new LongArrayList();

        /**
         * Only the planned time is set here; openedAt, mouthAt and diedAt start at their "not yet"
         * sentinels.
         */
        Fissure(int id, int x, int z, int seed, long plannedAt) {
            this.id = id;
            this.x = x;
            this.z = z;
            this.seed = seed;
            this.state = State.PENDING;
            this.plannedAt = plannedAt;
        }

        /** 道が口へ届いているか。 */
        public boolean reachedMouth() {
            // mouthAt is compared against the sentinel rather than a time, so a mouth reached at
            // time 0 still counts as reached.
            return mouthAt != Long.MIN_VALUE;
        }

        public boolean alive() {
            return state != State.DEAD;
        }

        /** 外の道の口。 */
        @Nullable
        public BlockPos mouth() {
            return outletMouth;
        }

        public String describe() {
            // Without a recorded floor, the location prints as "x, ?, z" because only the column
            // is known.
            String where = floor != null ? floor.m_123344_() : x + ", ?, " + z;
            String s = switch (state) {
                case PENDING -> "洞窟待ち";
                case OPEN -> reachedMouth() ? "口からあふれている" : "根を伸ばしている";
                case DEAD -> "枯れた";
            };
            // Growth prints as grown over route length. For example, grown 3 on a 10-key route
            // that hits the mouth gives "巣の根 3/10(口まで)", and a null route gives "0/0" with no
            // suffix.
            int len = route == null ? 0 : route.length;
            // Route entries are packed block positions, so the last one decodes straight into the
            // route's end point.
            String tip = route != null && route.length > 0
                    ? " 道の終わり " + BlockPos.m_122022_(route[route.length - 1]).m_123344_() : "";
            int digging = 0;
            // Counts only borers that are alive and not done, shown beside the total borer count.
            for (Borer b : borers) if (b.digging()) digging++;
            return String.format(Locale.ROOT,
                    "#%d (%s) %s 巣の根 %d/%d%s%s・台帳 %d マス・送り込む器官 %d(掘っている %d)%s",
                    id, where, s, grown, len, routeHitsMouth ? "(口まで)" : route != null ? "(口なし)" : "",
                    tip, cells.size(), borers.size(), digging,
                    outletMouth != null ? "・出口 " + outletMouth.m_123344_() : "");
        }

        /**
         * Optional positions are written only when non-null, and load restores null by testing
         * whether the key is present. Sentinel times such as -1 and Long.MIN_VALUE are written as
         * they are.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Id", id);
            t.m_128405_("X", x);
            t.m_128405_("Z", z);
            t.m_128405_("Seed", seed);
            t.m_128359_("State", state.name());
            t.m_128405_("Reloc", relocations);
            t.m_128347_("Paid", paid);
            t.m_128356_("Planned", plannedAt);
            t.m_128356_("Opened", openedAt);
            if (floor != null) t.m_128356_("Floor", floor.m_121878_());
            if (core != null) t.m_128356_("Core", core.m_121878_());
            if (route != null) t.m_128388_("Route", route);
            t.m_128379_("RouteMouth", routeHitsMouth);
            t.m_128405_("Grown", grown);
            t.m_128379_("NestSpread", nestSpread);
            t.m_128405_("NestLayer", nestLayer);
            t.m_128356_("MouthAt", mouthAt);
            t.m_128385_("Arms", armDone);
            t.m_128405_("Points", pointsDone);
            t.m_128388_("Placed", placed.toLongArray());
            t.m_128405_("Withered", withered);
            t.m_128356_("Died", diedAt);
            if (outletMouth != null) t.m_128356_("Outlet", outletMouth.m_121878_());
            t.m_128347_("OutletYaw", outletYaw);
            t.m_128379_("Mound", moundDone);
            // Each borer becomes its own compound, nested in a list under "Borers".
            net.minecraft.nbt.ListTag bl = new net.minecraft.nbt.ListTag();
            for (Borer b : borers) bl.add(b.save());
            t.m_128365_("Borers", bl);
            t.m_128388_("Cells", cells.toLongArray());
            return t;
        }

        static Fissure load(CompoundTag t) {
            // The constructor resets state to PENDING, so the saved state is applied right after
            // it.
            Fissure f = new Fissure(t.m_128451_("Id"), t.m_128451_("X"), t.m_128451_("Z"),
                    t.m_128451_("Seed"), t.m_128454_("Planned"));
            try {
                // valueOf throws for a name that is not a State constant, which the catch below
                // turns into PENDING.
                f.state = State.valueOf(t.m_128461_("State"));
            } catch (IllegalArgumentException ignored) {
                f.state = State.PENDING; // 知らない値は安全側へ（待ちからやり直し）
            }
            f.relocations = t.m_128451_("Reloc");
            f.paid = t.m_128459_("Paid");
            f.openedAt = t.m_128454_("Opened");
            // Presence checks keep absent optional positions and the route at null, which other
            // code reads as "not planned".
            if (t.m_128441_("Floor")) f.floor = BlockPos.m_122022_(t.m_128454_("Floor"));
            if (t.m_128441_("Core")) f.core = BlockPos.m_122022_(t.m_128454_("Core"));
            if (t.m_128441_("Route")) f.route = t.m_128467_("Route");
            f.routeHitsMouth = t.m_128471_("RouteMouth");
            f.grown = t.m_128451_("Grown");
            f.nestSpread = t.m_128471_("NestSpread");
            f.nestLayer = t.m_128451_("NestLayer");
            // A missing MouthAt falls back to the sentinel rather than 0, because 0 would make
            // reachedMouth() report true.
            f.mouthAt = t.m_128441_("MouthAt") ? t.m_128454_("MouthAt") : Long.MIN_VALUE;
            f.armDone = t.m_128465_("Arms");
            f.pointsDone = t.m_128451_("Points");
            for (long k : t.m_128467_("Placed")) f.placed.add(k);
            f.withered = t.m_128451_("Withered");
            f.diedAt = t.m_128454_("Died");
            if (t.m_128441_("Outlet")) f.outletMouth = BlockPos.m_122022_(t.m_128454_("Outlet"));
            // A missing OutletYaw restores NaN, the "direction not chosen" marker.
            f.outletYaw = t.m_128441_("OutletYaw") ? t.m_128459_("OutletYaw") : Double.NaN;
            f.moundDone = t.m_128471_("Mound");
            // Type 10 is the NBT compound type, so only compound entries are read back as borers.
            net.minecraft.nbt.ListTag bl = t.m_128437_("Borers", 10);
            for (int i = 0; i < bl.size(); i++) f.borers.add(Borer.load(bl.m_128728_(i)));
            for (long k : t.m_128467_("Cells")) f.cells.add(k);
            return f;
        }
    }

    /** 外へ伸びる送り込む器官。 */
    public static final class Borer {
        /** 出発点のキー。 */
        public final long chunk;
        /** 据えた時刻。 */
        public long createdAt;
        /** 現在地（初めは出発点）。 */
        public long tip;
        @Nullable
        public BlockPos core;
        /** 止まっていなければ true。 */
        public boolean alive = true;
        /** 伸び終えた。 */
        public boolean done;
        /** 置いたセル。 */
        public final LongArrayList placed = new LongArrayList();
        /** 枯らした数。 */
        public int withered;

        /**
         * The tip starts at the starting key and moves away from it as the borer extends.
         */
        public Borer(long chunk, long createdAt) {
            this.chunk = chunk;
            this.createdAt = createdAt;
            this.tip = chunk;
        }

        /** いま伸びている（止まっておらず、伸び終えてもいない）。 */
        public boolean digging() {
            // A borer that has been stopped or has finished does not count as digging.
            return alive && !done;
        }

        /**
         * core is optional and is written only when set; the placed cells go out as a long array.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Chunk", chunk);
            t.m_128356_("At", createdAt);
            t.m_128356_("Tip", tip);
            if (core != null) t.m_128356_("Core", core.m_121878_());
            t.m_128379_("Alive", alive);
            t.m_128379_("Done", done);
            t.m_128388_("Placed", placed.toLongArray());
            t.m_128405_("Withered", withered);
            return t;
        }

        static Borer load(CompoundTag t) {
            Borer b = new Borer(t.m_128454_("Chunk"), t.m_128454_("At"));
            // Without a saved Tip, the tip stays at the starting key that the constructor set.
            if (t.m_128441_("Tip")) b.tip = t.m_128454_("Tip");
            if (t.m_128441_("Core")) b.core = BlockPos.m_122022_(t.m_128454_("Core"));
            b.alive = t.m_128471_("Alive");
            b.done = t.m_128471_("Done");
            for (long k : t.m_128467_("Placed")) b.placed.add(k);
            b.withered = t.m_128451_("Withered");
            return b;
        }
    }

    /** 穿たれたセルの台帳の一行。 */
    public static final class Cell {
        /** 属する裂け目の id。 */
        public final int fissure;
        /** 根が届いた時刻。 */
        public long reachedAt;
        public final boolean rock;
        /** 器官の番号（無ければ -1）。 */
        public int borer;
        public int applied;
        /** 削りの再開位置（保存しない）。 */
        public transient int resumeY = Integer.MAX_VALUE;

        /**
         * A borer value of -1 means the cell belongs to no borer; load uses the same value when
         * "B" is absent.
         */
        public Cell(int fissure, long reachedAt, boolean rock, int borer) {
            this.fissure = fissure;
            this.reachedAt = reachedAt;
            this.rock = rock;
            this.borer = borer;
        }
    }

    /** 世界セル台帳（セルキー→{@link Cell}）。 */
    private final Long2ObjectOpenHashMap<Cell> ledger = new Long2ObjectOpenHashMap<>();

    /** 既知セル。値は K_* 定数。 */
    private final Long2ByteOpenHashMap known = new Long2ByteOpenHashMap();
    /** 既知セルごとの口（BlockPos の long 表現）。 */
    private final Long2LongOpenHashMap mouths = new Long2LongOpenHashMap();

    /**
     * Not saved, so it restarts at 0 after a load. Callers can compare it only within one run to
     * detect changes to known cells.
     */
    private int knownVersion;

    /**
     * Returns the live map. Changes made through it are not mirrored into any Fissure.cells list;
     * addCell and removeCell do that mirroring.
     */
    public Long2ObjectOpenHashMap<Cell> ledger() {
        return ledger;
    }

    /** 既知セルの種別（無ければ 0）。 */
    public byte known(long cellKey) {
        // Returns 0 when the key was never recorded, which matches no K_* kind.
        return known.get(cellKey);
    }

    /** 既知セル数。 */
    public int knownCount() {
        return known.size();
    }

    /** 既知セルが変わるたびに増える版数。 */
    public int knownVersion() {
        return knownVersion;
    }

    /** 既知セルを刻む。{@code open} が非 null なら口を残し、null なら口を消す。 */
    public void setKnown(long cellKey, byte kind, @Nullable BlockPos open) {
        // The version rises on every call, even when the kind and mouth are unchanged.
        knownVersion++;
        known.put(cellKey, kind);
        if (open != null) mouths.put(cellKey, open.m_121878_());
        else mouths.remove(cellKey);
        m_77762_();
    }

    /** 既知セルから外への口。 */
    @Nullable
    public BlockPos mouthOf(long cellKey) {
        // The containsKey check is needed because get returns 0 for a missing key, and 0 would
        // otherwise decode as a real position.
        return mouths.containsKey(cellKey) ? BlockPos.m_122022_(mouths.get(cellKey)) : null;
    }

    /** 台帳への追記。裂け目のセル一覧にも繋ぐ。 */
    public void addCell(long cellKey, Cell cell) {
        // The row is stored even when its fissure id matches no fissure; in that case no cells
        // list receives the key.
        ledger.put(cellKey, cell);
        Fissure f = byId(cell.fissure);
        if (f != null) f.cells.add(cellKey);
        m_77762_();
    }

    /** 台帳からの除去。 */
    public void removeCell(long cellKey) {
        // Only an existing row triggers the change mark, and rem drops the first matching key from
        // the owning fissure's list.
        Cell c = ledger.remove(cellKey);
        if (c != null) {
            Fissure f = byId(c.fissure);
            if (f != null) f.cells.rem(cellKey);
            m_77762_();
        }
    }

    /** 裂け目の時刻をすべて {@code dt} だけ前へずらす。 */
    public void shiftBack(Fissure fissure, long dt) {
        // Subtracting dt makes the fissure look dt older. For example, a cell reached at 500 with
        // dt 100 now reads 400. plannedAt and diedAt are not moved.
        fissure.openedAt -= dt;
        // The unset mouthAt is skipped because Long.MIN_VALUE minus a positive dt would wrap to a
        // large positive time and read as reached.
        if (fissure.reachedMouth()) fissure.mouthAt -= dt;
        for (long k : fissure.cells) {
            Cell c = ledger.get(k);
            if (c != null) c.reachedAt -= dt;
        }
        for (Borer r : fissure.borers) r.createdAt -= dt;
        m_77762_();
    }

    /** 既知の撤回。 */
    public void forgetKnown(long cellKey) {
        // The version rises even when the key was not known.
        knownVersion++;
        known.remove(cellKey);
        mouths.remove(cellKey);
        m_77762_();
    }

    /** 世界の計画日。負値は未抽選のしるし。 */
    private double planDay = -1.0;

    /** 汲む器官の位置（BlockPos の long 表現）。 */
    private final LongOpenHashSet pumps = new LongOpenHashSet();

    /**
     * Insertion order is kept, and byId scans this list linearly.
     */
    private final List<Fissure> fissures = new ArrayList<>();
    /**
     * Only ever incremented, so an id freed by remove is never handed out again.
     */
    private int nextId = 1;

    private FissureData() {
    }

    /** サーバー（＝オーバーワールド）のセーブデータ。 */
    public static FissureData get(MinecraftServer server) {
        // Every caller resolves to the overworld's storage, finding the data by ID or creating it
        // with FACTORY's loader and constructor.
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public static FissureData get(ServerLevel level) {
        // Every level maps to its server, so all dimensions share one instance.
        return get(level.m_7654_());
    }

    public List<Fissure> fissures() {
        // The list itself is read-only, but the Fissure objects in it are mutable; edits to them
        // should be followed by changed().
        return Collections.unmodifiableList(fissures);
    }

    @Nullable
    public Fissure byId(int id) {
        // A linear search that returns the first fissure with this id, or null.
        for (Fissure f : fissures) if (f.id == id) return f;
        return null;
    }

    /** まだ生きている裂け目の数。 */
    public int aliveCount() {
        int n = 0;
        for (Fissure f : fissures) if (f.alive()) n++;
        return n;
    }

    /**
     * The day becomes plannedAt, and the new fissure starts as PENDING with the given amount
     * already paid.
     */
    public Fissure add(int x, int z, int seed, long day, double paid) {
        Fissure f = new Fissure(nextId++, x, z, seed, day);
        f.paid = paid;
        fissures.add(f);
        m_77762_();
        return f;
    }

    public boolean remove(int id) {
        Fissure f = byId(id);
        // The fissure's ledger rows are dropped before the fissure itself, while known cells and
        // mouths are left untouched.
        if (f != null) for (long k : f.cells.toLongArray()) ledger.remove(k);
        boolean removed = fissures.removeIf(f2 -> f2.id == id);
        if (removed) m_77762_();
        return removed;
    }

    double planDay() {
        return planDay;
    }

    /**
     * A negative day marks "not drawn yet", and the value round-trips through save and load.
     */
    void setPlanDay(double day) {
        this.planDay = day;
        m_77762_();
    }

    public LongOpenHashSet pumps() {
        return pumps;
    }

    void addPump(BlockPos pos) {
        // add returns false for a position already present, so a duplicate causes no change mark.
        if (pumps.add(pos.m_121878_())) m_77762_();
    }

    void removePump(BlockPos pos) {
        if (pumps.remove(pos.m_121878_())) m_77762_();
    }

    /** {@link Fissure} を外から書き換えたあとに呼ぶ。 */
    void changed() {
        m_77762_();
    }

    private static FissureData load(CompoundTag t) {
        FissureData d = new FissureData();
        // A missing NextId reads as 0 and is raised to 1.
        d.nextId = Math.max(1, t.m_128451_("NextId"));
        // A missing PlanDay restores -1, the "not drawn" mark.
        d.planDay = t.m_128441_("PlanDay") ? t.m_128459_("PlanDay") : -1.0;
        net.minecraft.nbt.ListTag list = t.m_128437_("Fissures", 10);
        for (int i = 0; i < list.size(); i++) {
            Fissure f = Fissure.load(list.m_128728_(i));
            d.fissures.add(f);
            // Raising nextId past each loaded id keeps new ids from colliding even when the stored
            // NextId is lower.
            d.nextId = Math.max(d.nextId, f.id + 1);
        }
        for (long c : t.m_128467_("Pumps")) d.pumps.add(c);
        net.minecraft.nbt.ListTag ledger = t.m_128437_("Ledger", 10);
        for (int i = 0; i < ledger.size(); i++) {
            CompoundTag c = ledger.m_128728_(i);
            // A missing "B" restores -1, meaning no borer.
            Cell cell = new Cell(c.m_128451_("F"), c.m_128454_("T"),
                    c.m_128471_("R"), c.m_128441_("B") ? c.m_128451_("B") : -1);
            cell.applied = c.m_128451_("A");
            // Ledger rows are loaded separately; each fissure's cells list comes from that
            // fissure's own "Cells" array and is not rebuilt from these rows.
            d.ledger.put(c.m_128454_("K"), cell);
        }
        long[] kk = t.m_128467_("KnownKeys");
        byte[] kv = t.m_128463_("KnownVals");
        // Keys and kinds are stored as parallel arrays, and the shorter length bounds the loop, so
        // unmatched trailing entries are dropped.
        for (int i = 0; i < Math.min(kk.length, kv.length); i++) d.known.put(kk[i], kv[i]);
        long[] mk = t.m_128467_("MouthKeys"), mv = t.m_128467_("MouthVals");
        // Mouth keys and packed positions pair up the same way.
        for (int i = 0; i < Math.min(mk.length, mv.length); i++) d.mouths.put(mk[i], mv[i]);
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider registries) {
        // PlanDay is always written, so the -1 "not drawn" value survives a save and load.
        t.m_128405_("NextId", nextId);
        t.m_128347_("PlanDay", planDay);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Fissure f : fissures) list.add(f.save());
        t.m_128365_("Fissures", list);
        t.m_128388_("Pumps", pumps.toLongArray());
        net.minecraft.nbt.ListTag ledger = new net.minecraft.nbt.ListTag();
        // Each ledger row is written as a compound with one-letter keys, which load reads back by
        // the same letters; resumeY is left out.
        for (Long2ObjectMap.Entry<Cell> e : this.ledger.long2ObjectEntrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("K", e.getLongKey());
            c.m_128405_("F", e.getValue().fissure);
            c.m_128356_("T", e.getValue().reachedAt);
            c.m_128379_("R", e.getValue().rock);
            c.m_128405_("B", e.getValue().borer);
            c.m_128405_("A", e.getValue().applied);
            ledger.add(c);
        }
        t.m_128365_("Ledger", ledger);
        // Values are read in the key array's order, so KnownVals[i] belongs to KnownKeys[i].
        long[] kk = known.keySet().toLongArray();
        byte[] kv = new byte[kk.length];
        for (int i = 0; i < kk.length; i++) kv[i] = known.get(kk[i]);
        t.m_128388_("KnownKeys", kk);
        t.m_128382_("KnownVals", kv);
        // Mouths are split into parallel key and packed-position arrays in the same way.
        long[] mk = mouths.keySet().toLongArray(), mv = new long[mk.length];
        for (int i = 0; i < mk.length; i++) mv[i] = mouths.get(mk[i]);
        t.m_128388_("MouthKeys", mk);
        t.m_128388_("MouthVals", mv);
        return t;
    }
}
