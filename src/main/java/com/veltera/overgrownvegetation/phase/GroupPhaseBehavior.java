/*
 * Gives mobs in buffable groups max-health and attack-damage bonuses that scale with the phase,
 * reading multipliers from the design table for the current phase and the group number. The
 * bonuses are transient attribute modifiers with fixed ids, so each refresh replaces or removes
 * the earlier one instead of stacking. Entities get them when they join a server level, and
 * onPhaseChanged re-applies them to every loaded entity with health top-up enabled.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * 阶段难度曲线的行为侧：可增幅组的生物按 {@code 当前阶段 × 组号} 的设计表获得
 * 生命与攻击增幅。
 * 增幅作为"生成后叠加"实现：在实体入服时写入修饰符，对自然生成与召唤同样生效；
 * 阶段切换时对全部已载入实体重算一次。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GroupPhaseBehavior {
    /**
     * The same two ids are reused for every buffable group and phase, which lets applyModifier
     * find its own modifier again.
     */
    private static final ResourceLocation HEALTH_MODIFIER_ID =
            OvergrownVegetation.id("phase2_group1_health");
    private static final ResourceLocation ATTACK_MODIFIER_ID =
            OvergrownVegetation.id("phase2_group1_attack");

    private GroupPhaseBehavior() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living && buffable(living)) {
            // No top-up on join: a newly joining entity keeps its current health even if its
            // maximum rises.
            refresh(living, false);
        }
    }

    /** 阶段切换时对所有维度的已载入实体重算。{@code server} 为 null 时不扫描。 */
    public static void onPhaseChanged(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living && buffable(living)) {
                    refresh(living, true);
                }
            }
        }
    }

    private static boolean buffable(LivingEntity living) {
        MobGroup group = MobGroup.of(living);
        return group != null && PhaseTable.BUFFABLE_GROUPS.contains(group.number());
    }

    private static void refresh(LivingEntity living, boolean topUp) {
        if (!(living.level() instanceof ServerLevel level)) {
            return;
        }
        MobGroup group = MobGroup.of(living);
        if (group == null) {
            return;
        }
        int phase = PhaseData.get(level).getPhase();
        // 未获增幅时数值为 0，修饰符被移除；否则倍率 = 1 + (multiplier - 1)。
        PhaseTable t = DesignData.phases();
        // With a multiplier of 1.5, the amount is 0.5, and ADD_MULTIPLIED_TOTAL scales the final
        // value by 1.5. An unbuffed cell, or a multiplier of 1.0 or less, gives an amount of 0 or
        // below.
        boolean buffed = t.groupBuffed(phase, group.number());
        double healthAmount = buffed ? t.groupHealthMultiplier(phase, group.number()) - 1.0 : 0.0;
        double attackAmount = buffed ? t.groupAttackMultiplier(phase, group.number()) - 1.0 : 0.0;
        applyModifier(living, Attributes.MAX_HEALTH, HEALTH_MODIFIER_ID, healthAmount, topUp);
        // Attack never tops up; only health has a current value to refill.
        applyModifier(living, Attributes.ATTACK_DAMAGE, ATTACK_MODIFIER_ID, attackAmount, false);
    }

    private static void applyModifier(
            LivingEntity living,
            Holder<Attribute> attributeType,
            ResourceLocation modifierId,
            double amount,
            boolean topUp) {
        AttributeInstance attribute = living.getAttribute(attributeType);
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.getModifier(modifierId);
        // A non-positive amount clears any existing bonus and never adds one, so a multiplier
        // below 1 cannot weaken a mob.
        if (amount <= 0.0) {
            if (existing != null) {
                attribute.removeModifier(modifierId);
            }
            return;
        }
        if (existing != null) {
            // An equal amount is left in place so repeated refreshes change nothing; a different
            // amount is removed before the new modifier is added.
            if (existing.amount() == amount) {
                return;
            }
            attribute.removeModifier(modifierId);
        }
        attribute.addOrUpdateTransientModifier(new AttributeModifier(
                modifierId,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // 阶段切换时首次获得增幅的实体补满血。
        if (topUp && existing == null) {
            // Healing is skipped when an existing modifier was only resized, so a changed
            // multiplier alone does not refill a damaged mob.
            living.setHealth(living.getMaxHealth());
        }
    }
}
