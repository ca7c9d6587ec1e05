// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Mirror (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A mirroring across the x axis (LEFT_RIGHT, swaps north and south) or the z axis (FRONT_BACK, swaps east and west). */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }

    /** The turn that takes the facing to its mirror image. */
    public Rotation getRotation(Direction d) {
        Direction m = mirror(d);
        if (m == d) return Rotation.NONE;
        return Rotation.CLOCKWISE_180;
    }
    public Rotation m_54846_(Direction d) { return getRotation(d); }
}
