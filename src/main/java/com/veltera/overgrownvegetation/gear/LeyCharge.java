/*
 * Tracks the FE stored on ley gear as an item data entry under ModLey.ENERGY, clamping it to
 * 0..capacity on every read and write. Items opt in by implementing Chargeable, whose defaults
 * fall back to the conduit settings. spend deducts one use when the stack holds at least one cost,
 * and pour moves FE from a battery stack into the item. tooltip shows the stored amount, coloured
 * by whether one more use is affordable.
 */
package com.veltera.overgrownvegetation.gear;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.gear.attach.ArmorAttachments;
import com.veltera.overgrownvegetation.ley.LeyBatteryItem;
import com.veltera.overgrownvegetation.ley.LeyText;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModLey;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.item.ItemStack;

/**
 * 灵器的 FE 充能：电量存在物品数据里，这里负责读写、扣电、从电池倒电和 tooltip。
 */
public final class LeyCharge {

    /** 可充能灵器的标记接口，提供容量、每次成本与提示键。*/
    public interface Chargeable {
        default int leyCapacity() { return conduit().capacity; }
        default int leyCost() { return conduit().fePerBlock; }
        /** tooltip 里的提示文本键。*/
        default String leyHintKey() { return "item.overgrown_vegetation.ley_charge.hint"; }
    }

    private LeyCharge() {}

    private static GearTierTable.Conduit conduit() {
        return DesignData.gearTiers().conduit;
    }

    /** 物品是否可充能。*/
    public static boolean has(ItemStack stack) { return stack.m_41720_() instanceof Chargeable; }

    /** 导灵的默认容量。*/
    public static int capacity() { return Math.max(0, conduit().capacity); }

    public static int capacity(ItemStack stack) {
        return stack.m_41720_() instanceof Chargeable c ? Math.max(0, c.leyCapacity()) : 0;
    }

    public static int cost(ItemStack stack) {
        // Cost is at least 1, so an empty item never counts as charged even with a zero cost
        // setting. Non-chargeable stacks get Integer.MAX_VALUE, which stored can never reach.
        return stack.m_41720_() instanceof Chargeable c ? Math.max(1, c.leyCost()) : Integer.MAX_VALUE;
    }

    public static int maxReceive() { return Math.max(1, conduit().maxReceive); }

    /**
     * A stack holding more than its current capacity reads as the capacity, so 60000 stored after
     * the capacity drops to 50000 reads as 50000.
     */
    public static int stored(ItemStack stack) {
        return Mth.m_14045_(OvItemData.getOrDefault(stack, ModLey.ENERGY.get(), 0),
            0, capacity(stack));
    }

    public static void set(ItemStack stack, int value) {
        OvItemData.set(stack, ModLey.ENERGY.get(),
            Mth.m_14045_(value, 0, capacity(stack)));
    }

    /** 充满并返回同一个物品。*/
    public static ItemStack full(ItemStack stack) {
        set(stack, capacity(stack));
        return stack;
    }

    // ---- 充电状态 ----

    public static boolean charged(ItemStack stack) {
        // True only when at least one full use remains: a cost of 100 with 99 stored is false.
        return has(stack) && stored(stack) >= cost(stack);
    }

    /** 有电且基础速度大于 1 时按倍率提速，否则原样返回。*/
    public static float boost(ItemStack stack, float baseSpeed) {
        // With the default multiplier of 1.5, a base speed of 7.0 becomes 10.5. Base speeds of 1
        // or less are never boosted.
        return baseSpeed > 1.0f && charged(stack)
            ? (float) (baseSpeed * conduit().chargedSpeedMultiplier) : baseSpeed;
    }

    // ---- 扣电 ----

    /** 挖掉方块时扣一次成本。*/
    public static boolean spendForBlock(ItemStack stack, Player player) {
        return spend(stack, player);
    }

    /** 扣一次成本；电不够返回 false。创造模式不扣电。*/
    public static boolean spend(ItemStack stack, Player player) {
        if (!charged(stack)) return false;
        // A null player still pays, while a creative player passes the charge check but keeps the
        // FE. The amount deducted comes from ArmorAttachments.leyCost given the player and base
        // cost, and set clamps the result at 0.
        if (player == null || !player.m_150110_().f_35937_) {
            set(stack, stored(stack) - ArmorAttachments.leyCost(player, cost(stack)));
        }
        return true;
    }

    // ---- 倒电 ----

    /**
     * 从电池向灵器倒电。
     *
     * @return 实际转移的 FE，0 表示没有倒入。
     */
    public static int pour(ItemStack stack, ItemStack battery) {
        if (!has(stack) || !battery.m_150930_(ModLey.BATTERY.get())) return 0;
        // Move is the least of free space, battery charge and pourPerClick. For example, capacity
        // 50000, stored 49200 and a battery holding 30000 give a move of 800.
        int move = Math.min(Math.min(capacity(stack) - stored(stack),
            LeyBatteryItem.stored(battery)),
            Math.max(0, conduit().pourPerClick));
        if (move <= 0) return 0;

        set(stack, stored(stack) + move);
        OvItemData.set(battery,
            ModLey.ENERGY.get(),
            LeyBatteryItem.stored(battery) - move);
        return move;
    }

    /**
     * 用电池右键灵器时倒电；倒进去了就播放音效。
     */
    public static boolean onStackedOn(ItemStack stack, ItemStack battery,
                                      ClickAction action, Player player) {
        // Any secondary click with a battery returns true even when nothing moved, so the click
        // counts as handled. Every other click returns false.
        if (action != ClickAction.SECONDARY
            || !battery.m_150930_(ModLey.BATTERY.get())) return false;
        if (pour(stack, battery) > 0) {
            player.m_5496_(SoundEvents.f_144243_, 0.8f, 1.4f);
        }
        return true;
    }

    /**
     * 两个物品是否只在电量和耐久上不同。
     */
    public static boolean onlyChargeChanged(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        // Works on copies, so the real stacks keep their energy and damage. After stripping both,
        // a stack at 500 FE and damage 3 matches one at 400 FE and damage 5.
        ItemStack ca = a.m_41777_();
        ItemStack cb = b.m_41777_();
        OvItemData.remove(ca, ModLey.ENERGY.get());
        OvItemData.remove(cb, ModLey.ENERGY.get());
        ca.m_41721_(0);
        cb.m_41721_(0);
        return ItemStack.m_150942_(ca, cb);
    }

    // ---- 显示 ----

    public static void tooltip(ItemStack stack, List<Component> lines) {
        lines.add(Component.m_237110_(
            "item.overgrown_vegetation.ley_charge.charge",
            LeyText.fe(stored(stack)),
            LeyText.fe(capacity(stack))
        ).m_130940_(charged(stack) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_(
            stack.m_41720_() instanceof Chargeable c ? c.leyHintKey()
                : "item.overgrown_vegetation.ley_charge.hint")
            .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
