// Stand-in for Forge 1.20.1's net.minecraftforge.event.level.PistonEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
    public enum PistonMoveType { EXTEND, RETRACT }

    private final Direction direction;
    private final PistonMoveType moveType;
    private final PistonStructureResolver structureHelper;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType, PistonStructureResolver structureHelper) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.moveType = moveType;
        this.structureHelper = structureHelper;
    }

    public Direction getDirection() {
        return direction;
    }

    /** What the piston would move, as worked out by the piston before the event (may be null). */
    public PistonStructureResolver getStructureHelper() {
        return structureHelper;
    }

    /** Posted before a piston moves; cancelling stops the move. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType, PistonStructureResolver structureHelper) {
            super(level, pos, direction, moveType, structureHelper);
        }
    }
}
