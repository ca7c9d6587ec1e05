package com.veltera.overgrownvegetation.block;

import static com.veltera.overgrownvegetation.block.OvergrownContainers.OVERGROWTH;

import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A chest the corruption has grown over. It opens like a chest unless it is found stuck, shears
 * strip its vines, and left alone the vines creep back. Both halves of a double chest keep the
 * same wilt.
 */
public class OvergrownChestBlock extends ChestBlock {
    public OvergrownChestBlock(BlockBehaviour.Properties properties) {
        super(properties, ModBlockEntities.OVERGROWN_CHEST::get);
        // The default state is fully corrupted; placement resets it to 0, so chests a player
        // places start clean.
        m_49959_(m_49966_().m_61124_(OVERGROWTH, OvergrownContainers.MAX_LEVEL));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's facing, type and waterlogged properties come first.
        super.m_7926_(builder);
        builder.m_61104_(OVERGROWTH);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        return state == null ? null : state.m_61124_(OVERGROWTH, 0);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new OvergrownChestBlockEntity(pos, state);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success at once; the stuck roll and the menu run on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!OvergrownContainers.tryOpen(level, pos, state, player)) {
            return InteractionResult.CONSUME;
        }
        // An open chest is the parent's: it pairs the halves and opens the menu.
        return super.m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
    }

    @Nullable
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only shearing is handled; null lets the plain use run.
        return OvergrownContainers.tryShear(stack, state, level, pos, player, hand, OvergrownChestBlock::setBothHalves);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Each half ticks on its own, and setBothHalves copies a step to the other half.
        OvergrownContainers.regrow(state, level, pos, random, OvergrownChestBlock::setBothHalves);
    }

    /**
     * Sets this half's wilt with flag 3 and mirrors it onto the other half of a double chest when
     * that half is this block.
     */
    public static void setBothHalves(Level level, BlockPos pos, BlockState state, int overgrowth) {
        level.m_7731_(pos, state.m_61124_(OVERGROWTH, overgrowth), 3);
        if (!state.m_61138_(f_51479_) || state.m_61143_(f_51479_) == ChestType.SINGLE) {
            return;
        }
        BlockPos otherPos = pos.m_121945_(m_51584_(state));
        BlockState other = level.m_8055_(otherPos);
        if (other.m_60713_(state.m_60734_()) && other.m_61138_(OVERGROWTH) && other.m_61143_(OVERGROWTH) != overgrowth) {
            level.m_7731_(otherPos, other.m_61124_(OVERGROWTH, overgrowth), 3);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Shears in either hand are tried first; the chest opens only for the main hand.
        InteractionResult itemResult = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (itemResult != null) {
            return itemResult;
        }
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit) : InteractionResult.PASS;
    }
}
