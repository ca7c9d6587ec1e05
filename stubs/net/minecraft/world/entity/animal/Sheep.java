// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Sheep (plain host stand-in, not the real class).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    /**
     * Held in a plain field; the real sheep keeps its colour in synced entity data.
     */
    private net.minecraft.world.item.DyeColor color = net.minecraft.world.item.DyeColor.WHITE;
    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }
    public net.minecraft.world.item.DyeColor getColor() { return m_29874_(); }
    public net.minecraft.world.item.DyeColor m_29874_() { return color; }
    public void setColor(net.minecraft.world.item.DyeColor c) { color = c; }
}
