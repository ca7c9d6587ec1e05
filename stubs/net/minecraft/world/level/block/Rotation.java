// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Rotation (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/** A quarter-turn count about the vertical axis. */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) {
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
            default -> d;
        };
    }
    public Direction m_55954_(Direction d) { return rotate(d); }


    public static Rotation getRandom(RandomSource random) { return values()[random.nextInt(4)]; }
    public static Rotation m_221990_(RandomSource random) { return getRandom(random); }
}
