/*
 * Block whose block entity is ticked on the server and can hold one battery, mirrored in the
 * state's BATTERY property. A click first runs useItemOn with the held stack, which passes on wire
 * and otherwise tries to insert the stack as a battery. If that returns null, a main-hand click
 * goes to useWithoutItem, which takes the battery out while sneaking or shows the pump's status
 * line. Replacing the block with a different block drops the held battery.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.registry.ModLey;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 灯脈汲み。{@link LeyPumpBlockEntity} が灯の脈から FE を汲み、電池を一つ差せる。
 * 右クリックで電池の挿抜と状態の表示。
 */
public class LeyPumpBlock extends BaseEntityBlock {

    public LeyPumpBlock(BlockBehaviour.Properties p) {
        super(p);
        // The default state has no battery, matching the property m_7926_ adds.
        m_49959_(f_49792_.m_61090_().m_61124_(LeyBatteryHolder.BATTERY, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // BATTERY must be added here; the constructor's default state sets it, and setting a
        // property the definition lacks throws.
        b.m_61104_(LeyBatteryHolder.BATTERY);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the
        // block's model to be drawn.
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LeyPumpBlockEntity(pos, state);
    }

    /**
     * m_152132_ returns the lambda only when the requested type is the pump's registered type,
     * otherwise null.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server pumps.
        return level.f_46443_ ? null : m_152132_(type, ModLey.PUMP_BE.get(),
                (lv, pos, st, be) -> LeyPumpBlockEntity.serverTick(lv, pos, st, be));
    }

    @Nullable
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // Wire is the wire item's business.
        if (stack.m_150930_(ModLey.WIRE.get())) return InteractionResult.PASS;
        // The pattern match both checks and binds the pump entity; if insert returns false,
        // nothing was taken and the click falls through.
        if (level.m_7702_(pos) instanceof LeyPumpBlockEntity be
            && LeyBatteryHolder.insert(level, pos, state, player, stack, be)) {
            // m_19078_ gives SUCCESS on the client, which swings the arm, and CONSUME on the
            // server.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // null: not handled, so m_6227_ falls through to useWithoutItem.
        return null;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // With no pump entity at this position the click is left to others.
        if (!(level.m_7702_(pos) instanceof LeyPumpBlockEntity be)) return InteractionResult.PASS;
        // Only sneaking clicks try to take the battery out; if takeOut returns false the status
        // line is shown instead.
        if (player.m_6144_() && LeyBatteryHolder.takeOut(level, pos, state, player, be)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // The state line is sent from the server only.
        if (!level.f_46443_) player.m_5661_(be.info(), true);
        // Reported as handled on both sides, although only the server sends the line.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A battery change keeps the pump; only a different block drops the battery.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof LeyPumpBlockEntity be) {
            // Runs before super, which removes the block entity once the block changes, so the
            // battery is still readable here.
            LeyBatteryHolder.drop(level, pos, be);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // useItemOn runs for either hand with the stack held in that hand.
        InteractionResult on = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        // Any non-null answer, including the PASS for wire, ends the click here.
        if (on != null) return on;
        // The off hand only tries items, so the state line is not shown twice per click.
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit)
                                                  : InteractionResult.PASS;
    }
}
