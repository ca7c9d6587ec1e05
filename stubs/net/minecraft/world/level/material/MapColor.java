// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.MapColor (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

/** A colour on maps, by id. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    /**
     * Ids here follow declaration order and mostly differ from Minecraft's, where black is 29, red
     * 28 and sand 2.
     */
    public static final MapColor COLOR_BLACK = new MapColor(1);
    public static final MapColor COLOR_GRAY = new MapColor(2);
    public static final MapColor COLOR_GREEN = new MapColor(3);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(4);
    public static final MapColor COLOR_RED = new MapColor(5);
    public static final MapColor METAL = new MapColor(6);
    public static final MapColor SAND = new MapColor(7);
    public static final MapColor f_283748_ = new MapColor(8);
    public static final MapColor f_283762_ = new MapColor(9);
    public static final MapColor f_283771_ = new MapColor(10);
    public static final MapColor f_283772_ = new MapColor(11);
    public static final MapColor f_283774_ = new MapColor(12);
    public static final MapColor f_283779_ = new MapColor(13);
    public static final MapColor f_283784_ = new MapColor(14);
    public static final MapColor f_283818_ = new MapColor(15);
    public static final MapColor f_283819_ = new MapColor(16);
    public static final MapColor f_283825_ = new MapColor(17);
    public static final MapColor f_283832_ = new MapColor(18);
    public static final MapColor f_283843_ = new MapColor(19);
    public static final MapColor f_283856_ = new MapColor(20);
    public static final MapColor f_283869_ = new MapColor(21);
    public static final MapColor f_283875_ = new MapColor(22);
    public static final MapColor f_283889_ = new MapColor(23);
    public static final MapColor f_283906_ = new MapColor(24);
    public static final MapColor f_283915_ = new MapColor(25);
    public static final MapColor f_283916_ = new MapColor(26);
    public static final MapColor f_283919_ = new MapColor(27);
    public static final MapColor f_283927_ = new MapColor(28);
    public static final MapColor f_283942_ = new MapColor(29);
    public static final MapColor f_283947_ = new MapColor(30);

    /**
     * Only an id is held here; Minecraft's map colours also carry an RGB value.
     */
    public final int id;

    private MapColor(int id) {
        this.id = id;
    }
}
