// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.MultifaceSpreader (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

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

/**
 * Spreads only to the same face one block over, while Minecraft's spreader, following its spread
 * config, also tries another face in the same place and wrapping round the edge of the supporting
 * block.
 */
public class MultifaceSpreader {

    private final MultifaceBlock block;

    public MultifaceSpreader(MultifaceBlock block) {
        this.block = block;
    }

    /** Whether some face of the block at pos could spread toward dir. */
    public boolean canSpreadInAnyDirection(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        for (Direction face : Direction.values()) {
            if (face.getAxis() == dir.getAxis() || !MultifaceBlock.hasFace(state, face)) continue;
            BlockPos target = pos.relative(dir);
            BlockState there = level.getBlockState(target);
            if ((there.isAir() || there.is(block)) && block.getStateForPlacement(there, level, target, face) != null) return true;
        }
        return false;
    }
    public boolean m_221601_(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return canSpreadInAnyDirection(state, level, pos, dir); }

    /** Spreads from a random face of the block toward a random side. */
    public boolean spreadFromRandomFaceTowardRandomDirection(BlockState state, LevelAccessor level, BlockPos pos, RandomSource random) {
        java.util.List<Direction> faces = new java.util.ArrayList<>();
        for (Direction d : Direction.values()) if (MultifaceBlock.hasFace(state, d)) faces.add(d);
        java.util.Collections.shuffle(faces, new java.util.Random(random.nextLong()));
        for (Direction face : faces) if (spreadFromFaceTowardRandomDirection(state, level, pos, face, random, false)) return true;
        return false;
    }
    public boolean m_221619_(BlockState state, LevelAccessor level, BlockPos pos, RandomSource random) { return spreadFromRandomFaceTowardRandomDirection(state, level, pos, random); }

    /** Spreads the block from one face at pos to a face of a neighbouring place; answers whether it did. */
    public boolean spreadFromFaceTowardRandomDirection(BlockState state, LevelAccessor level, BlockPos pos, Direction from, RandomSource random, boolean markPostProcessing) {
        java.util.List<Direction> dirs = new java.util.ArrayList<>(java.util.List.of(Direction.values()));
        java.util.Collections.shuffle(dirs, new java.util.Random(random.nextLong()));
        for (Direction to : dirs) {
            if (to.getAxis() == from.getAxis()) continue;
            BlockPos target = pos.relative(to);
            BlockState there = level.getBlockState(target);
            if (!there.isAir() && !there.is(block)) continue;
            BlockState placed = block.getStateForPlacement(there, level, target, from);
            if (placed != null) {
                level.setBlock(target, placed, 2);
                return true;
            }
        }
        return false;
    }
}
