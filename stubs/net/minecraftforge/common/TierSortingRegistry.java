// Stand-in for Forge 1.20.1's net.minecraftforge.common.TierSortingRegistry (plain host stand-in, not the real class).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Tier;

/** Names the mod's tiers and keeps, for each, the tiers it sorts after and before. */
public class TierSortingRegistry {
    private record Entry(Tier tier, List<Object> after, List<Object> before) {
    }

    private static final Map<ResourceLocation, Entry> TIERS = new LinkedHashMap<>();

    public static synchronized Tier registerTier(Tier tier, ResourceLocation name, List<Object> after, List<Object> before) {
        if (TIERS.containsKey(name)) throw new IllegalStateException("Duplicate tier name " + name);
        TIERS.put(name, new Entry(tier, new ArrayList<>(after), new ArrayList<>(before)));
        return tier;
    }
}
