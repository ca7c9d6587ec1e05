/*
 * start() collects spawn-egg entity types in the "overgrown_vegetation" namespace whose path
 * contains the filter, creates one entity per path at the origin facing YAW, and stores each in
 * PROBES with its scaled half-height. Each later tick() call renders every probe into a
 * MeasureMultiBufferSource, which keeps only the widest projected vertex spread in the probe's
 * max[0]. After the requested number of calls, tick() writes one line per probe to the sink, next
 * to SpawnEggEntityItemRenderer.fitSizeOf, and clears the list. All state is static, so a new
 * start() replaces the probes and sink of a run in progress.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.entity.EggPreviewPose;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * 使い捨ての計測。このモッドのスポーンエッグのモブを実際に描き、
 * 出てきた頂点を下向き15°から見た形に射影して、見た目の幅の最大を測る。
 */
public final class EggFitProbe {

    /** 測るときの向き(度)。 */
    private static final float YAW = -25F;
    /**
     * Precomputed so the per-vertex projection in m_5483_ needs no trigonometry.
     */
    private static final float COS15 = (float) Math.cos(Math.toRadians(15D));
    private static final float SIN15 = (float) Math.sin(Math.toRadians(15D));

    /** 計測中の1体。max[0]=測った幅の最大。 */
    private record Probe(String id, Entity entity, float halfHeight, float[] max) {}

    private static final List<Probe> PROBES = new ArrayList<>();
    /**
     * Zero means no run is active, and tick() then returns at once.
     */
    private static int ticksLeft;
    private static Consumer<String> out;

    private EggFitProbe() {}

    /** 名前に filter を含むスポーンエッグのモブを作って計測を始める。結果は sink へ1行ずつ。 */
    public static String start(String filter, int ticks, Consumer<String> sink) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return "EGGFIT ワールドの外";
        PROBES.clear();
        // LinkedHashMap keeps registry order for the output and keys by path, so a path seen twice
        // yields one probe.
        Map<String, EntityType<?>> targets = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            if (!(item instanceof SpawnEggItem egg)) continue;
            EntityType<?> type = egg.m_43228_(null);
            ResourceLocation loc = EntityType.m_20613_(type);
            // このモッドのものだけ
            if (!loc.m_135827_().equals("overgrown_vegetation")) continue;
            if (loc.m_135815_().contains(filter)) {
                targets.put(loc.m_135815_(), type);
            }
        }
        for (Map.Entry<String, EntityType<?>> e : targets.entrySet()) {
            try {
                Entity entity = e.getValue().m_20615_(mc.f_91073_);
                if (entity == null) continue;
                // 原点に置いて向きを揃える
                entity.m_6034_(0.0D, 0.0D, 0.0D);
                entity.m_146922_(YAW);
                entity.m_146926_(0F);
                entity.m_146867_();
                float entityScale = 1F;
                // For living entities the four fields below are also set to YAW, and entityScale
                // is taken from PortRenderScale.of.
                if (entity instanceof LivingEntity living) {
                    living.f_20883_ = YAW;
                    living.f_20884_ = YAW;
                    living.f_20885_ = YAW;
                    living.f_20886_ = YAW;
                    entityScale = PortRenderScale.of(living);
                }
                if (entity instanceof EggPreviewPose pose) {
                    pose.prepareEggPreview();
                }
                // halfHeight is half the f_20378_ value times entityScale; for example 1.8 at
                // scale 1 gives 0.9, the height the projection pivots around.
                PROBES.add(new Probe(e.getKey(), entity,
                        e.getValue().m_20680_().f_20378_ * entityScale * 0.5F,
                        new float[1]));
            } catch (Exception bad) {
                // A type that cannot be built is reported to the sink and skipped, so the
                // remaining types are still measured.
                sink.accept("EGGFIT 作れない " + e.getKey() + " " + bad);
            }
        }
        // At least one tick, so a zero or negative count still measures once.
        ticksLeft = Math.max(1, ticks);
        EggFitProbe.out = sink;
        return "EGGFIT 測り始め " + PROBES.size() + " 種 " + ticksLeft + " tick";
    }

    /** 毎tick各モブを描いて頂点を測り、最後のtickで結果を出す。 */
    public static void tick() {
        if (ticksLeft <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91290_().f_114358_ == null) return;
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        // 測る間は影を描かない
        dispatcher.m_114468_(false);
        for (Probe probe : PROBES) {
            probe.entity.f_19797_ = (int) mc.f_91073_.m_46467_();
            // A new tap is made per probe on each tick, but max lives in the probe, so the result
            // is the maximum over all ticks.
            MeasureMultiBufferSource tap = new MeasureMultiBufferSource(probe);
            try {
                // Rendered at the origin with a fresh PoseStack, so the vertices arrive around the
                // entity's own position.
                dispatcher.m_114384_(probe.entity, 0.0, 0.0, 0.0, 0F, 0F,
                        new PoseStack(), tap, 15728880);
            } catch (Exception ignored) {
                // 1種の失敗で残りを止めない
            }
        }
        // Shadows are switched back on even when a probe threw, because each failure is caught
        // inside the loop.
        dispatcher.m_114468_(true);
        // The decrement happens here, so with ticks = 3 the results print during the third call.
        if (--ticksLeft == 0) {
            for (Probe probe : PROBES) {
                out.accept(String.format(Locale.ROOT,
                        "EGGFIT %s %.2f (今 %.2f)", probe.id, probe.max[0],
                        SpawnEggEntityItemRenderer.fitSizeOf(probe.entity.m_6095_(), -1F)));
            }
            out.accept("EGGFIT 終わり");
            PROBES.clear();
        }
    }

    /** 描かれた頂点を射影して幅の最大を記録する。ほかの頂点データは捨てる。 */
    private static final class MeasureMultiBufferSource
            implements MultiBufferSource, VertexConsumer {

        private final Probe probe;

        MeasureMultiBufferSource(Probe probe) {
            this.probe = probe;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Every render type is routed to this same object, so all layers count toward the
            // width.
            return this;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            float ix = (float) x;
            // Example: with halfHeight 0.9, the vertex (0.3, 1.5, 0.4) gives iy = 0.6, xrot =
            // 0.6·0.9659 − 0.4·0.2588 ≈ 0.476, and extent = 2·max(0.3, 0.476) ≈ 0.95.
            float iy = (float) y - probe.halfHeight;
            float iz = (float) z;
            // 高さの中心を軸に x 軸回りへ15°傾けて見る
            float xrot = iy * COS15 - iz * SIN15;
            float extent = 2F * Math.max(Math.abs(ix), Math.abs(xrot));
            if (extent > probe.max[0]) probe.max[0] = extent;
            return this;
        }

        /**
         * The remaining vertex-data calls either return this or do nothing, so nothing besides the
         * width is kept.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float nx, float ny, float nz) { return this; }
        @Override public void m_5752_() {}
        @Override public void m_7404_(int r, int g, int b, int a) {}
        @Override public void m_141991_() {}
    }
}
