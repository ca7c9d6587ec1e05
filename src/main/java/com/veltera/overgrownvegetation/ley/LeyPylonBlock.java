/*
 * Pylon block with a BATTERY state that widens its shape while a battery hangs on it. It hands use
 * with a wire to the wire item and lets other items be inserted as a battery. Otherwise it may
 * take the battery out, or shows a status line built from a fresh network walk. When replaced by
 * another block, it drops the battery, removes its own position from linked pylons and drops one
 * wire per link.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModLey;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 胞子の灯杭。導線で他の灯杭や機械とつながり、電池を一つ下げられる。
 */
public class LeyPylonBlock extends BaseEntityBlock {

    /**
     * In sixteenths of a block: a 6 by 13 by 6 post centred on the block.
     */
    private static final VoxelShape SHAPE = m_49796_(5, 0, 5, 11, 13, 11);
    /** 電池を下げている時の形 */
    private static final VoxelShape SHAPE_BATTERY = Shapes.m_83110_(SHAPE, m_49796_(6, 1, 10, 10, 8, 15));

    public LeyPylonBlock(BlockBehaviour.Properties p) {
        super(p);
        // New pylons start without a battery.
        m_49959_(f_49792_.m_61090_()
            .m_61124_(LeyBatteryHolder.BATTERY, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(LeyBatteryHolder.BATTERY);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return state.m_61143_(LeyBatteryHolder.BATTERY) ? SHAPE_BATTERY : SHAPE;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LeyPylonBlockEntity(pos, state);
    }

    @Nullable
    protected net.minecraft.world.InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                                              BlockPos pos, Player player, InteractionHand hand,
                                                              BlockHitResult hit) {
        // 導線を持っていれば導線アイテム側に任せる。
        if (stack.m_150930_(ModLey.WIRE.get())) return net.minecraft.world.InteractionResult.PASS;
        // When insert fails, control falls to the final null so the caller tries the no-item path.
        if (level.m_7702_(pos) instanceof LeyPylonBlockEntity be
            && LeyBatteryHolder.insert(level, pos, state, player, stack, be)) {
            return net.minecraft.world.InteractionResult.m_19078_(level.f_46443_);
        }
        // null tells m_6227_ to go on to useWithoutItem.
        return null;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!(level.m_7702_(pos) instanceof LeyPylonBlockEntity be)) return InteractionResult.PASS;
        // takeOut is only tried when player.m_6144_() holds; if it fails the status line is still
        // shown.
        if (player.m_6144_() && LeyBatteryHolder.takeOut(level, pos, state, player, be)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // The status text needs a ServerLevel, so only the server builds and sends it.
        if (level instanceof ServerLevel sl) player.m_5661_(info(sl, pos, be), true);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    static Component info(ServerLevel level, BlockPos pos, LeyPylonBlockEntity be) {
        // A fresh done set walks just this network, and like a tick walk it prunes broken links
        // and may drop wire items.
        LeyGrid.Network net = LeyGrid.collect(level, pos, new HashSet<>());
        Component head = Component.m_237110_("message.overgrown_vegetation.ley_pylon.info",
            be.links().size(), DesignData.sporeField().ley().wireMaxPerPylon(),
            net.pylons.size(), net.producers.size(), net.consumers.size(), net.buffers.size());
        if (!be.battery().m_41619_()) {
            head = head.m_6881_().m_7220_(Component.m_237110_("message.overgrown_vegetation.ley.battery_part",
                LeyText.percent(LeyBatteryHolder.fraction(be.battery()))));
        }
        return head;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block itself changes, not when just the BATTERY state toggles.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof LeyPylonBlockEntity be) {
            // 電池を先に降ろす。
            LeyBatteryHolder.drop(level, pos, be);
            // 繋いでいた導線は相手側から外し、本数分の導線を落とす。
            int strands = be.links().size();
            for (BlockPos to : be.links()) {
                if (level.m_7702_(to) instanceof LeyPylonBlockEntity other) other.removeLink(pos);
            }
            if (strands > 0) {
                // All strands drop as one stack at the block centre.
                Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    new ItemStack(ModLey.WIRE.get(), strands));
            }
        }
        // Called last so the block entity is still readable during the cleanup above.
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                                         InteractionHand hand, BlockHitResult hit) {
        // Item path first; when it returns null the main hand uses the no-item path and the off
        // hand passes.
        net.minecraft.world.InteractionResult on = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (on != null) return on;
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit)
                                                  : net.minecraft.world.InteractionResult.PASS;
    }
}
