package com.veltera.overgrownvegetation.ecosystem;

import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * The ecosystem ledger: the accumulated vegetation biomass plus the health of every damaged
 * region, persisted in the overworld's data storage.
 *
 * <p>Health is stored as an observation point {@code (value, since)}; the current health is
 * derived by {@link EcosystemMath#recovered}, so every region heals lazily without being ticked.
 * {@link #prune} removes records of regions that have fully recovered and sit at tier 0.</p>
 *
 * <p>The health API takes its rates and thresholds as arguments rather than reading the table.</p>
 */
public final class EcosystemData extends OvSavedData {

    /** SavedData key. */
    private static final String ID = "overgrown_vegetation_ecosystem";

    /**
     * Loading ignores the registry provider, and no data-fix type is given, so saved tags are read
     * exactly as they were written.
     */
    public static final Factory<EcosystemData> FACTORY =
            new Factory<>(EcosystemData::new, (tag, provider) -> load(tag), null);

    /** Health of one damaged region as of {@link #since}, plus its last tier for hysteresis. */
    private static final class Region {
        /**
         * Health as of since, not the current value; EcosystemMath.recovered derives the current
         * one.
         */
        double health;
        long since;
        /**
         * Last observed tier, the anchor for hysteresis; only tier() writes it back.
         */
        int tier;
    }

    /** Region key → state. */
    private final Long2ObjectOpenHashMap<Region> regions = new Long2ObjectOpenHashMap<>();

    /** The vegetation biomass. */
    private double biomass;

    /** The game tick of the last income tick, or {@code -1} before the first one. Persisted. */
    private long lastIncomeTick = -1L;

    /**
     * The region size the ledger's keys were built with, so a changed table can be detected on the
     * next {@link #get} and the old regions dropped.
     */
    private int regionChunks;

    /** The income rate the last income tick granted (biomass/min). Runtime-only, not persisted. */
    private double lastIncomePerMinute;

    private EcosystemData() {}

    /** The ledger stored on {@code server}'s overworld. */
    public static EcosystemData get(MinecraftServer server) {
        EcosystemData data = OvSavedData.computeIfAbsent(server.overworld().getDataStorage(),
                FACTORY, ID);
        // Runs on every lookup, so a changed region size clears the ledger on first access. A
        // fresh ledger starts at 0, so its first lookup adopts the configured size and marks it
        // dirty.
        data.matchRegionSize(DesignData.ecosystem().regionChunks());
        return data;
    }

    private static EcosystemData load(CompoundTag tag) {
        EcosystemData data = new EcosystemData();
        data.biomass = tag.getDouble("biomass");
        // Without the key, the next income tick is treated as the first one.
        data.lastIncomeTick = tag.contains("lastIncomeTick") ? tag.getLong("lastIncomeTick") : -1L;
        // A missing key reads as 0; unless the configured size is also 0, the next get() drops
        // every loaded region.
        data.regionChunks = tag.getInt("regionChunks");
        ListTag list = tag.getList("regions", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            Region region = new Region();
            region.health = entry.getDouble("health");
            region.since = entry.getLong("since");
            region.tier = entry.getInt("tier");
            // A duplicate key in the list replaces the earlier entry.
            data.regions.put(entry.getLong("key"), region);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // lastIncomePerMinute is left out on purpose; it restarts at 0 after a load.
        tag.putDouble("biomass", biomass);
        tag.putLong("lastIncomeTick", lastIncomeTick);
        tag.putInt("regionChunks", regionChunks);
        ListTag list = new ListTag();
        for (Long2ObjectMap.Entry<Region> entry : regions.long2ObjectEntrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("key", entry.getLongKey());
            t.putDouble("health", entry.getValue().health);
            t.putLong("since", entry.getValue().since);
            t.putInt("tier", entry.getValue().tier);
            list.add(t);
        }
        tag.put("regions", list);
        return tag;
    }

    /**
     * If the configured region size differs from the one the ledger was built with, the stored keys
     * no longer describe the same areas, so every region is dropped.
     */
    private void matchRegionSize(int regionChunks) {
        if (this.regionChunks == regionChunks) {
            return;
        }
        regions.clear();
        this.regionChunks = regionChunks;
        setDirty();
    }

    /** Current health of a region; an untouched region is fully healthy. */
    public double health(long key, long now, double recoveryPerTick) {
        Region region = regions.get(key);
        return region == null ? 1.0
                : EcosystemMath.recovered(region.health, now - region.since, recoveryPerTick);
    }

    /** Apply {@code amount} damage at {@code now}; returns the resulting health. */
    public double damage(long key, long now, double amount, double recoveryPerTick) {
        // Health is read before the record is created, so an untouched region takes damage from
        // 1.0.
        double current = health(key, now, recoveryPerTick);
        // Negative damage counts as zero, so damage never heals. Example: stored 0.5 at tick 0,
        // recovery 0.001/tick, now 100 gives current 0.6; amount 0.25 leaves 0.35.
        double after = Math.max(0.0, current - Math.max(0.0, amount));
        Region region = regions.computeIfAbsent(key, k -> new Region());
        region.health = after;
        // The recovered amount is folded into health and since moves to now. recovered() measures
        // from since, so keeping the old since would count that recovery twice.
        region.since = now;
        setDirty();
        return after;
    }

    /** Overwrite a region's health at {@code now}, clamped to [0, 1]. */
    public void setHealth(long key, long now, double health) {
        Region region = regions.computeIfAbsent(key, k -> new Region());
        region.health = Math.max(0.0, Math.min(1.0, health));
        region.since = now;
        setDirty();
    }

    /**
     * The tier for a region at {@code now}, with hysteresis against the tier it was last
     * observed in. Unknown regions are tier 0.
     */
    public int tier(long key, long now, double recoveryPerTick, double[] thresholds, double hysteresis) {
        Region region = regions.get(key);
        if (region == null) {
            return 0;
        }
        // The stored tier feeds hysteresis; it is written back only when it changes, so a steady
        // region does not mark the ledger dirty.
        int tier = EcosystemMath.tierFor(health(key, now, recoveryPerTick), region.tier, thresholds, hysteresis);
        if (tier != region.tier) {
            region.tier = tier;
            setDirty();
        }
        return tier;
    }

    /** Drop a region's record outright. */
    public void forget(long key) {
        if (regions.remove(key) != null) {
            setDirty();
        }
    }

    /**
     * Drop every region that has fully healed and is at tier 0 — its record carries nothing a
     * fresh one would not. Returns how many were dropped.
     */
    public int prune(long now, double recoveryPerTick, double[] thresholds, double hysteresis) {
        int before = regions.size();
        regions.long2ObjectEntrySet().removeIf(entry -> {
            Region r = entry.getValue();
            // Same arithmetic as health(), but on the entry already in hand, so the map is not
            // modified through a second lookup during removeIf.
            double health = EcosystemMath.recovered(r.health, now - r.since, recoveryPerTick);
            // A fully healed region can still hold a nonzero tier if a threshold plus hysteresis
            // exceeds 1.0; such records are kept.
            return health >= 1.0
                    && EcosystemMath.tierFor(health, r.tier, thresholds, hysteresis) == 0;
        });
        int dropped = before - regions.size();
        if (dropped > 0) {
            setDirty();
        }
        return dropped;
    }

    /** Regions currently holding a record. */
    public int damagedRegions() {
        return regions.size();
    }

    /** The vegetation biomass. */
    public double biomass() {
        return biomass;
    }

    /** Set the biomass outright, clamped at zero. */
    public void setBiomass(double biomass) {
        this.biomass = Math.max(0.0, biomass);
        setDirty();
    }

    /** Add a positive {@code amount} of biomass; other amounts are ignored. */
    public void addBiomass(double amount) {
        if (amount > 0.0) {
            this.biomass += amount;
            setDirty();
        }
    }

    /**
     * Spend {@code amount} from the banked biomass. Negative amounts and amounts larger than
     * what is banked are refused; returns whether the amount was spent.
     */
    public boolean spend(double amount) {
        // An amount equal to the bank is allowed and leaves it at exactly 0.
        if (amount < 0.0 || biomass < amount) {
            return false;
        }
        this.biomass -= amount;
        setDirty();
        return true;
    }

    /** Game tick of the last income tick, {@code -1} before the first. */
    long lastIncomeTick() {
        return lastIncomeTick;
    }

    void setLastIncomeTick(long tick) {
        // Only a real change marks the ledger dirty, so an unchanged tick does not force a save.
        if (this.lastIncomeTick != tick) {
            this.lastIncomeTick = tick;
            setDirty();
        }
    }

    /** The income rate the last income tick granted, biomass/min — 0 until one has run. Not persisted. */
    public double lastIncomePerMinute() {
        return lastIncomePerMinute;
    }

    /**
     * No setDirty: this value is never saved.
     */
    void setLastIncomePerMinute(double perMinute) {
        this.lastIncomePerMinute = perMinute;
    }
}
