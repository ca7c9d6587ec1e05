// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SaplingBlock (plain host stand-in, not the real class).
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
 * Sapling that moves from stage 0 to 1, then asks its grower for a tree. Random ticks need light 9
 * or more and one chance in seven. Bonemeal succeeds 45% of the time, and the library's small
 * outline shape is missing here.
 */
public class SaplingBlock extends BushBlock implements BonemealableBlock {

    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;
    public static final IntegerProperty f_55973_ = STAGE;
    protected final net.minecraft.world.level.block.grower.AbstractTreeGrower treeGrower;

    public SaplingBlock(net.minecraft.world.level.block.grower.AbstractTreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(properties);
        this.treeGrower = treeGrower;
        registerDefaultState(defaultBlockState().setValue(STAGE, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.add(STAGE);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getMaxLocalRawBrightness(pos.above()) >= 9 && random.nextInt(7) == 0) advanceTree(level, pos, state, random);
    }

    /** Stage 0 goes to stage 1; stage 1 grows the tree. */
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) { m_222000_(level, pos, state, random); }
    public void m_222000_(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.cycle(STAGE), 4);
        } else {
            treeGrower.growTree(level, level.getChunkSource().getGenerator(), pos, state, random);
        }
    }

    @Override
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) { return true; }

    @Override
    public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return level.random.nextFloat() < 0.45D; }

    @Override
    public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) { advanceTree(level, pos, state, random); }
}
