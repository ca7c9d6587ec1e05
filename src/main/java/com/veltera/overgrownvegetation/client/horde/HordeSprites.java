package com.veltera.overgrownvegetation.client.horde;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.ScutimnesRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.FileLoader;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.object.BakedModelFactory;
import software.bernie.geckolib.loading.object.GeometryTree;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib モデルの遠景用スプライトシートを、モデル + テクスチャ + z シフトごとに 1 枚焼いて GPU テクスチャとして持つ.
 *
 * <p>焼くのはワーカースレッドで行い ({@link #request}), 焼けたものは {@link #pollUploads} が 1 回につき
 * {@link #UPLOADS_PER_FRAME} 枚まで GPU へ上げる. リソースの再読み込みで {@link #clear} が全部捨てる.
 */
public final class HordeSprites {

    /** 焼き上がって GPU へ上げたスプライト: 採番 ID, シート, テクスチャの識別子と描画用の {@link RenderType}. */
    public record Sprite(int id, SpriteSheet sheet, ResourceLocation texture, RenderType renderType) {}

    /** 1 回の {@link #pollUploads} で GPU へ上げる枚数の上限. */
    private static final int UPLOADS_PER_FRAME = 2;

    /** 上げたテクスチャの通し番号. */
    private static int nextId;

    /** キャッシュ鍵: モデル + テクスチャ + z シフトが同じなら見た目も同じ. */
    private record Key(ResourceLocation model, ResourceLocation texture, float shiftZ) {}

    /** GPU へ上げ済みのスプライト. */
    private static final Map<Key, Sprite> READY = new HashMap<>();

    /** ワーカーで焼いている最中の鍵. */
    private static final Map<Key, CompletableFuture<SpriteSheet>> PENDING = new HashMap<>();
    /** 焼けなかった、または上げられなかった鍵: 二度と焼き直さない. */
    private static final Set<Key> FAILED = new HashSet<>();

    /** {@link EntityType} ごとの鍵 (鍵を持たない種は {@code null} として覚える). */
    private static final Map<EntityType<?>, Key> TYPE_KEYS = new HashMap<>();

    private HordeSprites() {}

    /** Ask to draw an entity's species. Returns {@code null} when the sprite is not baked yet (or it cannot be baked); call each frame until it is. */
    public static @Nullable Sprite forEntity(Entity entity) {
        // Nothing is cached per entity, so every call repeats the renderer lookup; species not
        // drawn by a GeckoLib renderer always get null.
        Key key = keyOf(entity);
        return key == null ? null : request(key, entity.getType());
    }

    /**
     * Type-only variant: the first call for a type creates a probe entity in the client level to find its key,
     * and the result (including "no key") is cached per type.
     */
    public static @Nullable Sprite forType(EntityType<?> type) {
        Key key;
        // containsKey, not get, because null is stored on purpose as "no key"; get alone could not
        // tell that apart from "not probed yet".
        if (TYPE_KEYS.containsKey(type)) {
            key = TYPE_KEYS.get(type);
        } else {
            key = null;
            ClientLevel level = Minecraft.getInstance().level;
            // Nothing is cached without a level, so the probe is tried again on a later call.
            if (level == null) return null;
            Entity probe = type.create(level);
            if (probe != null) {
                key = keyOf(probe);
            }

            // Stored even when the probe could not be created or has no key, so each type is
            // probed at most once until clear().
            TYPE_KEYS.put(type, key);
        }

        return key == null ? null : request(key, type);
    }

    /** Begin (once) baking the species' sprite; return it as soon as the texture sheet exists. */
    private static @Nullable Sprite request(Key key, EntityType<?> type) {
        Sprite ready = READY.get(key);
        if (ready != null) return ready;
        // pollUploads moves a key out of PENDING before putting it in READY or FAILED, so a key is
        // in at most one of them. A failed key keeps returning null until clear().
        if (FAILED.contains(key) || PENDING.containsKey(key)) return null;

        // Read here on the calling thread so the worker never touches registries or attributes.
        float scale = baseScale(type);
        // Captured for the worker: only the resource manager and the scale cross threads, no level.
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        // bake catches its own exceptions and returns null, so the future normally completes with
        // a value; pollUploads reads null as a failure.
        PENDING.put(key, CompletableFuture.supplyAsync(() -> bake(resources, key, scale), Util.backgroundExecutor()));
        return null;
    }

    /** The species key for an entity drawn by a GeckoLib renderer, or null otherwise. */
    private static @Nullable Key keyOf(Entity entity) {
        EntityRenderer<?> renderer = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(entity);
        if (!(renderer instanceof GeoEntityRenderer<?> geo) || !(entity instanceof GeoAnimatable animatable)) {
            return null;
        }
        @SuppressWarnings("rawtypes")
        GeoModel model = geo.getGeoModel();
        @SuppressWarnings("unchecked")
        ResourceLocation modelResource = model.getModelResource(animatable, geo);
        @SuppressWarnings("unchecked")
        ResourceLocation textureResource = model.getTextureResource(animatable, geo);
        // the scutimnes renderer gets its own z offset baked into the key
        float shiftZ = renderer instanceof ScutimnesRenderer ? 0.875F : 0.0F;
        return modelResource == null || textureResource == null
                ? null
                : new Key(modelResource, textureResource, shiftZ);
    }

    private static float baseScale(EntityType<?> type) {
        try {
            @SuppressWarnings("unchecked")
            AttributeSupplier supplier = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
            // A type without a SCALE attribute draws at 1.0, and any RuntimeException from the
            // lookup falls back to 1.0 as well.
            return supplier.hasAttribute(Attributes.SCALE) ? (float) supplier.getBaseValue(Attributes.SCALE) : 1.0F;
        } catch (RuntimeException e) {
            return 1.0F;
        }
    }

    /** Bake the species' model and texture into one sprite sheet. Off-thread: touches only resources and GeckoLib model data, no level. */
    private static @Nullable SpriteSheet bake(ResourceManager resources, Key key, float baseScale) {
        try {
            Model rawModel = FileLoader.loadModelFile(key.model(), resources);
            BakedGeoModel model = BakedModelFactory.getForNamespace(key.model().getNamespace())
                    .constructGeoModel(GeometryTree.fromModel(rawModel));

            SpriteRasterizer.Texture texture;
            try (var input = resources.getResourceOrThrow(key.texture()).open(); var image = NativeImage.read(input)) {
                int width = image.getWidth();
                int height = image.getHeight();
                // One int per pixel. A 64×32 texture takes 2048 entries, row-major, so index = y *
                // width + x.
                int[] rgba = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int abgr = image.getPixelRGBA(x, y); // NativeImage's opposite-layout int
                        // Swaps the red and blue bytes and keeps alpha and green. Example:
                        // 0xFF112233 becomes 0xFF332211. The sign-extended shift is masked to one
                        // byte, so it adds no stray bits.
                        rgba[y * width + x] = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
                    }
                }
                texture = new SpriteRasterizer.Texture(width, height, rgba);
            }

            List<SpriteRasterizer.Quad> quads = SpriteQuads.shifted(SpriteQuads.of(model), key.shiftZ());
            return SpriteSheet.build(quads, texture, baseScale);
        } catch (Exception e) {
            OvergrownVegetation.LOGGER.warn("遠景の身代わりの絵を作れない: {} / {}", key.model(), key.texture(), e);
            return null;
        }
    }

    /** 焼けたスプライトを GPU のテクスチャとして上げる (1 回につき {@link #UPLOADS_PER_FRAME} 件上限). */
    public static void pollUploads() {
        if (PENDING.isEmpty()) return;
        int uploaded = 0;
        Iterator<Map.Entry<Key, CompletableFuture<SpriteSheet>>> entries = PENDING.entrySet().iterator();
        // Futures still running are skipped and kept. Failed entries do not count toward the
        // limit; only real uploads do.
        while (entries.hasNext() && uploaded < UPLOADS_PER_FRAME) {
            Map.Entry<Key, CompletableFuture<SpriteSheet>> entry = entries.next();
            CompletableFuture<SpriteSheet> baking = entry.getValue();
            if (!baking.isDone()) continue;
            // Removed before the outcome is known, so a key never stays in PENDING and another map
            // at the same time.
            entries.remove();

            // isDone is already true, so this returns the baked value; null means bake failed.
            SpriteSheet sheet = baking.getNow(null);
            if (sheet == null) {
                FAILED.add(entry.getKey());
                continue;
            }

            // clear() never resets nextId, so texture names stay unique across reloads. An id is
            // used up even when registration fails.
            int id = nextId++;
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "horde_sprite/" + id);
            try {
                Minecraft.getInstance().getTextureManager().register(texture, new HordeSpriteTexture(sheet));
            } catch (RuntimeException e) {
                OvergrownVegetation.LOGGER.warn("遠景の身代わりの絵を GPU へ上げられない: {}", entry.getKey(), e);
                FAILED.add(entry.getKey());
                continue;
            }

            // Each sprite gets its own RenderType because the texture is fixed into the composite
            // state.
            READY.put(entry.getKey(), new Sprite(id, sheet, texture, renderType(texture)));
            uploaded++;
        }
    }

    private static RenderType renderType(ResourceLocation texture) {
        return RenderType.create(
                "overgrown_vegetation_horde_sprite",
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, true, true))
                        .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /** 焼いたスプライトとキャッシュを全部捨て、上げたテクスチャを解放する. */
    public static void clear() {
        // The names are collected first because READY is emptied before the textures are released.
        List<ResourceLocation> textures = new ArrayList<>();
        for (Sprite sprite : READY.values()) {
            textures.add(sprite.texture());
        }

        READY.clear();
        // Running bakes are dropped but not cancelled. Their results are never read, because
        // nothing holds the futures any more.
        PENDING.clear();
        FAILED.clear();
        TYPE_KEYS.clear();
        // Cleared in the same step as TYPE_KEYS.
        HordeRenderer.clearFarTypes();
        for (ResourceLocation texture : textures) {
            Minecraft.getInstance().getTextureManager().release(texture);
        }
    }

    // Drops every baked sheet whenever client resources reload.
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Lifecycle {

        private Lifecycle() {}

        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // Runs on every client resource reload, so sheets baked from old resources never
            // outlive it.
            event.registerReloadListener((ResourceManagerReloadListener) resources -> clear());
        }
    }
}
