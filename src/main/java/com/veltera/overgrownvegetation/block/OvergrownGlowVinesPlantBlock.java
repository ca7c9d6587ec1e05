/*
 * The body segment of the same vine. It mirrors the tip's berry handling, click handling and final
 * group of methods, but has no growth roll of its own. When the vine's growth logic needs a tip,
 * it asks for ModBlocks.OVERGROWN_GLOW_VINES. The only property a body state carries is BERRIES,
 * and it is kept whenever the vine swaps a tip and a body.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.GrowingPlantBodyBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class OvergrownGlowVinesPlantBlock extends GrowingPlantBodyBlock implements BonemealableBlock, OvergrownGlowVines {
    public OvergrownGlowVinesPlantBlock(BlockBehaviour.Properties properties) {
        // Uses the same downward direction and SHAPE as the tip, so the two kinds of segment line
        // up.
        super(properties, Direction.DOWN, SHAPE, false);
        // New body segments start without berries.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(BERRIES, false));
    }

    protected GrowingPlantHeadBlock m_7272_() {
        // The cast requires the registered OVERGROWN_GLOW_VINES block to be a
        // GrowingPlantHeadBlock; any other block makes this call throw.
        return (GrowingPlantHeadBlock) ModBlocks.OVERGROWN_GLOW_VINES.get();
    }

    /**
     * Carries BERRIES over when the vine converts between body and tip, matching the tip's own
     * copy.
     */
    protected BlockState m_142644_(BlockState oldState, BlockState newState) {
        return newState.m_61124_(BERRIES, oldState.m_61143_(BERRIES));
    }

    /**
     * Always returns a glowberry stack, whatever the berry state.
     */
    public ItemStack m_7397_(BlockGetter world, BlockPos pos, BlockState state) {
        return new ItemStack(ModItems.OVERGROWN_GLOWBERRY.get());
    }

    /**
     * Delegates to the same shared use as the tip.
     */
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        return OvergrownGlowVines.use(player, state, world, pos);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers only BERRIES and does not call super. This matches the constructor, which sets
        // no other property.
        builder.m_61104_(BERRIES);
    }

    public boolean m_7370_(LevelReader world, BlockPos pos, BlockState state, boolean isClient) {
        // A segment is offered only while it has no berries.
        return !state.m_61143_(BERRIES);
    }

    public boolean m_214167_(Level world, RandomSource random, BlockPos pos, BlockState state) {
        // Always true once the segment has been accepted as a target.
        return true;
    }

    public void m_214148_(ServerLevel world, RandomSource random, BlockPos pos, BlockState state) {
        // Sets BERRIES in place with flag 2. The segment does not grow.
        world.m_7731_(pos, state.m_61124_(BERRIES, true), 2);
    }

    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand acts, so one click is handled once.
        return hand == InteractionHand.MAIN_HAND ? this.useWithoutItem(state, world, pos, player, hit) : InteractionResult.PASS;
    }
}
