package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.data.DesignData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * One of the cartridge factor reagents. It carries its {@link CartridgeFactor};
 * the tooltip names the factor's target and the per-item bonus.
 */
public class FactorItem extends Item {

    private final CartridgeFactor factor;

    public FactorItem(CartridgeFactor factor, Properties properties) {
        super(properties);
        this.factor = factor;
    }

    public CartridgeFactor factor() {
        return factor;
    }

    /**
     * The bonus shown is the same powered-armor factorPerItem for every factor; only the target
     * name differs. It is read from DesignData each time the tooltip is built.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // Per-item bonus comes from DesignData.
        tooltip.add(Component.translatable("tooltip.overgrown_vegetation.factor",
                Component.translatable(factor.targetKey()),
                PoweredArmorItem.percent(
                        DesignData.gear().poweredArmor()
                                .factorPerItem())
        ).withStyle(ChatFormatting.GRAY));
        // The base tooltip lines are added after the factor line, so the factor line comes first.
        super.appendHoverText(stack, ctx, tooltip, flag);
    }
}
