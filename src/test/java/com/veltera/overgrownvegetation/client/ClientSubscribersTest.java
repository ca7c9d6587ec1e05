/*
 * Simulates on the test server what a client host does at start-up, then checks what the mod's
 * client code registers. joinTheClient runs once per JVM. It injects the client-only subscribers
 * and posts the renderer, particle-provider and client-setup events on the mod bus. It collects
 * the registrations into three static maps that this class and the other client tests read. The
 * tests then look for entity types without renderers, menu types without screens, GeckoLib block
 * entities that nothing draws, and particle types without providers or sprite files. They also
 * check the turret's client hooks and the hive ritual's animation layer.
 */
package com.veltera.overgrownvegetation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;
import com.veltera.overgrownvegetation.client.atmosphere.WeatherClient;
import com.veltera.overgrownvegetation.network.ForestLightningPayload;
import com.veltera.overgrownvegetation.network.ShellFiredPayload;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.GeoBlockEntity;

/**
 * The client's subscribers, joined and posted to as a client's host would, give each entity type and GeckoLib block entity a
 * renderer, each menu type a screen and each particle type a provider; client setup joins the turret and the hive ritual.
 */
class ClientSubscribersTest {

    /**
     * Filled by RegisterRenderers inside joinTheClient and read here and by GeckoLibAssetsTest. It
     * is static so one join serves every test in the run.
     */
    static final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new HashMap<>();
    static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new HashMap<>();
    static final Map<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> particleProviders = new HashMap<>();
    /**
     * Read and set only inside the synchronized join, so concurrent callers cannot join twice.
     */
    private static boolean joined;

    /** The host's part on a client, once a run: the subscribers the dedicated server left out, then the renderer and particle events and the client setup. */
    static synchronized void joinTheClient() throws Exception {
        // Sits before the guard, so it runs on every call, not only the first.
        TestServer.output();
        if (joined) return;
        // Set before the work starts, so if the join throws partway through, later callers do not
        // retry it.
        joined = true;
        // The two getParent calls climb from META-INF/mods.toml up to the root of the class-path
        // entry that holds it, and that root is what inject scans.
        Path root = Paths.get(ClientSubscribersTest.class.getClassLoader().getResource("META-INF/mods.toml").toURI()).getParent().getParent();
        // Keeps the subscribers whose dist list lacks the current dist, which are the ones left
        // out when the dedicated server loaded the mod.
        AutomaticEventSubscriber.inject(OvergrownVegetation.MODID, root, ClientSubscribersTest.class.getClassLoader(),
                dists -> !dists.contains(FMLEnvironment.dist));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers, blockEntityRenderers));
        modBus.post(new RegisterParticleProvidersEvent(particleProviders));
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        // Posting setup only queues the work its subscribers pass to enqueueWork. runEnqueuedWork
        // then carries that work out here, where the turret and ritual hooks the later tests check
        // get joined.
        modBus.post(setup);
        setup.runEnqueuedWork();
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyEntityTypeHasARendererAndEveryMenuTypeAScreen() throws Exception {
        joinTheClient();

        List<ResourceLocation> missing = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Only ids in the mod's namespace are checked.
            if (id.getNamespace().equals(OvergrownVegetation.MODID) && !renderers.containsKey(type)) missing.add(id);
        }
        // Menu types are fetched through the registry of registries by Registries.MENU's location,
        // then cast to a registry of menu types.
        Registry<MenuType<?>> menus = (Registry<MenuType<?>>) BuiltInRegistries.REGISTRY.get(Registries.MENU.location());
        for (MenuType<?> type : menus) {
            ResourceLocation id = menus.getKey(type);
            // A null constructor means no screen was registered for that menu type.
            if (id.getNamespace().equals(OvergrownVegetation.MODID) && MenuScreens.getConstructor(type) == null) missing.add(id);
        }
        // A GeckoLib block entity whose block leaves its look to the block entity's model has a renderer.
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
            // Skips types outside the mod and those that already have a renderer. The rest are
            // tried against every block.
            if (!id.getNamespace().equals(OvergrownVegetation.MODID) || blockEntityRenderers.containsKey(type)) continue;
            for (Block block : BuiltInRegistries.BLOCK) {
                BlockState state = block.defaultBlockState();
                // A block whose default state renders as MODEL draws itself. So only a non-MODEL
                // shape whose block entity is a GeckoLib one needs a renderer. An id is added once
                // for each matching block, so it can appear more than once.
                if (type.isValid(state) && state.getRenderShape() != RenderShape.MODEL
                        && type.create(BlockPos.ZERO, state) instanceof GeoBlockEntity) missing.add(id);
            }
        }
        // Comparing against an empty list reports every gap at once instead of stopping at the
        // first.
        assertEquals(List.of(), missing, "entity and GeckoLib block entity types without a renderer and menu types without a screen");

        // The forest-strike listener is in place after the client's first tick, beside the cloud-strike one.
        Consumer<ForestLightningPayload> unset = WeatherClient.lightningListener;
        new Minecraft();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // Passes once the tick has replaced the listener object held before it, whatever that
        // object was.
        assertNotSame(unset, WeatherClient.lightningListener);
    }

    @Test
    void everyParticleTypeOfTheModHasAProviderAndItsSprites() throws Exception {
        joinTheClient();
        List<ResourceLocation> missing = new ArrayList<>();
        for (ParticleType<?> type : BuiltInRegistries.PARTICLE_TYPE) {
            ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            if (!id.getNamespace().equals(OvergrownVegetation.MODID)) continue;
            // A type without a provider is still checked for its description and sprites below.
            if (!particleProviders.containsKey(type)) missing.add(id);
            // The client loads a sprite-set particle's sprites from its description.
            var description = getClass().getResourceAsStream("/assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json");
            if (description == null) {
                // A missing description is reported under particles/<path>, and the sprite check
                // is skipped because there is no textures array to read.
                missing.add(new ResourceLocation(id.getNamespace(), "particles/" + id.getPath()));
                continue;
            }
            try (var in = new InputStreamReader(description, StandardCharsets.UTF_8)) {
                // Each textures entry is read as a resource location. An entry without a namespace
                // falls back to minecraft, so it is looked for under assets/minecraft.
                for (var sprite : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("textures")) {
                    ResourceLocation texture = new ResourceLocation(sprite.getAsString());
                    // For example, an entry ns:name must exist as
                    // /assets/ns/textures/particle/name.png.
                    if (getClass().getResource("/assets/" + texture.getNamespace() + "/textures/particle/" + texture.getPath() + ".png") == null) missing.add(texture);
                }
            }
        }
        assertEquals(List.of(), missing, "particle types without a provider, a description or a sprite");
    }

    /** After client setup a turret's shot reaches the tracer renderer, and its shell lookup finds the client's shells. */
    @Test
    void theTurretsTracerSinkAndShellLocatorAreSet() throws Exception {
        joinTheClient();
        Field sinkField = GunTurretBlockEntity.class.getDeclaredField("clientTracers");
        Field locatorField = GunTurretBlockEntity.class.getDeclaredField("clientShells");
        Field tracersField = GunTracerRenderer.class.getDeclaredField("TRACERS");
        // All three fields are private and read with a null target, as static fields.
        for (Field f : List.of(sinkField, locatorField, tracersField)) f.setAccessible(true);

        Collection<?> tracers = (Collection<?>) tracersField.get(null);
        // TRACERS is shared, so its size is taken first and only the increase is asserted.
        int before = tracers.size();
        ((GunTurretBlockEntity.TracerSink) sinkField.get(null)).add(Vec3.ZERO, new Vec3(0, 0, 10), 100L);
        assertEquals(before + 1, tracers.size(), "tracers after one shot");

        Vec3 origin = new Vec3(1, 70, 120);
        ClientShells.onFired(new ShellFiredPayload(-36, 1, origin, Vec3.ZERO, 0f, 100L));
        // The locator is asked with the same −36 and 100L the payload carried and a partial of 0,
        // and must answer the payload's origin.
        assertEquals(origin, ((GunTurretBlockEntity.ShellLocator) locatorField.get(null)).position(-36, 100L, 0f));
        // Clears the shared client shells, so this entry does not carry over into other tests.
        ClientShells.clear();
    }

    @Test
    void theHiveRitualsAnimationLayerIsRegistered() throws Exception {
        joinTheClient();
        // A bare client level and local player. The lookup uses HiveRitualClient.LAYER, which
        // client setup registered.
        ClientLevel level = new ClientLevel(new ClientLevel.ClientLevelData(1f), Level.OVERWORLD, TestServer.overworld().dimensionType());
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "ritual"), null);
        assertInstanceOf(PlayerAnimationController.class, PlayerAnimationAccess.getPlayerAnimationLayer(player, HiveRitualClient.LAYER));
    }
}
