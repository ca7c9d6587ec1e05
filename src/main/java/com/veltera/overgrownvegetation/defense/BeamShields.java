package com.veltera.overgrownvegetation.defense;

import com.veltera.overgrownvegetation.block.BeamShieldBlockEntity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Registry of loaded {@link BeamShieldBlockEntity beam shields}, keyed by dimension and absolute position, so callers can
 * reach every loaded shield without scanning the world.
 */
public final class BeamShields {
    /**
     * A dimension's map is created on its first add and stays, possibly empty, until clearAll.
     * Concurrent maps let the key view be iterated while shields register or unregister.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, BeamShieldBlockEntity>> LOADED = new ConcurrentHashMap<>();

    public static void add(Level level, BeamShieldBlockEntity shield) {
        // immutable() stops a mutable position from changing the key after insertion. A second
        // shield at the same position replaces the first.
        LOADED.computeIfAbsent(level.dimension(), ignored -> new ConcurrentHashMap<>())
                .put(shield.getBlockPos().immutable(), shield);
    }

    /** Removes the entry only if it still maps to this exact instance; a replacement at the same position is kept. */
    public static void remove(Level level, BlockPos pos, BeamShieldBlockEntity shield) {
        Map<BlockPos, BeamShieldBlockEntity> level0 = LOADED.get(level.dimension());
        if (level0 != null) {
            level0.remove(pos, shield);
        }
    }

    /** Removes whichever instance occupies this exact position. */
    public static void forget(Level level, BlockPos pos) {
        Map<BlockPos, BeamShieldBlockEntity> level0 = LOADED.get(level.dimension());
        if (level0 != null) {
            level0.remove(pos);
        }
    }

    /** Live view of one level's registered positions; empty when the level has none. */
    public static Set<BlockPos> positions(Level level) {
        Map<BlockPos, BeamShieldBlockEntity> level0 = LOADED.get(level.dimension());
        // A dimension that never registered gets an unmodifiable empty set.
        return level0 != null ? level0.keySet() : Collections.emptySet();
    }

    /** Server-generation boundary. */
    public static void clearAll() {
        LOADED.clear();
    }

    private BeamShields() {
    }
}
