// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment (plain host stand-in, not the real class).
package net.minecraft.world.item.enchantment;

/** An enchantment, known by its id (stored on stacks as {id, lvl} under "Enchantments"). */
public class Enchantment {
    private final String id;
    private final int maxLevel;
    private final boolean curse;

    protected Enchantment(String id, int maxLevel, boolean curse) { this.id = id; this.maxLevel = maxLevel; this.curse = curse; }
    public String getId() { return id; }
    @Override public String toString() { return id; }
}
