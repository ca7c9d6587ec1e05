/*
 * Gives each of this mod's mobs a random but lasting body size when it joins a server level. On
 * the first join the size is drawn uniformly from the mob's data-driven scaleMin..scaleMax range
 * and multiplied by the SCALE base from the type's default attribute supplier. The value is stored
 * in an entity attachment. Later joins read it back instead of rolling again. The SCALE base is
 * then rewritten when needed and dimensions are refreshed so the hitbox follows.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * 生物体积随机：属性 {@link Attributes#SCALE} 在 [scaleMin×基准, scaleMax×基准] 间均匀随机，
 * 基准取默认属性供应商的 SCALE 值（无则 1.0）。值持久化于
 * {@link ModAttachments#SIZE_VARIANCE} 并回写 BASE 值。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobSizeVariance {

    private MobSizeVariance() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Rolling happens on the server only; clients receive the result through the attribute.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        ResourceLocation id = EntityType.getKey(mob.getType());
        // Mobs from other namespaces, including vanilla ones, keep their sizes.
        if (!id.getNamespace().equals("overgrown_vegetation")) {
            return;
        }
        AttributeInstance scale = mob.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        // 首次加入时在数据驱动的尺寸区间内随机，之后沿用已保存的值。
        float value;
        float stored = OvAttach.getData(mob, ModAttachments.SIZE_VARIANCE);
        // A stored value above zero means the size was already rolled. Anything else triggers a
        // fresh roll.
        if (stored > 0F) {
            value = stored;
        } else {
            MobStat stat = DesignData.mobs().forId(id.getPath());
            double min = stat.scaleMin();
            double max = stat.scaleMax();
            // When max is not above min the span is zero and the size is min times the base. With
            // min 0.8, max 1.2, base 1.0 and a roll of 0.5, the result is 0.8 + 0.2 = 1.0.
            double span = max > min ? mob.getRandom().nextDouble() * (max - min) : 0D;
            value = (float) (supplierBaseScale(mob.getType()) * (min + span));
            OvAttach.setData(mob, ModAttachments.SIZE_VARIANCE, value);
        }

        // The tolerance skips writing a base value that already matches, such as on a reload where
        // the saved base equals the stored size.
        if (Math.abs(scale.getBaseValue() - value) > 1.0E-4) {
            scale.setBaseValue(value);
        }
        // Dimensions are refreshed even when the base was unchanged, so the bounding box always
        // reflects the current scale.
        mob.refreshDimensions();
    }

    /** 默认属性供应商的 SCALE BASE 值（无该属性则 1.0）。 */
    private static double supplierBaseScale(EntityType<?> type) {
        // The cast is needed because getSupplier takes a living-entity type; the earlier Mob check
        // guarantees that.
        @SuppressWarnings("unchecked")
        AttributeSupplier supplier = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
        return supplier.hasAttribute(Attributes.SCALE) ? supplier.getBaseValue(Attributes.SCALE) : 1.0D;
    }
}
