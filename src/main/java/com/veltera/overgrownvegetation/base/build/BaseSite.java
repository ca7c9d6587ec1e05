package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.ally.SoldierKind;
import com.veltera.overgrownvegetation.base.plan.BaseEmitter;
import com.veltera.overgrownvegetation.base.plan.BasePlan;
import com.veltera.overgrownvegetation.base.plan.BasePlanner;
import com.veltera.overgrownvegetation.base.plan.BaseTerrain;
import com.veltera.overgrownvegetation.base.plan.BaseType;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Anchor point, build progress and seed for one procedural base. The geometry
 * itself is not stored; it is recomputed deterministically from {@link #seed}
 * and the saved terrain samples.
 */
public final class BaseSite {

    /** Plan version newly added sites are created with. */
    public static final int VERSION = 10;
    /**
     * The plan version a base of this type is currently built to. A site saved
     * with an older version is {@link #outdated()}.
     */
    static int planVersion(BaseType type) {
        // Raising a type's number here makes every saved site of that type outdated on its next
        // load, which drops its build progress and pending purifier work. VERSION is at least
        // every value here, so newly added sites never start out outdated.
        return switch (type) {
            case RESEARCH -> 10;
            case OBSERVATION, HOSPITAL -> 8;
            default -> 7;
        };
    }
    public final int id;
    public final ResourceKey<Level> dimension;
    public final BlockPos center;   // gate position in world coordinates
    /**
     * Normalised in the constructor, so -1 is stored as 3. toWorld and toLocal loop this many
     * times.
     */
    public final int rotation;      // floorMod 0..3, applied to every local coordinate
    public final long seed;
    /** The plan version this site was built to; compared against {@link #planVersion} to detect a stale install. */
    public final int version;
    public final BaseType type;
    private int level;

    // Terrain samples captured when the site was created, used to replay the
    // same plans after a save/reload.
    private final short[] samples;
    // Surface samples. Older saves do not have them, so loading falls back to
    // the ordinary samples.
    private final short[] surface;

    // Construction progress. buildTo 0 = not building.
    int buildFrom;
    /**
     * building() treats any positive buildTo as an active build.
     */
    int buildTo;
    int cursor;

    // --- Air & water service state ---
    boolean purifiers = true;
    boolean generated;
    final LongOpenHashSet purifyPending = new LongOpenHashSet();
    final LongOpenHashSet emptyPending = new LongOpenHashSet();
    /**
     * Despite the transient modifier, both restart flags are written to and read from NBT. The
     * modifier only affects Java serialization.
     */
    transient boolean restartPurify;
    transient boolean restartEmpty;

    // --- Persistent economy state ---------------------------------------
    int stock = -1;
    long foundedDay;
    long lastDay;
    int streak;
    boolean fallen;
    int lastRecovery;
    int lastDecline;
    float lastRatio;
    /**
     * A save without the key also loads as true.
     */
    boolean lastPresent = true;

    // Personnel are remembered by UUID together with their kind.
    final Map<UUID, SoldierKind> roster = new LinkedHashMap<>();
    boolean garrisoned;
    /**
     * A new site starts true, but a loaded site is true only when the saved key is true; a missing
     * key reads as false.
     */
    boolean rosterKnown = true;
    transient int replenishTimer;
    transient int nextBarracks;
    private transient int[] refugeBox;
    private transient int refugeBoxLevel;

    /**
     * Not written by save(), so it is null again after a reload.
     */
    transient BaseUpkeep.State upkeep;

    private transient BaseTerrain terrain;
    /**
     * Guarded by this instance's lock. get() does not reorder entries, so eviction drops the
     * oldest inserted level, not the least recently used one.
     */
    private final transient Map<Integer, BaseEmitter> emitters = new LinkedHashMap<>();

    BaseSite(int id, ResourceKey<Level> dimension, BlockPos center, int rotation,
             long seed, int level, short[] samples, short[] surface, int version, BaseType type) {
        this.id = id;
        this.dimension = dimension;
        // Copied so a mutable position held by the caller cannot move the site later.
        this.center = center.immutable();
        this.rotation = Math.floorMod(rotation, 4);
        this.seed = seed;
        this.level = level;
        this.samples = samples;
        this.surface = surface;
        this.version = version;
        this.type = type;
    }

    public int level() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    public boolean building() {
        return buildTo > 0;
    }

    public boolean purifiers() {
        return purifiers;
    }

    public boolean installingPurifiers() {
        return !purifyPending.isEmpty() || restartPurify;
    }

    public int purifyPendingChunks() {
        return purifyPending.size();
    }

    public int emptyPendingChunks() {
        return emptyPending.size();
    }

    public boolean generated() {
        return generated;
    }

    public int buildTarget() {
        return buildTo;
    }

    public int stock() {
        return stock;
    }

    public int streak() {
        return streak;
    }

    public boolean fallen() {
        return fallen;
    }

    public int lastRecovery() {
        return lastRecovery;
    }

    public int lastDecline() {
        return lastDecline;
    }

    public float lastRatio() {
        return lastRatio;
    }

    public boolean lastPresent() {
        return lastPresent;
    }

    public int rosterSize() {
        return roster.size();
    }

    public int rosterCount(SoldierKind kind) {
        int n = 0;
        for (SoldierKind value : roster.values()) {
            if (value == kind) {
                n++;
            }
        }
        return n;
    }

    public boolean inRoster(UUID id) {
        return roster.containsKey(id);
    }

    public boolean rosterKnown() {
        return rosterKnown;
    }

    public boolean garrisoned() {
        return garrisoned;
    }

    public long lastDay() {
        return lastDay;
    }

    public long foundedDay() {
        return foundedDay;
    }

    /** True when this site was built to an older plan version than its type's current one. */
    public boolean outdated() {
        return version < planVersion(type);
    }

    /** The ground samples used to shape this site, decoded on first access. */
    public BaseTerrain terrain() {
        // Decoded lazily. adoptPlans may fill this from another site's emitter, which skips the
        // decode.
        if (terrain == null) {
            terrain = BaseTerrain.fromSamples(samples, surface);
        }
        return terrain;
    }

    /**
     * The plan emitter for {@code level}, built from the terrain samples.
     * Returned from a small cache holding at most two levels.
     */
    public synchronized BaseEmitter emitter(int level) {
        BaseEmitter emitter = emitters.get(level);
        if (emitter == null) {
            BasePlan plan = BasePlanner.plan(seed, level, terrain(), type);
            emitter = new BaseEmitter(plan, terrain());
            emitters.put(level, emitter);
            // Keeps the two most recently inserted levels. For example, requesting levels 1, 2, 3
            // in turn evicts 1.
            while (emitters.size() > 2) {
                emitters.remove(emitters.keySet().iterator().next());
            }
        }
        return emitter;
    }

    /**
     * Reuses cached plans from another site instance with the same seed,
     * rotation and type.
     */
    public void adoptPlans(@Nullable BaseSite other) {
        if (other == null || other == this || other.seed != seed
                || other.rotation != rotation || other.type != type) {
            return;
        }
        Map<Integer, BaseEmitter> adoptedPlans;
        // The other site's cache is copied under its lock, and that lock is released before this
        // one is taken. The two locks are never held together, so two sites adopting from each
        // other cannot deadlock.
        synchronized (other) {
            adoptedPlans = new LinkedHashMap<>(other.emitters);
        }
        synchronized (this) {
            for (Map.Entry<Integer, BaseEmitter> adopted : adoptedPlans.entrySet()) {
                // Existing entries win. No eviction happens here, so the cache can hold more than
                // two levels until the next miss in emitter().
                emitters.putIfAbsent(adopted.getKey(), adopted.getValue());
            }
            if (terrain == null && !adoptedPlans.isEmpty()) {
                terrain = adoptedPlans.values().iterator().next().terrain();
            }
        }
    }

    /**
     * Whether growing from {@code fromLevel} to {@code toLevel} adds lobes;
     * always true when there is no previous level.
     */
    public boolean grows(int fromLevel, int toLevel) {
        // fromLevel <= 0 short-circuits, so no plan is ever built for level 0 or below. Each
        // emitter() call may evict the other level from the two-entry cache.
        return fromLevel <= 0 || emitter(toLevel).plan().lobes.size()
                > emitter(fromLevel).plan().lobes.size();
    }

    /** The deterministic plan for {@code level} on this site. */
    public BasePlan plan(int level) {
        return emitter(level).plan();
    }

    /** Maps plan coordinates (origin at the gate) into the world. */
    public BlockPos toWorld(int lx, int ly, int lz) {
        int x = lx, z = lz;
        // Each step maps (x, z) to (-z, x). For example, local (3, 5) at rotation 1 becomes offset
        // (-5, 3) from the gate.
        for (int i = 0; i < rotation; i++) {   // rotate 90° per step
            int nx = -z;
            int nz = x;
            x = nx;
            z = nz;
        }
        // ly is used as an absolute world y; the gate's y is not added.
        return new BlockPos(center.getX() + x, ly, center.getZ() + z);
    }

    /** Inverse of {@link #toWorld} in x/z. */
    public int[] toLocal(int wx, int wz) {
        int dx = wx - center.getX();
        int dz = wz - center.getZ();
        // Each step maps (dx, dz) to (dz, -dx), undoing one toWorld step. For example, offset (-5,
        // 3) at rotation 1 returns (3, 5).
        for (int i = 0; i < rotation; i++) {   // rotate -90° per step
            int nx = dz;
            int nz = -dx;
            dx = nx;
            dz = nz;
        }
        return new int[]{dx, dz};
    }

    /**
     * World-space [minX, minZ, maxX, maxZ] box of the current level's plan,
     * cached until the level changes.
     */
    public int[] refugeBox() {
        // Rotation can swap the corners, so min/max restore ordering. For example, local bounds
        // (-4, -2, 6, 3) at rotation 2 give offsets (4, 2) and (-6, -3).
        if (refugeBox == null || refugeBoxLevel != level) {
            int[] local = plan(level).bounds();
            BlockPos a = toWorld(local[0], 0, local[1]);
            BlockPos b = toWorld(local[2], 0, local[3]);
            refugeBox = new int[]{
                    Math.min(a.getX(), b.getX()),
                    Math.min(a.getZ(), b.getZ()),
                    Math.max(a.getX(), b.getX()),
                    Math.max(a.getZ(), b.getZ())
            };
            refugeBoxLevel = level;
        }
        return refugeBox;
    }

    /**
     * Whether the world column {@code (wx,wz)} lies inside the given level's
     * plan; the level is clamped to 1..5.
     */
    public boolean contains(int wx, int wz, int level) {
        int[] l = toLocal(wx, wz);
        // Out-of-range levels are clamped, so 0 checks level 1 and 9 checks level 5.
        return plan(Math.max(1, Math.min(5, level))).inside(l[0], l[1]);
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putString("dim", dimension.location().toString());
        t.putInt("x", center.getX());
        t.putInt("y", center.getY());
        t.putInt("z", center.getZ());
        t.putInt("rot", rotation);
        t.putLong("seed", seed);
        t.putInt("level", level);
        t.putInt("ver", version);
        t.putString("type", type.id);
        // NBT has no short-array tag, so samples are stored widened to ints. narrow() turns them
        // back into the same shorts.
        t.putIntArray("samples", widen(samples));
        t.putIntArray("surface", widen(surface));
        t.putInt("buildFrom", buildFrom);
        t.putInt("buildTo", buildTo);
        t.putInt("cursor", cursor);
        t.putBoolean("purifiers", purifiers);
        t.putBoolean("generated", generated);
        t.putLongArray("purifyPending", purifyPending.toLongArray());
        t.putLongArray("emptyPending", emptyPending.toLongArray());
        t.putBoolean("restartPurify", restartPurify);
        t.putBoolean("restartEmpty", restartEmpty);
        t.putInt("stock", stock);
        t.putLong("foundedDay", foundedDay);
        t.putLong("lastDay", lastDay);
        t.putInt("streak", streak);
        t.putBoolean("fallen", fallen);
        t.putInt("lastRecovery", lastRecovery);
        t.putInt("lastDecline", lastDecline);
        t.putFloat("lastRatio", lastRatio);
        t.putBoolean("lastPresent", lastPresent);
        ListTag members = new ListTag();
        for (Map.Entry<UUID, SoldierKind> member : roster.entrySet()) {
            CompoundTag compound = new CompoundTag();
            compound.putUUID("u", member.getKey());
            compound.putString("k", member.getValue().id);
            members.add(compound);
        }
        t.put("roster", members);
        t.putBoolean("rosterKnown", rosterKnown);
        t.putBoolean("garrisoned", garrisoned);
        return t;
    }

    /** Round-trips a site through save and load. */
    public static BaseSite reloaded(BaseSite site) {
        // The result is a new instance with an empty plan cache and cleared transient fields. The
        // outdated reset in load() also applies.
        return load(site.save());
    }

    /**
     * An unsaved, generated site without purifiers, used to run a plan's
     * emitter for the given parameters.
     */
    public static BaseSite forEmission(ResourceKey<Level> dimension, BlockPos center,
                                       int rotation, long seed, int level,
                                       short[] samples, short[] surface,
                                       int version, BaseType type) {
        // Id 0 is never handed out by BaseSites, whose ids start at 1.
        BaseSite site = new BaseSite(0, dimension, center, rotation, seed, level, samples,
                surface, version, type);
        site.purifiers = false;
        site.generated = true;
        return site;
    }

    static BaseSite load(CompoundTag t) {
        short[] samples = narrow(t.getIntArray("samples"));
        short[] surface = t.contains("surface") ? narrow(t.getIntArray("surface"))
                : samples.clone();
        BaseSite s = new BaseSite(
                t.getInt("id"),
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(t.getString("dim"))),
                new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z")),
                t.getInt("rot"),
                t.getLong("seed"),
                Math.max(1, t.getInt("level")),
                samples,
                surface,
                t.getInt("ver"),
                BaseType.byId(t.getString("type")));
        s.buildFrom = t.getInt("buildFrom");
        s.buildTo = t.getInt("buildTo");
        s.cursor = t.getInt("cursor");
        // A missing key means purifiers are on.
        s.purifiers = !t.contains("purifiers") || t.getBoolean("purifiers");
        s.generated = t.getBoolean("generated");
        for (long coord : t.getLongArray("purifyPending")) {
            s.purifyPending.add(coord);
        }
        for (long coord : t.getLongArray("emptyPending")) {
            s.emptyPending.add(coord);
        }
        // Older saves stored a cursor instead; an active one means restart.
        s.restartPurify = t.getBoolean("restartPurify")
                || t.contains("installCursor") && t.getInt("installCursor") >= 0;
        s.restartEmpty = t.getBoolean("restartEmpty")
                || t.contains("fallCursor") && t.getInt("fallCursor") >= 0;
        s.stock = t.contains("stock") ? t.getInt("stock") : -1;
        s.foundedDay = t.getLong("foundedDay");
        s.lastDay = t.getLong("lastDay");
        s.streak = t.getInt("streak");
        s.fallen = t.getBoolean("fallen");
        s.lastRecovery = t.getInt("lastRecovery");
        s.lastDecline = t.getInt("lastDecline");
        s.lastRatio = t.getFloat("lastRatio");
        s.lastPresent = !t.contains("lastPresent") || t.getBoolean("lastPresent");
        // 10 is the compound tag type. Entries with no UUID or an unknown kind are skipped, so
        // they are gone after the next save.
        for (Tag rawMember : t.getList("roster", 10)) {
            CompoundTag member = (CompoundTag) rawMember;
            SoldierKind kind = SoldierKind.byId(member.getString("k"));
            if (member.hasUUID("u") && kind != null) {
                s.roster.put(member.getUUID("u"), kind);
            }
        }
        // Saves without the key count as garrisoned.
        s.garrisoned = !t.contains("garrisoned") || t.getBoolean("garrisoned");
        s.rosterKnown = t.getBoolean("rosterKnown");

        // An outdated site drops its build progress and pending purifier work.
        if (s.outdated()) {
            s.buildFrom = 0;
            s.buildTo = 0;
            s.cursor = 0;
            s.purifyPending.clear();
            s.restartPurify = false;
        }
        return s;
    }

    private static int[] widen(short[] values) {
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i];
        }
        return out;
    }

    private static short[] narrow(int[] values) {
        short[] out = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 16 bits. Values written by widen() are already in short
            // range.
            out[i] = (short) values[i];
        }
        return out;
    }
}
