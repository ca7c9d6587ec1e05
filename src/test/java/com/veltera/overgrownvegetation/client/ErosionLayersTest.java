/*
 * Checks that each player renderer gets exactly one erosion layer, with a slimness matching its
 * own. The test posts RegisterLayerDefinitions to collect the mod's layer definitions and bakes
 * them, with the player layer, into one EntityModelSet. It builds default and slim PlayerRenderers
 * from that set and posts AddLayers so the mod's subscribers can attach layers. By reflection it
 * then reads each renderer's private layers list and each ErosionPlayerLayer's slim flag.
 */
package com.veltera.overgrownvegetation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

/** The client's subscribers define the two erosion layers, and each player skin's renderer draws the erosion from its own. */
class ErosionLayersTest {

    @Test
    void eachSkinsRendererGetsAnErosionLayerBakedFromItsLayer() throws Exception {
        ClientSubscribersTest.joinTheClient();
        Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions = new HashMap<>();
        // Collects every layer the mod defines. Each one is baked below, so a definition that
        // fails to bake fails the test.
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.RegisterLayerDefinitions(definitions));

        // The host bakes its own player layer and each layer the mods defined into one model set.
        EntityModelSet models = new EntityModelSet();
        models.register(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        definitions.forEach((layer, definition) -> models.register(layer, definition.get()));
        // Every context part except the model set is null, so only what bakes from models can be
        // built from this context.
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(null, null, null, null, models, null, null);
        Map<String, EntityRenderer<?>> skins = new HashMap<>();
        skins.put("default", new PlayerRenderer(context, false));
        skins.put("slim", new PlayerRenderer(context, true));
        // The entity renderer map is empty. Only the two skin renderers are offered for layers.
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.AddLayers(new HashMap<>(), skins, models));

        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        Field slim = ErosionPlayerLayer.class.getDeclaredField("slim");
        layers.setAccessible(true);
        slim.setAccessible(true);
        for (Map.Entry<String, EntityRenderer<?>> skin : skins.entrySet()) {
            // Keeps the renderer's erosion layers in order and maps each one to its slim flag.
            List<Boolean> erosion = ((List<?>) layers.get(skin.getValue())).stream()
                    .filter(ErosionPlayerLayer.class::isInstance).map(layer -> {
                        try {
                            return slim.getBoolean(layer);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }).toList();
            // Expects exactly one erosion layer per skin, slim only on the slim skin. A duplicate
            // layer, a missing one or a crossed flag each fails.
            assertEquals(List.of(skin.getKey().equals("slim")), erosion, "the erosion layers on the " + skin.getKey() + " skin, by slimness");
        }
    }
}
