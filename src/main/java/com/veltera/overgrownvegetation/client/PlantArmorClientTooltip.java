/*
 * Adds a growth line to a plant armor tooltip, but only for the exact stack the local player wears
 * and only while ClientPlantArmor.ticks() is non-negative. Stage THREE gets the final line with
 * formatted ticks; every other stage gets the next-stage line.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.PlantArmor;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 着用中の成長ステージ表示をクライアント側だけで実装する。
 */
public final class PlantArmorClientTooltip {
    private PlantArmorClientTooltip() {
    }

    public static void appendNextStage(ItemStack stack, PlantArmor.Stage stage, List<Component> tooltip) {
        Minecraft minecraft = Minecraft.getInstance();
        // The != is a reference comparison, so an equal stack sitting in the inventory gets no
        // line.
        if (minecraft.player == null || PlantArmor.worn(minecraft.player) != stack || ClientPlantArmor.ticks() < 0) {
            return;
        }
        if (stage == PlantArmor.Stage.THREE) {
            tooltip.add(Component.translatable(
                        "tooltip.overgrown_vegetation.plant_armor.final",
                        ClientPlantArmor.formatTicks(ClientPlantArmor.ticks()))
                    .withStyle(ChatFormatting.DARK_GREEN));
            return;
        }
        // The progress fraction is turned into a rounded percent, so 0.456 becomes 46.
        tooltip.add(Component.translatable(
                    "tooltip.overgrown_vegetation.plant_armor.next",
                    ClientPlantArmor.remainingText(stage),
                    Math.round(ClientPlantArmor.progress(stage) * 100F))
                .withStyle(ChatFormatting.DARK_GREEN));
    }
}
