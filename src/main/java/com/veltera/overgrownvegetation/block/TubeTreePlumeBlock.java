/*
 * A waterloggable plume that sits on a stem; its pose decides its outline, collision, light and
 * particles. Only a retracted plume blocks movement, and lightOf reports light for the two open
 * poses. The plume survives only directly above a tube tree stem, and when the block below changes
 * and that support is gone it becomes water or air, depending on waterlogging. Every plume
 * receives random ticks, which are passed to NetherTubeTrees.settle with its current state. Client
 * display ticks add spore jets, but only while the plume is spitting.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.corruption.NetherTubeTrees;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tube-tree plume that sits on a tube tree stem and can be waterlogged. It holds one of four
 * {@link Pose}s:
 * <ul>
 *   <li>{@link Pose#OPEN} — open and giving off light;</li>
 *   <li>{@link Pose#CLOSED} — closed and compact;</li>
 *   <li>{@link Pose#SPITTING} — open, giving off light and jetting spore particles;</li>
 *   <li>{@link Pose#RETRACTED} — pulled down low, the only pose with a collision shape.</li>
 * </ul>
 * Random ticks are handed to {@link NetherTubeTrees#settle}.
 */
public class TubeTreePlumeBlock extends Block implements SimpleWaterloggedBlock {
    /**
     * The serialized names become the pose values in block states, so renaming one changes how
     * existing states are named.
     */
    public enum Pose implements StringRepresentable {
        OPEN("open"), CLOSED("closed"), SPITTING("spitting"), RETRACTED("retracted");

        private final String name;
        Pose(String name) { this.name = name; }
        @Override public String m_7912_() { return name; }
        /**
         * Spitting counts as open, so it shares the open outline and the open light.
         */
        public boolean isOpen() { return this == OPEN || this == SPITTING; }
    }

    public static final EnumProperty<Pose> POSE = EnumProperty.m_61587_("pose", Pose.class);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /** The light an open plume gives off. */
    public static final int OPEN_LIGHT = 6;

    /**
     * Sizes are in sixteenths of a block: open is 14 by 14 and 14 high, closed is 8 by 8 and 10
     * high, retracted is 8 by 8 and 3 high.
     */
    private static final VoxelShape OPEN_SHAPE = Block.m_49796_(1, 0, 1, 15, 14, 15);
    private static final VoxelShape CLOSED_SHAPE = Block.m_49796_(4, 0, 4, 12, 10, 12);
    private static final VoxelShape RETRACTED_SHAPE = Block.m_49796_(4, 0, 4, 12, 3, 12);

    public TubeTreePlumeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(POSE, Pose.OPEN).m_61124_(WATERLOGGED, false));
    }

    /** Light the plume gives off in its current pose (zero unless open). */
    public static int lightOf(BlockState state) {
        // Example: SPITTING gives 6 and CLOSED gives 0.
        return state.m_61143_(POSE).isOpen() ? OPEN_LIGHT : 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(POSE, WATERLOGGED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The switch expression has no default, so adding a pose fails to compile until it is
        // given a shape here.
        return switch (state.m_61143_(POSE)) {
            case OPEN, SPITTING -> OPEN_SHAPE;
            case CLOSED -> CLOSED_SHAPE;
            case RETRACTED -> RETRACTED_SHAPE;
        };
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every other pose has an empty collision shape, so entities pass through it; retracted
        // collides with the same low box as its outline.
        return state.m_61143_(POSE) == Pose.RETRACTED ? RETRACTED_SHAPE : Shapes.m_83040_();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Only the block directly below counts as support.
        return level.m_8055_(pos.m_7495_()).m_60713_(ModBlocks.TUBE_TREE_STEM.get());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Keeps the water moving: a waterlogged plume schedules a water tick at its own position,
        // using water's tick delay.
        if (state.m_61143_(WATERLOGGED)) {
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        // Only an update from below runs the survival check; side and top updates fall through to
        // the default handling.
        if (direction == Direction.DOWN && !m_7898_(state, level, pos)) {
            // A waterlogged plume leaves a water block behind instead of air.
            return state.m_61143_(WATERLOGGED) ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // Reports a still (non-falling) water source while waterlogged.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // Sky light passes through only while the plume is not waterlogged.
        return !state.m_61143_(WATERLOGGED);
    }

    @Override
    public boolean m_6724_(BlockState state) {
        // Random ticks are on in every pose.
        return true;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The random source is not passed on; settle gets only the level, position and state.
        NetherTubeTrees.settle(level, pos, state);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Display only: plumes in any pose other than spitting show no particles.
        if (state.m_61143_(POSE) != Pose.SPITTING) return;
        // The jet: spore particles rising out of the open plume.
        for (int i = 0; i < 2; i++) {
            // Each of the two jet particles starts up to 0.3 from the centre on each axis at 0.85
            // of the block's height, rising at 0.08 to 0.16 with up to 0.02 of sideways drift.
            double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.6;
            double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.6;
            level.m_7106_(ModParticles.SPORE_JET.get(), x, pos.m_123342_() + 0.85,
                    z, (random.m_188500_() - 0.5) * 0.04, 0.08 + random.m_188500_() * 0.08, (random.m_188500_() - 0.5) * 0.04);
        }
        // One chance in three per display tick of an extra vanilla particle somewhere over the top
        // face, drifting upward at 0.03.
        if (random.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_123785_,
                    pos.m_123341_() + random.m_188500_(), pos.m_123342_() + 1.0, pos.m_123343_() + random.m_188500_(),
                    0, 0.03, 0);
        }
    }
}
