package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * A clutch of corrupted eggs, up to {@link #MAX_EGGS} in one block, that
 * breaks when trampled.
 */
public class CorruptedEggBlock extends Block {

    /** The most eggs one block can hold. */
    public static final int MAX_EGGS = 4;

    /**
     * MAX_EGGS must stay within this property's allowed values, or adding an egg would set an
     * out-of-range value.
     */
    public static final IntegerProperty EGGS = BlockStateProperties.f_61415_;
    /** Hatch progress; 0 for a fresh egg. */
    public static final IntegerProperty HATCH = BlockStateProperties.f_61416_;

    private static final VoxelShape ONE_EGG =
            Block.m_49796_(3.0D, 0.0D, 3.0D, 12.0D, 7.0D, 12.0D);
    private static final VoxelShape MULTIPLE_EGGS =
            Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 7.0D, 15.0D);

    public CorruptedEggBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(EGGS, 1).m_61124_(HATCH, 0));
    }

    @Override
    protected void m_7926_(
            StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(EGGS, HATCH);
    }

    @Override
    public VoxelShape m_5940_(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One egg fills a 9x9 footprint, 7 high. Two or more fill 14x14.
        return state.m_61143_(EGGS) > 1 ? MULTIPLE_EGGS : ONE_EGG;
    }

    /** Walk on them and they break, like turtle eggs. */
    @Override
    public void m_141947_(
            Level level, BlockPos pos, BlockState state, Entity entity) {
        if (!level.m_5776_() && tramples(level, entity)) {
            // This removes the whole block, every egg in it at once.
            level.m_46953_(pos, false, entity);
        }
        super.m_141947_(level, pos, state, entity);
    }

    /** Who can break eggs: a living, non-spectator entity that is not on the
     *  plant side; players always, mobs only with mob griefing on. */
    public static boolean tramples(Level level, Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                || living.m_5833_()
                || SporeExposureTracker.isPlantSide(living)) {
            return false;
        }
        // Players trample whatever the mob griefing rule says.
        return living instanceof Player
                || ForgeEventFactory.getMobGriefingEvent(level, living);
    }

    /** Whether an egg may be laid at pos: an egg block with room for another
     *  egg, or an empty or replaceable, fluid-free spot on a sturdy floor. */
    public static boolean canLayAt(ServerLevel level, BlockPos pos) {
        BlockState at = level.m_8055_(pos);
        if (at.m_60734_() instanceof CorruptedEggBlock) {
            // An existing clutch is checked only for room. The floor under it is not checked
            // again.
            return at.m_61143_(EGGS) < MAX_EGGS;
        }
        // Air is always allowed. Any other block must be replaceable and hold no fluid, so water
        // is refused.
        if (!at.m_60795_() && !(at.m_247087_() && at.m_60819_().m_76178_())) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below)
                .m_60783_(level, below, Direction.UP);
    }

    /** Lay an egg or add one to the clutch at pos; true if an egg was laid. */
    public static boolean layAt(
            ServerLevel level, BlockPos pos, Block eggBlock) {
        if (!canLayAt(level, pos)) return false;
        // The state is read again after the check so the clutch count used is current.
        BlockState at = level.m_8055_(pos);
        if (at.m_60734_() instanceof CorruptedEggBlock) {
            // canLayAt ensured fewer than MAX_EGGS, so a clutch tops out at 4.
            level.m_7731_(pos, at.m_61124_(EGGS, at.m_61143_(EGGS) + 1), 3);
        } else {
            level.m_7731_(pos, eggBlock.m_49966_(), 3);
        }
        return true;
    }

    /** Eggs (not blocks) within a horizontal radius and vertical slack. */
    public static int countAround(
            ServerLevel level, BlockPos pos, int horizontal, int vertical) {
        // This counts eggs, not blocks: clutches of 1, 2 and 4 give 7. Both corners are inclusive.
        // With horizontal 4 and vertical 1, that is 9 * 9 * 3 = 243 positions.
        int total = 0;
        for (BlockPos near : BlockPos.m_121940_(
                pos.m_7918_(-horizontal, -vertical, -horizontal),
                pos.m_7918_(horizontal, vertical, horizontal))) {
            // Never read an unloaded chunk.
            if (!ChunkEdgeGuard.isLoaded(level, near)) continue;
            BlockState state = level.m_8055_(near);
            if (state.m_60734_() instanceof CorruptedEggBlock) {
                total += state.m_61143_(EGGS);
            }
        }
        return total;
    }
}
