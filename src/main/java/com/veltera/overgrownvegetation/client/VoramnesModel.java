/*
 * Supplies fixed model, texture and animation resources for the Voramnes and, on each animation
 * pass, shows or hides bone groups. handleAnimations reads the entity's action once and derives
 * two flags from it: LOD hiding and a buried trunk. It also checks the block under the entity,
 * then applies every visibility change through setHidden.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.VoramnesEntity;
import com.veltera.overgrownvegetation.entity.VoramnesTerrain;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Voramnes 的模型解析：模型/贴图/动画资源固定，再按当前动作显隐对应的骨骼组：
 * <ul>
 *   <li>{@code body} —— 远景 LOD 停止动画且未露头时隐藏。</li>
 *   <li>{@code tail1} —— 动作要求藏尾或埋干时隐藏。</li>
 *   <li>{@code trunk*_skin}、{@code neck*_skin} —— 埋干时一并隐藏。</li>
 *   <li>{@code burrow} —— 脚下不是土壤时隐藏。</li>
 * </ul>
 */
public class VoramnesModel extends LodGeoModel<VoramnesEntity> {

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/voramnes.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/voramnes.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/voramnes.animation.json");

    @Override
    public ResourceLocation getModelResource(VoramnesEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(VoramnesEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(VoramnesEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void handleAnimations(VoramnesEntity animatable, long instanceId, AnimationState<VoramnesEntity> animationState, float partialTick) {
        // The LodGeoModel handling runs before any bone visibility is set in this pass.
        super.handleAnimations(animatable, instanceId, animationState, partialTick);
        int action = animatable.getAction();
        // This flag only affects the body skin, and only while the posture is not SURFACED.
        boolean lodHidden = MobRenderLod.shouldStopAnimation(animatable);
        // The buried flag is computed once and reused for the tail and for every trunk and neck
        // skin.
        boolean buried = VoramnesEntity.hidesBuriedTrunk(action);

        // body 皮：远景 LOD 停止动画时，未露头的姿态一律隐藏。
        setHidden("body", lodHidden && VoramnesEntity.postureOf(action) != VoramnesEntity.Posture.SURFACED);
        // 动作要求藏尾或埋干时，尾部一并隐藏。
        setHidden("tail1", VoramnesEntity.hidesTail(action) || buried);
        // Each name in TRUNK_SKINS gets the same flag, so these skins always appear or disappear
        // together.
        for (String trunk : TRUNK_SKINS) {
            setHidden(trunk, buried);
        }
        // 土隆：脚下是土壤时才显示。
        setHidden("burrow",
                !VoramnesTerrain.isSoil(animatable.level().getBlockState(animatable.blockPosition().below())));
    }

    /** 埋干时隐藏的干皮与颈环组。 */
    private static final String[] TRUNK_SKINS = {
            "trunk1_skin", "trunk2_skin", "trunk3_skin", "trunk4_skin", "trunk5_skin", "trunk6_skin",
            "neck1_skin", "neck2_skin"
    };

    /**
     * The flag is written on every call, so a bone hidden in one pass shows again as soon as its
     * condition turns false.
     */
    private void setHidden(String boneName, boolean hidden) {
        GeoBone bone = getAnimationProcessor().getBone(boneName);
        if (bone != null) {
            bone.setHidden(hidden);
        }
        // bone 为 null = 当前模型没有这个组，静默跳过。
    }
}
