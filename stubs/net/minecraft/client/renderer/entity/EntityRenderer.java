// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderer (plain host stand-in, not the real class).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Draws one kind of entity. Each Mojang-named method calls its m_-named twin (which holds the
 * body), so an override under either name is reached.
 */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    /** Read under both names (each renderer sets one); {@link #getShadowRadius} uses the larger. */
    protected float shadowRadius;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.m_174022_();
        this.f_114476_ = this.entityRenderDispatcher;
        this.font = context.m_174028_();
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) { }
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    public ResourceLocation m_5478_(T entity) { return MissingTextureAtlasSprite.m_118071_(); }
    public ResourceLocation getTextureLocation(T entity) { return m_5478_(entity); }

    /** Whether the entity is in view: its box (or the whole entity when it has no box) meets the frustum. */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.m_113029_(entity.getBoundingBox());
    }
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return m_5523_(entity, frustum, camX, camY, camZ);
    }

    public final int m_114505_(T entity, float partialTick) {
        BlockPos pos = entity.blockPosition();
        return LightTexture.m_109885_(getBlockLightLevel(entity, pos), getSkyLightLevel(entity, pos));
    }
    public final int getPackedLightCoords(T entity, float partialTick) { return m_114505_(entity, partialTick); }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos);
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return entity.level().getBrightness(LightLayer.SKY, pos);
    }

    /** Where the model is drawn relative to the entity's position; no offset by default. */
    public Vec3 m_7860_(T entity, float partialTick) { return Vec3.ZERO; }

    protected float getShadowRadius(T entity) { return Math.max(shadowRadius, f_114477_); }

}
