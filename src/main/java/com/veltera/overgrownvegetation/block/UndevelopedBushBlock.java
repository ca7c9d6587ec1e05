/*
 * A bush whose only state is a seed flag: random ticks set it and a main-hand use clears it.
 * Random ticking is on only while the bush is bare, and each such tick sets the flag with chance
 * 0.11. Harvesting drops one undeveloped seed, plays a sound with a random pitch, clears the flag
 * and emits a game event tied to the player. The bush may stand only on a block whose top face is
 * sturdy.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The undeveloped bush. It randomly grows seeds, which a player harvests with an empty-handed
 * main-hand use to get one undeveloped seed.
 */
public class UndevelopedBushBlock extends BushBlock {
    /** Whether the bush currently bears seeds. */
    public static final BooleanProperty BERRIES = BlockStateProperties.f_155977_;
    /** Chance per random tick that a bush without seeds grows them. */
    private static final float BERRY_GROWTH_CHANCE = 0.11F;
    /**
     * Outline is 12 by 12 and 14 high, in sixteenths.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 14, 14);

    public UndevelopedBushBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New bushes start without seeds.
        m_49959_(f_49792_.m_61090_().m_61124_(BERRIES, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BERRIES);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        // Here the state and position are those of the ground below the bush, whose upward face
        // must be sturdy.
        return state.m_60783_(level, pos, Direction.UP);
    }

    @Override
    public boolean m_6724_(BlockState state) {
        // A bush with seeds stops receiving random ticks until it is harvested, since growth has
        // nothing left to do.
        return !state.m_61143_(BERRIES);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Example: about 11 of every 100 random ticks on a bare bush give it seeds.
        if (!state.m_61143_(BERRIES) && random.m_188501_() < BERRY_GROWTH_CHANCE) {
            // Flag 2 sends the change to clients without a neighbour update.
            level.m_7731_(pos, state.m_61124_(BERRIES, true), 2);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS lets other use handling go on when there is nothing to pick.
        if (!state.m_61143_(BERRIES)) {
            return InteractionResult.PASS;
        }
        // Drops exactly one seed at the bush's position.
        m_49840_(level, pos, new ItemStack(ModItems.UNDEVELOPED_SEED.get(), 1));
        // Pitch is drawn between 0.8 and 1.2 from the level's random source.
        float pitch = Mth.m_216283_(level.f_46441_, 0.8F, 1.2F);
        level.m_5594_(null, pos, SoundEvents.f_12457_, SoundSource.BLOCKS, 1.0F, pitch);
        BlockState harvested = state.m_61124_(BERRIES, false);
        level.m_7731_(pos, harvested, 2);
        level.m_220407_(GameEvent.f_157792_, pos, GameEvent.Context.m_223719_(player, harvested));
        // Success on the client and consume on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** The bush itself is the pick-block item. */
    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand reaches the harvest; an off-hand use always passes and never
        // harvests.
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit) : InteractionResult.PASS;
    }
}
