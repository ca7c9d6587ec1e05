package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalDouble;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The per-world book of settings, saved in {@code data/overgrown_vegetation_world_difficulty.dat} of the
 * overworld's data storage. A setting that is not set reads as its {@link DifficultySetting#defaultValue}.
 */
public final class WorldDifficultyData extends OvSavedData {

    public static final String ID = "overgrown_vegetation_world_difficulty";
    private static final Factory<WorldDifficultyData> FACTORY =
            new Factory<>(WorldDifficultyData::new, WorldDifficultyData::load, null);

    private final DifficultyValues values = new DifficultyValues();

    private WorldDifficultyData() {
    }

    private record Cached(MinecraftServer server, WorldDifficultyData data) {
    } // The book last read, with the server it belongs to.

    /**
     * Volatile, so other threads see the latest book without locking. Holding the server means a
     * book is never returned for a different server.
     */
    @Nullable private static volatile Cached cached;

    public static WorldDifficultyData get(MinecraftServer server) {
        Cached c = cached;
        // Compared by identity, so a new server instance always reads again.
        if (c != null && c.server == server) return c.data;
        // Always read from the same level's storage, whichever dimension the caller is in.
        WorldDifficultyData d = readFrom(server.m_129783_().m_8895_());
        // Two callers racing here both read from storage, and the later assignment wins.
        cached = new Cached(server, d);
        return d;
    }

    /** This world's value of {@code s}. */
    public static double of(MinecraftServer server, DifficultySetting s) {
        return get(server).value(s);
    }

    /** Whether the on/off setting {@code s} is on in this world (value ≥ 0.5). */
    public static boolean on(MinecraftServer server, DifficultySetting s) {
        return get(server).value(s) >= 0.5;
    }

    /** The value of {@code s} on the current server, or its default when there is none. */
    public static double ofCurrent(DifficultySetting s) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null ? of(server, s) : s.defaultValue();
    }

    /** Whether {@code s} is on for the current server (takes {@link #ofCurrent}). */
    public static boolean onCurrent(DifficultySetting s) {
        return ofCurrent(s) >= 0.5;
    }

    /** Like {@link #on}, but safe to call from any thread (see {@link #ofFromAnyThread}). */
    public static boolean onFromAnyThread(MinecraftServer server, DifficultySetting s) {
        return ofFromAnyThread(server, s) >= 0.5;
    }

    /** Like {@link #of}, but safe to call from any thread: the cached book of the same server is read;
     * without one, the book is loaded only on the server thread, otherwise the default is returned. */
    public static double ofFromAnyThread(MinecraftServer server, DifficultySetting s) {
        Cached c = cached;
        if (c != null && c.server == server) return c.data.value(s);
        return server.m_18695_() ? of(server, s) : s.defaultValue();
    }

    /** Reads the book directly from the given storage, bypassing the cache. */
    public static WorldDifficultyData readFrom(DimensionDataStorage store) {
        return store.m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    /** Corruption speed multiplier of this world. */
    public static double corruptionSpeed(MinecraftServer server) {
        return get(server).value(DifficultySetting.CORRUPTION_SPEED);
    }

    /** Phase point multiplier. */
    public static double phasePointMultiplier(MinecraftServer server) {
        return get(server).value(DifficultySetting.PHASE_POINTS);
    }

    /** Forest income multiplier. */
    public static double forestIncome(MinecraftServer server) {
        return get(server).value(DifficultySetting.FOREST_INCOME);
    }

    /** Forest cap multiplier. */
    public static double forestCap(MinecraftServer server) {
        return get(server).value(DifficultySetting.FOREST_CAP);
    }

    /** Exposure rate multiplier. */
    public static double exposureRate(MinecraftServer server) {
        return get(server).value(DifficultySetting.EXPOSURE_RATE);
    }

    /**
     * Pushback efficiency of the current server, read from any thread; 1 when there is no server.
     */
    public static double pushbackEfficiency() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? 1 : ofFromAnyThread(server, DifficultySetting.PUSHBACK_EFFICIENCY);
    }

    /** Infection rate multiplier. */
    public static double infectionRate(MinecraftServer server) {
        return get(server).value(DifficultySetting.INFECTION_RATE);
    }

    /**
     * The rounded maximum number of mobs alive at once in a large raid.
     */
    public static int largeRaidMaxAlive(MinecraftServer server) {
        return (int) Math.round(get(server).value(DifficultySetting.LARGE_RAID_MAX_ALIVE));
    }

    /** The multiplier of {@code setting} for the mob {@code mobId}. */
    public static double mobStat(MinecraftServer server, String mobId, DifficultySetting setting) {
        return get(server).values.mobValue(mobId, setting);
    }

    /**
     * World age in ticks at which phase 1 starts: the {@link DifficultySetting#QUAKE_DAY} override in days
     * (24000 ticks each) if set, otherwise the design table's start.
     */
    public static long phase1StartTicks(MinecraftServer server) {
        // The presence check comes first because a missing override reads as empty. Example:
        // QUAKE_DAY 2.5 gives 60000 ticks.
        return get(server).override(DifficultySetting.QUAKE_DAY).isPresent()
                ? Math.round(get(server).override(DifficultySetting.QUAKE_DAY).getAsDouble() * 24000)
                : DesignData.phases().startWorldAgeTicks();
    }

    /** How many advancements phase 1 requires. */
    public static int phase1Advancements(MinecraftServer server) {
        // Rounded half up, so 2.5 requires 3.
        return (int) Math.round(get(server).value(DifficultySetting.QUAKE_ADVANCEMENTS));
    }

    /** Multiplier on the damage the mod's enemies deal ({@link DifficultySetting#MOB_ATTACK}). */
    public static double enemyStrength(MinecraftServer server) {
        return get(server).value(DifficultySetting.MOB_ATTACK);
    }

    /** {@code base} scaled by {@link #enemyStrength} of the mob's server; unchanged without one. */
    public static float scaleEnemyStrike(net.minecraft.world.entity.Mob mob, float base) {
        MinecraftServer server = mob.m_20194_();
        return server == null ? base : (float) (base * enemyStrength(server));
    }

    /**
     * Most TD enemies alive at once: the {@link DifficultySetting#TD_MAX_MOBS} override, clamped to
     * its range, or the table's concurrent cap when it is not set.
     */
    public static int tdConcurrentCap(MinecraftServer server, com.veltera.overgrownvegetation.td.TdTable table) {
        OptionalDouble v = get(server).override(DifficultySetting.TD_MAX_MOBS);
        return v.isPresent() ? (int) Math.round(DifficultySetting.TD_MAX_MOBS.clamp(v.getAsDouble())) : table.concurrentCap();
    }

    /** Whether spreading in unloaded chunks is on. */
    public static boolean unloadedSpread(MinecraftServer server) {
        return get(server).value(DifficultySetting.UNLOADED_SPREAD) >= 0.5;
    }

    /** This world's value of {@code s}: its default if it is not set. */
    public double value(DifficultySetting s) {
        // A reset stores NaN, which reads as the default here.
        return values.valueOr(s, s.defaultValue());
    }

    /** This world's own value of {@code s}, empty if it is not set. */
    public OptionalDouble override(DifficultySetting s) {
        return values.override(s);
    }

    /** Whether this world sets its own value of {@code s}. */
    public boolean isOverridden(DifficultySetting s) {
        return values.override(s).isPresent();
    }

    /** A detached copy of the settings this world sets. */
    public Map<DifficultySetting, Double> overrides() {
        Map<DifficultySetting, Double> copy = new EnumMap<>(DifficultySetting.class);
        // The copy keeps callers from changing the stored values.
        copy.putAll(values.overrides());
        return copy;
    }

    /** A copy of all values, including per-mob ones. */
    public DifficultyValues snapshot() {
        return values.copy();
    }

    /** The tier the current values match; {@link ModDifficulty#CUSTOM} if none. */
    public ModDifficulty tier() {
        return values.tier();
    }

    /** Sets {@code setting}; mob stats are set globally. */
    public void set(DifficultySetting setting, double value) {
        // Mob stats go through setGlobalMobStat; every other setting is set directly.
        if (setting.mobStat()) values.setGlobalMobStat(setting, value); else values.set(setting, value);
        m_77762_();
    }

    /** Returns {@code s} to its default (stored as NaN). */
    public void reset(DifficultySetting s) {
        set(s, Double.NaN);
    }

    /** Sets a per-mob stat. */
    public void setMob(String mobId, DifficultySetting setting, double value) {
        values.setMob(mobId, setting, value);
        m_77762_();
    }

    /** Applies a {@link ModDifficulty} tier. */
    public void applyTier(ModDifficulty tier) {
        values.applyTier(tier);
        m_77762_();
    }

    /** Resets every setting, then sets those in {@code present}. */
    public void replaceAll(Map<DifficultySetting, Double> present) {
        // Changes are staged on a copy and copied back once, so values is only touched after every
        // reset and set has run.
        DifficultyValues staged = values.copy();
        for (DifficultySetting s : DifficultySetting.values()) staged.reset(s);
        // Settings absent from present stay at their defaults.
        present.forEach(staged::set);
        values.copyFrom(staged);
        m_77762_();
    }

    /** Replaces all values, including per-mob ones, with {@code whole}. */
    public void replaceAll(DifficultyValues whole) {
        values.copyFrom(whole);
        m_77762_();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        CompoundTag saved = values.save();
        // Keys are copied one by one into the given tag, so keys already in it stay unless values
        // uses the same key.
        for (String key : saved.m_128431_()) {
            tag.m_128365_(key, saved.m_128423_(key));
        }
        return tag;
    }

    private static WorldDifficultyData load(CompoundTag tag, HolderLookup.Provider lookup) {
        WorldDifficultyData d = new WorldDifficultyData();
        d.values.copyFrom(DifficultyValues.load(tag));
        return d;
    }

    /** {@link #writeInitial(Path, DifficultyValues)} for plain setting values. */
    public static void writeInitial(Path save, Map<DifficultySetting, Double> values) throws IOException {
        DifficultyValues book = new DifficultyValues();
        values.forEach(book::set);
        writeInitial(save, book);
    }

    /**
     * Writes these settings into the {@code data/} folder of a world save that is not open yet, so the
     * world starts with them. Empty settings write nothing.
     */
    public static void writeInitial(Path save, DifficultyValues values) throws IOException {
        // Nothing is written for empty settings, so the world opens with defaults.
        if (values.isEmpty()) return;
        WorldDifficultyData data = new WorldDifficultyData();
        data.values.copyFrom(values);
        // The file name uses ID, the same id readFrom asks for, so the world finds it when it
        // opens.
        Path dataDir = save.resolve("data");
        Files.createDirectories(dataDir);
        CompoundTag root = new CompoundTag();
        // Saved data files hold their content under "data".
        root.m_128365_("data", data.save(new CompoundTag(), RegistryAccess.f_243945_));
        NbtUtils.m_264171_(root);
        NbtIo.m_128944_(root, dataDir.resolve(ID + ".dat").toFile());
    }
}
