/*
 * GeckoLib armor renderer for powered armor; each instance gets its own PoweredArmorModel.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.PoweredArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class PoweredArmorRenderer extends GeoArmorRenderer<PoweredArmorItem> {
    public PoweredArmorRenderer() {
        super(new PoweredArmorModel());
    }
}
