/*
 * Shared renderer for small crawlers on top of CrowdGeoEntityRenderer. The lift offset goes in
 * before the parent's rotations and the tilt after them, both read at the partial tick. The tilt
 * moves up to a pivot, rotates, then moves back, so the body turns about that point rather than
 * the origin.
 */
package com.veltera.overgrownvegetation.client.crawler;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.client.PortRenderScale;
import com.veltera.overgrownvegetation.client.crowd.CrowdGeoEntityRenderer;
import com.veltera.overgrownvegetation.entity.crawler.SmallCrawler;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.GeoModel;

/**
 * 多足の小型動物の共通描画。エンティティの持ち上げ量と傾きを描画に乗せる。
 */
public class SmallCrawlerRenderer<T extends SmallCrawler & GeoEntity> extends CrowdGeoEntityRenderer<T> {
    public SmallCrawlerRenderer(EntityRendererProvider.Context ctx, GeoModel<T> model, float scale, float shadow) {
        super(ctx, model);
        // Only a scale other than 1f calls withScale, so renderers built with 1f keep the parent's
        // default.
        if (scale != 1f) {
            withScale(scale);
        }
        this.f_114477_ = shadow;
    }

    @Override
    protected void applyRotations(T entity, PoseStack pm, float ageInTicks, float rotYaw, float pt) {
        // 持ち上げ量は表示スケールで割り、見た目の大きさに依らずワールド上で一定にする。
        float s = PortRenderScale.of(entity);
        pm.m_252880_(0.0f, entity.lift(pt) / s, 0.0f);
        super.applyRotations(entity, pm, ageInTicks, rotYaw, pt);

        float tilt = entity.tilt(pt);
        // Tilts within 0.05 either way are skipped, and the pose is left untouched.
        if (Math.abs(tilt) > 0.05f) {
            // 体の高さの中点で傾ける。
            float pivot = entity.m_20206_() * 0.5f / s;
            pm.m_252880_(0.0f, pivot, 0.0f);
            pm.m_252781_(Axis.f_252529_.m_252977_(tilt));
            pm.m_252880_(0.0f, -pivot, 0.0f);
        }
    }

    /** 死亡時に体を倒さない。 */
    @Override
    protected float getDeathMaxRotation(T entity) {
        return 0f;
    }
}
