package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Per-dimension registry of nest node positions, which raise the corruption of their level. */
public final class NestNodes {

    /**
     * Nodes are keyed by dimension, so the same position in two levels is counted separately. The
     * concurrent map and sets allow calls from any thread.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> NODES = new ConcurrentHashMap<>();

    public static void register(Level level, BlockPos pos) {
        // An immutable copy is stored, so a mutable cursor passed in cannot shift the entry later.
        NODES.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
    }

    public static void unregister(Level level, BlockPos pos) {
        Set<BlockPos> set = NODES.get(level.dimension());
        if (set != null) set.remove(pos);
    }

    public static Set<BlockPos> nodes(Level level) {
        Set<BlockPos> set = NODES.get(level.dimension());
        // Callers get a read-only view, or an empty set for a dimension with no nodes.
        return set != null ? Collections.unmodifiableSet(set) : Set.of();
    }

    public static void clearAll() {
        NODES.clear();
    }

    /** {@code 1.0} plus a per-node bonus for each node in this level, up to the configured node cap. */
    public static double corruptionMultiplier(Level level) {
        NestTable t = DesignData.nest();
        // For example, 5 nodes with a cap of 3 and 0.1 per node give 1.3. Nodes beyond the cap add
        // nothing.
        int counted = Math.min(nodes(level).size(), t.nodeCorruptionMaxNodes());
        return 1.0 + counted * t.nodeCorruptionPerNode();
    }

    private NestNodes() {}
}
