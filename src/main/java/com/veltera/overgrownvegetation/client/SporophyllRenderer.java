/*
 * Renders the sporophyll through GeckoLib. After each normal render, it reads the world position
 * of the bone named by CAP_BONE and passes it to the entity through setCapPosition. Positions more
 * than 20 blocks from the entity are not stored. The shadow radius scales with the entity's scale.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.entity.SporophyllEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SporophyllRenderer extends GeoEntityRenderer<SporophyllEntity> {

    private static final String CAP_BONE = "kasa";

    public SporophyllRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SporophyllModel());
        this.shadowRadius = 1.1f;
    }

    @Override
    public void render(SporophyllEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Touch the cap bone's cached matrix before rendering.
        getGeoModel().getBone(CAP_BONE).ifPresent(GeoBone::getModelSpaceMatrix);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // If the model has no bone with this name, nothing is stored and the entity keeps its
        // previous cap position. The position is read after super.render has drawn the model for
        // this frame.
        getGeoModel().getBone(CAP_BONE).ifPresent(cap -> {
            Vector3d p = cap.getWorldPosition();
            // Comparing squared distance against 400 avoids a square root. For example, a cap 3
            // blocks above the entity gives 9, so it is stored.
            Vec3 pos = new Vec3(p.x, p.y, p.z);
            // Ignore cap positions more than 20 blocks from the entity.
            if (pos.distanceToSqr(entity.position()) < 400.0) {
                entity.setCapPosition(pos);
            }
        });
    }

    /**
     * The base radius of 1.1 is multiplied by the entity's scale, so a scale of 2 gives a 2.2
     * radius.
     */
    @Override
    protected float getShadowRadius(SporophyllEntity entity) {
        return this.shadowRadius * entity.getScale();
    }
}
