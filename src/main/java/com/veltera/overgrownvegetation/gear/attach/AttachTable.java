package com.veltera.overgrownvegetation.gear.attach;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What each attachment does, where it fits and how many a piece holds.
 */
public final class AttachTable {

    /** How many attachments one armor piece can carry at once. */
    public int slots = 3;
    /** Slots in the belt pouch. The belt menu clamps this to 1..9. */
    public int beltSlots = 4;

    /** Keyed by attachment name. */
    public Map<String, Entry> attachments = defaults();

    /**
     * Built from defaults(), the same values a fresh table gets.
     */
    public static final AttachTable DEFAULT = new AttachTable();

    /** The rules for one attachment. */
    public static final class Entry {
        /** Armor part slots this may sit in: "head", "chest", "legs", "feet". */
        public List<String> parts = List.of();
        /** How many of this may be in one piece at a time. */
        public int max = 1;
        /** Armor points added. */
        public double armor = 0.0;
        /** Fraction taken off ley-node drains. */
        public double leyDrainReduction = 0.0;
        /** Filter wear factor (1.0 = normal). */
        public double filterWear = 1.0;
        /** Model bones per armor part ("head", "chest", "legs", "feet") that show this attachment. */
        public Map<String, List<String>> bones = Map.of();

        /**
         * Leaves the field defaults: no parts, max 1, no armor, no drain reduction, normal filter
         * wear.
         */
        Entry() {
        }

        Entry(List<String> parts, int max) {
            this.parts = parts;
            this.max = max;
        }
    }

    private static Map<String, Entry> defaults() {
        // A LinkedHashMap keeps entries in the order they are put here.
        Map<String, Entry> map = new LinkedHashMap<>();
        map.put("mouth_cloth", new Entry(List.of("head"), 1));
        map.put("storage_belt", new Entry(List.of("legs"), 1));
        // The plate fits any of the four parts and adds 1 armor point to the piece it sits on.
        Entry plate = new Entry(List.of("head", "chest", "legs", "feet"), 1);
        plate.armor = 1.0;
        // Bones are keyed by the part the plate sits on, so a chest plate shows on the body and
        // both arms.
        plate.bones = Map.of(
                "head", List.of("armorHead"),
                "chest", List.of("armorBody", "armorRightArm", "armorLeftArm"),
                "legs", List.of("armorRightLeg", "armorLeftLeg"),
                "feet", List.of("armorRightBoot", "armorLeftBoot"));
        map.put("bark_plate", plate);
        Entry core = new Entry(List.of("legs"), 1);
        core.leyDrainReduction = 0.1; // 10% off ley-node drains
        map.put("conduit_sash", core);
        return map;
    }
}
