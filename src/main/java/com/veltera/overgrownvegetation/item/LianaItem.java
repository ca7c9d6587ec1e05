/*
 * Turns a vine block item into a two-click placement tool. The first server-side click stores the
 * clicked block and its dimension on the stack as an anchor. The next click either cancels,
 * rejects the span, or asks TreeVineConnector.placeByHand to lay a vine from the anchor to the
 * clicked block. The click handler, the tooltip and the glint all read that same stored anchor.
 * The anchor is cleared on cancel and on success but kept after a rejected span.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.worldgen.TreeVineConnector;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The liana — a hand-placed vine. The first click on a block sets an anchor;
 * a second click on another block places a vine from the anchor to that block,
 * using up one item outside creative mode. Sneak-clicking or clicking the
 * anchor again cancels.
 */
public class LianaItem extends BlockItem {

    /** Shortest distance, in blocks, a liana can be placed across. */
    private static final int MIN_LENGTH = 2;

    public LianaItem(Block block, Item.Properties props) {
        super(block, props);
    }

    /**
     * On the client this returns SUCCESS without touching the stack, so anchor state is only ever
     * written on the server, where every outcome returns CONSUME.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        Player player = ctx.m_43723_();
        // With no player there is nobody to message and no sneak state to check, so the use
        // passes.
        if (player == null) return InteractionResult.PASS;
        if (!(level instanceof ServerLevel sl)) {
            return InteractionResult.SUCCESS; // client: just swing the arm
        }

        ItemStack stack = ctx.m_43722_();
        BlockPos clicked = ctx.m_8083_();
        GlobalPos anchor = OvItemData.get(stack, ModDataComponents.LIANA_ANCHOR.get());
        // Comparing dimension keys stops a position stored in one dimension from acting as an
        // anchor in another; the stale anchor is only ignored here, and the following setAnchor
        // call overwrites it.
        if (anchor != null && !anchor.m_122640_().equals(sl.m_46472_())) {
            anchor = null; // an anchor from another dimension doesn't carry over
        }

        if (anchor == null) { // first click — pick the anchor block
            setAnchor(stack, sl, clicked);
            say(player, "message.overgrown_vegetation.liana.start");
            playClick(sl, clicked);
            return InteractionResult.CONSUME;
        }

        BlockPos a = anchor.m_122646_();
        // Clicking the anchor itself again, or shift-clicking anywhere, drops
        // the anchor and cancels. A normal click elsewhere lays the strand.
        if (a.equals(clicked) || player.m_6144_()) {
            OvItemData.remove(stack, ModDataComponents.LIANA_ANCHOR.get());
            say(player, "message.overgrown_vegetation.liana.cancelled");
            return InteractionResult.CONSUME;
        }

        // m_123331_ gives the squared distance between block positions, so the root is the
        // straight-line span; for example, anchor (0,64,0) to (3,68,0) gives 9+16=25, so dist is
        // 5.
        double dist = Math.sqrt(a.m_123331_(clicked));
        int max = OvergrownVegetationConfig.COMMON.vinePlaceMaxLength.get();
        // A span of exactly max passes. This rejection and the two that follow leave the anchor in
        // place, so the player can click another block without re-anchoring.
        if (dist > max) {
            player.m_5661_(Component.m_237110_(
                    "message.overgrown_vegetation.liana.too_far", max)
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // With MIN_LENGTH 2, a neighbour one block away (dist 1) or a diagonal neighbour (dist
        // about 1.41) is refused.
        if (dist < MIN_LENGTH) {
            player.m_5661_(Component.m_237115_(
                    "message.overgrown_vegetation.liana.too_close")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // The level's own random source is handed on, and when placement fails no item is used.
        if (!TreeVineConnector.placeByHand(sl, a, clicked, sl.f_46441_)) {
            player.m_5661_(Component.m_237115_(
                    "message.overgrown_vegetation.liana.blocked")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        OvItemData.remove(stack, ModDataComponents.LIANA_ANCHOR.get());
        // Players with instabuild keep the item; for others one is taken only after a successful
        // placement.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        say(player, "message.overgrown_vegetation.liana.placed");
        playPlace(sl, clicked);
        return InteractionResult.CONSUME;
    }

    private static void setAnchor(ItemStack stack, ServerLevel level, BlockPos pos) {
        OvItemData.set(stack, ModDataComponents.LIANA_ANCHOR.get(),
                GlobalPos.m_122643_(level.m_46472_(), pos));
    }

    private static void say(Player player, String key) {
        player.m_5661_(Component.m_237115_(key), true); // action bar
    }

    private static void playClick(ServerLevel level, BlockPos at) {
        level.m_5594_(null, at, SoundEvents.f_12013_, SoundSource.BLOCKS, 0.7F, 1.6F);
    }

    private static void playPlace(ServerLevel level, BlockPos at) {
        level.m_5594_(null, at, SoundEvents.f_144241_, SoundSource.BLOCKS, 1F, 1F);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Coordinates are shown without a dimension check, so an anchor set in another dimension
        // still appears here.
        GlobalPos anchor = OvItemData.get(stack, ModDataComponents.LIANA_ANCHOR.get());
        if (anchor == null) {
            tooltip.add(Component.m_237115_("tooltip.overgrown_vegetation.liana.hint")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            BlockPos a = anchor.m_122646_();
            tooltip.add(Component.m_237110_("tooltip.overgrown_vegetation.liana.anchor",
                    a.m_123341_(), a.m_123342_(), a.m_123343_())
                    .m_130940_(ChatFormatting.GREEN));
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // The glint also marks a stack that holds a pending anchor.
        return OvItemData.has(stack, ModDataComponents.LIANA_ANCHOR.get()) || super.m_5812_(stack);
    }
}
