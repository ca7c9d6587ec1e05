/*
 * Item for the ley fuel cell, whose charge lives in the stack's item data under ModLey.ENERGY.
 * Capacity and transfer limit are read from design data on each call rather than stored. The bar
 * methods scale the stored charge to 13 steps in a fixed colour, and the tooltip prints stored
 * over capacity through LeyText.fe.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModLey;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** 地脈燃料セル——エネルギはアイテムデータに持つ。 */
public class LeyBatteryItem extends Item {

    public LeyBatteryItem(Properties pProperties) {
        super(pProperties);
    }

    /** 容量・転送量は設計データから読む。 */
    public static int capacity() {
        return DesignData.sporeField().ley().batteryCapacity();
    }

    public static int maxTransfer() {
        return DesignData.sporeField().ley().batteryMaxTransfer();
    }

    public static int stored(ItemStack stack) {
        // Missing data counts as 0, and negative values are clamped up to 0.
        return Math.max(0, OvItemData.getOrDefault(stack, ModLey.ENERGY.get(), 0));
    }

    @Override
    public boolean m_142522_(ItemStack pStack) {
        // Unconditionally true, whatever the charge.
        return true;
    }

    @Override
    public int m_142158_(ItemStack pStack) {
        // The ratio is clamped, so an overfull cell still shows 13. For example, 5000 of 10000
        // gives 6.5, which rounds to 7.
        return Math.round(13.0F * Mth.m_14036_(stored(pStack) / (float) capacity(), 0.0F, 1.0F));
    }

    @Override
    public int m_142159_(ItemStack pStack) {
        return 0xACE300;
    }

    @Override
    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        pTooltipComponents.add(Component.m_237110_("item.overgrown_vegetation.ley_battery.charge",
                new Object[]{LeyText.fe(stored(pStack)), LeyText.fe(capacity())}).m_130940_(ChatFormatting.GRAY));
    }
}
