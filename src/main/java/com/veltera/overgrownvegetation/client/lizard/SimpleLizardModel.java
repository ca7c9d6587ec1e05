/*
 * Builds the model, texture and animation locations from one asset base name, and builds a
 * spine-wave rig, a sprawling-leg rig and a body-bend rig from a set of bone names. Each frame,
 * GeckoLib's keyframed animation runs first. Unless the entity has its rigs turned off, the three
 * rigs then apply their procedural motion in a fixed order: spine, legs, bend.
 */
package com.veltera.overgrownvegetation.client.lizard;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.runner.BodyBendRig;
import com.veltera.overgrownvegetation.entity.lizard.SimpleLizard;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * 심플 도마뱀의 GeckoLib 모델.
 *
 * <p>에셋 이름으로 모델·텍스처·애니메이션을 찾고, 척추 파도·다리·몸 굽힘 리그를
 * 기본 애니메이션 위에 얹는다.
 */
public class SimpleLizardModel<T extends SimpleLizard> extends GeoModel<T> {

    /** 모델의 본 이름들. 앞다리는 몸통(trunk)에, 뒷다리는 몸통과 골반(hip)에 걸린다. */
    public record Bones(String trunk, String hip, String neck0, String neck1, String neck2,
                        String head, String[] tails, String[] frontLegL, String[] frontLegR,
                        String[] hindLegL, String[] hindLegR) {}

    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;
    private final SpineWaveRig spine;
    private final SprawlLegRig legs;
    private final BodyBendRig bend;

    public SimpleLizardModel(String base, float walkReach, Bones bones, double[] legLengths) {
        // For a base name such as "gecko", the three paths are geo/gecko.geo.json,
        // textures/entity/gecko.png and animations/gecko.animation.json.
        this.model = OvergrownVegetation.id("geo/" + base + ".geo.json");
        this.texture = OvergrownVegetation.id("textures/entity/" + base + ".png");
        this.animation = OvergrownVegetation.id("animations/" + base + ".animation.json");

        this.spine = new SpineWaveRig(bones.trunk(), bones.hip(), bones.neck0(), bones.neck1(),
                bones.neck2(), bones.head(), bones.tails());

        String[] chestOnly = {bones.trunk()};
        // With no hip bone, the hind legs chain to the trunk alone, just as SpineWaveRig skips a
        // null pelvis.
        String[] spineChain = bones.hip() == null
                ? new String[]{bones.trunk()} : new String[]{bones.trunk(), bones.hip()};
        // The four leg arrays and the four chain arrays match by index (front left, front right,
        // hind left, hind right), so the front legs hang only from the chest.
        this.legs = new SprawlLegRig(
                new String[][]{bones.frontLegL(), bones.frontLegR(), bones.hindLegL(), bones.hindLegR()},
                new String[][]{chestOnly, chestOnly, spineChain, spineChain},
                bones.trunk(), walkReach,
                legLengths, new double[]{0.4, 1.0, 1.2, 0.8});

        // 꼬리 본은 앞에서부터 최대 네 개까지만 굽힘 리그에 넘긴다.
        String[] tailBend = new String[4];
        // With fewer than four tail bones, the remaining slots stay null. With six, only the first
        // four are bent.
        for (int i = 0; i < 4 && i < bones.tails().length; i++) {
            tailBend[i] = bones.tails()[i];
        }
        // Only the first slot group gets bones, neck0 and head; the other three groups are
        // all-null arrays of four.
        this.bend = new BodyBendRig(
                new String[]{bones.neck0(), bones.head(), null, null},
                new String[4],
                tailBend,
                new String[4]);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return this.model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return this.texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return this.animation;
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // The check comes after super, so the keyframed pose is kept even when the rigs are off.
        if (animatable.rigsOff()) return; // 리그가 꺼져 있으면 기본 애니메이션만
        float pt = animationState.getPartialTick();
        this.spine.apply(this, animatable, pt);
        this.legs.apply(this, animatable, pt);
        this.bend.apply(this, animatable, pt);
    }
}
