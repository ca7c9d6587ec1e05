/*
 * Conduit armor pieces hold a ley charge through LeyCharge, with capacity and per-hit cost read
 * from the armor section of DesignData.gearTiers(). On each LivingDamageEvent, onDamage passes the
 * damage to reduce. reduce counts the charged Piece stacks across the four SLOTS, spends one
 * charge on each when asked, and scales the damage by one minus the count times reductionPerPiece,
 * floored at zero. chargedPieces does the same count without spending anything. Tuning values are
 * fetched again on every call, so edits to the design data apply from the next call.
 */
package com.veltera.overgrownvegetation.gear;

import com.veltera.overgrownvegetation.data.DesignData;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Conduit armor: reduces damage taken per charged piece. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class ConduitArmor {

    private ConduitArmor() {}

    /**
     * Read fresh on each call, so capacity, cost and reduction reflect the current design data
     * rather than a value captured at load.
     */
    static GearTierTable.Armor armor() {
        return DesignData.gearTiers().armor;
    }

    /**
     * The four armor slots, head to feet. Both chargedPieces and reduce iterate this array, which
     * caps the charged count at four.
     */
    static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    // ==================================================================
    // Armor piece
    // ==================================================================

    public static final class Piece extends ArmorItem implements LeyCharge.Chargeable {
        /**
         * The material supplier is resolved right here, so it must already be able to produce its
         * value when the piece is constructed.
         */
        public Piece(Supplier<? extends ArmorMaterial> material, ArmorItem.Type type,
                     Item.Properties props) {
            super(material.get(), type, props);
        }

        @Override public int leyCapacity() { return armor().capacity; }
        @Override public int leyCost() { return armor().fePerHit; }
        @Override public String leyHintKey() {
            return "item.overgrown_vegetation.ley_charge.hint_armor";
        }

        /**
         * LeyCharge.onStackedOn gets the click first; a true result counts as handled and the
         * superclass handling is skipped.
         */
        @Override
        public boolean m_142305_(ItemStack carried, ItemStack slot, Slot s,
                                 ClickAction action, Player player, SlotAccess cursor) {
            if (LeyCharge.onStackedOn(carried, slot, action, player)) return true;
            return super.m_142305_(carried, slot, s, action, player, cursor);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level,
                            List<Component> tooltip, TooltipFlag flag) {
            // Only the ley charge lines are added; no superclass tooltip lines are included.
            LeyCharge.tooltip(stack, tooltip);
        }
    }

    /** How many of the wearer's four pieces are ley-charged. */
    public static int chargedPieces(LivingEntity living) {
        int n = 0;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = living.m_6844_(slot);
            if (stack.m_41720_() instanceof Piece && LeyCharge.charged(stack)) n++;
        }
        return n;
    }

    /**
     * Scale {@code damage} down per charged piece, spending one charge per
     * charged piece when {@code spendCharge} is set. Damage from the excluded
     * damage type tag is left unchanged.
     */
    public static float reduce(LivingEntity living, DamageSource source,
                               float damage, boolean spendCharge) {
        // Non-positive damage and damage carrying the excluded tag return before any slot is read,
        // so no charge is spent on them.
        if (damage <= 0.0F || source.m_269533_(DamageTypeTags.f_268490_)) return damage;
        // Non-player wearers pass null to LeyCharge.spend.
        Player player = living instanceof Player p ? p : null;
        int charged = 0;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = living.m_6844_(slot);
            if (stack.m_41720_() instanceof Piece && LeyCharge.charged(stack)) {
                // The spend happens before the count, and the piece still counts toward this hit's
                // reduction even if that spend empties it.
                if (spendCharge) LeyCharge.spend(stack, player);
                charged++;
            }
        }
        // With no charged pieces the original value comes back unchanged, which lets onDamage skip
        // writing the amount.
        if (charged == 0) return damage;
        // Example: with reductionPerPiece 0.2 and three charged pieces, factor = 1 - 0.6 = 0.4, so
        // 10 damage becomes 4. If the count times reductionPerPiece exceeds 1, Math.max clamps the
        // factor, and so the damage, to 0.
        double factor = Math.max(0.0, 1.0 - charged * armor().reductionPerPiece);
        return damage * (float) factor;
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity living = event.getEntity();
        // Returns early when the level's f_46443_ flag is set, so charge is spent and damage
        // scaled only where that flag is clear.
        if (living.m_9236_().f_46443_) return;
        float dealt = event.getAmount();
        float reduced = reduce(living, event.getSource(), dealt, true);
        // The amount is written back only when reduce actually changed it.
        if (reduced != dealt) event.setAmount(reduced);
    }
}
