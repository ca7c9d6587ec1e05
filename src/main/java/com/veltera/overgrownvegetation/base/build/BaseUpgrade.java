/*
 * Defines the material bill for raising a base to levels 2 through 5, along with the inventory
 * checks and deductions that settle it. Callers get a list from cost, may show it with describe,
 * and then call canPay before pay, because pay removes what it finds without checking totals. When
 * the player's f_35937_ ability flag is set, canPay returns true and pay removes nothing.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.base.BaseBlocks;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 据点升级的造价与扣料。创造模式下视为付得起、不扣料。
 */
public final class BaseUpgrade {

    private BaseUpgrade() {
    }

    /** 升到 {@code toLevel} 要花的物资；2–5 以外返回空。 */
    public static List<ItemStack> cost(int toLevel) {
        // Each level doubles the concrete of the level before, and from level 3 the asphalt as
        // well, while the iron switches from ingots to blocks at level 4. Any other level,
        // including 1 or 6, gets an empty list, which canPay accepts and pay ignores.
        return switch (toLevel) {
            case 2 -> List.of(
                    new ItemStack(BaseBlocks.REINFORCED_CONCRETE.get(), 64),
                    new ItemStack(Items.IRON_INGOT, 32));
            case 3 -> List.of(
                    new ItemStack(BaseBlocks.REINFORCED_CONCRETE.get(), 128),
                    new ItemStack(Items.IRON_INGOT, 64),
                    new ItemStack(BaseBlocks.ASPHALT.get(), 64));
            case 4 -> List.of(
                    new ItemStack(BaseBlocks.REINFORCED_CONCRETE.get(), 256),
                    new ItemStack(Items.IRON_BLOCK, 16),
                    new ItemStack(BaseBlocks.ASPHALT.get(), 128));
            case 5 -> List.of(
                    new ItemStack(BaseBlocks.REINFORCED_CONCRETE.get(), 512),
                    new ItemStack(Items.IRON_BLOCK, 32),
                    new ItemStack(BaseBlocks.ASPHALT.get(), 256));
            default -> List.of();
        };
    }

    /** 清单短一行：材料名×件数，顿号分隔（UI 确认条用）。 */
    public static net.minecraft.network.chat.MutableComponent describe(List<ItemStack> cost) {
        net.minecraft.network.chat.MutableComponent line = net.minecraft.network.chat.Component.empty();
        // Joins the entries as name ×count with an ideographic comma between them; an empty list
        // gives an empty component.
        for (int i = 0; i < cost.size(); i++) {
            if (i > 0) {
                line.append("、");
            }
            line.append(cost.get(i).getHoverName())
                    .append(" ×" + cost.get(i).getCount());
        }
        return line;
    }

    public static boolean canPay(Player player, List<ItemStack> cost) {
        if (player.getAbilities().f_35937_) {
            return true;
        }
        for (ItemStack need : cost) {
            // Each entry is compared against the sum over all slots, so materials split across
            // several stacks count together.
            if (count(player.getInventory(), need.getItem()) < need.getCount()) {
                return false;
            }
        }
        return true;
    }

    public static void pay(Player player, List<ItemStack> cost) {
        if (player.getAbilities().f_35937_) {
            return;
        }
        Inventory inventory = player.getInventory();
        for (ItemStack need : cost) {
            int left = need.getCount();
            // Takes from the lowest slots first and reports no shortfall, so this relies on an
            // earlier canPay.
            for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.is(need.getItem())) {
                    int take = Math.min(left, stack.getCount());
                    stack.shrink(take);
                    left -= take;
                }
            }
        }
        inventory.setChanged();
    }

    private static int count(Inventory inventory, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    public static boolean isMax(int level) {
        // Level 5 is the last level that cost defines, so any level at or above it cannot be
        // upgraded further.
        return level >= 5;
    }
}
