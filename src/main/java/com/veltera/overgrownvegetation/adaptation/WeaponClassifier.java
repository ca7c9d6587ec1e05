package com.veltera.overgrownvegetation.adaptation;

import com.veltera.overgrownvegetation.data.AdaptationTable;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

/**
 * Maps a {@link DamageSource} to the weapon class adaptation learns.
 *
 * Prefer the wielded item as a category key (ResourceLocation string). Non-item
 * damage (contact, environment, magic without an item) falls back to a structured
 * form: the source entity type if present, and the DamageType ResourceKey, so that
 * deaths not from ignored damage types are still attributable.
 *
 * Classification rules come from {@link AdaptationTable}; they are tried in order
 * and the first match wins.
 */
public final class WeaponClassifier {

    /** The fist class: bare-handed (no item) kills by a player. */
    public static final String UNARMED = "unarmed";

    @Nullable
    public static String classify(DamageSource source, AdaptationTable table) {
        Optional<ResourceKey<DamageType>> damageTypeKey = source.m_269150_().m_203543_();

        // Ignored damage types teach nothing: no resistance forms from them,
        // and they must not masquerade as combat weapons either.
        if (damageTypeKey.isPresent() && table.ignoredDamageTypes().contains(damageTypeKey.get())) {
            return null;
        }

        ItemStack stack = weaponOf(source);
        Entity entity = source.m_7640_();
        ResourceLocation itemId = stack.m_41619_() ? null : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        ResourceLocation entityId = entity != null ? BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()) : null;
        ResourceLocation damageTypeId =
                damageTypeKey.map(ResourceKey::m_135782_).orElse(null);

        // Rules are tried in table order, and the first match decides the class.
        for (AdaptationTable.Compiled rule : table.compiled()) {
            if (matches(rule, source, stack, itemId, entityId, damageTypeId)) {
                return rule.key();
            }
        }

        // Unmatched combat: the item is the category key; else an unarmed player is the
        // fist class; else structured non-item attribution still identifies the killer type.
        if (itemId != null) return itemId.toString();
        if (entity instanceof Player) return UNARMED;
        if (entityId != null) return entityId.toString();
        if (damageTypeId != null) return damageTypeId.toString();
        // Every kill with no item, entity or damage type shares this one class.
        return "unknown";
    }

    private static boolean matches(AdaptationTable.Compiled rule, DamageSource source, ItemStack stack,
                                   @Nullable ResourceLocation itemId, @Nullable ResourceLocation entityId,
                                   @Nullable ResourceLocation damageTypeId) {
        // A namespace rule matches if any of the item, entity or damage type ids lies in that
        // namespace.
        for (String ns : rule.namespaces()) {
            if (inNamespace(itemId, ns) || inNamespace(entityId, ns) || inNamespace(damageTypeId, ns)) {
                return true;
            }
        }
        if (itemId != null && rule.items().contains(itemId)) return true;
        // Item tags are only tested against a real stack.
        if (!stack.m_41619_()) {
            for (TagKey<Item> tag : rule.itemTags()) {
                if (stack.m_204117_(tag)) return true;
            }
        }
        if (entityId != null && rule.entities().contains(entityId)) return true;
        for (ResourceKey<DamageType> type : rule.damageTypes()) {
            if (source.m_276093_(type)) return true;
        }
        for (TagKey<DamageType> tag : rule.damageTypeTags()) {
            if (source.m_269533_(tag)) return true;
        }
        return false;
    }

    /** The item used for adaptation attribution: the direct melee weapon, else the shooter's bow/crossbow. */
    static ItemStack weaponOf(DamageSource source) {
        Entity entity = source.m_7640_();
        // A living source always decides here, even when its hand is empty. The shooter lookup
        // applies only to arrows.
        if (entity instanceof LivingEntity living) return living.m_21205_();
        if (entity instanceof AbstractArrow arrow && arrow.m_19749_() instanceof LivingEntity shooter) {
            // Both hands are searched in enum order, and the first bow or crossbow wins. If the
            // shooter no longer holds one, the result is the empty stack.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = shooter.m_21120_(hand);
                if (held.m_41720_() instanceof ProjectileWeaponItem) {
                    return held;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    private static boolean inNamespace(@Nullable ResourceLocation id, String namespace) {
        return id != null && id.m_135827_().equals(namespace);
    }

    private WeaponClassifier() {}
}
