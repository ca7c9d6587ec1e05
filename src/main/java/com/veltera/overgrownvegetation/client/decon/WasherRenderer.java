/*
 * Draws a placed washer: GeckoLib draws the model with water hidden and spray shown only while
 * running. Then defaultRender draws up to three shown items bobbing and turning above the basin.
 * Each block entity's spin angle and last draw time live in a weak map, and the angle advances by
 * elapsed ticks capped at 5 only while running.
 */
package com.veltera.overgrownvegetation.client.decon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.survival.decon.WasherBlock;
import com.veltera.overgrownvegetation.survival.decon.WasherBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** 洗い器の描き手。モデルはGeckoLibが描き、桶の上に置いた物をここで描く */
public class WasherRenderer extends GeoBlockRenderer<WasherBlockEntity> {
    private static final float WATER_Y = 0.5f;
    // 洗い器ごとの回り角[0]と、前に描いた時刻[1]
    private final Map<WasherBlockEntity, float[]> spins = new WeakHashMap<>();

    /** 洗い器が動いているか(RUNNINGを持たない時はfalse) */
    static boolean running(WasherBlockEntity be) {
        // Checking for the property first avoids asking a state that lacks it.
        return be.m_58900_().m_61138_(WasherBlock.RUNNING)
                && be.m_58900_().m_61143_(WasherBlock.RUNNING);
    }

    public WasherRenderer() { super(new WasherModel<>()); }

    @Override
    public void preRender(PoseStack p, WasherBlockEntity be, BakedGeoModel m, @Nullable MultiBufferSource b,
                          @Nullable VertexConsumer buf, boolean partial, float pt, int light, int ov,
                          float r, float g, float bb, float a) {
        // Done only on the first pass, not on re-renders.
        if (!partial) WasherModel.showParts(m, false, running(be)); // 水は隠し、動いている時だけしぶきを見せる
        super.preRender(p, be, m, b, buf, partial, pt, light, ov, r, g, bb, a);
    }

    @Override
    public void defaultRender(PoseStack poseStack, WasherBlockEntity be, MultiBufferSource bufferSource,
                              @Nullable RenderType renderType, @Nullable VertexConsumer buffer,
                              float yaw, float partialTick, int packedLight) {
        // The model is drawn first, then the items over it.
        super.defaultRender(poseStack, be, bufferSource, renderType, buffer, yaw, partialTick, packedLight);
        // 上に置いた物を、桶の上で浮き沈みさせながら回して描く
        List<ItemStack> shown = be.shown();
        Level level = be.m_58904_();
        if (shown.isEmpty() || level == null) return;
        // Game time in ticks plus the partial tick gives a smooth, continuous clock.
        float time = level.m_46467_() + partialTick;
        // A new entry starts at angle 0 with the current time, so its first step is 0.
        float[] state = spins.computeIfAbsent(be, k -> new float[]{0f, time});
        // 描く間が空いても一度に大きく回らないよう、進みは5までに抑える
        float step = Mth.m_14036_(time - state[1], 0f, 5f);
        state[1] = time;
        // The time is stored even while stopped, so restarting does not jump.
        if (running(be)) state[0] += step;
        float spin = state[0];
        ItemRenderer ir = Minecraft.m_91087_().m_91291_();
        // At most three items are drawn, one per SPOTS entry; extra items are ignored.
        for (int i = 0; i < shown.size() && i < SPOTS.length; i++) {
            poseStack.m_85836_();
            // A sine bob of up to 0.7/16 block, offset per spot by its phase.
            float splash = Mth.m_14031_(spin * 0.08f + SPOTS[i][2]) * 0.7f / 16;
            // Centred at 0.5 and shifted in sixteenths of a block; the height is 8.3/16 plus the
            // bob.
            poseStack.m_252880_(0.5f + SPOTS[i][0] / 16, 0.51875f + splash, 0.5f + SPOTS[i][1] / 16);
            // 縦軸で回し、少し傾けて揺らす
            poseStack.m_252781_(Axis.f_252436_.m_252977_(spin * 1.5f + SPOTS[i][2] * 50f));
            // Tilts up to 10 degrees either way.
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(spin * 0.06f + SPOTS[i][2] * 1.7f) * 10f));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90f)); // 寝かせて置く
            poseStack.m_85841_(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
            // The seed is the packed block position cast to int plus the index, so each item gets
            // its own seed.
            ir.m_269128_(shown.get(i), ItemDisplayContext.FIXED, packedLight,
                    OverlayTexture.f_118083_, poseStack, bufferSource, level,
                    (int) be.m_58899_().m_121878_() + i);
            // Matches the push at the top of the loop, so one item's transforms do not carry into
            // the next.
            poseStack.m_85849_();
        }
    }

    // 置いた物の置き所(x, z を1/16単位で)と揺れの位相
    private static final float[][] SPOTS = {
            {-3f, -2f, 0f}, {2.5f, -0.5f, 2.1f}, {-0.5f, 3f, 4.2f}};
    /**
     * Items are drawn at 35% size.
     */
    private static final float ITEM_SCALE = 0.35f;
}
