package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Combat effects for attackers carrying {@link ModMobEffects#SPOROPHYLL_SPORES}:
 *
 * <ul>
 *   <li><b>Armor piercing</b>: the victim's armor and armor toughness are reduced by
 *       {@code sporophyllArmorPiercing} through transient modifiers added in {@code onIncoming}
 *       and removed in {@code onDamaged}.</li>
 *   <li><b>Armor durability</b>: each equipped armor piece of the victim loses durability equal
 *       to the final damage times {@code sporophyllArmorDurabilityFactor}.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporophyllCombatHandler {

    /**
     * Fixed ids let applyPierce detect an existing modifier and onDamaged remove exactly the ones
     * added.
     */
    private static final ResourceLocation PIERCE_ARMOR =
            OvergrownVegetation.id("sporophyll_pierce_armor");
    private static final ResourceLocation PIERCE_TOUGHNESS =
            OvergrownVegetation.id("sporophyll_pierce_toughness");

    // ── Armor piercing ───────────────────────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncoming(LivingHurtEvent event) {
        // Fires before armor is applied to the damage, so the reduced armor counts for this hit.
        // Runs last and skips cancelled or zero hits, for which onDamaged would never fire.
        if (event.getAmount() <= 0.0F || !isSporophyllAttack(event.getSource().getEntity())) {
            return;
        }
        double fraction = DesignData.effects().sporophyllArmorPiercing();
        if (fraction <= 0.0) {
            return;
        }
        LivingEntity victim = event.getEntity();
        applyPierce(victim, Attributes.ARMOR, PIERCE_ARMOR, fraction);
        applyPierce(victim, Attributes.ARMOR_TOUGHNESS, PIERCE_TOUGHNESS, fraction);
    }

    // ── Item durability (+ pierce cleanup) ───────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent event) {
        // Removal happens whatever the attacker, because the attacker's effect may have ended
        // since onIncoming.
        LivingEntity victim = event.getEntity();
        // The pierce exists only for this hit; strip it before any early return below.
        removePierce(victim, Attributes.ARMOR, PIERCE_ARMOR);
        removePierce(victim, Attributes.ARMOR_TOUGHNESS, PIERCE_TOUGHNESS);

        if (!isSporophyllAttack(event.getSource().getEntity())) {
            return;
        }
        double factor = DesignData.effects().sporophyllArmorDurabilityFactor();
        if (factor <= 0.0) {
            return;
        }
        // Uses damage after reductions: 7.0 × 0.5 = 3.5 rounds to 4; 5.0 × 0.05 = 0.25 rounds to 0
        // and wears nothing.
        int amount = (int) Math.round(event.getAmount() * factor);
        if (amount <= 0) {
            return;
        }
        // Each equipped, damageable armor piece takes the full amount.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() != EquipmentSlot.Type.ARMOR) {
                continue;
            }
            ItemStack stack = victim.getItemBySlot(slot);
            if (stack.isEmpty() || !stack.isDamageableItem()) {
                continue;
            }
            // The amount is not split between pieces: four damageable pieces each lose the whole
            // amount.
            stack.hurtAndBreak(amount, victim, slot);
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────────────────────

    private static boolean isSporophyllAttack(Entity attacker) {
        return attacker instanceof LivingEntity living
                && living.hasEffect(ModMobEffects.SPOROPHYLL_SPORES);
    }

    private static void applyPierce(LivingEntity victim, Holder<Attribute> attribute,
            ResourceLocation id, double fraction) {
        AttributeInstance instance = victim.getAttribute(attribute);
        // Skipping an id already present also avoids adding the same modifier id twice, which the
        // attribute instance rejects.
        if (instance == null || instance.getModifier(id) != null) {
            // Missing attribute, or already pierced for this hit.
            return;
        }
        // Reduce the total value by the given fraction.
        instance.addTransientModifier(new AttributeModifier(id, -fraction,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removePierce(LivingEntity victim, Holder<Attribute> attribute,
            ResourceLocation id) {
        AttributeInstance instance = victim.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    private SporophyllCombatHandler() {
    }
}
