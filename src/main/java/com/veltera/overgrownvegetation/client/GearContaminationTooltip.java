/*
 * Adds spore-related lines to every item tooltip on the client: a treated line when
 * GearContamination marks the stack as sap-crystal treated, then a contamination percentage
 * coloured by severity. The two checks are independent, so one stack can show both lines.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.spore.GearContamination;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GearContaminationTooltip {

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (GearContamination.isSapCrystalTreated(event.getItemStack())) {
            event.getToolTip().add(Component.translatable("tooltip.overgrown_vegetation.sap_crystal_treated")
                    .withStyle(ChatFormatting.AQUA));
        }

        float percent = GearContamination.percent(event.getItemStack());
        // A stack with zero or negative contamination gets no percentage line.
        if (percent <= 0.0f) {
            return;
        }

        // The colour thresholds give 80 red, 30 gold and 10 yellow; 75 itself is red and 25 itself
        // is gold.
        ChatFormatting color = percent >= 75.0f ? ChatFormatting.RED
                : percent >= 25.0f ? ChatFormatting.GOLD : ChatFormatting.YELLOW;
        // %.0f rounds to a whole number, so 74.6 shows as 75 but stays gold, because the colour
        // uses the unrounded value.
        event.getToolTip().add(Component.translatable("tooltip.overgrown_vegetation.spore_contamination",
                        String.format("%.0f", percent))
                .withStyle(color));
    }

    /**
     * The class only holds the static event handler, so it is never instantiated.
     */
    private GearContaminationTooltip() {
    }
}
