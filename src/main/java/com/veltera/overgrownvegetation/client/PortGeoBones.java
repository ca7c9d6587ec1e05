/*
 * Static helpers that set a GeckoLib bone's rotation, position or scale through three axis setter
 * calls, in X, Y, Z order. They also return the bones that an animation processor has registered,
 * so callers pass three floats in one call instead of repeating the setters.
 */
package com.veltera.overgrownvegetation.client;

import java.util.Collection;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * {@link GeoBone} の位置/回転/拡大率の set をまとめるヘルパ。
 */
public final class PortGeoBones {

    private PortGeoBones() {}

    public static void updateRotation(GeoBone bone, float rotX, float rotY, float rotZ) {
        bone.setRotX(rotX);
        bone.setRotY(rotY);
        bone.setRotZ(rotZ);
    }

    public static void updatePosition(GeoBone bone, float posX, float posY, float posZ) {
        bone.setPosX(posX);
        bone.setPosY(posY);
        bone.setPosZ(posZ);
    }

    public static void updateScale(GeoBone bone, float scaleX, float scaleY, float scaleZ) {
        bone.setScaleX(scaleX);
        bone.setScaleY(scaleY);
        bone.setScaleZ(scaleZ);
    }

    /**
     * Returns exactly what getRegisteredBones yields, and no copy is made in this method.
     */
    public static Collection<GeoBone> registered(AnimationProcessor<?> processor) {
        return processor.getRegisteredBones();
    }
}
