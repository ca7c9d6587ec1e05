/*
 * GeckoLib armor renderer for the protective mask item. It uses ProtectiveMaskModel and attaches
 * one DirtyGeoArmorLayer bound to this renderer at construction.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.decon.DirtyGeoArmorLayer;
import com.veltera.overgrownvegetation.item.ProtectiveMaskItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * 防護マスクの防具レンダラー。{@link DirtyGeoArmorLayer} で汚れを重ねて描画する。
 */
public class ProtectiveMaskArmorRenderer extends GeoArmorRenderer<ProtectiveMaskItem> {

    public ProtectiveMaskArmorRenderer() {
        super(new ProtectiveMaskModel());
        addRenderLayer(new DirtyGeoArmorLayer<>(this));
    }
}
