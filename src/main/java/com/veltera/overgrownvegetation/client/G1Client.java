/*
 * Registers client renderers for the G.1 corpse block entity and the G.1 entity types, binds the
 * fluff particle's sprite provider, and passes corpse-collapse payloads to ClientCorpseCollapse.
 * Each parasitized mob gets a G1GeoRenderer built from a fixed asset name and shadow radius, and
 * the sheep and skeleton renderers gain an extra layer. Developed, rooted and nursery types are
 * registered by looping over their enum constants. Each of those shadows is clamped from the
 * hitbox width.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.corpse.ClientCorpseCollapse;
import com.veltera.overgrownvegetation.entity.ParasitizedSheep;
import com.veltera.overgrownvegetation.entity.ParasitizedSkeleton;
import com.veltera.overgrownvegetation.entity.g1.G1Developed;
import com.veltera.overgrownvegetation.entity.g1.G1Nursery;
import com.veltera.overgrownvegetation.entity.g1.G1Rooted;
import com.veltera.overgrownvegetation.network.CorpseCollapsePayload;
import com.veltera.overgrownvegetation.registry.ModG1;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only renderer and particle bindings for the G.1 entities registered in {@link ModG1}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class G1Client {
	/**
	 * The class holds only static handlers, so it is never instantiated.
	 */
	private G1Client() {}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(ModG1.CORRUPTED_CORPSE.get(),
				ctx -> new CorruptedCorpseRenderer());
		// Each parasitized mob renders its own geo model, with a shadow radius per species.
		event.registerEntityRenderer(ModG1.PARASITIZED_ZOMBIE.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_zombie", 1.0f, 0.5f));
		// The baby zombie keeps the adult's scale but has a smaller 0.3 shadow.
		event.registerEntityRenderer(ModG1.PARASITIZED_BABY_ZOMBIE.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_baby_zombie", 1.0f, 0.3f));
		event.registerEntityRenderer(ModG1.PARASITIZED_VILLAGER.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_villager", 0.9375f, 0.5f));
		event.registerEntityRenderer(ModG1.PARASITIZED_COW.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_cow", 1.0f, 0.7f));
		event.registerEntityRenderer(ModG1.PARASITIZED_PIG.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_pig", 1.0f, 0.7f));
		event.registerEntityRenderer(ModG1.PARASITIZED_SHEEP.get(), ctx -> {
			G1GeoRenderer<ParasitizedSheep> r = new G1GeoRenderer<>(ctx, "overgrown_sheep", 1.0f, 0.7f);
			// The wool layer reads each sheep's colour through this function at render time.
			r.addRenderLayer(new G1WoolLayer.Mob<>(r, s -> s.getColor().m_41060_()));
			return r;
		});
		event.registerEntityRenderer(ModG1.PARASITIZED_CHICKEN.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_chicken", 1.0f, 0.3f));
		event.registerEntityRenderer(ModG1.PARASITIZED_CREEPER.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_creeper", 1.0f, 0.5f));
		event.registerEntityRenderer(ModG1.PARASITIZED_SKELETON.get(), ctx -> {
			G1GeoRenderer<ParasitizedSkeleton> r = new G1GeoRenderer<>(ctx, "overgrown_skeleton", 1.0f, 0.5f);
			// Shows the main-hand item, if any.
			r.addRenderLayer(new G1HeldItemLayer<ParasitizedSkeleton>(r, s ->
					{
						// An empty main-hand stack is turned into null, so the layer gets either a
						// real stack or null.
						return s.m_21205_().m_41619_() ? null : s.m_21205_();
					}));
			return r;
		});
		event.registerEntityRenderer(ModG1.PARASITIZED_SPIDER.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_spider", 1.0f, 0.8f));
		event.registerEntityRenderer(ModG1.PARASITIZED_ENDERMAN.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_enderman", 1.0f, 0.5f));
		event.registerEntityRenderer(ModG1.PARASITIZED_IRON_GOLEM.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_iron_golem", 1.0f, 0.7f));
		event.registerEntityRenderer(ModG1.PARASITIZED_WARDEN.get(),
				ctx -> new G1GeoRenderer<>(ctx, "overgrown_warden", 1.0f, 0.9f));
		// Developed G.1: one geo model per species, shadow scaled off the hitbox width. The
		// enderman also gets the carried-block layer.
		for (G1Developed d : G1Developed.values()) {
			// The id and shadow are computed for each constant outside the factory, so the lambda
			// captures fixed, effectively final values for that constant.
			String id = d.id();
			// The shadow is width times 0.6, clamped to 0.3..0.9. A width of 1.0 gives 0.6, 0.4
			// gives 0.24, raised to 0.3, and 2.0 gives 1.2, cut to 0.9.
			float shadow = Math.min(0.9f, Math.max(0.3f, d.width * 0.6f));
			// The raw EntityType and G1GeoRenderer types let one loop register registry objects
			// whose entity class differs per constant.
			event.registerEntityRenderer((EntityType) ModG1.developed(d).get(), ctx -> {
				G1GeoRenderer r = new G1GeoRenderer<>(ctx, id, 1.0f, shadow);
				// Only the enderman gets the carried-block layer. That layer draws only while the
				// entity carries a block and is not dying.
				if (d == G1Developed.ENDERMAN) {
					r.addRenderLayer(new G1CarriedBlockLayer<>(r));
				}
				return r;
			});
		}
		// Rooted G.1: one geo model per type, shadow scaled off the hitbox width.
		for (G1Rooted rt : G1Rooted.values()) {
			String id = rt.assetName();
			// Rooted and nursery types clamp width times 0.75 to 0.4..0.9. A width of 0.6 gives
			// 0.45, and 0.5 gives 0.375, raised to 0.4.
			float shadow = Math.min(0.9f, Math.max(0.4f, rt.width * 0.75f));
			event.registerEntityRenderer((EntityType) ModG1.rooted(rt).get(), ctx -> new G1GeoRenderer<>(ctx, id, 1.0f, shadow));
		}
		// The root guardian is a single type with a fixed 0.8 shadow and is outside the enum
		// loops.
		event.registerEntityRenderer(ModG1.ROOT_GUARDIAN.get(), ctx -> new G1GeoRenderer<>(ctx, "g1_root_guardian", 1.0f, 0.8f));
		// Nursery G.1: one geo model per type.
		for (G1Nursery n : G1Nursery.values()) {
			String id = n.assetName();
			float shadow = Math.min(0.9f, Math.max(0.4f, n.width * 0.75f));
			event.registerEntityRenderer((EntityType) ModG1.nursery(n).get(), ctx -> new G1GeoRenderer<>(ctx, id, 1.0f, shadow));
		}
		// The spore cloud draws nothing itself.
		event.registerEntityRenderer(ModG1.SPORE_CLOUD.get(), NoopRenderer::new);
		// The spore lump uses the vanilla item renderer at its default scale, unlike the bolts
		// below.
		event.registerEntityRenderer(ModG1.SPORE_LUMP.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(ModG1.MILK_PUDDLE.get(), G1MilkPuddleRenderer::new);
		event.registerEntityRenderer(ModG1.SEED_POD.get(), G1SeedPodRenderer::new);
		// Spore bolts draw their item at 1.25 scale and rootsilk bolts at 1.0, neither
		// full-bright.
		event.registerEntityRenderer(ModG1.SPORE_BOLT.get(), ctx -> new ThrownItemRenderer<>(ctx, 1.25f, false));
		event.registerEntityRenderer(ModG1.ROOTSILK_BOLT.get(), ctx -> new ThrownItemRenderer<>(ctx, 1.0f, false));
		event.registerEntityRenderer(ModG1.ROOT_SPIKE.get(), G1RootSpikeRenderer::new);
	}

	/** Registers the fluff particle's provider. */
	@SubscribeEvent
	public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
		// The loaded sprites go to Provider, which passes them to every fluff particle it creates.
		event.registerSpriteSet(ModG1.FLUFF.get(), G1FluffParticle.Provider::new);
	}

	/** Hands a received corpse-collapse payload to the client-side collapse handler. */
	public static void onCollapse(CorpseCollapsePayload payload) {
		// This method does no work itself; all collapse handling is in
		// ClientCorpseCollapse.onPayload.
		ClientCorpseCollapse.onPayload(payload);
	}
}
