package com.veltera.overgrownvegetation.adaptation;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Per-species adaptation saturation for one world. Lives in the
 * overworld DimensionDataStorage as "overgrown_vegetation_adaptation".
 *
 * For each species (an adaptive entity type), a map weaponClass -> saturation units,
 * with sum over weaponClasses of units <= cap: per-species lifetime bookkeeping, never per-instance.
 *
 * The kill math (absorb) is static; the save stores one CompoundTag per species.
 */
public final class AdaptationData extends OvSavedData {

    private static final String ID = "overgrown_vegetation_adaptation";

    public static final OvSavedData.Factory<AdaptationData> FACTORY = new OvSavedData.Factory<>(
            AdaptationData::new,
            (compound, provider) -> load(compound),
            null
    );

    /** species -> weaponClass -> saturation units. */
    private final Map<String, Object2DoubleOpenHashMap<String>> species = new HashMap<>();

    private AdaptationData() {}

    public static AdaptationData get(MinecraftServer server) {
        // Always the overworld storage, so deaths in every dimension feed one shared record per
        // species.
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        return storage.m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    private static AdaptationData load(CompoundTag compound) {
        AdaptationData data = new AdaptationData();
        for (String speciesKey : compound.m_128431_()) {
            CompoundTag weapons = compound.m_128469_(speciesKey);
            Object2DoubleOpenHashMap<String> slots = new Object2DoubleOpenHashMap<>();
            for (String weapon : weapons.m_128431_()) {
                slots.put(weapon, weapons.m_128459_(weapon));
            }
            // Species with no weapon entries are not kept; an empty tag written by save disappears
            // on the next load.
            if (!slots.isEmpty()) data.species.put(speciesKey, slots);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag compound, HolderLookup.Provider provider) {
        for (Map.Entry<String, Object2DoubleOpenHashMap<String>> entry : this.species.entrySet()) {
            CompoundTag weapons = new CompoundTag();
            for (Object2DoubleMap.Entry<String> slot : entry.getValue().object2DoubleEntrySet()) {
                weapons.m_128347_(slot.getKey(), slot.getDoubleValue());
            }
            compound.m_128365_(entry.getKey(), weapons);
        }
        return compound;
    }

    /** Adds one kill's worth of saturation for (species, weaponClass), saturating at cap. */
    public void record(String speciesId, String weaponClass, double perKill, double cap, double forgetBelow) {
        Object2DoubleOpenHashMap<String> slots =
                this.species.computeIfAbsent(speciesId, k -> new Object2DoubleOpenHashMap<>());
        absorb(slots, weaponClass, perKill, cap, forgetBelow);
        // Marks the data dirty so the change is written on the next save.
        this.m_77762_();
    }

    /**
     * Resistance of one species against one weapon class: the slot's units,
     * scaled down in proportion when the species total exceeds the cap.
     */
    public double resistance(String speciesId, String weaponClass, double cap) {
        Object2DoubleOpenHashMap<String> slots = this.species.get(speciesId);
        if (slots == null) return 0.0;
        double own = slots.getDouble(weaponClass);
        if (own <= 0.0) return 0.0;
        double total = sum(slots);
        // The read-side proportional scaling keeps the cap even when stored units were saved under
        // a higher cap. With own 0.3, total 0.6 and cap 0.4, the result is 0.2. A cap of 0 always
        // gives 0.
        return total > cap ? own * cap / total : own;
    }

    /** Sorted snapshot of one species' learned weapon classes. */
    public Map<String, Double> slots(String speciesId) {
        // A TreeMap, so callers see weapon classes in key order.
        Map<String, Double> out = new TreeMap<>();
        Object2DoubleOpenHashMap<String> slots = this.species.get(speciesId);
        if (slots != null) {
            for (Object2DoubleMap.Entry<String> slot : slots.object2DoubleEntrySet()) {
                out.put(slot.getKey(), slot.getDoubleValue());
            }
        }
        return out;
    }

    /** Wipes everything learned by one species. */
    public void forget(String speciesId) {
        // Marks the data dirty only when the species actually had entries.
        if (this.species.remove(speciesId) != null) {
            this.m_77762_();
        }
    }

    /**
     * The kill bookkeeping: add one kill's units to the slot, and if the species total
     * now exceeds the cap, scale every slot (including the new one) so the total
     * lands on the cap — a fixed total budget.
     * Slots that decay below {@code forgetBelow} are dropped.
     */
    static void absorb(Object2DoubleOpenHashMap<String> slots, String weaponClass,
                       double perKill, double cap, double forgetBelow) {
        // Adds the kill first, so the new units share in the rescale below.
        slots.addTo(weaponClass, perKill);
        double total = sum(slots);
        // Pruning happens only on this path. Below the cap, small slots are never dropped.
        if (total > cap) {
            // The rescale keeps the ratios between weapon classes and puts the total exactly on
            // the cap. Example with cap 1.0: {a 0.6, b 0.4} plus 0.2 on a gives a total of 1.2.
            // The scale is then 0.833, giving a 0.667 and b 0.333. With cap 0, every slot goes to
            // 0.
            double scale = total > 0 ? cap / total : 0.0;
            for (Object2DoubleMap.Entry<String> slot : slots.object2DoubleEntrySet()) {
                slot.setValue(slot.getDoubleValue() * scale);
            }
            // This can empty the map. The empty species entry stays in memory until it is
            // reloaded.
            slots.object2DoubleEntrySet().removeIf(slot -> slot.getDoubleValue() < forgetBelow);
        }
    }

    private static double sum(Object2DoubleOpenHashMap<String> slots) {
        double total = 0.0;
        for (double v : slots.values()) total += v;
        return total;
    }
}
