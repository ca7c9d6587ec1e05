/*
 * Holds a world's difficulty overrides in two layers: a global map from setting to value, and a
 * sorted per-mob map of mob-stat settings. Lookups fall through from a mob's own value to the
 * global value and then to 1.0, while tier() and applyTier translate between these maps and the
 * preset tiers. Writers keep two rules: every stored value has gone through the setting's clamp,
 * and no mob keeps an empty stat map. The same content moves through save/load as nested tags and
 * through write/read as a counted stream. On the way in, the readers drop unknown ids and any
 * per-mob entry whose setting is not a mob stat.
 */
package com.veltera.overgrownvegetation.difficulty;

import io.netty.handler.codec.DecoderException;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** A world's explicit difficulty overrides, global and per mob. */
public final class DifficultyValues {
    /** The most global overrides the network codec accepts. */
    public static final int MAX_ENTRIES = 64;
    /**
     * Upper bound on distinct mobs: read rejects a larger count, and load stops after this many.
     */
    public static final int MAX_MOBS = 512;

    /**
     * Global overrides keyed by setting; a missing key means no override, not zero.
     */
    private final EnumMap<DifficultySetting, Double> overrides = new EnumMap<>(DifficultySetting.class);
    /**
     * Per-mob overrides sorted by mob id, so save and write emit mobs in a stable order; only
     * mob-stat settings land here, through setMob.
     */
    private final TreeMap<String, EnumMap<DifficultySetting, Double>> mobOverrides = new TreeMap<>();

    /**
     * The per-mob maps are fresh, so changing the copy never alters this object.
     */
    public DifficultyValues copy() {
        DifficultyValues copy = new DifficultyValues();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Replaces all content with that of values; each mob's stat map is copied rather than shared,
     * so later setMob calls on either object stay separate.
     */
    public void copyFrom(DifficultyValues values) {
        overrides.clear();
        overrides.putAll(values.overrides);
        mobOverrides.clear();
        values.mobOverrides.forEach((mob, stats) -> mobOverrides.put(mob, new EnumMap<>(stats)));
    }

    /**
     * Relies on setMob and setGlobalMobStat dropping mobs whose stat map empties; a leftover empty
     * entry would make this report false.
     */
    public boolean isEmpty() {
        return overrides.isEmpty() && mobOverrides.isEmpty();
    }

    /**
     * Empty when the setting has no global override, letting callers tell "unset" from any stored
     * value.
     */
    public OptionalDouble override(DifficultySetting setting) {
        Double value = overrides.get(setting);
        return value != null ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    public double valueOr(DifficultySetting setting, double fallback) {
        Double value = overrides.get(setting);
        return value != null ? value : fallback;
    }

    /**
     * Live read-only view: later set or reset calls show through it.
     */
    public Map<DifficultySetting, Double> overrides() {
        return Collections.unmodifiableMap(overrides);
    }

    /**
     * NaN acts as "clear": set(s, Double.NaN) removes the override, while any other value is
     * clamped by the setting before it is stored.
     */
    public void set(DifficultySetting setting, double value) {
        if (Double.isNaN(value)) overrides.remove(setting);
        else overrides.put(setting, setting.clamp(value));
    }

    public void reset(DifficultySetting setting) {
        overrides.remove(setting);
    }

    /**
     * Makes the global value authoritative for one mob stat: after storing it, the stat is
     * stripped from every mob and mobs left with no stats are dropped, so mobValue then falls
     * through to the global value for every mob. Throws for a setting that is not a mob stat.
     */
    public void setGlobalMobStat(DifficultySetting setting, double value) {
        requireMobStat(setting);
        set(setting, value);
        mobOverrides.values().forEach(stats -> stats.remove(setting));
        mobOverrides.values().removeIf(EnumMap::isEmpty);
    }

    public OptionalDouble mobOverride(String mob, DifficultySetting setting) {
        EnumMap<DifficultySetting, Double> stats = mobOverrides.get(mob);
        Double value = stats != null ? stats.get(setting) : null;
        return value != null ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    /** The effective value for one mob, falling back to the global override, then to 1.0. */
    public double mobValue(String mob, DifficultySetting setting) {
        // Example: with no entry for this mob and a global override of 1.5 the result is 1.5; with
        // neither it is 1.0.
        OptionalDouble override = mobOverride(mob, setting);
        return override.isPresent() ? override.getAsDouble() : valueOr(setting, 1.0D);
    }

    public void setMob(String mob, DifficultySetting setting, double value) {
        requireMobStat(setting);
        // NaN clears only this mob's entry for the setting, and removes the mob itself once its
        // last stat is gone.
        if (Double.isNaN(value)) {
            EnumMap<DifficultySetting, Double> stats = mobOverrides.get(mob);
            if (stats != null) {
                stats.remove(setting);
                if (stats.isEmpty()) mobOverrides.remove(mob);
            }
            return;
        }
        // Creates the mob's map on first use; the value is clamped like a global override.
        mobOverrides.computeIfAbsent(mob, ignored -> new EnumMap<>(DifficultySetting.class)).put(setting, setting.clamp(value));
    }

    public void clearMobOverrides() {
        mobOverrides.clear();
    }

    /**
     * Scans every mob, so the cost grows with the number of mobs.
     */
    public boolean hasMobOverrides(DifficultySetting setting) {
        for (EnumMap<DifficultySetting, Double> stats : mobOverrides.values())
            if (stats.containsKey(setting)) return true;
        return false;
    }

    /**
     * Returns a snapshot: the outer map and each mob's stats are new copies wrapped read-only, so
     * later edits here do not show in it.
     */
    public Map<String, Map<DifficultySetting, Double>> mobOverrides() {
        TreeMap<String, Map<DifficultySetting, Double>> result = new TreeMap<>();
        mobOverrides.forEach((mob, stats) -> result.put(mob, Collections.unmodifiableMap(new EnumMap<>(stats))));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Guards the per-mob API with an IllegalArgumentException for any setting whose mobStat() is
     * false.
     */
    private static void requireMobStat(DifficultySetting setting) {
        if (!setting.mobStat()) throw new IllegalArgumentException("not a mob stat: " + setting);
    }

    /** The tier that exactly matches these overrides, or {@link ModDifficulty#CUSTOM} for a hand-tuned mix. */
    public ModDifficulty tier() {
        // Any per-mob override makes the mix custom, because tiers set only global values.
        if (!mobOverrides.isEmpty()) return ModDifficulty.CUSTOM;
        // Checks tiers in SELECTABLE order and returns the first one whose every tiered setting
        // matches.
        for (ModDifficulty tier : ModDifficulty.SELECTABLE) {
            boolean match = true;
            for (DifficultySetting setting : DifficultySetting.values())
                if (setting.tiered() && !setting.same(valueOr(setting, setting.tierValue(ModDifficulty.NORMAL)), setting.tierValue(tier))) {
                    match = false;
                    break;
                }
            if (match) return tier;
        }
        return ModDifficulty.CUSTOM;
    }

    /** Replace the tiered overrides with a tier's values (CUSTOM is a no-op).
     * Values equal to the Normal defaults are stored as "no override" instead of persisted.
     * Mob overrides are always cleared. */
    public void applyTier(ModDifficulty tier) {
        if (tier == ModDifficulty.CUSTOM) return;
        for (DifficultySetting setting : DifficultySetting.values()) {
            // Non-tiered settings keep whatever override they had.
            if (!setting.tiered()) continue;
            double value = setting.tierValue(tier);
            double normal = setting.tierValue(ModDifficulty.NORMAL);
            if (setting.same(value, normal)) overrides.remove(setting);
            else overrides.put(setting, setting.clamp(value));
        }
        mobOverrides.clear();
    }

    public CompoundTag save() {
        // Builds an "overrides" subtag keyed by setting id and a "mobs" subtag with one subtag per
        // mob id, which is the layout load reads back.
        CompoundTag tag = new CompoundTag();
        CompoundTag overridesTag = new CompoundTag();
        overrides.forEach((setting, value) -> overridesTag.m_128347_(setting.id(), value));
        tag.m_128365_("overrides", overridesTag);
        CompoundTag mobsTag = new CompoundTag();
        // sorted by mob id, each mob's stats by ordinal
        mobOverrides.forEach((mob, stats) -> {
            CompoundTag statsTag = new CompoundTag();
            stats.forEach((setting, value) -> statsTag.m_128347_(setting.id(), value));
            mobsTag.m_128365_(mob, statsTag);
        });
        tag.m_128365_("mobs", mobsTag);
        return tag;
    }

    public static DifficultyValues load(CompoundTag tag) {
        DifficultyValues values = new DifficultyValues();
        CompoundTag overridesTag = tag.m_128469_("overrides");
        for (String id : overridesTag.m_128431_()) {
            // the legacy "enemy_strength" key maps to MOB_ATTACK; an explicit "mob_attack" key takes precedence
            DifficultySetting setting = "enemy_strength".equals(id) ? DifficultySetting.MOB_ATTACK : DifficultySetting.byId(id);
            if (setting == null || (setting == DifficultySetting.MOB_ATTACK && "enemy_strength".equals(id) && overridesTag.m_128441_("mob_attack"))) continue;
            // Loaded values are clamped again, so an out-of-range number in a save is pulled into
            // range.
            values.overrides.put(setting, setting.clamp(overridesTag.m_128459_(id)));
        }
        CompoundTag mobsTag = tag.m_128469_("mobs");
        int mobs = 0;
        for (String mob : mobsTag.m_128431_()) {
            if (++mobs > MAX_MOBS) break; // caps the number of mobs loaded from a hand-edited save
            CompoundTag statsTag = mobsTag.m_128469_(mob);
            for (String id : statsTag.m_128431_()) {
                DifficultySetting setting = DifficultySetting.byId(id);
                // Goes through setMob, so non-mob stats are filtered first to avoid its exception,
                // and a NaN entry adds nothing.
                if (setting != null && setting.mobStat()) values.setMob(mob, setting, statsTag.m_128459_(id));
            }
        }
        return values;
    }

    /**
     * Writes in exactly the order read consumes: the global count and its id/value pairs, then the
     * mob count and, for each mob, its id, stat count and id/value pairs.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(overrides.size());
        overrides.forEach((setting, value) -> { buf.m_130070_(setting.id()); buf.writeDouble(value); });
        buf.m_130130_(mobOverrides.size());
        mobOverrides.forEach((mob, stats) -> {
            buf.m_130070_(mob);
            buf.m_130130_(stats.size());
            stats.forEach((setting, value) -> { buf.m_130070_(setting.id()); buf.writeDouble(value); });
        });
    }

    public static DifficultyValues read(FriendlyByteBuf buf) {
        DifficultyValues values = new DifficultyValues();
        int count = buf.m_130242_();
        // Rejects a negative or oversized count before looping, so a bad count cannot drive a long
        // read loop.
        if (count < 0 || count > MAX_ENTRIES) throw new DecoderException("difficulty overrides: " + count);
        for (int i = 0; i < count; i++) {
            DifficultySetting setting = DifficultySetting.byId(buf.m_130136_(64));
            double value = buf.readDouble(); // always consumed, so unknown ids are skipped without desyncing the buffer
            if (setting != null && Double.isFinite(value)) values.overrides.put(setting, setting.clamp(value));
        }
        int mobs = buf.m_130242_();
        if (mobs < 0 || mobs > MAX_MOBS) throw new DecoderException("difficulty mobs: " + mobs);
        for (int i = 0; i < mobs; i++) {
            String mob = buf.m_130136_(128);
            int stats = buf.m_130242_();
            // A mob can carry at most one entry per mob stat, so a larger count is rejected as
            // malformed.
            if (stats < 0 || stats > DifficultySetting.MOB_STATS.length) throw new DecoderException("difficulty mob stats: " + stats);
            for (int j = 0; j < stats; j++) {
                DifficultySetting setting = DifficultySetting.byId(buf.m_130136_(64));
                double value = buf.readDouble();
                // Drops unknown ids, non-mob stats and non-finite values, but each value has
                // already been read, so the stream stays aligned.
                if (setting != null && setting.mobStat() && Double.isFinite(value)) values.setMob(mob, setting, value);
            }
        }
        return values;
    }

    @Override
    public boolean equals(Object other) {
        // Compares the contents of both maps; TreeMap and EnumMap equality goes by entries, so two
        // objects built in different orders are equal.
        return other instanceof DifficultyValues values
                && overrides.equals(values.overrides) && mobOverrides.equals(values.mobOverrides);
    }

    @Override
    public int hashCode() {
        // Combines the same two maps that equals compares, keeping hashCode consistent with it.
        return overrides.hashCode() * 31 + mobOverrides.hashCode();
    }

    @Override
    public String toString() {
        return "DifficultyValues" + overrides + " mobs=" + mobOverrides;
    }
}
