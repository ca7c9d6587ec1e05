// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeColor (plain host stand-in, not the real class).
package net.minecraft.world.item;

/**
 * Sixteen colors by id and name, without Minecraft's color values.
 */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;
    public int getId() { return ordinal(); }
    public int m_41060_() { return getId(); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public String m_41065_() { return getName(); }
    public static DyeColor byId(int id) { return id >= 0 && id < values().length ? values()[id] : WHITE; }
    public static DyeColor m_41053_(int id) { return byId(id); }
}
