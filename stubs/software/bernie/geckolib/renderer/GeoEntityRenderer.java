// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoEntityRenderer (plain host stand-in, not the real class).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Draws an entity with a GeckoLib model. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    /**
     * withScale stores these, but no draw step here reads them, so unlike GeckoLib the drawn
     * model's size never changes.
     */
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected Matrix4f entityRenderTranslations = new Matrix4f();
    protected Matrix4f modelRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    @Override
    public T getAnimatable() { return animatable; }

    @Override
    public ResourceLocation m_5478_(T animatable) { return model.getTextureResource(animatable); }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) { return withScale(scale, scale); }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        // applyRotations and handleAnimations are not called on this path, so the model is neither
        // turned, tipped on death nor animated. GeckoLib does all three while drawing, and it also
        // draws the name tag.
        defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
    }

    /** Turns the model to the entity's facing; a dying living entity also tips over. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - rotationYaw)));
        if (animatable instanceof LivingEntity living && living.f_20919_ > 0) {
            float deathRatio = Math.min(1f, (float) Math.sqrt((living.f_20919_ + partialTick - 1f) / 20f * 1.6f));
            poseStack.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(deathRatio * getDeathMaxRotation(animatable))));
        }
    }

    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);
    }

    protected float getDeathMaxRotation(T animatable) { return 90f; }

    /** Animates the model for this frame from the entity's motion. */
    protected void handleAnimations(T animatable, float partialTick) {
        // limbSwing stays 0, and the amount is horizontal speed times 4, capped at 1; GeckoLib
        // takes both from the entity's walk animation.
        float limbSwing = 0;
        float limbSwingAmount = 0;
        boolean moving = false;
        if (animatable instanceof LivingEntity living) {
            limbSwingAmount = Math.min(1f, (float) living.getDeltaMovement().horizontalDistance() * 4f);
            moving = limbSwingAmount > 0.015f;
        }
        AnimationState<T> state = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick, moving);
        model.handleAnimations(animatable, animatable.getId(), state, partialTick);
    }
}
