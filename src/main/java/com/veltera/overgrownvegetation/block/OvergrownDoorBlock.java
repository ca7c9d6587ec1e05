/*
 * Makes a door that can be found stuck: while it is shut and overgrown, each attempt to open it,
 * by click or through m_153165_, rolls OvergrownContainers.tryOpen on the server. Shears reset the
 * overgrowth to 0 and random ticks raise it again, both through setBothHalves so the two halves
 * keep the same value.
 */
package com.veltera.overgrownvegetation.block;

import static com.veltera.overgrownvegetation.block.OvergrownContainers.OVERGROWTH;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

public class OvergrownDoorBlock extends DoorBlock {
    public OvergrownDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, BlockSetType.f_271198_);
        // The default state is fully overgrown; m_5573_ below overrides this for placement.
        m_49959_(m_49966_().m_61124_(OVERGROWTH, OvergrownContainers.MAX_LEVEL));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(OVERGROWTH);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        // Placed doors start at 0 so a freshly built door never sticks; a null from the parent
        // means placement is refused and is passed through.
        return state == null ? null : state.m_61124_(OVERGROWTH, 0);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a shut, overgrown door rolls; an open door or a clear one goes straight to the
        // parent. The client answers SUCCESS without rolling, so the roll happens once, on the
        // server.
        if (!state.m_61143_(f_52727_) && state.m_61143_(OVERGROWTH) > 0) {
            if (level.f_46443_) {
                return InteractionResult.SUCCESS;
            }
            // Server-side stuck roll: a stuck door consumes the click and stays shut.
            if (!OvergrownContainers.tryOpen(level, pos, state, player)) {
                return InteractionResult.CONSUME;
            }
        }
        // Calls the parent's m_6227_, not this class's override, so control does not loop back
        // through useItemOn.
        return super.m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
    }

    @Override
    public void m_153165_(@Nullable Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        // A request to open a stuck door is refused server-side exactly like a right-click. A door
        // that's already open is only ever closing here, which never needs the roll.
        if (open && !state.m_61143_(f_52727_) && !level.f_46443_
                && !OvergrownContainers.tryOpen(level, pos, state, null)) {
            return;
        }
        super.m_153165_(entity, level, state, pos, open);
    }

    @Nullable
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A non-null result means shears were used on an overgrown door; null lets m_6227_ fall
        // through to the plain use path.
        InteractionResult shears = OvergrownContainers.tryShear(stack, state, level, pos, player, hand, OvergrownDoorBlock::setBothHalves);
        if (shears != null) {
            return shears;
        }
        return null;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Each successful roll raises the wilt by one, for example from 1 to 2, on both halves
        // together.
        OvergrownContainers.regrow(state, level, pos, random, OvergrownDoorBlock::setBothHalves);
    }

    public static void setBothHalves(Level level, BlockPos pos, BlockState state, int overgrowth) {
        level.m_7731_(pos, state.m_61124_(OVERGROWTH, overgrowth), 3);
        if (!state.m_61138_(f_52730_)) {
            return;
        }
        BlockPos otherPos = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState other = level.m_8055_(otherPos);
        // The other half is rewritten only if it is the same block and its value still differs, so
        // a half that already matches gets no redundant update.
        if (other.m_60713_(state.m_60734_()) && other.m_61138_(OVERGROWTH) && other.m_61143_(OVERGROWTH) != overgrowth) {
            level.m_7731_(otherPos, other.m_61124_(OVERGROWTH, overgrowth), 3);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult itemResult = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (itemResult != null) {
            return itemResult;
        }
        // Off-hand clicks without shears return PASS, so the door toggles at most once per click,
        // from the main hand.
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit) : InteractionResult.PASS;
    }
}
