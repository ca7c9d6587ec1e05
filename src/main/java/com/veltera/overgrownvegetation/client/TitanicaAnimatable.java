package com.veltera.overgrownvegetation.client;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

// Animatable driven by the Titanica flower animations.
public interface TitanicaAnimatable extends GeoAnimatable {
    // The animation age for the current render frame.
    double titanicaAge(float partialTick);
}
