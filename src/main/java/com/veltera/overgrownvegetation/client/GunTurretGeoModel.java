/*
 * Supplies the gun turret's GeckoLib model, animation and texture paths, and picks the overgrown
 * texture when the block state has a true OVERGROWN property. Each frame it rotates and shifts the
 * base and gun bones from the block entity's aim angles and recoil, both interpolated by the
 * partial tick.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.GunTurretBlock;
import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class GunTurretGeoModel extends GeoModel<GunTurretBlockEntity> {

    /** 回転させるボーン名（モデルJSONのボーン名に合わせる）。*/
    public static final String BONE_BASE = "base";
    public static final String BONE_GUN = "gun";

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/gun_turret.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/block/gun_turret.png");
    private static final ResourceLocation TEXTURE_OVERGROWN = OvergrownVegetation.id("textures/block/overgrown_gun_turret.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/gun_turret.animation.json");

    @Override public ResourceLocation getModelResource(GunTurretBlockEntity animatable) { return MODEL; }

    // 苔むし個体(OVERGROWN=true)は専用テクスチャ。
    @Override public ResourceLocation getTextureResource(GunTurretBlockEntity animatable) {
        // hasProperty is checked first because getValue throws when the state lacks the property.
        return animatable.getBlockState().hasProperty(GunTurretBlock.OVERGROWN)
                && animatable.getBlockState().getValue(GunTurretBlock.OVERGROWN)
                ? TEXTURE_OVERGROWN : TEXTURE;
    }

    @Override public ResourceLocation getAnimationResource(GunTurretBlockEntity animatable) { return ANIMATION; }

    @Override
    public void setCustomAnimations(GunTurretBlockEntity animatable, long uniqueId, AnimationState<GunTurretBlockEntity> animationState) {
        // This runs per rendered frame. The same partial tick feeds the aim angles and the recoil,
        // so the bones move in step.
        float pt = animationState.getPartialTick();
        // 補間済みの照準角と反動量を使う
        double azimuth = animatable.aimAzimuth(pt);
        double elevation = animatable.aimElevation(pt);
        // Recoil gets the level's game time, or 0 when the block entity has no level yet.
        float recoil = animatable.recoil(animatable.getLevel() != null ? animatable.getLevel().getGameTime() : 0L, pt);

        // Bones are looked up by name, and a missing bone is simply left untouched instead of
        // failing.
        GeoBone baseBone = getAnimationProcessor().getBone(BONE_BASE);
        if (baseBone != null) {
            baseBone.setRotY((float) Math.toRadians(-azimuth)); // 方位は符号を反転して旋回
        }
        GeoBone gunBone = getAnimationProcessor().getBone(BONE_GUN);
        if (gunBone != null) {
            double elevRad = Math.toRadians(elevation);
            // The elevation in radians is reused below, so the recoil shift follows the barrel's
            // tilt.
            gunBone.setRotX((float) elevRad);
            // 反動量に応じて砲身を砲身軸に沿ってずらす。recoil=0では変位なし。
            gunBone.setPosY((float) (-16.0 * recoil * Math.sin(elevRad)));
            // Example: elevation 30° and recoil 0.5 shift the gun by Y = -16×0.5×0.5 = -4 and Z =
            // 16×0.5×0.866 ≈ 6.93 model units.
            gunBone.setPosZ((float) (+16.0 * recoil * Math.cos(elevRad)));
        }
    }
}
