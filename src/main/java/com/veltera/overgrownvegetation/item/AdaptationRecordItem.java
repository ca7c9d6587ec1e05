/*
 * An item that adds tooltip lines naming the entity it came from and each evolution branch whose
 * item tag the stack carries. The source is given as a translation key when the item is built.
 * Branches are found by checking the stack against three tags in a fixed order.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.ModTags;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 适应记录：提示它来自哪个源实体，以及它属于哪条演化分支（按物品标签）。
 */
public class AdaptationRecordItem extends Item {
    /**
     * Wrapped in Component.translatable when the tooltip is built, so it must be a translation key
     * and not display text.
     */
    private final String sourceEntityKey;

    /**
     * @param sourceEntityKey 源实体的翻译 key
     */
    public AdaptationRecordItem(String sourceEntityKey, Properties properties) {
        super(properties);
        this.sourceEntityKey = sourceEntityKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.overgrown_vegetation.adaptation_record.source",
                Component.translatable(sourceEntityKey)).withStyle(ChatFormatting.GRAY));
        // 这份记录能推动哪条演化分支（按物品的支线标签）
        String[] branches = {"defense", "toughness", "durability"};
        // The order must match the branch indices: index i selects both the tag and the "branch.i"
        // translation key. For example, a stack tagged toughness matches at i = 1 and shows the
        // "branch.1" name. The strings in branches are used only for their count.
        List<TagKey<Item>> tags = List.of(ModTags.ADAPTATION_RECORDS_DEFENSE,
                ModTags.ADAPTATION_RECORDS_TOUGHNESS, ModTags.ADAPTATION_RECORDS_DURABILITY);
        // A stack in several of these tags gets one blue line per matching branch, and a stack in
        // none gets no branch line.
        for (int i = 0; i < branches.length; i++) {
            if (stack.is(tags.get(i))) {
                tooltip.add(Component.translatable("tooltip.overgrown_vegetation.adaptation_record.branch",
                        Component.translatable("gui.overgrown_vegetation.powered_armor_table.branch." + i))
                        .withStyle(ChatFormatting.BLUE));
            }
        }
        // Called last, so any lines added by the parent appear below these.
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
