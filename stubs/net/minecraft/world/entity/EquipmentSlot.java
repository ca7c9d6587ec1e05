// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EquipmentSlot (plain host stand-in, not the real class).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, 0, "mainhand"), OFFHAND(Type.HAND, 1, 5, "offhand"), FEET(Type.ARMOR, 0, 1, "feet"), LEGS(Type.ARMOR, 1, 2, "legs"),
    CHEST(Type.ARMOR, 2, 3, "chest"), HEAD(Type.ARMOR, 3, 4, "head");
    /**
     * The filter flag is stored, but nothing here returns it, unlike the real enum's
     * getFilterFlag.
     */
    private final Type type; private final int index, filterFlag; private final String name;
    EquipmentSlot(Type type, int index, int filterFlag, String name) { this.type = type; this.index = index; this.filterFlag = filterFlag; this.name = name; }
    public Type getType() { return type; }
    public int getIndex() { return index; }
    public String getName() { return name; }
    public Type m_20743_() { return getType(); }
    public boolean isArmor() { return type == Type.ARMOR; }
    public static EquipmentSlot byName(String name) {
        for (EquipmentSlot s : values()) if (s.name.equals(name)) return s;
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }
    public enum Type { HAND, ARMOR }
}
