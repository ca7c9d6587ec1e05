/*
 * Resizes this mod's GeckoLib-rendered entities. The client-side FORGE bus handler reads the
 * entity's scale attribute through of and, when it is not 1, scales the event's pose stack
 * uniformly before the model draws.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * {@link GeoRenderEvent.Entity.Pre} を購読して、このモッドのエンティティの {@code scale} 属性を
 * {@code PoseStack} に倍率として適用する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PortRenderScale {

    private PortRenderScale() {}

    /** {@code entity} の {@code scale} 属性値を返す（生物でない・このモッドのものでない・属性がない場合は 1.0F）。 */
    public static float of(Entity entity) {
        if (entity instanceof LivingEntity living) {
            // Entities outside the overgrown_vegetation namespace keep 1.0 even if they carry the
            // same attribute, so models from other mods are not scaled here.
            if (!"overgrown_vegetation".equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_())) {
                return 1.0F;
            }
            AttributeInstance attribute = living.m_21051_(PortAttributes.SCALE.get());
            return attribute == null ? 1.0F : (float) attribute.m_22135_();
        }
        return 1.0F;
    }

    @SubscribeEvent
    public static void onGeoEntityPre(GeoRenderEvent.Entity.Pre event) {
        float scale = of(event.getEntity());
        // The exact value 1.0 is skipped because multiplying by it would change nothing. An
        // attribute of 2.0 scales all three axes by 2.
        if (scale != 1.0F) {
            event.getPoseStack().m_85841_(scale, scale, scale);
        }
    }
}
