/*
 * The growing tip of a vine that hangs downward. Its states carry the parent's f_53924_ property
 * and the BERRIES flag from OvergrownGlowVines. Growth asks the parent for a new state, then rolls
 * BERRIES for it on its own. When the vine turns a tip into body, or back,
 * ModBlocks.OVERGROWN_GLOW_VINES_PLANT supplies the body block and the berry flag is carried
 * across. A main-hand click goes to the shared OvergrownGlowVines.use. The last group of methods
 * offers the tip as a target only while it has no berries, and then sets BERRIES directly instead
 * of growing it.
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
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class OvergrownGlowVinesBlock extends GrowingPlantHeadBlock implements BonemealableBlock, OvergrownGlowVines {
    /**
     * Compared with a random float in [0,1), so about 11 of every 100 new tips get berries.
     */
    private static final float CHANCE_OF_BERRIES_ON_GROWTH = 0.11F;

    public OvergrownGlowVinesBlock(BlockBehaviour.Properties properties) {
        // Direction.DOWN makes the vine extend below the tip. The other arguments go unchanged to
        // GrowingPlantHeadBlock.
        super(properties, Direction.DOWN, SHAPE, false, 0.1);
        // A freshly placed tip starts at f_53924_ 0 with no berries.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_53924_, 0).m_61124_(BERRIES, false));
    }

    /**
     * Ignores the random source and always returns 1.
     */
    protected int m_213627_(RandomSource randomSource) {
        return 1;
    }

    /**
     * Accepts a state only when m_60795_ holds for it.
     */
    protected boolean m_5971_(BlockState state) {
        return state.m_60795_();
    }

    protected Block m_7777_() {
        return ModBlocks.OVERGROWN_GLOW_VINES_PLANT.get();
    }

    /**
     * Copies BERRIES from the replaced state, so switching between tip and body keeps any berries
     * already grown.
     */
    protected BlockState m_142643_(BlockState oldState, BlockState newState) {
        return newState.m_61124_(BERRIES, oldState.m_61143_(BERRIES));
    }

    /**
     * Rerolls BERRIES without looking at the old value. A draw of 0.05 gives berries; a draw of
     * 0.5 does not.
     */
    protected BlockState m_214070_(BlockState state, RandomSource random) {
        return super.m_214070_(state, random).m_61124_(BERRIES, random.m_188501_() < CHANCE_OF_BERRIES_ON_GROWTH);
    }

    /**
     * Returns a glowberry stack whether or not this state has berries.
     */
    public ItemStack m_7397_(BlockGetter world, BlockPos pos, BlockState state) {
        return new ItemStack(ModItems.OVERGROWN_GLOWBERRY.get());
    }

    /**
     * Delegates to the shared handler, so the tip and the body react to clicks the same way.
     */
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        return OvergrownGlowVines.use(player, state, world, pos);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call registers f_53924_. The constructor sets that property in the default
        // state, which only works if it is registered.
        super.m_7926_(builder);
        builder.m_61104_(BERRIES);
    }

    public boolean m_7370_(LevelReader world, BlockPos pos, BlockState state, boolean isClient) {
        // Returns false once berries are present, so a vine that is already bearing is never
        // offered.
        return !state.m_61143_(BERRIES);
    }

    public boolean m_214167_(Level world, RandomSource random, BlockPos pos, BlockState state) {
        // No random chance stands between accepting the target and applying the effect.
        return true;
    }

    public void m_214148_(ServerLevel world, RandomSource random, BlockPos pos, BlockState state) {
        // Flag 2 sends the change to clients without the neighbour-update bit.
        world.m_7731_(pos, state.m_61124_(BERRIES, true), 2);
    }

    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks return PASS, so one click cannot run use twice (once per hand).
        return hand == InteractionHand.MAIN_HAND ? this.useWithoutItem(state, world, pos, player, hit) : InteractionResult.PASS;
    }
}
