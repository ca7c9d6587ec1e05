package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * The G1 mobs' glowmask layer. It only renders when the texture has a {@code *_glowmask} sibling;
 * whether it exists is probed once per texture and cached until the next resource reload.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class G1Glow<T extends GeoAnimatable> extends AutoGlowingGeoLayer<T> {

    /** texture → has a glowmask (cleared on resource reload via the listener below). */
    private static final Map<ResourceLocation, Boolean> HAS = new HashMap<>();

    /** skips the layer for animatables matching it. */
    private final Predicate<T> skip;

    /**
     * G1GeoRenderer passes a -> false, so there the layer is never skipped by the predicate.
     */
    public G1Glow(GeoRenderer<T> renderer, Predicate<T> skip) {
        super(renderer);
        this.skip = skip;
    }

    /** does this texture have a {@code *_glowmask} resource — probed once per texture, cached. */
    public static boolean hasGlow(ResourceLocation texture) {
        // A missing mask is cached as false too. A glowmask that appears later is only found after
        // a reload clears HAS.
        return HAS.computeIfAbsent(texture, t ->
            Minecraft.m_91087_().m_91098_().m_213713_(glowmask(t)).isPresent());
    }

    private static ResourceLocation glowmask(ResourceLocation texture) {
        String p = texture.m_135815_();
        int dot = p.lastIndexOf('.');
        // Inserts the suffix before the last dot only. For example, textures/entity/g1_squid.png
        // becomes textures/entity/g1_squid_glowmask.png, and a path with no dot just gets
        // _glowmask appended.
        p = dot < 0 ? p + "_glowmask" : p.substring(0, dot) + "_glowmask" + p.substring(dot);
        // The namespace is kept, so the mask is looked up beside the texture.
        return ResourceLocation.fromNamespaceAndPath(texture.m_135827_(), p);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        // The skip predicate is tested first, so skipped animatables never trigger a resource
        // probe.
        if (skip.test(animatable) || !hasGlow(getTextureResource(animatable))) return;
        super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
    }

    /** glowmask existence depends on the loaded resources — re-probe after every reload. */
    @SubscribeEvent
    public static void onRegisterReload(RegisterClientReloadListenersEvent event) {
        // Clears the whole cache on every client resource reload; the next render re-probes each
        // texture.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> HAS.clear());
    }
}
