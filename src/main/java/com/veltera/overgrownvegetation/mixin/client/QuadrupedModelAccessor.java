/*
 * Mixin-generated getters for six ModelPart fields of QuadrupedModel; cast a QuadrupedModel to
 * this interface and call them. Each @Accessor string must match the target field's name, or the
 * accessor cannot be generated when the mixin is applied.
 */
package com.veltera.overgrownvegetation.mixin.client;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 暴露 {@link QuadrupedModel} 的 ModelPart 字段（head/body/4 条腿）。
 */
@Mixin(QuadrupedModel.class)
public interface QuadrupedModelAccessor {

    @Accessor("head")
    ModelPart overgrown_vegetation$head();

    @Accessor("body")
    ModelPart overgrown_vegetation$body();

    @Accessor("rightHindLeg")
    ModelPart overgrown_vegetation$rightHindLeg();

    @Accessor("leftHindLeg")
    ModelPart overgrown_vegetation$leftHindLeg();

    @Accessor("rightFrontLeg")
    ModelPart overgrown_vegetation$rightFrontLeg();

    @Accessor("leftFrontLeg")
    ModelPart overgrown_vegetation$leftFrontLeg();
}
