/*
 * Scales down an item's benefits once GearContamination reports a factor below 1, through four
 * independent Forge event handlers: item attribute lists, main-hand break speed, shield blocks,
 * and arrow or trident hits. Each handler reads the factor from the relevant stack and multiplies
 * one value by it, so a factor of 0.5 halves that value, and a factor of 1 or more leaves the
 * event untouched. The handlers share no state and need no call order.
 */
package com.veltera.overgrownvegetation.spore;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * 装备污染的功能性代价:
 *
 * <ul>
 *   <li>物品面板上正值的 ADD_VALUE 属性修饰符(攻击力、护甲……)乘以污染系数,
 *       通过 ItemAttributeModifierEvent 完成;</li>
 *   <li>主手挖掘速度随主手器械的污染系数;</li>
 *   <li>格挡成功时的格挡伤害随正在使用的物品(盾牌)的污染系数;</li>
 *   <li>箭矢/三叉戟等投射物的直接命中伤害随其来源兵器的污染系数。</li>
 * </ul>
 *
 * 系数由 GearContamination.factor 给出,系数不小于 1 时不做任何改动。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GearContaminationEffects {

    private GearContaminationEffects() {}

    /**
     * 把正值的 ADD_VALUE 属性修饰符乘以系数:先 removeModifier 再 addModifier 逐条替换,
     * 其余修饰符保持原样。
     */
    @SubscribeEvent
    public static void onItemAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // Items with no contamination return before the factor lookup; only this handler has that
        // early exit.
        if (GearContamination.percent(stack) <= 0) return;
        double factor = GearContamination.factor(stack);
        if (factor >= 1) return;

        // 在副本上遍历,避免边遍历边修改修饰符列表
        for (Map.Entry<Attribute, AttributeModifier> entry : List.copyOf(event.getModifiers().entries())) {
            AttributeModifier modifier = entry.getValue();
            // Only flat additions are scaled, so multiplicative operations pass through unchanged.
            if (modifier.operation() != AttributeModifier.Operation.ADD_VALUE) continue;
            // Negative amounts such as penalties are skipped, so contamination never deepens a
            // penalty here.
            if (modifier.amount() <= 0) continue;
            event.removeModifier(entry.getKey(), modifier);
            // The replacement keeps the same id and operation and changes only the amount: with
            // factor 0.6, an attack bonus of 5 becomes 3.
            event.addModifier(entry.getKey(), new AttributeModifier(modifier.id(),
                            modifier.amount() * factor, modifier.operation()));
        }
    }

    /** 主手器械沾染 → 挖掘变慢(只改新速度值)。 */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        double factor = GearContamination.factor(event.getEntity().getMainHandItem());
        // Only the new speed is changed, so a speed of 8 with factor 0.5 becomes 4.
        if (factor < 1) event.setNewSpeed((float) (event.getNewSpeed() * factor));
    }

    /** 格挡成功时,正在使用的盾牌越染,格挡掉的伤害越少。 */
    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        if (event.isCanceled()) return;
        double factor = GearContamination.factor(event.getEntity().getUseItem());
        // A shield with factor 0.7 that would block 10 damage now blocks 7.
        if (factor < 1) event.setBlockedDamage((float) (event.getBlockedDamage() * factor));
    }

    /** 箭矢按 AbstractArrow 记下的原武器结算;三叉戟没有记录时则用它自己的拾取物品。 */
    @SubscribeEvent
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)) return;
        ItemStack weapon = arrow.getWeaponItem();
        // A trident with no recorded weapon falls back to its own pickup stack; other arrows
        // without a weapon keep full damage through the return below.
        if ((weapon == null || weapon.isEmpty()) && arrow instanceof ThrownTrident) {
            weapon = arrow.getPickupItemStackOrigin();
        }
        if (weapon == null || weapon.isEmpty()) return;
        double factor = GearContamination.factor(weapon);
        if (factor < 1) event.setAmount((float) (event.getAmount() * factor));
    }
}
