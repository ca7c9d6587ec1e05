// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.piston.PistonStructureResolver (plain host stand-in, not the real class).
package net.minecraft.world.level.block.piston;

import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PistonStructureResolver {

    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final java.util.List<BlockPos> toPush = new java.util.ArrayList<>();
    private final java.util.List<BlockPos> toDestroy = new java.util.ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        this.pushDirection = extending ? facing : facing.getOpposite();
        this.startPos = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2);
    }

    /** Collects the line of blocks in front of the piston (up to 12): movable ones are pushed, destroyable ones broken. */
    public boolean resolve() {
        // Unlike the real resolver, this one does not drag the neighbours of slime or honey blocks
        // along. It also does not check the world height limits or the world border for the pushed
        // line.
        toPush.clear();
        toDestroy.clear();
        BlockPos p = startPos;
        for (int i = 0; i <= 12; i++) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) return true;
            net.minecraft.world.level.material.PushReaction r = s.getPistonPushReaction();
            if (r == net.minecraft.world.level.material.PushReaction.DESTROY) { toDestroy.add(p); return true; }
            if (r == net.minecraft.world.level.material.PushReaction.BLOCK || s.getDestroySpeed(level, p) < 0.0F || s.hasBlockEntity()) return false;
            if (i == 12) return false;
            toPush.add(p);
            p = p.relative(pushDirection);
        }
        return false;
    }
    public boolean m_60422_() { return resolve(); }

    public java.util.List<BlockPos> getToPush() { return toPush; }
    public java.util.List<BlockPos> m_60436_() { return getToPush(); }
    public java.util.List<BlockPos> getToDestroy() { return toDestroy; }
    public java.util.List<BlockPos> m_60437_() { return getToDestroy(); }
}
