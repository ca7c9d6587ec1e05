/*
 * Casting a ChickenModel to this interface gives read access to eight of its ModelPart fields:
 * head, beak, redThing, body, both legs and both wings. Each has a prefixed getter.
 */
package com.veltera.overgrownvegetation.mixin.client;

import net.minecraft.client.model.ChickenModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the chicken model's parts.
 */
@Mixin(ChickenModel.class)
public interface ChickenModelAccessor {
    @Accessor("head")
    ModelPart overgrown_vegetation$head();

    @Accessor("beak")
    ModelPart overgrown_vegetation$beak();

    /**
     * redThing is the field name exactly as ChickenModel has it. Like the others, it is read-only,
     * with no setter.
     */
    @Accessor("redThing")
    ModelPart overgrown_vegetation$redThing();

    @Accessor("body")
    ModelPart overgrown_vegetation$body();

    @Accessor("rightLeg")
    ModelPart overgrown_vegetation$rightLeg();

    @Accessor("leftLeg")
    ModelPart overgrown_vegetation$leftLeg();

    @Accessor("rightWing")
    ModelPart overgrown_vegetation$rightWing();

    @Accessor("leftWing")
    ModelPart overgrown_vegetation$leftWing();
}
