/*
 * Draws an item on one model bone of a GeckoLib animatable. The constructor hands two per-bone
 * lookups to the library's bone layer: the item lookup returns the held stack only for the bone
 * named by BONE, and the block lookup always returns null. renderStackForBone then scales, turns
 * and draws whatever stack came back.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

/**
 * Renders the body's carried item in its {@code right_item} bone, scaled by {@link #SCALE} and
 * turned 90° around Y and 45° around Z.
 */
public class G1HeldItemLayer<T extends GeoAnimatable> extends BlockAndItemGeoLayer<T> {

    /**
     * Bone names are matched with equals, so the match is exact and case-sensitive.
     */
    static final String BONE = "right_item";
    static final float SCALE = 0.9F;
    /**
     * When true, only the X scale is negated, which mirrors the item; while false, all three axes
     * use SCALE.
     */
    static final boolean FLIP = false;

    /** @param held the carried item per body. */
    public G1HeldItemLayer(GeoRenderer<T> renderer, Function<T, ItemStack> held) {
        // held is called only for the matching bone, and its result is passed on unchanged.
        super(renderer,
            (bone, a) -> BONE.equals(bone.getName()) ? held.apply(a) : null,
            (bone, a) -> null); // not a block layer
    }

    @Override
    protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack, T animatable,
                                      MultiBufferSource bufferSource, float partialTick,
                                      int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        // With FLIP false, s is 0.9, so the item is scaled by 0.9 on every axis.
        float s = (FLIP ? -SCALE : SCALE);
        poseStack.m_85841_(s, SCALE, SCALE);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(45.0F));
        // ItemDisplayContext.NONE adds no per-context item transform, so placement comes only from
        // the bone and the steps above.
        Minecraft.m_91087_().m_91291_().m_269128_(
            stack, ItemDisplayContext.NONE, packedLight, packedOverlay, poseStack, bufferSource,
            Minecraft.m_91087_().f_91073_, 0);
        poseStack.m_85849_();
    }
}
