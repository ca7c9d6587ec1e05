/*
 * The conduit sword and crossbow hold a ley charge through LeyCharge, with capacity, cost and
 * tuning read from the sword and crossbow sections of DesignData.gearTiers() on every call. The
 * sword reports main-hand attribute modifiers built by Sword.attributes, which adds chargedBonus
 * to damage while the sword is charged. It spends charge on hits handled where the attacker's
 * level has f_46443_ clear. The crossbow spends charge when a use turns it from loaded to
 * unloaded, and chargeDuration scales its load time by chargedLoadMultiplier while it is charged.
 * Both weapons let LeyCharge.onStackedOn claim inventory clicks before their superclass does.
 */
package com.veltera.overgrownvegetation.gear;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Conduit sword and crossbow.
 */
public final class ConduitWeapons {

    private ConduitWeapons() {}

    static GearTierTable.Sword sword() {
        return DesignData.gearTiers().sword;
    }

    static GearTierTable.Crossbow crossbow() {
        return DesignData.gearTiers().crossbow;
    }

    /**
     * The sword's attribute modifiers, with the charged bonus added when
     * {@code charged} is set.
     */
    public static Multimap<Attribute, AttributeModifier> swordAttributes(boolean charged) {
        return Sword.attributes(charged);
    }

    /**
     * Crossbow load time, scaled by the charged load multiplier while the
     * conduit crossbow is charged (never below one tick).
     */
    public static int chargeDuration(ItemStack stack, int total) {
        // Any other item, or an uncharged conduit crossbow, gets total back unchanged.
        if (stack.m_41720_() instanceof Crossbow && LeyCharge.charged(stack)) {
            // Example: total 25 with multiplier 0.5 gives round(12.5) = 13. A multiplier small
            // enough to round to 0 is lifted to 1 by Math.max.
            return Math.max(1, (int) Math.round(total * crossbow().chargedLoadMultiplier));
        }
        return total;
    }

    // ==================================================================
    // Sword
    // ==================================================================

    /** The conduit sword. */
    public static final class Sword extends SwordItem
            implements LeyCharge.Chargeable {
        public Sword(Tier tier, Item.Properties props) {
            // The superclass damage value is the configured damage minus 1 and minus the tier's
            // m_6631_ value, rounded. Example: damage 7 with a tier value of 2 gives round(7 - 1 -
            // 2) = 4. Attack speed is the configured value minus 4.
            super(tier,
                    (int) Math.round(sword().damage - 1.0 - tier.m_6631_()),
                    (float) (sword().attackSpeed - 4.0),
                    props);
        }

        static Multimap<Attribute, AttributeModifier> attributes(boolean charged) {
            GearTierTable.Sword c = sword();
            // The bonus is added before the minus-one offset below. Example: damage 7 with
            // chargedBonus 3 gives a modifier amount of 9 when charged and 6 when not.
            float damage = c.damage + (charged ? c.chargedBonus : 0.0F);
            return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                    .put(Attributes.f_22281_,
                            new AttributeModifier(f_41374_, "Weapon modifier",
                                    damage - 1.0, AttributeModifier.Operation.ADDITION))
                    .put(Attributes.f_22283_,
                            new AttributeModifier(f_41375_, "Weapon modifier",
                                    c.attackSpeed - 4.0, AttributeModifier.Operation.ADDITION))
                    .build();
        }

        @Override public int leyCapacity() { return sword().capacity; }
        @Override public int leyCost() { return sword().fePerHit; }
        @Override public String leyHintKey() {
            return "item.overgrown_vegetation.ley_charge.hint_sword";
        }

        @Override
        @SuppressWarnings("deprecation")
        public com.google.common.collect.Multimap<Attribute, AttributeModifier>
                getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
            // Any slot other than the main hand gets an empty map, so the sword contributes no
            // modifiers there.
            if (slot != EquipmentSlot.MAINHAND) {
                return ImmutableMultimap.of();
            }
            // The map is rebuilt on each query, so a change in the stack's charge shows up the
            // next time modifiers are read.
            return swordAttributes(LeyCharge.charged(stack));
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target,
                               LivingEntity attacker) {
            // Spends only where the attacker's level has f_46443_ clear, and non-player attackers
            // pass null. The superclass result is returned either way.
            if (!attacker.m_9236_().f_46443_) {
                LeyCharge.spend(stack, attacker instanceof Player p ? p : null);
            }
            return super.m_7579_(stack, target, attacker);
        }

        @Override
        public boolean m_142305_(ItemStack carried, ItemStack slot, Slot gridSlot,
                                 ClickAction action, Player player, SlotAccess cursor) {
            if (LeyCharge.onStackedOn(carried, slot, action, player)) return true;
            return super.m_142305_(carried, slot, gridSlot, action, player, cursor);
        }

        @Override
        public boolean shouldCauseReequipAnimation(
                ItemStack from, ItemStack to, boolean slotChanged) {
            // A charge-only change, such as the spend on a hit, does not replay the re-equip
            // animation unless the slot changed.
            return slotChanged
                    || !LeyCharge.onlyChargeChanged(from, to);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level level,
                            List<Component> tooltip, TooltipFlag flag) {
            LeyCharge.tooltip(stack, tooltip);
        }
    }

    // ==================================================================
    // Crossbow
    // ==================================================================

    /** The conduit crossbow. */
    public static final class Crossbow extends CrossbowItem
            implements LeyCharge.Chargeable {
        public Crossbow(Item.Properties props) {
            super(props);
        }

        @Override public int leyCapacity() { return crossbow().capacity; }
        @Override public int leyCost() { return crossbow().fePerShot; }
        @Override public String leyHintKey() {
            return "item.overgrown_vegetation.ley_charge.hint_crossbow";
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                          InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // Spend charge when the use fires a loaded crossbow (loaded -> empty).
            boolean wasLoaded = m_40932_(stack);
            InteractionResultHolder<ItemStack> result = super.m_7203_(level, player, hand);
            // Only a loaded-to-unloaded transition spends, so a use on an unloaded crossbow costs
            // nothing. The spend happens after the superclass use has already run.
            if (!level.f_46443_ && wasLoaded && !m_40932_(stack)) {
                LeyCharge.spend(stack, player);
            }
            return result;
        }

        @Override
        public boolean m_6832_(ItemStack stack, ItemStack repairing) {
            // Conduit plate repairs the crossbow in addition to whatever the superclass accepts.
            return repairing.m_150930_(ModGear.CONDUIT_PLATE.get())
                    || super.m_6832_(stack, repairing);
        }

        @Override
        public boolean m_142305_(ItemStack carried, ItemStack slot, Slot gridSlot,
                                 ClickAction action, Player player, SlotAccess cursor) {
            if (LeyCharge.onStackedOn(carried, slot, action, player)) return true;
            return super.m_142305_(carried, slot, gridSlot, action, player, cursor);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level level,
                            List<Component> tooltip, TooltipFlag flag) {
            // Unlike the other conduit gear, the crossbow keeps its superclass tooltip lines and
            // appends the charge lines after them.
            super.m_7373_(stack, level, tooltip, flag);
            LeyCharge.tooltip(stack, tooltip);
        }
    }
}
