package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.spore.GearContamination;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Reduces incoming overgrowth damage per sap-crystal treated piece of
 * {@link ModTags#OVERGROWTH_WARD} armour and per piece of
 * {@link ModTags#OVERGROWTH_RESISTANT} armour, capped at 100%.
 *
 * <p>"From the overgrowth side" = a siege boss attack, or an attacker that
 * carries a {@link MobGroup}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvergrowthWardDamage {
    /**
     * The slot count is also the divisor for the per-piece ward share.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    @SubscribeEvent
    public static void onIncomingDamage(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !isFromOvergrowth(event.getSource())) return;
        double total = totalReduction(victim);
        // A zero or negative total leaves the damage unchanged. A total of 0.6 scales it by 0.4;
        // 1.3 is capped to 1, so the damage becomes 0.
        if (total <= 0) return;
        // Reduction is capped at 100%.
        event.setAmount((float) (event.getAmount() * (1.0 - Math.min(total, 1.0))));
    }

    private static boolean isFromOvergrowth(DamageSource source) {
        // Siege boss attacks count even without a group.
        if (source.is(ModTags.SIEGE_BOSS_ATTACK)) return true;
        // getEntity is the responsible entity, so projectiles fired by a grouped mob also count.
        return source.getEntity() instanceof LivingEntity attacker && MobGroup.of(attacker) != null;
    }

    private static double totalReduction(LivingEntity victim) {
        // The full ward reduction is split evenly across the four armour slots.
        double perPiece = (1.0 - OvergrownVegetationConfig.COMMON.sapCrystalWardMultiplier.get()) / ARMOR_SLOTS.length;
        double perResistantPiece = OvergrownVegetationConfig.COMMON.overgrowthResistantPerPiece.get();
        double total = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = victim.getItemBySlot(slot);
            if (stack.is(ModTags.OVERGROWTH_WARD) && GearContamination.isSapCrystalTreated(stack)) {
                total += perPiece;
            }
            // A piece carrying both tags adds both amounts.
            if (stack.is(ModTags.OVERGROWTH_RESISTANT)) {
                total += perResistantPiece;
            }
        }
        return total;
    }

    private OvergrowthWardDamage() {
    }
}
