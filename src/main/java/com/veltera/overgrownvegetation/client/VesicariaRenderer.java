/*
 * Renders the Vesicaria through the small crawler base renderer, adds a sac glow mask layer, and
 * rebuilds the packed overlay so the hurt tint needs two checks.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.crawler.SmallCrawlerRenderer;
import com.veltera.overgrownvegetation.entity.VesicariaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class VesicariaRenderer extends SmallCrawlerRenderer<VesicariaEntity> {
    public VesicariaRenderer(EntityRendererProvider.Context context) {
        super(context, new VesicariaModel(), 1.0F, 0.5F);
        this.addRenderLayer(new MaskGlowLayer<>(this,
                MaskGlowLayer.mask("vesicaria_glowmask"), VesicariaEntity::sacGlow));
    }

    /// Hurt tint only while alive
    @Override
    public int getPackedOverlay(VesicariaEntity entity, float u, float partialTick) {
        // The first overlay coordinate comes from u unchanged; only the hurt flag needs both
        // conditions to hold.
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(u),
                OverlayTexture.m_118096_(entity.f_20916_ > 0 && !entity.m_21224_()));
    }
}
