package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.ToolAction;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Estoc — a thrusting sword. It trades the sword sweep for reach: the
 * wielder gains +0.5 entity interaction range in the main hand, cannot
 * sweep (no {@code SWORD_SWEEP} ability), and direct melee hits only
 * suffer half of the usual armor reduction.
 *
 * <p>The reach comes from the {@link ItemAttributeModifiers} bundle
 * ({@code Attributes.ENTITY_INTERACTION_RANGE}); the armor pierce from a
 * {@link LivingHurtEvent} hook that raises the incoming amount so the
 * armor reduction of this hit is scaled by about {@link #ARMOR_PIERCE}.</p>
 */
public class EstocItem extends SwordItem {

    /** Added to {@link Attributes#ENTITY_INTERACTION_RANGE}. */
    public static final double REACH_BONUS = 0.5;

    /** Factor applied to the armor reduction — armor still counts, just less of it. */
    public static final float ARMOR_PIERCE = 0.5f;

    /**
     * Modifier ids tell modifiers apart on one attribute. Another modifier with this id on entity
     * interaction range would collide with the reach bonus.
     */
    public static final ResourceLocation REACH_ID = OvergrownVegetation.id("estoc_reach");

    public EstocItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    /** Attribute bundle — base SwordItem stats + reach. */
    public static ItemAttributeModifiers createAttributes(Tier tier, float attackDamage, float attackSpeed) {
        // Keeps the base sword damage and speed modifiers and adds reach for the main hand only. A
        // player's base entity reach of 3.0 becomes 3.5; holding the estoc in the off hand adds
        // nothing.
        return SwordItem.createAttributes(tier, attackDamage, attackSpeed)
            .withModifierAdded(
                Attributes.ENTITY_INTERACTION_RANGE,
                new AttributeModifier(REACH_ID, REACH_BONUS, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Cancel the sweep ability on this item; everything else goes through
     * to the default sword logic.
     */
    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        // Denying SWORD_SWEEP turns off the sweep attack. Every other ability is still answered by
        // the sword defaults.
        if (action == ToolActions.SWORD_SWEEP) return false;
        return super.canPerformAction(stack, action);
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        private Events() {}

        /**
         * Example: if armor would absorb 6 of a 10-damage hit, the modified reduction is about 3, so the
         * target takes about 7 (a little more) instead of 4.
         */
        @SubscribeEvent
        public static void onIncomingDamage(LivingHurtEvent event) {
            DamageSource source = event.getSource();
            // Only plain melee damage types qualify. Projectiles, thorns and magic keep full armor
            // reduction.
            if (!(source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))) return;
            if (!(source.getEntity() instanceof LivingEntity attacker)) return;
            // The direct entity must be the attacker itself. This excludes hits delivered through
            // another entity that only names the attacker as its source.
            if (source.getDirectEntity() != attacker) return;
            // Checks the main-hand item at the moment the damage arrives, so the hit only counts
            // while an estoc is held there.
            if (!(attacker.getMainHandItem().getItem() instanceof EstocItem)) return;

            // Halve the armor reduction: Forge has no armor-reduction hook, so the amount is raised by
            // this hit's armor ratio; armor absorbs a smaller share of the larger amount, so the
            // pierce comes out somewhat above half.
            LivingEntity victim = event.getEntity();
            float after = CombatRules.getDamageAfterAbsorb(victim, event.getAmount(), source, victim.getArmorValue(), (float) victim.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            if (after > 0) event.setAmount(event.getAmount() * (event.getAmount() - (event.getAmount() - after) * ARMOR_PIERCE) / after);
        }
    }
}
