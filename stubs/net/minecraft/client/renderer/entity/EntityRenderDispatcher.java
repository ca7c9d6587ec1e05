// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher (plain host stand-in, not the real class).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Finds the renderer of each entity type and draws entities with it. */
public class EntityRenderDispatcher {
    /**
     * Nothing here ever adds a renderer, so every lookup gives null; Minecraft fills this map from
     * the registered providers on resource reload.
     */
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public Camera camera;
    public Camera f_114358_;
    private boolean shouldRenderShadow = true;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) { return m_114382_(entity); }

    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        return m_114397_(entity, frustum, camX, camY, camZ);
    }

    /** Draws the entity at an offset from the pose, with its renderer. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                              PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        // Unlike Minecraft, no render offset is added to the translation and no fire, shadow or
        // hit box is drawn.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                           PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        m_114384_(entity, x, y, z, rotationYaw, partialTick, poseStack, buffer, packedLight);
    }

    public void m_114468_(boolean renderShadow) { this.shouldRenderShadow = renderShadow; }
    public void setRenderShadow(boolean renderShadow) { m_114468_(renderShadow); }
}
