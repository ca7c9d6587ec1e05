/*
 * Serves the strobila's fixed GeckoLib resources through LodGeoModel and adds an opt-in trace of
 * its bone state. The trace runs only when the ov.devbridge system property was true at class
 * load. It also needs an entity that is throwing, has a name and whose name contains trace. Such
 * an entity gets at most one log line per level tick, holding the cone scale, two tail rotations
 * in degrees and the number of nearby StrobilaCone entities.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.StrobilaCone;
import com.veltera.overgrownvegetation.entity.StrobilaEntity;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;

public class StrobilaModel extends LodGeoModel<StrobilaEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/strobila.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/strobila.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/strobila.animation.json");

    @Override
    public ResourceLocation getModelResource(StrobilaEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(StrobilaEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(StrobilaEntity animatable) {
        return ANIMATION;
    }

    // ov.devbridge が有効なとき、名前に trace を含む投擲中の個体だけボーンの値を一 tick に一度ログに出す。
    private static final boolean DEV_HOOKS = Boolean.getBoolean("ov.devbridge");
    /**
     * Last level time that was logged; starting at Long.MIN_VALUE ensures the first qualifying
     * frame always logs.
     */
    private long lastTraceTick = Long.MIN_VALUE;

    @Override
    public void setCustomAnimations(StrobilaEntity entity, long instanceId,
                                    AnimationState<StrobilaEntity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);
        // DEV_HOOKS is fixed when the class initializes, so the property must be set before
        // launch. The cheap flag checks run before the name string is built and searched.
        if (!DEV_HOOKS || !entity.isThrowing() || !entity.m_8077_()
                || !entity.m_7770_().getString().contains("trace")) return;
        long t = entity.m_9236_().m_46467_();
        // Several frames can render within one tick, so comparing against lastTraceTick keeps the
        // log to one line per tick value.
        if (t == lastTraceTick) return;
        lastTraceTick = t;
        GeoBone cone = (GeoBone) getAnimationProcessor().getBone("cone");
        GeoBone tail0 = (GeoBone) getAnimationProcessor().getBone("tail0");
        GeoBone tail1 = (GeoBone) getAnimationProcessor().getBone("tail1");
        // Counts StrobilaCone entities inside the entity's bounding box grown by 6.0.
        int orbs = entity.m_9236_().m_45976_(StrobilaCone.class,
                entity.m_20191_().m_82400_(6.0)).size();
        // Missing bones log fixed values: -1 for the cone scale and 0 degrees for each tail, so a
        // -1 means the cone bone was not found, not a real scale.
        OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                "STROB_BONE gt %d 球果の大きさ %.2f 尾0 %.1f 度 尾1 y %.1f 度 弾 %d",
                t,
                cone == null ? -1f : cone.getScaleX(),
                tail0 == null ? 0.0 : Math.toDegrees(tail0.getRotX()),
                tail1 == null ? 0.0 : Math.toDegrees(tail1.getRotY()),
                orbs));
    }
}
