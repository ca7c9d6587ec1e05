package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renderer for the titanic dorga while its entity is loaded, with the same glow layer as the impostor. */
public class DorgaArchelausTitanicaRenderer extends GeoEntityRenderer<DorgaArchelausTitanicaEntity> {
    public DorgaArchelausTitanicaRenderer(EntityRendererProvider.Context context) {
        super(context, new DorgaArchelausTitanicaModel<>());
        addRenderLayer(new TitanicaGlowLayer<>(this));
    }
}
