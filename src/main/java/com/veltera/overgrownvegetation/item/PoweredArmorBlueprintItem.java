/*
 * Models a powered armor blueprint item whose stack either carries a blueprint data component or
 * carries none. The static data accessor is the single read point: getName and the tooltip both
 * branch on whether it returns null. With no data they give the plain name and a blank line; with
 * data they give a name built from the part and mk, and a line of the three tree levels. partName
 * turns a part string into its translation key under the powered armor table.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * 灵植动力装甲蓝图。留白蓝图不带 data; 写有的蓝图带一份部件蓝图 data.
 */
public class PoweredArmorBlueprintItem extends Item {
    public PoweredArmorBlueprintItem(Properties properties) {
        super(properties);
    }

    /** 写有的蓝图读到 data; 留白蓝图读到 null. */
    public static @Nullable PoweredArmorBlueprint data(ItemStack stack) {
        return OvItemData.get(stack, ModDataComponents.POWERED_ARMOR_BLUEPRINT.get());
    }

    public static Component partName(String part) {
        return Component.translatable("gui.overgrown_vegetation.powered_armor_table.part." + part);
    }

    @Override
    public Component getName(ItemStack stack) {
        PoweredArmorBlueprint bp = data(stack);
        // The written name adds ".written" to the base description id and passes the localized
        // part name and mk as arguments, e.g. part "chest" with mk 2 yields that key with the
        // arguments (part.chest text, 2).
        return bp == null
                ? Component.translatable(getDescriptionId(stack))
                : Component.translatable(getDescriptionId(stack) + ".written", partName(bp.part()), bp.mk());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        PoweredArmorBlueprint bp = data(stack);
        if (bp == null) {
            tooltip.add(Component.translatable("tooltip.overgrown_vegetation.powered_armor_blueprint.blank")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.overgrown_vegetation.powered_armor_blueprint.levels",
                            bp.tree().defense(), bp.tree().toughness(), bp.tree().durability())
                    .withStyle(ChatFormatting.GREEN));
            tooltip.add(Component.translatable("tooltip.overgrown_vegetation.powered_armor_blueprint.written")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // The base item's tooltip lines come after the blueprint's own lines.
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
