// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder (plain host stand-in, not the real class).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** A square border around a centre; everything inside it is within bounds. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public double getMinX() { return centerX - size / 2.0D; }
    public double getMaxX() { return centerX + size / 2.0D; }
    public double getMinZ() { return centerZ - size / 2.0D; }
    public double getMaxZ() { return centerZ + size / 2.0D; }

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(ChunkPos pos) {
        return pos.getMaxBlockX() >= getMinX() && pos.getMinBlockX() < getMaxX() && pos.getMaxBlockZ() >= getMinZ() && pos.getMinBlockZ() < getMaxZ();
    }
    public boolean m_61927_(ChunkPos pos) { return isWithinBounds(pos); }
    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    /** The block nearest to the point that lies inside the border. */
    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Math.max(getMinX(), Math.min(getMaxX() - 1.0D, x)), y, Math.max(getMinZ(), Math.min(getMaxZ() - 1.0D, z)));
    }
    public BlockPos m_187569_(double x, double y, double z) { return clampToBounds(x, y, z); }

    public void setSize(double size) { this.size = size; }
    public double getSize() { return size; }
}
