/*
 * Binds a renderer factory to each flying entity type when the client fires the renderer
 * registration event on the mod bus. Each registry object is resolved with get() inside the
 * handler, and each factory gets the renderer context when the game builds its renderers.
 * Projectiles reuse the vanilla thrown-item renderer at their own scale. The seminaria renderer
 * gains a glow layer before it is returned.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.SeminariaEntity;
import com.veltera.overgrownvegetation.registry.ModFlyers;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only renderer bindings for the flying mobs registered in {@link ModFlyers}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FlyerClient {
	private FlyerClient() {}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(ModFlyers.VELOPHYLL.get(), VelophyllRenderer::new);
		// The bomb is drawn as its item at 1.8 times normal size, without full-bright lighting.
		event.registerEntityRenderer(ModFlyers.VELOPHYLL_BOMB.get(), ctx -> new ThrownItemRenderer<>(ctx, 1.8f, false));
		event.registerEntityRenderer(ModFlyers.SEMINARIA.get(), ctx -> {
			SeminariaRenderer r = new SeminariaRenderer(ctx);
			// Glow mask whose strength follows the seminaria's sowing glow.
			r.addRenderLayer(new MaskGlowLayer<>(r, MaskGlowLayer.mask("seminaria_glowmask"),
					SeminariaEntity::sowGlow));
			return r;
		});
		// The seed uses the same item renderer at 0.6 scale, a third of the bomb's size.
		event.registerEntityRenderer(ModFlyers.SEMINARIA_SEED.get(), ctx -> new ThrownItemRenderer<>(ctx, 0.6f, false));
		event.registerEntityRenderer(ModFlyers.STENODICTYA_LOBATA.get(), StenodictyaLobataRenderer::new);
		event.registerEntityRenderer(ModFlyers.PEDICULA.get(), PediculaRenderer::new);
		event.registerEntityRenderer(ModFlyers.ACUMNES.get(), AcumnesRenderer::new);
		// Its own spine renderer, not a ThrownItemRenderer.
		event.registerEntityRenderer(ModFlyers.ACUMNES_SPINE.get(), SpineRenderer::acumnes);
	}
}
