/*
 * Block-state strings for the structure builders to write as cells through Blueprint.Builder.set.
 * The constants are complete states: either a bare id or an id followed by a bracketed property
 * list. The static methods build parameterised states by joining a block id, "[", comma-separated
 * key=value pairs and "]". Each facing value comes from Facing.serialized(). Shapes and
 * Connections later classify these strings by id, so the id fragments chosen here decide how a
 * cell counts as a full cube and how it connects.
 */
package com.veltera.overgrownvegetation.base.plan;

/**
 * Block-state strings shared by the structure builders: the mod's own blocks and vanilla
 * blocks, written as {@code id[properties]}.
 */
public final class Pal {

    /**
     * Writes air explicitly and clears the cell, unlike KEEP. Shapes.isAir matches this id, so it
     * never counts as a full cube for a neighbour.
     */
    public static final String AIR = "minecraft:air";

    /** Planner cell that keeps the existing block. */
    public static final String KEEP = Blueprint.KEEP;

    public static final String RC = "overgrown_vegetation:reinforced_concrete";
    public static final String RC_WALL = "overgrown_vegetation:reinforced_concrete_wall";
    public static final String ASPHALT = "overgrown_vegetation:asphalt";
    public static final String SANDBAGS = "overgrown_vegetation:sandbags";
    /**
     * Ends with ":chain_link_fence", so Shapes.isBars treats it like a pane and Shapes.isFence
     * rejects it. Connections therefore joins it to bars, walls and full cubes.
     */
    public static final String CHAIN_LINK = "overgrown_vegetation:chain_link_fence";
    public static final String STEEL = "overgrown_vegetation:steel_plate";
    /**
     * A wall directly below barbed wire keeps its post up in Connections.resolve.
     */
    public static final String BARBED_WIRE = "overgrown_vegetation:barbed_wire";
    /**
     * The id contains "_lamp", which makes it not a full cube and also keeps up the post of a wall
     * beneath it.
     */
    public static final String JAMMING_LAMP = "overgrown_vegetation:jamming_lamp[covered=false]";
    public static final String TERMINAL = "overgrown_vegetation:base_terminal[facing=south]";
    public static final String LGC = "minecraft:light_gray_concrete";
    public static final String GC = "minecraft:gray_concrete";
    public static final String WC = "minecraft:white_concrete";
    public static final String YC = "minecraft:yellow_concrete";
    public static final String BLACK_C = "minecraft:black_concrete";
    public static final String GREEN_C = "minecraft:green_concrete";
    public static final String SMOOTH = "minecraft:smooth_stone";
    public static final String POLISHED_ANDESITE = "minecraft:polished_andesite";
    public static final String BIRCH = "minecraft:birch_planks";
    public static final String SPRUCE = "minecraft:spruce_planks";
    public static final String SPRUCE_LOG = "minecraft:spruce_log[axis=y]";
    public static final String FABRIC = "minecraft:white_terracotta";
    /**
     * Ends with "_pane", so Connections gives it four side flags plus waterlogged.
     */
    public static final String GLASS = "minecraft:gray_stained_glass_pane";
    public static final String CLEAR_GLASS = "minecraft:glass_pane";
    public static final String IRON_BARS = "minecraft:iron_bars";
    public static final String IRON_BLOCK = "minecraft:iron_block";
    public static final String DIRT = "minecraft:dirt";
    public static final String COARSE_DIRT = "minecraft:coarse_dirt";
    public static final String GRASS = "minecraft:grass_block[snowy=false]";
    public static final String GRAVEL = "minecraft:gravel";

    /** Furniture and fittings. */
    public static final String BARREL = "minecraft:barrel[facing=up,open=false]";
    public static final String CRAFTING = "minecraft:crafting_table";
    public static final String SMITHING = "minecraft:smithing_table";
    public static final String CARTOGRAPHY = "minecraft:cartography_table";
    public static final String BOOKSHELF = "minecraft:bookshelf";
    /**
     * Matches the "lantern" fragment and so is not a full cube. SEA_LANTERN below is exempted by
     * its own suffix test.
     */
    public static final String LANTERN = "minecraft:lantern[hanging=false,waterlogged=false]";
    public static final String LANTERN_HANGING = "minecraft:lantern[hanging=true,waterlogged=false]";
    public static final String LIGHTNING_ROD =
            "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]";
    public static final String CHAIN_Y = "minecraft:chain[axis=y,waterlogged=false]";
    public static final String SEA_LANTERN = "minecraft:sea_lantern";
    public static final String HAY = "minecraft:hay_block[axis=y]";

    public static final String WATER_CAULDRON = "minecraft:water_cauldron[level=3]";

    /**
     * The shape is always straight. For example, stairs(X, f, true) gives X[facing=<f
     * serialized>,half=top,shape=straight,waterlogged=false].
     */
    public static String stairs(String block, Facing facing, boolean upside) {
        return block + "[facing=" + facing.serialized()
                + ",half=" + (upside ? "top" : "bottom") + ",shape=straight,waterlogged=false]";
    }

    /**
     * Passes type through verbatim. Shapes.isFullCube counts a slab as full only when type is
     * "double".
     */
    public static String slab(String block, String type) {
        return block + "[type=" + type + ",waterlogged=false]";
    }

    /**
     * Each call yields one half of a door, so a door needs two calls: one with upper false and one
     * with upper true.
     */
    public static String door(String block, Facing facing, boolean upper, boolean right) {
        return block + "[facing=" + facing.serialized()
                + ",half=" + (upper ? "upper" : "lower")
                + ",hinge=" + (right ? "right" : "left") + ",open=false,powered=false]";
    }

    public static String trapdoor(String block, Facing facing, boolean top, boolean open) {
        return block + "[facing=" + facing.serialized()
                + ",half=" + (top ? "top" : "bottom") + ",open=" + open
                + ",powered=false,waterlogged=false]";
    }

    /**
     * The colour is spliced into the id, for example "red" gives minecraft:red_bed. Head and foot
     * are separate cells.
     */
    public static String bed(String color, Facing facing, boolean head) {
        return "minecraft:" + color + "_bed[facing=" + facing.serialized()
                + ",occupied=false,part=" + (head ? "head" : "foot") + "]";
    }

    public static String chest(Facing facing) {
        return "minecraft:chest[facing=" + facing.serialized() + ",type=single,waterlogged=false]";
    }

    public static String crate(Facing facing) {
        return "overgrown_vegetation:ammo_crate[facing=" + facing.serialized() + "]";
    }

    public static String gunTurret(Facing facing) {
        return "overgrown_vegetation:gun_turret[facing=" + facing.serialized()
                + ",mode=dual,overgrown=false]";
    }

    public static String sporePurifier(Facing facing) {
        return "overgrown_vegetation:spore_purifier[facing=" + facing.serialized() + ",lit=false]";
    }

    public static String decontaminator(Facing facing) {
        return "overgrown_vegetation:decontaminator[facing=" + facing.serialized() + ",lit=false]";
    }

    public static String floodlight(Facing facing) {
        return "overgrown_vegetation:floodlight[facing=" + facing.serialized() + "]";
    }

    public static String facing(String block, Facing facing) {
        return block + "[facing=" + facing.serialized() + "]";
    }

    public static String log(String block, String axis) {
        return block + "[axis=" + axis + "]";
    }

    /**
     * Connections.gateAccepts reads this facing. Walls and fences join the gate only from the two
     * sides along its span.
     */
    public static String fenceGate(String block, Facing facing) {
        return block + "[facing=" + facing.serialized() + ",in_wall=false,open=false,powered=false]";
    }

    public static String wallBanner(String color, Facing facing) {
        return "minecraft:" + color + "_wall_banner[facing=" + facing.serialized() + "]";
    }

    private Pal() {
    }
}
