/*
 * Draws the reinforced chlorophyllite alloy armor as an item icon by giving a new armor model to
 * GeoArmorIconRenderer.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.ReinforcedChlorophylliteAlloyArmorItem;

public class ReinforcedChlorophylliteAlloyArmorItemRenderer
        extends GeoArmorIconRenderer<ReinforcedChlorophylliteAlloyArmorItem> {
    public ReinforcedChlorophylliteAlloyArmorItemRenderer() {
        super(new ReinforcedChlorophylliteAlloyArmorModel());
    }
}
