/*
 * Scales down damage taken by living entities wearing powered armor, on the logical server only.
 * onDamage is a Forge event listener that asks damageFactor for a multiplier and applies it only
 * when it is below 1. damageFactor sums defense, toughness and matching cartridge factor counts
 * over the four armor slots. It then reads per-level coefficients from DesignData's gear table and
 * multiplies up to three separate reduction terms, each limited by CAP.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.GearTable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/**
 * 实装动力装甲的伤害减免, 系数取自 DesignData 的装备表.
 *
 *  - 所有已装备的片叠加而来: 防御等级按整身合计.
 *  - 穿甲等级只对带 ARMOR_PIERCING 标签的伤害再减一笔.
 *  - 弹药因子: 所装药筒里与这一下伤害相符的因子, 就再减一笔.
 *  - 每一笔减免至多 CAP.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PoweredArmorEffects {
    /**
     * Only these four slots are scanned, so held items never contribute.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Each reduction term keeps at least 10% of the damage; terms multiply, so two capped terms
     * leave 0.1 × 0.1 = 0.01 of it.
     */
    private static final double CAP = 0.9;

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        float factor = damageFactor(entity, event.getSource());
        // A factor of exactly 1 leaves the event amount untouched.
        if (factor < 1.0F) {
            event.setAmount(event.getAmount() * factor);
        }
    }

    /** 把整身装甲对这一下的倍率折成一个系数, 不穿动力装甲 = 1. */
    public static float damageFactor(LivingEntity entity, DamageSource source) {
        // Damage types in the bypasses-invulnerability tag are never reduced.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return 1.0F;
        }
        int defense = 0;
        int piercing = 0;
        int factors = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.getItem() instanceof PoweredArmorItem) {
                PoweredArmorTree tree = PoweredArmorItem.tree(stack);
                defense += tree.defense();
                // The tree's toughness level is what feeds the piercing reduction.
                piercing += tree.toughness();
                factors += matchingFactors(PoweredArmorItem.cartridge(stack), source);
            }
        }
        // With no levels and no matching factors, the result is 1 and the gear table is never
        // read.
        if (defense == 0 && piercing == 0 && factors == 0) {
            return 1.0F;
        }
        GearTable.PoweredArmor gear = DesignData.gear().poweredArmor();

        // If defensePerLevel were 0.05, defense 4 gives 1 − min(0.9, 0.2) = 0.8, while defense 30
        // clamps to 1 − 0.9 = 0.1.
        double multiplier = 1.0 - Math.min(CAP, defense * gear.defensePerLevel());
        // The piercing term applies only when the source carries the ARMOR_PIERCING tag.
        if (piercing > 0 && source.is(ModTags.ARMOR_PIERCING)) {
            multiplier *= 1.0 - Math.min(CAP, piercing * gear.piercingPerLevel());
        }
        if (factors > 0) {
            multiplier *= 1.0 - Math.min(CAP, factors * gear.factorPerItem());
        }
        return (float) multiplier;
    }

    /** 已装药筒里有几颗与此次伤害匹配的因子. */
    private static int matchingFactors(CartridgeContents cartridge, DamageSource source) {
        // A missing or empty cartridge counts as zero factors.
        if (cartridge == null || cartridge.isEmpty()) {
            return 0;
        }
        int total = 0;
        // Each factor kind adds its full count when it matches the source; the caller sums these
        // over all worn pieces.
        for (CartridgeFactor factor : CartridgeFactor.values()) {
            int count = cartridge.count(factor);
            if (count > 0 && factor.matches(source)) {
                total += count;
            }
        }
        return total;
    }

    private PoweredArmorEffects() {
    }
}
