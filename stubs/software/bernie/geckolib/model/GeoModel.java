// Stand-in for GeckoLib 4's software.bernie.geckolib.model.GeoModel (plain host stand-in, not the real class).
package software.bernie.geckolib.model;

import java.util.Optional;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Names the model, texture and animation files of an animatable, and animates the baked model. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) { return getModelResource(animatable); }

    public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) { return getTextureResource(animatable); }

    public RenderType getRenderType(T animatable, ResourceLocation texture) { return RenderType.m_110458_(texture); }

    /** The baked model for the id, making it the one the processor animates. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        if (model == null) throw new IllegalArgumentException("Unable to find model: " + location);
        if (model != currentModel) {
            processor.setActiveModel(model);
            currentModel = model;
        }
        return model;
    }

    public Optional<GeoBone> getBone(String name) { return Optional.ofNullable(processor.getBone(name)); }

    public Animation getAnimation(T animatable, String name) {
        BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(getAnimationResource(animatable));
        return animations == null ? null : animations.getAnimation(name);
    }

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    /** Runs the animatable's controllers for this frame, then the model's own custom animation. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animationState.getAnimatable()) + animationState.getPartialTick();
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animationState, tick);
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
        handleAnimations(animatable, instanceId, animationState);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) { }
}
