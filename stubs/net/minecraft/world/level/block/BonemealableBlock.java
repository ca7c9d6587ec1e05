// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BonemealableBlock (plain host stand-in, not the real class).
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

public interface BonemealableBlock {

    /**
     * Every method has a default here, where Minecraft's interface leaves them abstract: a target
     * is never valid, success is always true and performing does nothing unless overridden.
     */
    default boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, boolean isClient) { return m_7370_(level, pos, state, isClient); }
    default boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) { return isValidBonemealTarget(level, pos, state); }
    default boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return false; }
    default boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return m_214167_(level, random, pos, state); }
    default boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }
    default void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) { m_214148_(level, random, pos, state); }
    default void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {}
}
