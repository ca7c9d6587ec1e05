/*
 * Links two energy nodes in two clicks. The first click on a node stores its GlobalPos in the
 * stack under WIRE_START. A later click on another node in the same dimension validates the pair
 * with LeyWires.check and, if it passes, connects them and clears the start. A stored start also
 * gives the stack a glint and a tooltip line. Clicking the start again, or sneak-using in the air,
 * clears it. The stack changes only on the server; the client just returns a result.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModLey;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** 能量导线：右键节点记起点（存于物品），再右键另一节点连接；再次点击起点或潜行对空使用则取消。 */
public class LeyWireItem extends Item {
    public LeyWireItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos position = context.m_8083_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();

        // Non-node blocks return PASS so other interactions can run; on the client a node click
        // returns SUCCESS without touching the stack.
        if (!LeyWires.isNode(level, position)) return InteractionResult.PASS;
        if (level.f_46443_) return InteractionResult.SUCCESS;

        GlobalPos start = OvItemData.get(stack, ModLey.WIRE_START.get());
        // A missing start, one in another dimension, or one whose node is gone is replaced by the
        // clicked block, so a stale start never blocks a new attempt.
        if (start == null || !start.m_122640_().equals(level.m_46472_()) || !LeyWires.isNode(level, start.m_122646_())) {
            OvItemData.set(stack, ModLey.WIRE_START.get(), GlobalPos.m_122643_(level.m_46472_(), position.m_7949_()));
            message(player, Component.m_237115_("message.overgrown_vegetation.ley_wire.start"));
            level.m_5594_(null, position, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.6F, 1.4F);
            return InteractionResult.CONSUME;
        }
        // Clicking the start itself cancels here, before check, which would otherwise report SAME.
        if (start.m_122646_().equals(position)) {
            OvItemData.remove(stack, ModLey.WIRE_START.get());
            message(player, Component.m_237115_("message.overgrown_vegetation.ley_wire.cancel"));
            return InteractionResult.CONSUME;
        }
        LeyWires.Fail fail = LeyWires.check(level, start.m_122646_(), position);
        if (fail != null) {
            // The lowercased enum name picks the key, e.g. TOO_LONG → ley_wire.too_long; the
            // length is passed for every failure, and the start is kept so another target can be
            // tried.
            message(player, Component.m_237110_("message.overgrown_vegetation.ley_wire."
                            + fail.name().toLowerCase(Locale.ROOT),
                    LeyText.one(LeyWires.length(start.m_122646_(), position)))
                    .m_130940_(ChatFormatting.RED));
            return InteractionResult.CONSUME;
        }

        LeyWires.connect(level, start.m_122646_(), position);
        double length = LeyWires.length(start.m_122646_(), position);
        OvItemData.remove(stack, ModLey.WIRE_START.get());
        // One item is used per wire unless the player has instant-build ability; a null player
        // always consumes.
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);

        message(player, Component.m_237110_("message.overgrown_vegetation.ley_wire.connected", LeyText.one(length)));
        level.m_5594_(null, position, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.8F, 0.9F);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Sneak-use in the air only cancels when a start is stored; otherwise the stack passes
        // through unchanged.
        if (player.m_6144_() && OvItemData.has(stack, ModLey.WIRE_START.get())) {
            if (!level.f_46443_) {
                OvItemData.remove(stack, ModLey.WIRE_START.get());
                message(player, Component.m_237115_("message.overgrown_vegetation.ley_wire.cancel"));
            }
            // Success on the client and consume on the server.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // A pending start gives the stack the enchantment glint.
        return OvItemData.has(stack, ModLey.WIRE_START.get());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Only the block coordinates are shown, not the start's dimension.
        GlobalPos start = OvItemData.get(stack, ModLey.WIRE_START.get());
        if (start != null) {
            BlockPos p = start.m_122646_();
            tooltip.add(Component.m_237110_("item.overgrown_vegetation.ley_wire.from",
                    p.m_123341_(), p.m_123342_(), p.m_123343_()).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Messages go to the action bar and are dropped when there is no player.
     */
    private static void message(Player player, Component text) {
        if (player != null) player.m_5661_(text, true);
    }
}
