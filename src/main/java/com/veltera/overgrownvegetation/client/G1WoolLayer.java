package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The wool of a G1 sheep, living or as a corpse: the model drawn again with the wool texture of
 * its dye colour, a {@code *_wool_<colour>} sibling of the body texture. Nothing is drawn for no
 * colour (-1) or when the pack has no such texture; whether it exists is probed once per texture
 * and cached until the next resource reload, like the glowmask of {@link G1Glow}.
 */
public abstract class G1WoolLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    /** wool texture → exists (cleared on resource reload via {@link Reload}). */
    private static final Map<ResourceLocation, Boolean> HAS = new HashMap<>();

    protected G1WoolLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** The DyeColor id of the wool, or -1 for none. */
    protected abstract int colour(T animatable);

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        int colour = colour(animatable);
        if (colour < 0) return;
        ResourceLocation wool = woolTexture(getTextureResource(animatable), DyeColor.m_41053_(colour));
        if (!HAS.computeIfAbsent(wool, t -> Minecraft.m_91087_().m_91098_().m_213713_(t).isPresent())) return;
        RenderType woolType = RenderType.m_110458_(wool);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, woolType,
                bufferSource.m_6299_(woolType), partialTick, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** textures/entity/overgrown_sheep.png with RED gives textures/entity/overgrown_sheep_wool_red.png. */
    static ResourceLocation woolTexture(ResourceLocation texture, DyeColor colour) {
        String p = texture.m_135815_();
        String suffix = "_wool_" + colour.m_41065_();
        int dot = p.lastIndexOf('.');
        p = dot < 0 ? p + suffix : p.substring(0, dot) + suffix + p.substring(dot);
        return ResourceLocation.fromNamespaceAndPath(texture.m_135827_(), p);
    }

    /** A living sheep's wool; the colour function reads it per sheep on each render. */
    public static final class Mob<T extends GeoAnimatable> extends G1WoolLayer<T> {
        private final Function<T, Integer> colour;

        public Mob(GeoRenderer<T> renderer, Function<T, Integer> colour) {
            super(renderer);
            this.colour = colour;
        }

        @Override
        protected int colour(T animatable) {
            Integer c = colour.apply(animatable);
            return c == null ? -1 : c;
        }
    }

    /** A corpse's wool, from the colour the sheep had when it died. */
    public static final class Corpse extends G1WoolLayer<CorruptedCorpseBlockEntity> {
        public Corpse(CorruptedCorpseRenderer renderer) {
            super(renderer);
        }

        @Override
        protected int colour(CorruptedCorpseBlockEntity corpse) {
            return corpse.woolColor();
        }
    }

    /** Wool texture existence depends on the loaded resources — re-probe after every reload. */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Reload {
        private Reload() {
        }

        @SubscribeEvent
        public static void onRegisterReload(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> HAS.clear());
        }
    }
}
