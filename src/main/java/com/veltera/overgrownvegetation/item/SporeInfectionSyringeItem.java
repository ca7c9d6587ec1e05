/*
 * Using this item sets a spore infection on the player at the fixed amplifier given at
 * construction. All the work happens on the server; the client only returns sidedSuccess. The
 * ability flag f_35937_ gates use, and the boolean from SporeInfectionEffects.forceSet picks the
 * applied or failed message.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 创造专用，试剂：直接给玩家指定等级的孢子感染。
 */
public class SporeInfectionSyringeItem extends Item {
    /**
     * A zero-based amplifier; messages and the tooltip show amplifier + 1, so 0 appears as level
     * 1.
     */
    private final int amplifier;

    public SporeInfectionSyringeItem(int amplifier, Properties properties) {
        super(properties);
        this.amplifier = amplifier;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel) {
            // When f_35937_ is false, use fails with a red action-bar message and nothing is
            // applied.
            if (!player.getAbilities().f_35937_) {
                player.displayClientMessage(Component.translatable(
                        "item.overgrown_vegetation.spore_infection_syringe.creative_only")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResultHolder.fail(stack);
            }
            // The boolean result picks both the message key and its color, purple for applied and
            // red for failed.
            boolean infected = SporeInfectionEffects.forceSet(player, amplifier);
            player.displayClientMessage(Component.translatable(
                            infected
                                    ? "item.overgrown_vegetation.spore_infection_syringe.applied"
                                    : "item.overgrown_vegetation.spore_infection_syringe.failed",
                            amplifier + 1)
                    .withStyle(infected ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED), true);
        }
        // On the server this is also reached when forceSet reports failure, so use still counts as
        // a success after passing the gate.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.overgrown_vegetation.spore_infection_syringe.tooltip", amplifier + 1)
                .withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
