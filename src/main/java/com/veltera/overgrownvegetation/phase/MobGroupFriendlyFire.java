/*
 * On the server, cancels incoming attacks between two mobs that both belong to a group. Siege-boss
 * damage is cancelled for any grouped victim before the attacker is examined, so it applies even
 * with no living attacker. Attacks by plant-armor hosts and design-approved predation are let
 * through.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.entity.AbstractOvergrownAquaticPredatorEntity;
import com.veltera.overgrownvegetation.entity.Predation;
import com.veltera.overgrownvegetation.item.PlantArmor;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

/**
 * 组内不互攻：攻击者与受害者都属于某个组时，拦掉这次伤害。
 * <ul>
 *   <li>带 {@link ModTags#SIEGE_BOSS_ATTACK} 标签的伤害对组内生物一律无效；</li>
 *   <li>植物护甲宿主造成的伤害不拦；</li>
 *   <li>设计授权的捕食不拦：谱系捕食（{@link Predation#isPredatorOf}/{@link Predation#isInvaderPrey}）
 *       与{@link AbstractOvergrownAquaticPredatorEntity 水生捕食者}对其水中目标（{@link Predation#isWaterborneTarget}）。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobGroupFriendlyFire {
    private MobGroupFriendlyFire() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(final LivingAttackEvent event) {
        final LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || MobGroup.of(victim) == null) {
            return;
        }
        // 围城 BOSS 攻击不伤组内生物。
        if (event.getSource().is(ModTags.SIEGE_BOSS_ATTACK)) {
            event.setCanceled(true);
            return;
        }
        // Damage with no living source entity, self-inflicted damage and attacks from entities
        // with no group pass through unchanged.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)
                || attacker == victim
                || MobGroup.of(attacker) == null) {
            return;
        }
        if (PlantArmor.isHost(attacker)) { // 植物护甲宿主的攻击不拦
            return;
        }
        if (isIntendedPredation(attacker, victim)) {
            return;
        }
        // Reached only when both sides are grouped and no exception applied.
        event.setCanceled(true);
    }

    /** 设计授权的组内捕食。 */
    private static boolean isIntendedPredation(LivingEntity attacker, LivingEntity victim) {
        // Any one of the three predation rules lets the attack land; the water rule also requires
        // the attacker to be an aquatic predator.
        if (Predation.isPredatorOf(attacker, victim)) { // 攻击者是受害者的捕食者
            return true;
        }
        if (Predation.isInvaderPrey(attacker, victim)) { // 受害者是攻击者的入侵者猎物
            return true;
        }
        // 水生捕食者：仅限其水中目标。
        return attacker instanceof AbstractOvergrownAquaticPredatorEntity && Predation.isWaterborneTarget(attacker, victim);
    }
}
