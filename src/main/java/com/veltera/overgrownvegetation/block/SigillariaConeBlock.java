/*
 * A cone that hangs on the side of a block in tag f_13106_, which sits behind it, opposite its
 * facing. Placement, the survival check and the neighbor update all test that same rear cell. On
 * the server, random ticks sometimes add a small amount to SporeFieldServer while the corruption
 * switch is on. On the client, rare random calls run puff, which sends dust drifting outward along
 * the facing.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public class SigillariaConeBlock extends HorizontalDirectionalBlock {
    /**
     * Chances are one in EMIT_ONE_IN server random ticks for emission and one in PUFF_ONE_IN
     * client calls for a puff.
     */
    static final int EMIT_ONE_IN = 3;
    static final double EMIT_AMOUNT = 0.0005;
    static final int PUFF_ONE_IN = 100;
    /**
     * The dust colour is given as 0–1 float channels, with a particle scale of 0.7.
     */
    private static final DustParticleOptions SPORE =
            new DustParticleOptions(new Vector3f(0.6745098f, 0.8901961f, 0f), 0.7f);

    /**
     * Each shape is 8 wide, 6 deep and full height, pressed against the rear side; NORTH_SHAPE
     * takes z 10–16, the south edge, where a north-facing cone's support sits.
     */
    private static final VoxelShape NORTH_SHAPE = m_49796_(4, 0, 10, 12, 16, 16);
    private static final VoxelShape SOUTH_SHAPE = m_49796_(4, 0, 0, 12, 16, 6);
    private static final VoxelShape WEST_SHAPE = m_49796_(10, 0, 4, 16, 16, 12);
    private static final VoxelShape EAST_SHAPE = m_49796_(0, 0, 4, 6, 16, 12);

    public SigillariaConeBlock(BlockBehaviour.Properties props) {
        super(props);
        // A fresh cone faces NORTH unless placement picks another side.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(f_54117_)) {
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            case EAST -> EAST_SHAPE;
            // The default branch covers NORTH.
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The support is the neighbor opposite the facing; for example, facing NORTH reads the
        // cell to the south and requires it to be in the tag.
        return level.m_8055_(pos.m_121945_(state.m_61143_(f_54117_).m_122424_()))
                .m_204336_(BlockTags.f_13106_);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only an update coming from the rear cell can drop the cone, and then only when the
        // survival check fails; in that case the cell becomes the default state of
        // Blocks.f_50016_.
        return dir.m_122424_() == state.m_61143_(f_54117_) && !state.m_60710_(level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = m_49966_();
        // Candidates are tried in the order the context lists them, and those failing the axis
        // test are skipped.
        for (Direction dir : context.m_6232_()) {
            if (dir.m_122434_().m_122479_()) {
                // Setting the facing to dir's opposite puts the required support at pos offset by
                // dir itself, so the first direction with a tagged block there wins.
                state = state.m_61124_(f_54117_, dir.m_122424_());
                if (state.m_60710_(context.m_43725_(), context.m_8083_()))
                    return state;
            }
        }
        // Null is returned when no horizontal candidate has support.
        return null;
    }

    /** Now and then sheds spores into the spore field. */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The roll comes before the switch check; each success adds EMIT_AMOUNT, about 0.000167
        // per random tick on average.
        if (random.m_188503_(EMIT_ONE_IN) == 0 && !CorruptionSwitch.isOff())
            SporeFieldServer.emitPoint(level, pos, EMIT_AMOUNT);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Ninety-nine calls in a hundred return here with no particles.
        if (random.m_188503_(PUFF_ONE_IN) != 0) return;
        puff(state, level, pos, random);
    }

    public static void puff(BlockState state, Level level, BlockPos pos, RandomSource random) {
        var dir = state.m_61143_(f_54117_);
        // The origin sits 0.3 back from centre against the facing; facing NORTH (z step -1) gives
        // z = pos.z + 0.8, toward the support, and y sits 0.1 above the floor.
        double x = pos.m_123341_() + 0.5 - dir.m_122429_() * 0.3;
        double z = pos.m_123343_() + 0.5 - dir.m_122431_() * 0.3;
        double y = pos.m_123342_() + 0.1;
        // Three to five particles per puff.
        int count = 3 + random.m_188503_(3);
        for (int i = 0; i < count; i++) {
            // Each particle starts within 0.125 of the origin horizontally and up to 0.2 above it.
            // It moves 0.01 along the facing with up to ±0.01 jitter, and rises at 0.01 to 0.03.
            level.m_7106_(SPORE,
                    x + (random.m_188500_() - 0.5) * 0.25, y + random.m_188500_() * 0.2,
                    z + (random.m_188500_() - 0.5) * 0.25,
                    dir.m_122429_() * 0.01 + (random.m_188500_() - 0.5) * 0.02,
                    0.01 + random.m_188500_() * 0.02,
                    dir.m_122431_() * 0.01 + (random.m_188500_() - 0.5) * 0.02);
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Facing is the only property, and the constructor's default state depends on it being
        // registered here.
        builder.m_61104_(f_54117_);
    }
}
