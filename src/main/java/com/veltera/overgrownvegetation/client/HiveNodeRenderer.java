/*
 * Draws hive node entities with GeckoLib and a HiveNodeModel, with no shadow, and rejects any
 * entity beyond a fixed distance before the parent's own render check runs.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.HiveNodeEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** HiveNodeのレンダラー。一定距離より遠いものは描かない。 */
public class HiveNodeRenderer extends GeoEntityRenderer<HiveNodeEntity> {

    static final double MAX_RENDER_DISTANCE = 64;

    public HiveNodeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HiveNodeModel());
        this.f_114477_ = 0; // 丸影なし
    }

    @Override
    public boolean m_5523_(HiveNodeEntity e, Frustum f, double x, double y, double z) {
        // The result of m_20275_ is compared with the square of the limit, 64 * 64 = 4096. An
        // entity 65 blocks away stops here, and one 60 blocks away goes on to super.
        if (e.m_20275_(x, y, z) > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
            return false;
        }
        return super.m_5523_(e, f, x, y, z);
    }
}
