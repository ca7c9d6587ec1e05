/*
 * Client-only mod-bus handlers that hook this mod's visuals into the game. They register model
 * layers and a geometry loader, and wrap every husk block model after baking. They also add block
 * and item tints, menu screens, entity and block-entity renderers, item renderers, player layers
 * and particle providers, and apply detail changes when the client config reloads. Each static
 * method handles one event, and the event bus decides when each runs. replaceHuskModel clears
 * OvergrownHuskModel's caches before wrapping, so no source borrowed from the previous bake
 * survives.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownHuskBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModMenus;
import com.veltera.overgrownvegetation.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * クライアント専用の MOD バス購読（レンダラー・模型・着色・粒子の登録）。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class OvergrownVegetationClient {
    /**
     * Private so the class holds only static event handlers.
     */
    private OvergrownVegetationClient() {}

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Links the siege bomb's layer location to its body-layer factory.
        event.registerLayerDefinition(OvergrownVegetationModelLayers.SIEGE_BOMB, SiegeBombModel::createBodyLayer);
        // The moss model is the player mesh pushed out by the layer's inflation, at the player texture size.
        event.registerLayerDefinition(OvergrownVegetationModelLayers.EROSION_DEFAULT, () -> LayerDefinition.create(
                PlayerModel.createMesh(new CubeDeformation(ErosionPlayerLayer.INFLATION), false), 64, 64));
        // Same mesh as the default layer, but with slim arms (true). registerPlayerLayers chooses
        // between the two by skin name.
        event.registerLayerDefinition(OvergrownVegetationModelLayers.EROSION_SLIM, () -> LayerDefinition.create(
                PlayerModel.createMesh(new CubeDeformation(ErosionPlayerLayer.INFLATION), true), 64, 64));
    }

    @SubscribeEvent
    public static void registerGeometryLoaders(ModelEvent.RegisterGeometryLoaders event) {
        // The loader is registered under the m_135815_ part of GeoStaticGeometry.LOADER_ID.
        event.register(GeoStaticGeometry.LOADER_ID.m_135815_(), GeoStaticGeometry.Loader.INSTANCE);
    }

    @SubscribeEvent
    public static void replaceHuskModel(ModelEvent.ModifyBakingResult event) {
        // 焼き直しのたびに借り物の記録を捨てて始める
        OvergrownHuskModel.forget();
        // 腐敗ブロックの全状態の模型を、覆われたブロックの面を借りる模型でくるむ
        for (BlockState state : ModBlocks.OVERGROWN_HUSK.get().m_49965_().m_61056_()) {
            // Every state of the husk block is visited, so all variants get wrapped.
            ModelResourceLocation id = BlockModelShaper.m_110895_(state);
            BakedModel baked = event.getModels().get(id);
            // Absent entries are skipped. Already wrapped models are left alone, so a repeated
            // event never nests one wrapper inside another.
            if (baked != null && !(baked instanceof OvergrownHuskModel)) {
                event.getModels().put(id, new OvergrownHuskModel(baked));
            }
        }
    }

    /**
     * 腐敗ブロックの色を覆われたブロックのものにそろえる。
     */
    @SubscribeEvent
    public static void registerHuskColor(RegisterColorHandlersEvent.Block event) {
        event.register(
                (state, level, pos, tint) -> {
                    // Without a level or position there is no mimic to look up, so opaque white is
                    // returned and the texture stays untinted.
                    if (level == null || pos == null) return 0xFFFFFFFF;
                    BlockState mimic = OvergrownHuskBlock.mimicAt(level, pos);
                    if (mimic == null || mimic.m_60795_()) return 0xFFFFFFFF;
                    try {
                        // Asks the game's block colours for the mimic's tint with the same tint
                        // index, so the husk takes the colour the mimic would have at this spot.
                        return Minecraft.m_91087_().m_91298_().m_92577_(mimic, level, pos, tint);
                    } catch (Throwable t) {
                        return 0xFFFFFFFF; // 着色の例外で描画を落とさない
                    }
                },
                ModBlocks.OVERGROWN_HUSK.get());
    }

    /**
     * クライアント設定の読み直しで詳細度の変更を反映する。
     */
    @SubscribeEvent
    public static void reloadOnCurledFernDetailChange(net.minecraftforge.fml.event.config.ModConfigEvent.Reloading event) {
        // The spec is compared by identity, so only a reload of the client config applies the
        // detail change.
        if (event.getConfig().getSpec() ==
                com.veltera.overgrownvegetation.config.OvergrownClientConfig.SPEC) {
            GeoStaticGeometry.applyDetailChange();
        }
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // 各メニューに画面を結ぶ
        event.enqueueWork(() -> {
            // Each menu type is bound to its screen constructor.
            MenuScreens.register(ModMenus.POWERED_ARMOR_TABLE.get(), PoweredArmorTableScreen::new);
            MenuScreens.register(ModMenus.BASE_TERMINAL.get(), BaseTerminalScreen::new);
            MenuScreens.register(ModMenus.RESEARCH_TABLE.get(), ResearchTableScreen::new);
            MenuScreens.register(ModMenus.TARGET_STORAGE.get(), TargetStorageScreen::new);
            MenuScreens.register(ModMenus.SIEGE_CANNON.get(), SiegeCannonScreen::new);
            MenuScreens.register(ModMenus.SPORE_DEVICE.get(), SporeDeviceScreen::new);
            MenuScreens.register(ModMenus.DECONTAMINATOR.get(), DecontaminatorScreen::new);
            MenuScreens.register(ModMenus.FACTOR_EXTRACTOR.get(), FactorExtractorScreen::new);
            // 砲塔の弾道と砲弾の位置をクライアントの描画・追跡に結ぶ
            GunTurretBlockEntity.setClientTracerSink(GunTracerRenderer::add);
            GunTurretBlockEntity.setClientShellLocator(ClientShells::position);
            HiveRitualClient.registerPlayerAnimationLayer();
        });
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type is mapped to its renderer constructor.
        event.registerEntityRenderer(ModEntities.BLIGHT_FERN.get(), BlightFernRenderer::new);
        event.registerEntityRenderer(ModEntities.SIEGE_BOMB.get(), SiegeBombRenderer::new);
        event.registerEntityRenderer(ModEntities.HIVE_NODE.get(), HiveNodeRenderer::new);
        event.registerEntityRenderer(ModEntities.FALCIMNES.get(), FalcimnesRenderer::new);
        event.registerEntityRenderer(ModEntities.FALCIMNES_WAVE.get(), FalcimnesWaveRenderer::new);
        event.registerEntityRenderer(ModEntities.FALCIMNES_RIFT.get(), FalcimnesRiftRenderer::new);
        event.registerEntityRenderer(ModEntities.ARBORA.get(), ArboraRenderer::new);
        event.registerEntityRenderer(ModEntities.SCUTIMNES.get(), ScutimnesRenderer::new);
        event.registerEntityRenderer(ModEntities.OVERGROWN_SHIELDER.get(), OvergrownShielderRenderer::new);
        event.registerEntityRenderer(ModEntities.SPOROPHYLL.get(), SporophyllRenderer::new);
        event.registerEntityRenderer(ModEntities.ARBORA_QUEEN.get(), ArboraQueenRenderer::new);
        event.registerEntityRenderer(ModEntities.NEST_CORE.get(), NestCoreRenderer::new);
        event.registerEntityRenderer(ModEntities.OVERGROWN_NEXUS.get(), OvergrownNexusRenderer::new);
        event.registerEntityRenderer(ModEntities.HIVE_VINE.get(), HiveVineRenderer::new);
        event.registerEntityRenderer(ModEntities.BLIGHT_WATER_GRASS.get(), BlightWaterGrassRenderer::new);
        event.registerEntityRenderer(ModEntities.DORGA_ARCHELAUS_TITANICA.get(), DorgaArchelausTitanicaRenderer::new);
        event.registerEntityRenderer(ModEntities.BATHYMNES.get(), BathymnesRenderer::new);
        event.registerEntityRenderer(ModEntities.EREBOMNES.get(), ErebomnesRenderer::new);
        event.registerEntityRenderer(ModEntities.VORAMNES.get(), VoramnesRenderer::new);
        event.registerEntityRenderer(ModEntities.FODIMNES.get(), FodimnesRenderer::new);
        event.registerEntityRenderer(ModEntities.MEGARACHNE.get(), MegarachneRenderer::new);
        event.registerEntityRenderer(ModEntities.ORTHACANTHUS.get(), OrthacanthusRenderer::new);
        event.registerEntityRenderer(ModEntities.RHIZODUS.get(), RhizodusRenderer::new);
        event.registerEntityRenderer(ModEntities.XENACANTHUS.get(), XenacanthusRenderer::new);
        event.registerEntityRenderer(ModEntities.LITHOPLEURA.get(), LithopleuraRenderer::new);
        event.registerEntityRenderer(ModEntities.SPELAEOPLEURA.get(), SpelaeopleuraRenderer::new);
        // The ghast's geo model, at the vanilla ghast's render scale and shadow.
        event.registerEntityRenderer(ModEntities.PARASITIZED_GHAST.get(),
                ctx -> new G1GeoRenderer<>(ctx, "overgrown_ghast", 4.5f, 1.5f));
        // Entity renderers for the parasitized blaze, hive ritual, shockwave and bomb entity
        // types.
        event.registerEntityRenderer(ModEntities.PARASITIZED_BLAZE.get(), ParasitizedBlazeRenderer::new);
        event.registerEntityRenderer(ModEntities.HIVE_RITUAL.get(), HiveRitualRenderer::new);
        event.registerEntityRenderer(ModEntities.SCUTIMNES_SHOCKWAVE.get(), ScutimnesShockwaveRenderer::new);
        event.registerEntityRenderer(ModEntities.VELOPHYLL_BOMB.get(), VelophyllBombRenderer::new);
        // Seats and shell hitboxes draw nothing themselves.
        event.registerEntityRenderer(ModEntities.HIVE_RITUAL_SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.SIEGE_CANNON_SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.TITANICA_HITBOX.get(), NoopRenderer::new);
        // These block-entity renderers ignore the provider context and build their renderer
        // directly.
        event.registerBlockEntityRenderer(ModBlockEntities.OVERGROWN_LIANA.get(),
                context -> new CorruptedLianaRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.BLIGHT_FERN_ROOTED.get(),
                context -> new BlightFernRootedRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.LITHOPLEURA_HUSK.get(),
                context -> new GeoBlockRenderer<>(new LithopleuraHuskModel()));
        // These constructors receive the provider context.
        event.registerBlockEntityRenderer(ModBlockEntities.OVERGROWN_CHEST.get(), OvergrownChestRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GUN_TURRET.get(), GunTurretRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.BEAM_SHIELD.get(), BeamShieldRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SIEGE_CANNON.get(), SiegeCannonRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(FMLClientSetupEvent event) {
        // スポーンエッグと腐敗したチェストのアイテムに専用のレンダラーを付ける
        PortClientExtensions extensions = new PortClientExtensions();
        // One shared extension serves every registered item that is a SpawnEggItem. Its renderer
        // is built lazily on the first getCustomRenderer call and then reused.
        extensions.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new SpawnEggEntityItemRenderer();
                return renderer;
            }
        }, ModItems.ITEMS.getEntries().stream()
                .map(DeferredHolder::get)
                .filter(item -> item instanceof net.minecraft.world.item.SpawnEggItem)
                .toArray(net.minecraft.world.item.Item[]::new));

        // Same lazy pattern for the overgrown chest item, with its own renderer instance.
        extensions.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new OvergrownChestItemRenderer();
                return renderer;
            }
        }, com.veltera.overgrownvegetation.registry.ModItems.OVERGROWN_CHEST_ITEM.get());
    }

    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // A fixed tint for every state, position and tint index of the door and barrel.
        event.register((state, getter, pos, tintIndex) -> OVERGROWN_CONTAINER_TINT,
                ModBlocks.OVERGROWN_DOOR.get(), ModBlocks.OVERGROWN_BARREL.get());
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // The same 8FB77A RGB as the block tint, written with an opaque FF alpha byte.
        event.register((stack, tintIndex) -> 0xFF8FB77A,
                com.veltera.overgrownvegetation.registry.ModItems.OVERGROWN_BARREL_ITEM.get());
    }

    @SubscribeEvent
    public static void registerPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // Every player renderer the event offers gets an erosion layer. The one whose name is
        // "slim" is told to use the slim model.
        for (String skin : event.getSkins()) {
            net.minecraft.client.renderer.entity.player.PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new ErosionPlayerLayer(renderer, event.getEntityModels(), "slim".equals(skin)));
            }
        }
    }

    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // Each particle type is linked to the provider factory that builds it from its sprite set.
        event.registerSpriteSet(ModParticles.SPORE_JET.get(), SporeJetParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SPORE_BURST_CLOUD.get(), SporeCloudParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MUD_CLOUD.get(), MudCloudParticle.Provider::new);
        event.registerSpriteSet(ModParticles.WATER_FLEA.get(), UnderwaterLifeParticles.WaterFlea.Provider::new);
        event.registerSpriteSet(ModParticles.SINKING_LEAF.get(), UnderwaterLifeParticles.Sinking.Provider::new);
        // Spore fluff reuses the sinking-leaf provider, so it moves as sinking leaves do.
        event.registerSpriteSet(ModParticles.SPORE_FLUFF.get(), UnderwaterLifeParticles.Sinking.Provider::new);
        event.registerSpriteSet(ModParticles.FLOATING_LEAF.get(), FloatingLeafParticle.Provider::new);
        event.registerSpriteSet(ModParticles.OVERGROWN_SPORE.get(), OvergrownSporeParticle.Provider::new);
        // This short-lived variant uses the shortLived factory of the same provider.
        event.registerSpriteSet(ModParticles.OVERGROWN_SPORE_SHORT.get(), OvergrownSporeParticle.Provider::shortLived);
        // Fine spores drift as the long-lived overgrown spores do.
        event.registerSpriteSet(ModParticles.FINE_SPORE.get(), OvergrownSporeParticle.Provider::new);
        // A vanilla particle type, ParticleTypes.f_123768_, is registered here with this mod's
        // UnderwaterMoteParticle provider.
        event.registerSpriteSet(ParticleTypes.f_123768_, UnderwaterMoteParticle.Provider::new);
    }

    /** 腐敗した扉と樽の着色。 */
    private static final int OVERGROWN_CONTAINER_TINT = 0x8FB77A;
}
