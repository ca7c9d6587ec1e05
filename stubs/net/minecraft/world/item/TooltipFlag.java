// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TooltipFlag (plain host stand-in, not the real class).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;
    TooltipFlag f_256752_ = NORMAL;
    boolean isAdvanced();
}
