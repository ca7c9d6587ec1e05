/*
 * A barrel whose state also carries OvergrownContainers.OVERGROWTH and whose storage lives in
 * OvergrownBarrelBlockEntity. In m_6227_, the held item is first offered to the shearing path;
 * after that, only the main hand tries to open the barrel through OvergrownContainers.tryOpen. The
 * random tick hands regrowth to OvergrownContainers, and the scheduled tick asks the block entity
 * to recount its viewers. Shearing and regrowth both pass OvergrownContainers::setSingle as the
 * callback that writes the state back.
 */
package com.veltera.overgrownvegetation.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class OvergrownBarrelBlock extends BarrelBlock {
    public OvergrownBarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The parent has already registered a default state, so this replaces it with the same
        // state at OVERGROWTH 3. States made by placement override the value with 0, so only other
        // states keep 3.
        m_49959_(m_49966_().m_61124_(OvergrownContainers.OVERGROWTH, 3));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // super comes first so the barrel's inherited properties stay registered alongside
        // OVERGROWTH.
        super.m_7926_(builder);
        builder.m_61104_(OvergrownContainers.OVERGROWTH);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        // The parent may return null, meaning no state; that null is passed on rather than
        // dereferenced.
        return state == null ? null : state.m_61124_(OvergrownContainers.OVERGROWTH, 0);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new OvergrownBarrelBlockEntity(pos, state);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result) {
        // On the client this reports SUCCESS without opening anything, so the menu is opened only
        // on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // When tryOpen refuses, the use still returns CONSUME, with no menu opened.
        if (!OvergrownContainers.tryOpen(level, pos, state, player)) {
            return InteractionResult.CONSUME;
        }

        // The menu, the stat and the PiglinAi call happen only when the block entity at pos has
        // the expected type; otherwise CONSUME is returned with nothing opened.
        if (level.m_7702_(pos) instanceof OvergrownBarrelBlockEntity barrel) {
            player.m_5893_(barrel);
            player.m_36220_(Stats.f_12971_);
            PiglinAi.m_34873_(player, true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.m_7702_(pos) instanceof OvergrownBarrelBlockEntity barrel) {
            barrel.recheckOpen();
        }
    }

    @Nullable
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // A null result means shearing did not handle the item. Both branches return tryShear's
        // result unchanged, so the caller sees null exactly when tryShear does.
        InteractionResult sheared = OvergrownContainers.tryShear(stack, state, level, pos, player, hand, OvergrownContainers::setSingle);
        if (sheared != null) return sheared;
        return null;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        OvergrownContainers.regrow(state, level, pos, random, OvergrownContainers::setSingle);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        InteractionResult usedItem = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, result);
        if (usedItem != null) return usedItem;
        // The held-item path wins whenever it returns non-null. Otherwise only the main hand
        // reaches useWithoutItem, and the off hand gets PASS.
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, result) : InteractionResult.PASS;
    }
}
