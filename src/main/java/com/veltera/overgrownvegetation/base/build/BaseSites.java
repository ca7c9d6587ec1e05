/*
 * Keeps every procedural base site in one saved-data record held by the overworld's data storage,
 * whatever dimension each site is in. Sites sit in a list in insertion order, a counter hands out
 * increasing ids, and a set of packed x/z columns remembers generated sites that were removed.
 * Each mutator calls setDirty so the record gets written back. save writes the counter,
 * phase2Seen, the ignored set and each site's own tag, and load reads the same keys back. Every
 * lookup is a linear scan of the list.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.base.plan.BaseTerrain;
import com.veltera.overgrownvegetation.base.plan.BaseType;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * World-saved collection of procedural bases, held in the overworld data
 * storage; each site records its own dimension.
 */
public final class BaseSites extends OvSavedData {

    /**
     * The data storage files and finds this record under this key.
     */
    private static final String ID = "overgrown_vegetation_base_sites";

    /**
     * Creates an empty record when nothing is stored and otherwise loads the stored tag; load
     * ignores the registries argument.
     */
    public static final OvSavedData.Factory<BaseSites> FACTORY = new OvSavedData.Factory<>(
            BaseSites::new, (tag, registries) -> load(tag), null);

    private final List<BaseSite> sites = new ArrayList<>();
    private int nextId = 1;
    /**
     * Starts at -1, and load also falls back to -1 when the tag lacks the key.
     */
    long phase2Seen = -1;
    /** Column positions of removed generated sites. */
    private final LongOpenHashSet ignoredGenerated = new LongOpenHashSet();

    private BaseSites() {
    }

    public static BaseSites get(MinecraftServer server) {
        return OvSavedData.computeIfAbsent(server.overworld().getDataStorage(), FACTORY, ID);
    }

    private static BaseSites load(CompoundTag tag) {
        BaseSites data = new BaseSites();
        // A missing key reads as 0, so clamping to at least 1 keeps the first new site on id 1.
        data.nextId = Math.max(1, tag.getInt("nextId"));
        data.phase2Seen = tag.contains("phase2Seen") ? tag.getLong("phase2Seen") : -1;
        for (long rejected : tag.getLongArray("ignoredGenerated")) {
            data.ignoredGenerated.add(rejected);
        }
        ListTag list = tag.getList("sites", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // BaseSite.load clears build progress and pending purifier work on outdated sites, so
            // sites can change as they load.
            data.sites.add(BaseSite.load(list.getCompound(i)));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("nextId", nextId);
        tag.putLong("phase2Seen", phase2Seen);
        tag.putLongArray("ignoredGenerated", ignoredGenerated.toLongArray());
        ListTag list = new ListTag();
        for (BaseSite site : sites) {
            list.add(site.save());
        }
        tag.put("sites", list);
        return tag;
    }

    /**
     * Registers a newly anchored site at the current plan version.
     * {@code gate} is the front-door center in the world.
     */
    public BaseSite add(
            ResourceKey<Level> dimension,
            BlockPos gate,
            int rotation,
            long seed,
            int level,
            BaseTerrain terrain,
            boolean purifierReservationOnly,
            BaseType type
    ) {
        // Post-increment gives this site the current counter and advances it, e.g. nextId 1 yields
        // id 1 and leaves 2; new sites always use BaseSite.VERSION.
        BaseSite site = new BaseSite(nextId++, dimension, gate, rotation, seed, level,
                terrain.samples(), terrain.surfaceSamples(), BaseSite.VERSION, type);
        // The purifiers flag takes the parameter as given, replacing the constructor default of
        // true.
        site.purifiers = purifierReservationOnly;
        sites.add(site);
        setDirty();
        return site;
    }

    /** Registers an already-generated site without purifiers. */
    public BaseSite addGenerated(
            ResourceKey<Level> dimension,
            BlockPos center,
            int rotation,
            long seed,
            int level,
            short[] samples,
            short[] surface,
            int version,
            BaseType type
    ) {
        BaseSite site = new BaseSite(nextId++, dimension, center, rotation, seed, level,
                samples, surface, version, type);
        site.purifiers = false;
        site.generated = true;
        sites.add(site);
        setDirty();
        return site;
    }

    /** The site in {@code dimension} whose center has the same x/z as {@code center}. */
    @Nullable
    public BaseSite byCenter(ResourceKey<Level> dimension, BlockPos center) {
        for (BaseSite site : sites) {
            // Height is ignored and only x/z are compared; the first match in list order wins.
            if (site.dimension.equals(dimension)
                    && site.center.getX() == center.getX()
                    && site.center.getZ() == center.getZ()) {
                return site;
            }
        }
        return null;
    }

    public boolean ignoredGenerated(BlockPos pos) {
        // Columns are packed with y fixed at 0 so this key matches the one remove stores, whatever
        // the gate's height.
        return ignoredGenerated.contains(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
    }

    /**
     * Removes a site. A removed generated site's column is remembered as
     * ignored.
     */
    public void remove(BaseSite site) {
        // BaseSite does not override equals, so this removes that exact instance.
        sites.remove(site);
        if (site.generated) {
            ignoredGenerated.add(BlockPos.asLong(site.center.getX(), 0, site.center.getZ()));
        }
        setDirty();
    }

    public void unignoreGenerated(BlockPos pos) {
        if (ignoredGenerated.remove(BlockPos.asLong(pos.getX(), 0, pos.getZ()))) {
            setDirty();
        }
    }

    public List<BaseSite> all() {
        return Collections.unmodifiableList(sites);
    }

    @Nullable
    public BaseSite byId(int id) {
        for (BaseSite site : sites) {
            if (site.id == id) {
                return site;
            }
        }
        return null;
    }

    /**
     * The site whose gate is nearest to {@code pos} horizontally within
     * {@code range}; dimension must match.
     */
    @Nullable
    public BaseSite nearest(ResourceKey<Level> dimension, BlockPos pos, double range) {
        BaseSite best = null;
        // Seeding with range squared admits only sites in range, and because the test is <=, a
        // later site at equal distance replaces an earlier one. Example: range 10 gives 100, and a
        // gate 6 and 8 blocks away scores exactly 100 and is accepted.
        double bestSq = range * range;
        for (BaseSite site : sites) {
            if (!site.dimension.equals(dimension)) {
                continue;
            }
            double dx = site.center.getX() - pos.getX();
            double dz = site.center.getZ() - pos.getZ();
            double d = dx * dx + dz * dz;
            if (d <= bestSq) {
                bestSq = d;
                best = site;
            }
        }
        return best;
    }

    public boolean anyWithin(ResourceKey<Level> dimension, BlockPos pos, double range) {
        return nearest(dimension, pos, range) != null;
    }

    /** Marks the data dirty after a site's fields were edited. */
    void changed() {
        // Direct edits to a site's package-private fields do not mark the record dirty, so callers
        // must call this afterwards or the edits may not be saved.
        setDirty();
    }
}
