/*
 * Implements the mouth-cloth attachment as a FilterMask item. The filter state lives on the
 * cloth's own stack: AirFilters computes its wear bar and tooltip line, and a right-click with a
 * usable filter goes to ProtectiveMaskItem.swapFilter. AttachEffects reuses filterLine for armor
 * pieces that carry a cloth, and it skips FilterMask items in its own click handler, so a loose
 * cloth is swapped only by the override at the end of this class.
 */
package com.veltera.overgrownvegetation.gear.attach;

import com.veltera.overgrownvegetation.gear.FilterMask;
import com.veltera.overgrownvegetation.item.ProtectiveMaskItem;
import com.veltera.overgrownvegetation.survival.vent.AirFilters;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The mouth cloth attachment: a filter mask that shows its filter's wear as the item bar and
 * takes a fresh filter on right-click.
 */
public class MouthClothItem extends ArmorAttachmentItem implements FilterMask {

    public MouthClothItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Takes no stack, so every mouth cloth reports the same wear factor, whatever
     * ArmorAttachments.mouthClothWear returns.
     */
    @Override
    public double filterWear() {
        return ArmorAttachments.mouthClothWear();
    }

    // -- filter bar ---------------------------------------------------------------------------

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar is read from the filter data stored on the cloth stack, not from item damage.
        return AirFilters.barVisible(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        return AirFilters.barWidth(stack);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return AirFilters.barColor(stack);
    }

    // -- tooltip ------------------------------------------------------------------------------

    /** Tooltip shows the filter's remaining percentage, or that it is spent. */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The base lines are added first, so the filter line always comes last.
        super.m_7373_(stack, level, tip, flag);
        filterLine(stack, tip);
    }

    /**
     * Package-visible so the AttachEffects tooltip can add the same line for an armor piece that
     * carries a cloth; the stack passed in is the one holding the filter data.
     */
    static void filterLine(ItemStack mask, List<Component> tip) {
        // A clogged filter shows only the red spent line, with no percentage; otherwise the gray
        // line shows AirFilters.percentLeft.
        if (AirFilters.clogged(mask)) {
            tip.add(Component.m_237115_("item.overgrown_vegetation.protective_mask.spent").m_130940_(ChatFormatting.RED));
        } else {
            tip.add(Component.m_237110_("item.overgrown_vegetation.protective_mask.filter",
                    AirFilters.percentLeft(mask)).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Returning true consumes the click, so the game does not also swap the carried and slotted
     * stacks; every rejection returns false and leaves the click to normal handling.
     */
    @Override
    public boolean m_142305_(ItemStack mask, ItemStack carried, Slot slot, ClickAction action,
                             Player player, SlotAccess access) {
        // clicks in the bench's attachment slots are left to the bench
        if (AttachBenchMenu.isAttachmentSlot(slot)) return false;
        if (action != ClickAction.SECONDARY) return false;
        if (!AirFilters.isFilter(carried)) return false;
        if (AirFilters.clogged(carried)) return false;         // a spent filter stays in the hand
        // The same slot check on the player that AttachEffects makes before its swap.
        if (!slot.m_150651_(player)) return false;

        ProtectiveMaskItem.swapFilter(mask, carried, player, access);
        // Played only after a swap has gone through, with the same sound and pitch as the
        // armor-piece swap.
        player.m_5496_(SoundEvents.f_11678_, 0.8F, 1.2F);
        return true;
    }
}
