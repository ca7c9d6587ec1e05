/*
 * Runs after vanilla's applyFrustum has filled visibleSections and drops each section whose
 * bounding box lies farther from the camera than the fog far plane plus a configured margin. A
 * negative far plane turns the cull off, and so does a limit beyond the render volume's far
 * corner.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.CorruptionAtmosphere;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// The far plane comes from client.CorruptionAtmosphere; sections beyond it are dropped.
@Mixin(LevelRenderer.class)
public abstract class LevelRendererFogCullMixin {
    @Shadow
    @Final
    private ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;

    @Inject(method = "applyFrustum", at = @At("TAIL"))
    private void overgrownvegetation$cullFoggedSections(Frustum frustum, CallbackInfo ci) {
        float cull = CorruptionAtmosphere.terrainFogCullFarPlane();
        if (cull < 0.0F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // No game renderer means no camera to measure from, so nothing is culled.
        if (mc.gameRenderer == null) {
            return;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // Example: a far plane of 48 and a margin of 8 give a limit of 56 blocks.
        double limit = cull + OvergrownVegetationConfig.COMMON.fogCullExtraMargin.get();
        // A limit past the far corner of the render volume would cull nothing, so the
        // scan below is skipped. The corner lies on the diagonal, hence the factor.
        if (limit >= mc.options.getEffectiveRenderDistance() * 16.0 * 1.733) {
            return;
        }
        double limitSq = limit * limit;
        // Edits vanilla's list in place, so the rest of the frame renders only the kept sections.
        visibleSections.removeIf(section -> {
            AABB box = section.getBoundingBox();
            // Gap from the camera to the box on each axis, zero when the camera lies within the
            // box's span: camera.x 10 against a box from 16 to 32 gives dx 6.
            double dx = Math.max(0.0, Math.max(box.minX - camera.x, camera.x - box.maxX));
            double dy = Math.max(0.0, Math.max(box.minY - camera.y, camera.y - box.maxY));
            double dz = Math.max(0.0, Math.max(box.minZ - camera.z, camera.z - box.maxZ));
            // Compares squared distance to skip a square root. Only the box's nearest point
            // counts, so a section reaching inside the limit is kept.
            return dx * dx + dy * dy + dz * dz > limitSq;
        });
    }
}
