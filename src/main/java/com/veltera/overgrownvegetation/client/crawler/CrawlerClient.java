/*
 * Registers client renderers for the crawler entities and the Strobila cone projectile when Forge
 * fires the renderer registration event on the mod bus, on the client only. Most species share
 * SmallCrawlerRenderer, each with a CritterModel built from a name and its own shadow size.
 * Vesicaria and Gestatrix use their own renderer classes, and Strobila gets an extra glow layer.
 */
package com.veltera.overgrownvegetation.client.crawler;

import com.veltera.overgrownvegetation.client.GregariaModel;
import com.veltera.overgrownvegetation.client.MaskGlowLayer;
import com.veltera.overgrownvegetation.client.StrobilaModel;
import com.veltera.overgrownvegetation.client.VesicariaRenderer;
import com.veltera.overgrownvegetation.entity.StrobilaEntity;
import com.veltera.overgrownvegetation.registry.ModCrawlers;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 多足の生き物と射出体の描画登録。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CrawlerClient {
    private CrawlerClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModCrawlers.VESICARIA.get(), VesicariaRenderer::new);
        // Passing 1f as the scale leaves the renderer at its default size; only Gregaria turns on
        // crowd(true), with a 0.4 shadow.
        event.registerEntityRenderer(ModCrawlers.GREGARIA.get(), c -> new SmallCrawlerRenderer<>(c,
                new GregariaModel(), 1f, 0.4f).crowd(true));
        event.registerEntityRenderer(ModCrawlers.GESTATRIX.get(), GestatrixRenderer::new);
        event.registerEntityRenderer(ModCrawlers.STROBILA.get(), c -> {
            SmallCrawlerRenderer<StrobilaEntity> r = new SmallCrawlerRenderer<>(c,
                    new StrobilaModel(), 1f, 0.9f);
            // The layer is given the strobila_glowmask together with StrobilaEntity::tailGlow, so
            // the glow source is the entity's own method.
            r.addRenderLayer(new MaskGlowLayer<>(r,
                    MaskGlowLayer.mask("strobila_glowmask"), StrobilaEntity::tailGlow));
            return r;
        });
        // The last argument is the shadow size, which ranges here from 0.3 for the nymph to 0.7
        // for Arthropleura.
        event.registerEntityRenderer(ModCrawlers.PULMONOSCORPIUS.get(), c ->
                new SmallCrawlerRenderer<>(c, new CritterModel<>("pulmonoscorpius"), 1f, 0.6f));
        event.registerEntityRenderer(ModCrawlers.PROTOPHASMA.get(), c ->
                new SmallCrawlerRenderer<>(c, new CritterModel<>("protophasma"), 1f, 0.35f));
        event.registerEntityRenderer(ModCrawlers.STENODICTYA_NYMPH.get(), c ->
                new SmallCrawlerRenderer<>(c, new CritterModel<>("stenodictya_nymph"), 1f, 0.3f));
        event.registerEntityRenderer(ModCrawlers.GIANT_SNAIL.get(), c ->
                new SmallCrawlerRenderer<>(c, new CritterModel<>("giant_snail"), 1f, 0.4f));
        event.registerEntityRenderer(ModCrawlers.ARTHROPLEURA.get(), c ->
                new SmallCrawlerRenderer<>(c, new CritterModel<>("arthropleura"), 1f, 0.7f));
        // 射出体はアイテム絵として描く（少し大きめ）。
        event.registerEntityRenderer(ModCrawlers.STROBILA_CONE.get(), c ->
                new ThrownItemRenderer<>(c, 1.4f, false));
    }
}
