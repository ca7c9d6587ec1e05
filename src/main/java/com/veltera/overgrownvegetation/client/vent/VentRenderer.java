/*
 * Renders the ventilator block entity from a VentModel and adds a G1Glow layer whose predicate
 * passes only while the ventilator is not running. It also widens the render box upward to fit the
 * tall model.
 */
package com.veltera.overgrownvegetation.client.vent;

import com.veltera.overgrownvegetation.client.G1Glow;
import com.veltera.overgrownvegetation.survival.vent.VentBlockEntity;

import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * 通风机方块实体渲染：GeckoLib 模型 + G1Glow 层（条件为未运转）。
 */
public class VentRenderer extends GeoBlockRenderer<VentBlockEntity> {

    public VentRenderer() {
        super(new VentModel<>());
        addRenderLayer(new G1Glow<>(this, be -> !VentModel.running(be)));
    }

    /** 向上扩展 2.2 格，容纳高出方块的模型。 */
    public AABB getRenderBoundingBox(VentBlockEntity be) {
        return new AABB(be.m_58899_()).m_82363_(0.0, 2.2, 0.0);
    }
}
