/*
 * The conduit hoe, pickaxe, axe and shovel all follow one pattern. Mining speed is the superclass
 * speed passed through LeyCharge.boost, and each broken block goes through mined, which spends
 * charge via LeyCharge.spendForBlock. mined is given the unboosted superclass speed, so its
 * suited-block check does not depend on charge. Each tool also lets LeyCharge.onStackedOn claim
 * inventory clicks, plays the re-equip animation only when more than the charge changed, and shows
 * only LeyCharge tooltip lines. The four classes differ only in superclass and in the constants
 * their constructors pass up.
 */
package com.veltera.overgrownvegetation.gear;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Ley-conduit tools: mining speed boosted by charge, charge spent per block
 * broken, plus the conduit hoe.
 */
public final class ConduitTools {

    private ConduitTools() {}

    /** Mining speed boosted by the stack's ley charge. */
    static float speed(ItemStack stack, float base) {
        // All four tools get their speed through here, so any change to this rule affects every
        // conduit tool at once.
        return LeyCharge.boost(stack, base);
    }

    /** Spends charge when a block is broken on the server. */
    static void mined(ItemStack stack, Level level,
                      BlockState state, BlockPos pos, LivingEntity miner,
                      float baseSpeed) {
        // Returns early when the level's f_46443_ flag is set, so charge is spent only where that
        // flag is clear.
        if (level.f_46443_) return;
        // Only blocks the tool is suited for (base speed above 1) and with
        // nonzero hardness consume charge.
        if (baseSpeed > 1.0F && state.m_60800_(level, pos) != 0.0F) {
            // Non-player miners pass null as the player.
            LeyCharge.spendForBlock(stack,
                    miner instanceof Player p ? p : null);
        }
    }

    /** The conduit hoe. */
    public static final class Hoe extends HoeItem implements LeyCharge.Chargeable {
        public Hoe(Tier tier, Item.Properties props) {
            // The hoe passes the constants -3 and 0.0F to its superclass for every tier; only the
            // tier comes from the caller.
            super(tier, -3, 0.0F, props);
        }

        @Override
        public float m_8102_(ItemStack stack, BlockState state) {
            // Wraps the superclass speed for this state, so whatever base the superclass returns
            // is the value LeyCharge.boost scales.
            return ConduitTools.speed(stack, super.m_8102_(stack, state));
        }

        @Override
        public boolean m_6813_(ItemStack stack, Level level, BlockState state,
                               BlockPos pos, LivingEntity miner) {
            // Passes the unboosted superclass speed so that charge cannot lift an unsuited block
            // over the base-above-1 check. Charge is spent before the superclass break handling
            // runs.
            ConduitTools.mined(stack, level, state, pos, miner,
                    super.m_8102_(stack, state));
            return super.m_6813_(stack, level, state, pos, miner);
        }

        @Override
        public boolean m_142305_(ItemStack carried, ItemStack slot, Slot s,
                                 ClickAction action, Player player, SlotAccess cursor) {
            // A true result from onStackedOn ends the click here; otherwise the superclass handles
            // it as usual.
            if (LeyCharge.onStackedOn(carried, slot, action, player)) return true;
            return super.m_142305_(carried, slot, s, action, player, cursor);
        }

        @Override
        public boolean shouldCauseReequipAnimation(
                ItemStack from, ItemStack to, boolean slotChanged) {
            // The animation plays on a slot change or on any change beyond the charge, so a
            // charge-only update, such as a spend on a block break, leaves the held tool still.
            return slotChanged
                    || !LeyCharge.onlyChargeChanged(from, to);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level level,
                            List<Component> tooltip, TooltipFlag flag) {
            // Only charge lines are shown; the superclass tooltip is not called.
            LeyCharge.tooltip(stack, tooltip);
        }
    }

    /** The conduit pickaxe. Shape and tier supplied at registration. */
    public static final class Pickaxe extends PickaxeItem
            implements LeyCharge.Chargeable {
        public Pickaxe(Tier tier, Item.Properties props) {
            // The pickaxe passes 1 and -2.8F to its superclass for every tier.
            super(tier, 1, -2.8F, props);
        }

        @Override
        public float m_8102_(ItemStack stack, BlockState state) {
            // Same wrapping as the hoe: the superclass speed for this state is the base that
            // LeyCharge.boost scales.
            return ConduitTools.speed(stack, super.m_8102_(stack, state));
        }

        @Override
        public boolean m_6813_(ItemStack stack, Level level, BlockState state,
                               BlockPos pos, LivingEntity miner) {
            // Unboosted speed again, so a charged pickaxe does not start spending on blocks it is
            // not suited for.
            ConduitTools.mined(stack, level, state, pos, miner,
                    super.m_8102_(stack, state));
            return super.m_6813_(stack, level, state, pos, miner);
        }

        @Override
        public boolean m_142305_(ItemStack carried, ItemStack slot, Slot s,
                                 ClickAction action, Player player, SlotAccess cursor) {
            // A click claimed by onStackedOn never reaches the superclass.
            if (LeyCharge.onStackedOn(carried, slot, action, player)) return true;
            return super.m_142305_(carried, slot, s, action, player, cursor);
        }

        @Override
        public boolean shouldCauseReequipAnimation(
                ItemStack from, ItemStack to, boolean slotChanged) {
            // A charge-only change between the two stacks suppresses the re-equip animation unless
            // the slot changed.
            return slotChanged
                    || !LeyCharge.onlyChargeChanged(from, to);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level level,
                            List<Component> tooltip, TooltipFlag flag) {
            LeyCharge.tooltip(stack, tooltip);
        }
    }

    /** The conduit axe. Shape and tier supplied at registration. */
    public static final class Axe extends AxeItem
            implements LeyCharge.Chargeable {
        public Axe(Tier tier, Item.Properties props) {
            // The axe passes 5.0F and -3.0F to its superclass for every tier.
            super(tier, 5.0F, -3.0F, props);
        }

        @Override
        public float m_8102_(ItemStack stack, BlockState state) {
            // The superclass speed for this state is the base passed to LeyCharge.boost.
            return ConduitTools.speed(stack, super.m_8102_(stack, state));
        }

        @Override
        public boolean m_6813_(ItemStack stack, Level level, BlockState state,
                               BlockPos pos, LivingEntity miner) {
            // mined sees the unboosted speed, so only blocks the axe is suited for spend charge.
            ConduitTools.mined(stack, level, state, pos, miner,
                    super.m_8102_(stack, state));
            return super.m_6813_(stack, level, state, pos, miner);
        }

        @Override
        public boolean m_142305_(ItemStack carried, ItemStack slot, Slot s,
                                 ClickAction action, Player player, SlotAccess cursor) {
            // Inventory clicks go to LeyCharge first, falling back to the superclass when it
            // declines them.
            if (LeyCharge.onStackedOn(carried, slot, action, player)) return true;
            return super.m_142305_(carried, slot, s, action, player, cursor);
        }

        @Override
        public boolean shouldCauseReequipAnimation(
                ItemStack from, ItemStack to, boolean slotChanged) {
            // The animation is skipped only when the slot is unchanged and only the charge
            // differs.
            return slotChanged
                    || !LeyCharge.onlyChargeChanged(from, to);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level level,
                            List<Component> tooltip, TooltipFlag flag) {
            LeyCharge.tooltip(stack, tooltip);
        }
    }

    /** The conduit shovel. Shape and tier supplied at registration. */
    public static final class Shovel extends ShovelItem
            implements LeyCharge.Chargeable {
        public Shovel(Tier tier, Item.Properties props) {
            // The shovel passes 1.5F and -3.0F to its superclass for every tier.
            super(tier, 1.5F, -3.0F, props);
        }

        @Override
        public float m_8102_(ItemStack stack, BlockState state) {
            // LeyCharge.boost scales the superclass speed for this state.
            return ConduitTools.speed(stack, super.m_8102_(stack, state));
        }

        @Override
        public boolean m_6813_(ItemStack stack, Level level, BlockState state,
                               BlockPos pos, LivingEntity miner) {
            // As with the other tools, the unboosted speed decides whether this break spends
            // charge.
            ConduitTools.mined(stack, level, state, pos, miner,
                    super.m_8102_(stack, state));
            return super.m_6813_(stack, level, state, pos, miner);
        }

        @Override
        public boolean m_142305_(ItemStack carried, ItemStack slot, Slot s,
                                 ClickAction action, Player player, SlotAccess cursor) {
            // onStackedOn claims the click first; otherwise the superclass handles it.
            if (LeyCharge.onStackedOn(carried, slot, action, player)) return true;
            return super.m_142305_(carried, slot, s, action, player, cursor);
        }

        @Override
        public boolean shouldCauseReequipAnimation(
                ItemStack from, ItemStack to, boolean slotChanged) {
            // Charge-only changes suppress the re-equip animation while the slot stays the same.
            return slotChanged
                    || !LeyCharge.onlyChargeChanged(from, to);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level level,
                            List<Component> tooltip, TooltipFlag flag) {
            // Only charge lines are shown, as with the other conduit tools.
            LeyCharge.tooltip(stack, tooltip);
        }
    }
}
