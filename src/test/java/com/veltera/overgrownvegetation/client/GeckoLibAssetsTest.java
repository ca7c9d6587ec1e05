/*
 * Gathers every model, animation and texture location that the mod's GeckoLib renderers name, and
 * checks that each exists on the class path. The renderers come from the maps joinTheClient filled
 * and from each GeoItem's render provider and client extensions. models pulls out a renderer's
 * GeoModel plus those of its GeoRenderer fields, and ask queries each model with an animatable of
 * the kind it draws. The paths go into a sorted set, so a location named many times is checked
 * once and any missing ones are listed in order.
 */
package com.veltera.overgrownvegetation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;

import com.veltera.overgrownvegetation.TestServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.RenderProvider;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * The GeckoLib renderers the client registers (entities, block entities, items, armour) name only models, animation
 * files and textures that are on the class path: each model is asked for its three locations for an animatable it draws,
 * in each block state, plant-armour stage and corpse texture.
 */
class GeckoLibAssetsTest {

    @Test
    void everyLocationTheGeckoLibRenderersNameIsOnTheClassPath() throws Exception {
        ClientSubscribersTest.joinTheClient();
        var overworld = TestServer.overworld();
        Map<EntityType<?>, EntityRendererProvider<?>> entities = ClientSubscribersTest.renderers;
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities = ClientSubscribersTest.blockEntityRenderers;
        Minecraft mc = new Minecraft();

        TreeSet<String> named = new TreeSet<>();
        // The renderer context is built from the Minecraft instance's own parts, so renderer
        // constructors can reach them.
        var context = new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.m_91291_(), mc.getBlockRenderer(),
                mc.getResourceManager(), mc.getEntityModels(), mc.getModelManager(), mc.font);
        for (var e : entities.entrySet()) {
            // A renderer that fails with IllegalArgumentException turns into null in make, and
            // models treats null as holding no models.
            List<GeoModel<?>> models = models(make(() -> e.getValue().m_174009_(context)));
            Entity entity = e.getKey().create(overworld);
            List<Object> animatables = new ArrayList<>(List.of(entity));
            // Multipart entities add their parts, so a model that draws a part type can find an
            // animatable of its kind.
            if (entity.getParts() != null) animatables.addAll(List.of(entity.getParts()));
            for (GeoModel<?> model : models) ask(named, model, animatables);
        }
        var blockContext = new BlockEntityRendererProvider.Context(mc.m_167982_(), mc.getBlockRenderer(), mc.m_91291_(),
                mc.getEntityRenderDispatcher(), mc.getEntityModels(), mc.font);
        for (var e : blockEntities.entrySet()) {
            List<GeoModel<?>> models = models(make(() -> e.getValue().m_173570_(blockContext)));
            for (Block block : BuiltInRegistries.BLOCK) {
                for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                    // Only states the block entity type accepts are tried. Each state gets a fresh
                    // block entity, so a model that picks files by state is asked for every
                    // variant.
                    if (!e.getKey().isValid(state)) continue;
                    for (GeoModel<?> model : models) ask(named, model, List.of(e.getKey().create(BlockPos.ZERO, state)));
                }
            }
        }
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof GeoItem geoItem)) continue;
            List<Object> renderers = new ArrayList<>();
            // Both the GeckoLib render provider and the client extensions are asked, and whatever
            // renderers either gives are collected.
            if (geoItem.getRenderProvider().get() instanceof RenderProvider provider) {
                renderers.add(provider.getCustomRenderer());
                // The armour model is asked for with the item's slot, or HEAD for items that are
                // not armour, and with null for the wearer and the default model.
                renderers.add(provider.getHumanoidArmorModel(null, new ItemStack(item), slot(item), null));
            }
            item.initializeClient(extensions -> {
                renderers.add(extensions.getCustomRenderer());
                renderers.add(extensions.getHumanoidArmorModel(null, new ItemStack(item), slot(item), null));
            });
            for (Object renderer : renderers) {
                for (GeoModel<?> model : models(renderer)) ask(named, model, List.of(item));
            }
        }
        // Corpse textures come as a whole list from CorruptedCorpseModel rather than through ask.
        for (ResourceLocation texture : CorruptedCorpseModel.textures()) add(named, texture);

        List<String> missing = new ArrayList<>();
        for (String path : named) {
            // ClassLoader.getResource takes paths without a leading slash, which matches the
            // assets/… form that add builds.
            if (getClass().getClassLoader().getResource(path) == null) missing.add(path);
        }
        assertEquals(List.of(), missing, "of " + named.size() + " locations the GeckoLib renderers name");
    }

    /** The renderer, or null for one that bakes entity model layers (none of them a GeckoLib one), as none are registered here. */
    private static Object make(Supplier<?> renderer) {
        try {
            // IllegalArgumentException is the only exception caught. Any other failure in a
            // renderer's constructor fails the test.
            return renderer.get();
        } catch (IllegalArgumentException noLayer) {
            return null;
        }
    }

    private static EquipmentSlot slot(Item item) {
        // Items that are not armour are asked as if worn on the head.
        return item instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.HEAD;
    }

    /** The model of a GeckoLib renderer, and those of the GeckoLib renderers it holds for its parts. */
    private static List<GeoModel<?>> models(Object renderer) throws IllegalAccessException {
        List<GeoModel<?>> models = new ArrayList<>();
        // The renderer itself counts when it is a GeoRenderer. Null and non-GeckoLib renderers add
        // nothing at this step.
        if (renderer instanceof GeoRenderer<?> geo) models.add(geo.getGeoModel());
        // Walks from the renderer's class up through its superclasses while the class name starts
        // with com.veltera, so only mod classes' fields are searched. For null, Object's name ends
        // the loop at once.
        for (Class<?> c = renderer == null ? Object.class : renderer.getClass(); c.getName().startsWith("com.veltera"); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Skips static fields and fields not typed as a GeoRenderer. A field holding null
                // adds nothing.
                if (Modifier.isStatic(f.getModifiers()) || !GeoRenderer.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                if (f.get(renderer) instanceof GeoRenderer<?> part) models.add(part.getGeoModel());
            }
        }
        return models;
    }

    /** The model's three locations for the first animatable of its kind, in each plant-armour stage. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void ask(TreeSet<String> named, GeoModel model, List<Object> animatables) {
        Class<?> kind = kind(model.getClass());
        // orElseThrow fails the test when none of the given animatables is of the model's kind.
        GeoAnimatable animatable = (GeoAnimatable) animatables.stream().filter(kind::isInstance).findFirst().orElseThrow();
        // A PlantArmorModel is asked at stages 1, 2 and 3, and any other model once. The stage is
        // set before each lookup so all three locations are read for that stage.
        for (int stage = 1; stage <= (model instanceof PlantArmorModel ? 3 : 1); stage++) {
            if (model instanceof PlantArmorModel plant) plant.setStage(stage);
            add(named, model.getModelResource(animatable), model.getAnimationResource(animatable), model.getTextureResource(animatable));
        }
    }

    /** The animatable class a model class draws, from its GeoModel type argument. */
    private static Class<?> kind(Class<?> model) {
        // For example, for a model class declared as Foo extends GeoModel<Bar>, the first type
        // argument, Bar, is returned.
        if (model.getGenericSuperclass() instanceof ParameterizedType p && p.getActualTypeArguments()[0] instanceof Class<?> c) return c;
        // Otherwise the search climbs the superclass chain. A class that extends a raw GeoModel
        // directly accepts any GeoAnimatable.
        return model.getSuperclass() == GeoModel.class ? GeoAnimatable.class : kind(model.getSuperclass());
    }

    private static void add(TreeSet<String> named, ResourceLocation... locations) {
        // For example, ns:geo/x.geo.json becomes assets/ns/geo/x.geo.json.
        for (ResourceLocation l : locations) named.add("assets/" + l.getNamespace() + "/" + l.getPath());
    }
}
