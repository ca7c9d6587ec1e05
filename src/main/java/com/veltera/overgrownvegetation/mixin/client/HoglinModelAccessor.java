/*
 * Exposes six private ModelPart fields of the vanilla HoglinModel as getters: head, body and four
 * legs. Mixin generates each body to return the field, so callers get the model's own part
 * objects.
 */
package com.veltera.overgrownvegetation.mixin.client;

import net.minecraft.client.model.HoglinModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Direct field reads for the parts of the vanilla hoglin model.
@Mixin(HoglinModel.class)
public interface HoglinModelAccessor {
    @Accessor("head") ModelPart overgrown_vegetation$head();

    @Accessor("body") ModelPart overgrown_vegetation$body();

    @Accessor("rightFrontLeg") ModelPart overgrown_vegetation$rightFrontLeg();

    @Accessor("leftFrontLeg") ModelPart overgrown_vegetation$leftFrontLeg();

    @Accessor("rightHindLeg") ModelPart overgrown_vegetation$rightHindLeg();

    @Accessor("leftHindLeg") ModelPart overgrown_vegetation$leftHindLeg();
}
