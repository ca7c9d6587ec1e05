package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Observed make-up versus the declared pack quotas.
 *
 * <p>The config says which units compose a pack; this class only counts what
 * is present — the given members plus the unit itself — and reports what is
 * missing. It owns no state.
 */
public final class InvaderPackComposition {

    /**
     * The declared composition from the config, in a fixed order. Zero quotas
     * are omitted, so a fully-zeroed config counts as always complete.
     */
    public static Map<EntityType<?>, Integer> required() {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        // LinkedHashMap keeps the order of the put calls, so shortfall lists missing species in
        // that same order.
        Map<EntityType<?>, Integer> required = new LinkedHashMap<>();
        put(required, ModEntities.ARBORA.get(), cfg.invaderPackMinArbora.get());
        put(required, ModEntities.SPOROPHYLL.get(), cfg.invaderPackMinSporophyll.get());
        put(required, ModEntities.PHYLLOSENS.get(), cfg.invaderPackMinPhyllosens.get());
        put(required, ModEntities.VELOPHYLL.get(), cfg.invaderPackMinVelophyll.get());
        put(required, ModEntities.OVERGROWN_SHIELDER.get(), cfg.invaderPackMinShielder.get());
        return required;
    }

    private static void put(Map<EntityType<?>, Integer> map, EntityType<?> type, int count) {
        // Quotas of zero or less are dropped.
        if (count > 0) {
            map.put(type, count);
        }
    }

    /**
     * Under-supplied species and how many of each are missing, counting the
     * members plus {@code self}. Surplus in one species does not pay for a
     * shortfall in another.
     */
    public static Map<EntityType<?>, Integer> shortfall(
            Mob self, List<Mob> members) {
        Map<EntityType<?>, Integer> required = required();
        if (required.isEmpty()) {
            // The shared empty Map.of is immutable, so callers must not add to what this returns.
            return Map.of();
        }
        Map<EntityType<?>, Integer> have = new HashMap<>();
        // self is counted whatever pack it keeps. Example: quotas of 2 arbora and 1 shielder, with
        // 3 arbora present, give {shielder: 1}.
        have.merge(self.getType(), 1, Integer::sum);
        for (Mob member : members) {
            have.merge(member.getType(), 1, Integer::sum);
        }
        Map<EntityType<?>, Integer> missing = new LinkedHashMap<>();
        for (Map.Entry<EntityType<?>, Integer> entry : required.entrySet()) {
            int lack = entry.getValue() - have.getOrDefault(entry.getKey(), 0);
            // Only shortfalls are kept. An over-supplied species never appears here and never
            // offsets another.
            if (lack > 0) {
                missing.put(entry.getKey(), lack);
            }
        }
        return missing;
    }

    public static boolean isComplete(Mob self, List<Mob> members) {
        return shortfall(self, members).isEmpty();
    }

    private InvaderPackComposition() {}
}
