package com.veltera.overgrownvegetation.client.shader;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(
		modid = "overgrown_vegetation",
		value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PortRender {

	/** Last pose matrix seen at a level stage other than AFTER_LEVEL. */
	private static final Matrix4f VIEW = new Matrix4f();

	/** Pool of reusable staging BufferBuilders. */
	private static final ConcurrentLinkedQueue<BufferBuilder> POOL = new ConcurrentLinkedQueue<>();

	private PortRender() {}

	/**
	 * Never instantiated; the no-op constructor exists only so this subclass can re-expose the
	 * static shards below as public constants.
	 */
	public static final class Shards extends RenderStateShard {
		private Shards() {
			super("overgrown_vegetation_port_shards", () -> {}, () -> {});
		}

		public static final ShaderStateShard POSITION_COLOR_SHADER =
				RenderStateShard.f_173104_;
		public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER =
				RenderStateShard.f_173091_;
		public static final TransparencyStateShard LIGHTNING_TRANSPARENCY =
				RenderStateShard.f_110136_;
		public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY =
				RenderStateShard.f_110139_;
		public static final CullStateShard NO_CULL = RenderStateShard.f_110110_;
		public static final WriteMaskStateShard COLOR_WRITE = RenderStateShard.f_110115_;
		public static final LayeringStateShard VIEW_OFFSET_Z_LAYERING =
				RenderStateShard.f_110119_;
		public static final OutputStateShard PARTICLES_TARGET = RenderStateShard.f_110126_;
		public static final OutputStateShard WEATHER_TARGET = RenderStateShard.f_110127_;
	}

	/**
	 * Records the event's pose matrix at every level stage except AFTER_LEVEL, so
	 * that {@link #modelView} can fall back to it there.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// HIGHEST priority records the pose before other listeners at the same stage read it
		// through modelView.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			VIEW.set(event.getPoseStack().m_85850_().m_252922_());
		}
	}

	/**
	 * Returns a fresh copy, so callers may mutate it without touching VIEW or the event pose. At
	 * AFTER_LEVEL it falls back to the last recorded pose, which is identity until any other stage
	 * has fired.
	 */
	public static Matrix4f modelView(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
		}
		return new Matrix4f(VIEW);
	}

	/** True for the stages at which the model-view stack is replaced by the event pose. */
	private static boolean differs(RenderLevelStageEvent.Stage stage) {
		return stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES
				|| stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
				|| stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
				|| stage == RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS
				|| stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
	}

	/**
	 * At the stages listed in {@link #differs}, pushes the model-view stack, sets its
	 * top to the event's pose matrix and re-applies it. Returns whether a push happened;
	 * pass the result to {@link #popStageModelView}.
	 */
	public static boolean pushStageModelView(RenderLevelStageEvent event) {
		// A false result means nothing was pushed, and the caller must not pop.
		if (!differs(event.getStage())) return false;

		PoseStack mv = RenderSystem.getModelViewStack();
		mv.m_85836_();
		mv.m_85850_().m_252922_().set(event.getPoseStack().m_85850_().m_252922_());
		// Re-applied after the top is overwritten so the change takes effect for rendering.
		RenderSystem.applyModelViewMatrix();
		return true;
	}

	/**
	 * Pass exactly the value pushStageModelView returned, once per push. Popping then re-applying
	 * restores the previous matrix.
	 */
	public static void popStageModelView(boolean pushed) {
		if (pushed) {
			RenderSystem.getModelViewStack().m_85849_();
			RenderSystem.applyModelViewMatrix();
		}
	}

	/**
	 * Sets the standard vanilla uniforms on {@code shader}: samplers, the given
	 * model-view and projection matrices, and the current render-system state.
	 */
	public static void setDefaultUniforms(
			ShaderInstance shader,
			VertexFormat.Mode mode,
			Matrix4f modelView,
			Matrix4f projection,
			Window window) {
		// Binds Sampler0 through Sampler11 to the texture ids currently set on RenderSystem.
		for (int i = 0; i < 12; i++) {
			int id = RenderSystem.getShaderTexture(i);
			shader.m_173350_("Sampler" + i, id);
		}

		// Each uniform field may be null and is then skipped, so shaders missing any of them still
		// work.
		if (shader.f_173308_ != null) shader.f_173308_.m_5679_(modelView);
		if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
		if (shader.f_200956_ != null)
			shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
		if (shader.f_173312_ != null) shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
		if (shader.f_267422_ != null) shader.f_267422_.m_5985_(RenderSystem.getShaderGlintAlpha());
		if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
		if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
		if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
		if (shader.f_202432_ != null)
			shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
		if (shader.f_173310_ != null) shader.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
		if (shader.f_173319_ != null) shader.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
		if (shader.f_173311_ != null)
			shader.f_173311_.m_7971_(window.m_85441_(), window.m_85442_());

		// Line width is set only for LINES and LINE_STRIP modes.
		if (shader.f_173318_ != null
				&& (mode == VertexFormat.Mode.LINES || mode == VertexFormat.Mode.LINE_STRIP))
			shader.f_173318_.m_5985_(RenderSystem.getShaderLineWidth());

		RenderSystem.setupShaderLights(shader);
	}

	/** Begins the shared Tesselator's builder. */
	public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
		return begin(Tesselator.m_85913_().m_85915_(), mode, format);
	}

	/** Discards any buffer still being built on {@code bb}, then begins it. */
	public static BufferBuilder begin(
			BufferBuilder bb, VertexFormat.Mode mode, VertexFormat format) {
		// A build still in progress is finished and its result discarded, so the builder is begun
		// from an idle state.
		if (bb.m_85732_()) {
			BufferBuilder.RenderedBuffer discarded = bb.m_231168_();
			if (discarded != null) discarded.m_231200_();
		}
		bb.m_166779_(mode, format);
		return bb;
	}

	/** Reused staging BufferBuilder (pooled). */
	public static BufferBuilder acquireBuilder(int quadCap) {
		// The pool is a concurrent queue, so acquire and release may run on different threads.
		// Each builder belongs to one caller until it is released.
		BufferBuilder bb = POOL.poll();
		if (bb == null) {
			// Only new builders are sized: quadCap / 6, floored at 256. For example, 600 gives 256
			// and 6000 gives 1000. Pooled builders keep their existing capacity.
			bb = new BufferBuilder(Math.max(256, quadCap / 6));
		}
		return bb;
	}

	/** Returns {@code bb} to the pool fully discarded. */
	public static void releaseBuilder(BufferBuilder bb) {
		// Null is ignored rather than pooled.
		if (bb == null) return;
		if (bb.m_85732_()) {
			BufferBuilder.RenderedBuffer discarded = bb.m_231168_();
			if (discarded != null) discarded.m_231200_();
		}
		bb.m_85730_();
		POOL.offer(bb);
	}
}
