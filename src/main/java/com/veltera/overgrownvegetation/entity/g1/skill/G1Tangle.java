/*
 * Tangles a living entity for a set number of ticks with slowness and a jump-strength modifier
 * that multiplies the total by zero. The end time is recorded in a shared weak map, which
 * isTangled reads and release clears early. A server-tick handler removes the modifier and the
 * record once the end time passes, or once the entity is removed or dead. The map is static and
 * shared by all levels, while each end time is measured against the target's own level time.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 缠绕：施加缓慢并用 {@code jump_strength} 归零修饰禁止跳跃，到期或实体失效时由服务端 tick 清理。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class G1Tangle {

    private G1Tangle() {}

    /** 缓慢效果等级 */
    static final int SLOW_AMPLIFIER = 1;
    private static final ResourceLocation NO_JUMP_ID = OvergrownVegetation.id("g1_rootsilk_tangle");

    /** 记录：实体 → 结束 tick。弱引用避免泄漏，过期清理走服务端 tick */
    private static final Map<LivingEntity, Long> TANGLED = new WeakHashMap<>();

    /** 缠住目标 ticks 个 tick：缓慢 + 禁跳 */
    public static void apply(LivingEntity target, int ticks) {
        // Client-side calls, non-positive durations and dead targets are ignored, so nothing is
        // recorded for them.
        if (target.m_9236_().m_5776_() || ticks <= 0 || !target.m_6084_()) return;
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, SLOW_AMPLIFIER));
        AttributeInstance attr = target.m_21051_(PortAttributes.JUMP_STRENGTH.get());
        if (attr != null && !OvModifiers.has(attr, NO_JUMP_ID)) {
            // An amount of -1 with MULTIPLY_TOTAL scales the final jump strength by 1 + (-1) = 0.
            // The has-check keeps a single copy under NO_JUMP_ID when the tangle is re-applied.
            attr.m_22118_(OvModifiers.create(NO_JUMP_ID, -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // 同实体再缠取更久的结束时刻，不缩短
        long end = target.m_9236_().m_46467_() + ticks;
        // Example: a target tangled at time 100 for 60 ticks, then again at 120 for 20 ticks, gets
        // end times 160 and 140, which merge to 160.
        TANGLED.merge(target, end, Math::max);
    }

    /** 是否处于缠绕中 */
    public static boolean isTangled(LivingEntity target) {
        Long end = TANGLED.get(target);
        // No record, or a passed end time, means not tangled, even if the server tick has not yet
        // cleared the entry.
        return end != null && target.m_9236_().m_46467_() < end;
    }

    /** 主动解缠：移除记录并卸下禁跳修饰 */
    public static void release(LivingEntity target) {
        // Slowness keeps running; only the record and the jump modifier are cleared.
        TANGLED.remove(target);
        AttributeInstance attr = target.m_21051_(PortAttributes.JUMP_STRENGTH.get());
        if (attr != null) OvModifiers.remove(attr, NO_JUMP_ID);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TANGLED.isEmpty()) return;
        Iterator<Map.Entry<LivingEntity, Long>> it = TANGLED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Long> e = it.next();
            LivingEntity target = e.getKey();
            // This reads as: null key, or (not removed and alive and still before the end time).
            // Those entries are kept; every other entry is cleaned up.
            if (target == null || !target.m_213877_() && target.m_6084_()
                    && target.m_9236_().m_46467_() < e.getValue()) {
                continue;
            }
            AttributeInstance attr = target.m_21051_(PortAttributes.JUMP_STRENGTH.get());
            if (attr != null) OvModifiers.remove(attr, NO_JUMP_ID);
            // Removing through the iterator lets entries be dropped during the loop without a
            // concurrent-modification failure.
            it.remove();
        }
    }
}
