/*
 * Icon renderer for the protective mask, pairing GeoArmorIconRenderer with a new
 * ProtectiveMaskModel.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.ProtectiveMaskItem;

public class ProtectiveMaskItemRenderer extends GeoArmorIconRenderer<ProtectiveMaskItem> {
    public ProtectiveMaskItemRenderer() {
        super(new ProtectiveMaskModel());
    }
}
