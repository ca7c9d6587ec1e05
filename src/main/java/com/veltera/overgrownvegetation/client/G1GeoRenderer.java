package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.NurseryParasitized;
import com.veltera.overgrownvegetation.entity.RootGuardian;
import com.veltera.overgrownvegetation.entity.RootedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1Developed;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Generic {@link GeoEntityRenderer} for a G1 mob, resolving its model by entity "id" (see {@link G1GeoModel}).
 *
 * @param <T> rendered entity type
 */
public class G1GeoRenderer<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T> {

    /**
     * @param id the resource name (e.g. {@code "g1_squid"})
     * @param scale uniform render scale
     * @param shadow shadow radius
     */
    public G1GeoRenderer(EntityRendererProvider.Context context, String id, float scale, float shadow) {
        // This path always uses a non-translucent model.
        this(context, new G1GeoModel<>(id), scale, shadow);
    }

    /** Use a pre-built (possibly translucent) {@link G1GeoModel}. */
    public G1GeoRenderer(EntityRendererProvider.Context context, G1GeoModel<T> model, float scale, float shadow) {
        super(context, model);
        this.f_114477_ = shadow;
        // A scale of exactly 1 skips withScale.
        if (scale != 1.0F) withScale(scale);
        // every G1 mob renders its glowmask when its texture has one
        addRenderLayer(new G1Glow<>(this, a -> false));
    }

    /** Parasitized bodies, roots, guardians and nursery mobs don't tip over when dying. */
    @Override
    protected float getDeathMaxRotation(T animatable) {
        // Same four types as in getPackedOverlay; keep both lists in step.
        if (animatable instanceof DevelopedParasitized || animatable instanceof RootedParasitized
                || animatable instanceof RootGuardian || animatable instanceof NurseryParasitized) return 0F;
        return super.getDeathMaxRotation(animatable);
    }

    /** highest {@code boll_N} index shown per fluff level of a developed sheep. */
    private static final int[] BOLLS_BY_FLUFF = {0, 2, 4, 5};

    /** hides a developed sheep's {@code boll_N} bones (single digit) above the cap for its fluff level. */
    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource buffer, VertexConsumer vertexConsumer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        if (animatable instanceof DevelopedParasitized dev && dev.dev() == G1Developed.SHEEP) {
            String name = bone.getName();
            // Only six-character names match. boll_10 has seven characters, so it never matches
            // and always renders. The sixth character is taken as a digit by subtracting '0'.
            if (name.length() == 6 && name.startsWith("boll_")) {
                int n = name.charAt(5) - '0';
                // fluff is clamped to 0..3 so it can't index past the table. Example: fluff 1
                // gives a cap of 2, which shows boll_0 to boll_2 and hides boll_3 and up. Fluff 9
                // acts as 3 (cap 5), and -1 acts as 0 (cap 0).
                int cap = BOLLS_BY_FLUFF[Math.max(0, Math.min(BOLLS_BY_FLUFF.length - 1, dev.fluff()))];
                if (n > cap) return; // not rendered, nor its children
            }
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, buffer, vertexConsumer,
                isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /** dying parasitized bodies, roots, guardians and nursery mobs render without the hurt overlay. */
    @Override
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        if (animatable instanceof DevelopedParasitized || animatable instanceof RootedParasitized
                || animatable instanceof RootGuardian || animatable instanceof NurseryParasitized) {
            // Only while f_20919_ is above zero; at zero these types fall through to the
            // superclass overlay like any other entity.
            if (animatable.f_20919_ > 0) {
                return OverlayTexture.f_118083_;
            }
        }
        return super.getPackedOverlay(animatable, u, partialTick);
    }
}
