/*
 * Adds one tinted tooltip line, on the client, for each accessory attached to an armor stack.
 * Forge calls onTooltip whenever a tooltip is built. Stacks that are not armor are skipped, and
 * the Kind values are checked in declaration order, so the lines appear in that order.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.ArmorAccessory;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

/** Tooltip line naming each accessory attached to a piece of armor. Client only. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ArmorAccessoryTooltip {

    private ArmorAccessoryTooltip() {}

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Only ArmorItem stacks are checked for accessories; any other item leaves the tooltip
        // unchanged.
        if (!(stack.getItem() instanceof ArmorItem)) return;
        for (ArmorAccessory.Kind kind : ArmorAccessory.Kind.values()) {
            ArmorAccessory accessory = ArmorAccessory.attached(stack, kind);
            // A null result means no accessory of this kind is attached.
            if (accessory == null) continue;
            // The translation key takes three arguments: the kind's name, the accessory item's
            // name, and its effect.
            event.getToolTip().add(Component.translatable(
                            "tooltip.overgrown_vegetation.accessory.attached",
                            Component.translatable(kind.nameKey()), accessory.item().getDescription(),
                            accessory.effect())
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }
}
