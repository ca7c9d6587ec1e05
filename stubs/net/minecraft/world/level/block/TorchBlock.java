// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.TorchBlock (plain host stand-in, not the real class).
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
 * Keeps the torch's shape, its support check and its removal when the block below goes; it has no
 * animateTick, so flameParticle is stored but no smoke or flame ever shows, unlike the game's
 * torch.
 */
public class TorchBlock extends Block {

    protected final ParticleOptions flameParticle;

    public TorchBlock(BlockBehaviour.Properties properties, ParticleOptions flameParticle) {
        super(properties);
        this.flameParticle = flameParticle;
    }

    public TorchBlock(net.minecraft.core.particles.SimpleParticleType flameParticle, BlockBehaviour.Properties properties) {
        this(properties, flameParticle);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Block.box(6, 0, 6, 10, 10, 10); }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return Block.canSupportCenter(level, pos.below(), Direction.UP); }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return dir == Direction.DOWN && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }
}
