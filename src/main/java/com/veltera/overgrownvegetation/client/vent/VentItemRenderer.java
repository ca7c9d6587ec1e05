/*
 * Renders the ventilator's block item with a VentModel, the same model class the placed block's
 * renderer uses.
 */
package com.veltera.overgrownvegetation.client.vent;

import com.veltera.overgrownvegetation.survival.vent.VentBlockItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class VentItemRenderer extends GeoItemRenderer<VentBlockItem> {

    public VentItemRenderer() {
        super(new VentModel<>());
    }
}
