/*
 * Draws the reinforced chlorophyllite alloy armor when it is worn, using GeckoLib's armor
 * renderer. Each renderer instance gets its own armor model.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.ReinforcedChlorophylliteAlloyArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class ReinforcedChlorophylliteAlloyArmorRenderer
        extends GeoArmorRenderer<ReinforcedChlorophylliteAlloyArmorItem> {
    public ReinforcedChlorophylliteAlloyArmorRenderer() {
        super(new ReinforcedChlorophylliteAlloyArmorModel());
    }
}
