/*
 * An event posted on the Forge bus to gather extra render passes for one chunk section. collect
 * builds an event for the section, posts it, and returns whatever renderers the handlers added
 * through addRenderer. Each renderer is later called with a SectionRenderingContext, which
 * provides vertex buffers per render type, the block region and the pose stack. The renderer list
 * is the only mutable state, and it belongs to a single post.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted to collect additional renderers for a chunk section's geometry.
 */
public class AddSectionGeometryEvent extends Event {
    private final Level level;
    private final BlockPos sectionOrigin;

    private final List<AdditionalSectionRenderer> renderers = new ArrayList<>();

    /**
     * This form has a null level and the zero origin, so getLevel returns null on such an event.
     */
    public AddSectionGeometryEvent() {
        this(null, BlockPos.f_121853_);
    }

    public AddSectionGeometryEvent(Level level, BlockPos sectionOrigin) {
        this.level = level;
        this.sectionOrigin = sectionOrigin;
    }

    /** Posts the event and collects the renderers registered for {@code sectionWorldOrigin}'s section. */
    public static List<AdditionalSectionRenderer> collect(Level level, BlockPos sectionWorldOrigin) {
        // The origin is stored after passing through m_7949_, and handlers read that value from
        // getSectionOrigin.
        AddSectionGeometryEvent event = new AddSectionGeometryEvent(level, sectionWorldOrigin.m_7949_());
        MinecraftForge.EVENT_BUS.post(event);
        // An empty result is the shared empty list; otherwise a copy is returned, so later changes
        // to the event's list cannot reach it. List.copyOf rejects null elements, so a handler
        // that adds a null renderer makes collect throw.
        return event.renderers.isEmpty() ? List.of() : List.copyOf(event.renderers);
    }

    public Level getLevel() {
        return level;
    }

    /** World position of the section this event is rendering geometry for. */
    public BlockPos getSectionOrigin() {
        return sectionOrigin;
    }

    public void addRenderer(AdditionalSectionRenderer renderer) {
        // Renderers keep the order in which handlers add them, and collect returns them in that
        // order.
        this.renderers.add(renderer);
    }

    /**
     * Draws one registered pass.
     */
    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render(SectionRenderingContext context);
    }

    /**
     * Per-pass section rendering context: a buffer lookup per {@link RenderType},
     * the rendered region and the pose stack.
     */
    public static final class SectionRenderingContext {
        private final Function<RenderType, VertexConsumer> getOrCreateChunkBuffer;
        private final BlockAndTintGetter region;
        private final PoseStack poseStack;

        public SectionRenderingContext(Function<RenderType, VertexConsumer> getOrCreateChunkBuffer, BlockAndTintGetter region, PoseStack poseStack) {
            this.getOrCreateChunkBuffer = getOrCreateChunkBuffer;
            this.region = region;
            this.poseStack = poseStack;
        }

        public VertexConsumer getOrCreateChunkBuffer(RenderType renderType) {
            // Each call goes through the supplied function, so any buffer creation or reuse is
            // decided by whoever built the context.
            return this.getOrCreateChunkBuffer.apply(renderType);
        }

        public PoseStack getPoseStack() {
            return this.poseStack;
        }

        public BlockAndTintGetter getRegion() {
            return region;
        }
    }
}
