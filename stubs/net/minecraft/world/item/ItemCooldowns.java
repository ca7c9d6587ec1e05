// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemCooldowns (plain host stand-in, not the real class).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns counted in ticks. */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { int[] c = cooldowns.get(item); return c != null && c[1] > tickCount; }
    public boolean m_41519_(Item item) { return isOnCooldown(item); }
    public void addCooldown(Item item, int ticks) { cooldowns.put(item, new int[]{tickCount, tickCount + ticks}); }
    public void m_41524_(Item item, int ticks) { addCooldown(item, ticks); }
    public void tick() { tickCount++; cooldowns.values().removeIf(c -> c[1] <= tickCount); }
}
