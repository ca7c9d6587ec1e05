// Stand-in for Minecraft 1.20.1's net.minecraft.world.Containers (plain host stand-in, not the real class).
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** Drops the stack as item entities of at most ten or so items each, with a small random spread. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        double w = 0.25, off = 0.5 - w / 2;
        double px = Math.floor(x) + level.random.nextDouble() * w + off;
        double py = Math.floor(y) + level.random.nextDouble() * w;
        double pz = Math.floor(z) + level.random.nextDouble() * w + off;
        while (!stack.isEmpty()) {
            ItemEntity e = new ItemEntity(level, px, py, pz, stack.split(level.random.nextInt(21) + 10));
            e.setDeltaMovement(level.random.nextGaussian() * 0.05, level.random.nextGaussian() * 0.05 + 0.2, level.random.nextGaussian() * 0.05);
            level.addFreshEntity(e);
        }
    }
    /** Drops everything the container holds at the block. */
    public static void dropContents(Level level, net.minecraft.core.BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
    }
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) { dropItemStack(level, x, y, z, stack); }
}
