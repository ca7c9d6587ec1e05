/*
 * Sorts block-state strings into classes by their id, taken from States.id, so properties matter
 * only for a slab's type and nothing else. Connections uses isBars, isWall, isFence and
 * isFenceGate to choose which cells to resolve. It uses isFullCube to decide which neighbours they
 * join.
 */
package com.veltera.overgrownvegetation.base.plan;

/**
 * Classifies block-state strings: which cells need their connectivity properties resolved, and
 * which blocks count as full cubes.
 */
public final class Shapes {

    /** Id fragments of blocks that are not full cubes. */
    private static final String[] NOT_FULL = {
            "_stairs", "_wall", "_fence", "_pane", "iron_bars", "chain_link_fence",
            "_door", "trapdoor", "lantern", "torch", "_bed", "chest", "anvil", "floodlight",
            "_lamp", "chain", "button", "lever", "carpet", "banner", "sign", "_rod",
            "grindstone", "leaves", "flower", "short_grass", "fern", "ladder", "rail", "pressure_plate",
            "candle", "flower_pot", "potted_", "_head", "skull", "scaffolding", "bell",
            "cake", "campfire", "hopper", "cauldron", "lectern", "brewing_stand",
            "enchanting_table", "barbed_wire", "cobweb", "vine", "snow", "dead_bush",
            "sapling", "stonecutter", "daylight_detector", "composter", "end_rod", "conduit", "bamboo", "sea_pickle", "pointed_dripstone", "glow_lichen",
            "gun_turret", "spore_purifier", "spore_diffuser", "spore_alarm", "azalea", "spore_blossom", "dripleaf"
    };

    public static boolean isAir(String state) {
        // An empty state, which is a KEEP cell, counts as air just like the "~air" marker and any
        // id ending in ":cave_air".
        return state.isEmpty() || state.equals("~air")
                || States.id(state).equals("minecraft:air") || States.id(state).endsWith(":cave_air");
    }

    public static boolean isFullCube(String state) {
        if (isAir(state)) {
            return false;
        }
        String id = States.id(state);
        // Checked before the fragment list, so a slab is judged only by its type: "double" gives
        // true, while "bottom" or "top" gives false.
        if (id.endsWith("_slab")) {
            return "double".equals(States.prop(state, "type"));
        }
        // Full cubes whose ids contain a fragment from the list below.
        if (id.endsWith("sea_lantern") || id.endsWith("jack_o_lantern") || id.endsWith("snow_block")
                || id.endsWith("bamboo_planks") || id.endsWith("bamboo_block")) {
            return true;
        }
        // The first matching fragment decides the result. Any id that matches no fragment counts
        // as a full cube.
        for (String marker : NOT_FULL) {
            if (id.contains(marker)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isGlassLike(String state) {
        String id = States.id(state);
        // Pane ids end with "_pane", not "glass", so panes are not glass-like.
        return id.endsWith("glass") || id.endsWith("_ice") || id.equals("minecraft:ice");
    }

    /** Iron bars, glass panes and chain-link fences connect like panes. */
    public static boolean isBars(String state) {
        String id = States.id(state);
        return id.endsWith("_pane") || id.equals("minecraft:iron_bars")
                || id.endsWith(":chain_link_fence");
    }

    public static boolean isWall(String state) {
        return States.id(state).endsWith("_wall");
    }

    public static boolean isFence(String state) {
        String id = States.id(state);
        // chain_link_fence also ends with "_fence" but is handled by isBars. Excluding it means no
        // id passes both isBars and isFence.
        return id.endsWith("_fence") && !id.endsWith("chain_link_fence");
    }

    public static boolean isFenceGate(String state) {
        // Gate ids end with "_fence_gate", so isFence is false for them and they are only ever
        // neighbours.
        return States.id(state).endsWith("_fence_gate");
    }

    private Shapes() {
    }
}
