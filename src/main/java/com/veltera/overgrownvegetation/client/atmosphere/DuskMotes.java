/*
 * Renders dusk motes around the player. tick eases the static visibility `shown` toward a target
 * built from the hour, rain and open overgrown ground, and rescans part of a 16×16 cell table
 * (`TEXELS`) of overgrowth gates and floor heights. render reads that same state and stops early
 * when the visibility, the gate flags or the mote count leave nothing to draw. Otherwise it sets
 * the uniforms, uploads `TEXELS` into a float texture, binds that texture with the wind history
 * texture, and draws a static vertex buffer of bare quads. ensureGl builds the GL objects lazily,
 * and clear resets only the CPU-side state.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL20;

/**
 * 夕方の粒。位置は CPU で決めず、VBO(4頂点/粒) と頂点ID・時刻の uniform だけを置き、
 * 粒の配置はシェーダーが行う。
 *
 * 床は 16×16 セルのフィールド（1セル = 8ブロック）としてテクスチャでシェーダーに渡す。
 */
final class DuskMotes {

	// 8ブロック×16=128ブロック四方
	private static final int N = 16;

	/**
	 * Holds `builtSlots` quads; ensureGl rebuilds it only when the requested count changes.
	 */
	private static VertexBuffer vbo;
	private static int builtSlots;

	/**
	 * 床フィールド（16×16, RG32F）。R=過繁茂ゲート(0/1), G=床の地面Y。
	 * 毎 tick 一部のセルを書き換え、描画ごとに全体を再アップロードする。
	 */
	private static int floorTexture = -1;
	/**
	 * Off-heap staging buffer of 512 floats that uploadFloor copies `TEXELS` into before each
	 * upload.
	 */
	private static java.nio.FloatBuffer floorUpload;
	/**
	 * Texel t keeps its gate at index 2t and its floor Y at 2t+1. tick writes it, and describe and
	 * uploadFloor read it.
	 */
	private static final float[] TEXELS = new float[N * N * 2];
	/** 分散スキャン用の次スロット。 */
	private static int scanAt;
	/** いずれかのセルが過繁茂に該当するか — false なら描画しない。 */
	private static boolean anyOvergrown;

	// 可視性（目標値へ毎 tick 少しずつ寄せる）
	private static float shown;

	/** シェーダーの差し替えに追従する uniform location。 */
	private static ShaderInstance locShader;
	/**
	 * -1 until the first render looks the locations up for the current shader.
	 */
	private static int locWind = -1, locFloor = -1;

	private DuskMotes() {}

	/** 診断ライン用サンプル: 既存の TEXELS/shown をその場で読むだけ。 */
	static String describe(double px, double pz) {
		// Wraps both cell coordinates modulo 16 the same way tick does, so the lookup reads the
		// texel that tick wrote for this position. For example, z cell 17 lands on row 1.
		int slot = Math.floorMod(Math.floorDiv(Mth.m_14107_(pz), 8), N) * N
				+ Math.floorMod(Math.floorDiv(Mth.m_14107_(px), 8), N);
		return String.format("夕方の粒 %.2f 林床 %.0f 過繁茂 %s",
				shown, TEXELS[slot * 2 + 1], anyOvergrown);
	}

	/** 夕方の粒の現在の可視性。 */
	static float amount() {
		return shown;
	}

	/** 夕焼けの時間重み — fromHour→fullHour で立ち上がり、fadeHour→toHour で消える。
	    toHour が 24 を超える場合は日付をまたぐ窓として扱う。 */
	static float timeWeight(long dayTime, AtmosphereTable.DuskParams dusk) {
		// Turns ticks into a 0..24 clock hour with tick 0 at 6:00. dayTime 12000 gives 18, and
		// 20000 gives 26 % 24 = 2.
		float h = (float) (Math.floorMod(dayTime, 24000L) / 1000.0 + 6.0) % 24.0f;
		// Early-morning hours move to 24..30 so that a window ending past midnight (toHour > 24)
		// still covers them. For example, hour 2 becomes 26.
		if (h < 6f && dusk.toHour() > 24f) h += 24f;
		// The rise ramp (fromHour→fullHour) is multiplied by one minus the fade ramp
		// (fadeHour→toHour), and both are clamped and smoothed. With from=17 and full=18, hour
		// 17.5 feeds 0.5 into smooth.
		return SunLight.smooth(Mth.m_14036_((h - dusk.fromHour()) / (dusk.fullHour() - dusk.fromHour()), 0f, 1f))
				* (1f - SunLight.smooth(Mth.m_14036_((h - dusk.fadeHour()) / (dusk.toHour() - dusk.fadeHour()), 0f, 1f)));
	}

	static void tick(ClientLevel level, LocalPlayer player) {
		// 粒が無効なら床の走査ごと止める
		if (!VisualQuality.motes()) { clear(); return; }
		AtmosphereTable.DuskParams dusk = DesignData.atmosphere().dusk();
		// 夕方の時間重みと光る夜の上乗せの大きい方を、雨と過繁茂の開けた場所で絞る
		float want = Math.max(timeWeight(level.m_46468_(), dusk), GlowNight.amount() * DesignData.atmosphere().glowNight().duskBoost())
				* (1f - level.m_46722_(1f))
				* ForestPresence.openOvergrown();
		// Moves 2% of the remaining gap each tick: from 0 toward 1, the first tick gives 0.02.
		shown += (want - shown) * 0.02f;
		// Below this threshold the scan is skipped and `TEXELS` keeps its last contents.
		if (shown <= 0.005f) return;
		if (ModShaders.duskMotes() == null) return;

		// プレイヤーを中心にした 16×16 セルの原点（セル単位）
		int ox = Math.floorDiv(Mth.m_14107_(player.m_20185_()), 8) - N / 2;
		int oz = Math.floorDiv(Mth.m_14107_(player.m_20189_()), 8) - N / 2;
		BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
		// 1 tick に 16 セルずつ走査する
		for (int a = 0; a < N; ++a) {
			int slot = scanAt;
			// Wraps at 256, so the whole table is refreshed once every 16 ticks.
			scanAt = (scanAt + 1) % (N * N);
			int cx = ox + slot % N, cy = oz + slot / N;
			// floorMod makes the table toroidal: each world cell has a fixed texel, and cx = -3
			// lands in column 13. This matches the REPEAT wrap set in ensureGl.
			int texel = Math.floorMod(cy, N) * N + Math.floorMod(cx, N);
			// セル中心のブロック座標
			int wxb = cx * 8 + 4, wzb = cy * 8 + 4;
			probe.m_122178_(wxb, Mth.m_14107_(player.m_20186_()), wzb);
			// A cell that fails either check is written with gate 0 and floor 0.
			boolean oc = level.m_46805_(probe) && ModBiomes.isOvergrownLike(level.m_204166_(probe));
			TEXELS[texel * 2] = oc ? 1f : 0f;
			TEXELS[texel * 2 + 1] = oc ? floorAt(level, wxb, wzb, probe) : 0f;
		}
		boolean any = false;
		// The flag is recomputed over all 256 texels, because cells outside this batch can still
		// hold a gate from earlier scans.
		for (int t = 0; t < N * N; ++t) any |= TEXELS[t * 2] > 0f;
		anyOvergrown = any;
	}

	/** 地表から下へ最大 64 ブロック探し、葉などを除いた最初の固体ブロックの上面を床とする。 */
	private static float floorAt(ClientLevel level, int x, int z, BlockPos.MutableBlockPos m) {
		// The scan starts one block below this height and runs down. It stops after 63 steps or at
		// the level bound from m_141937_.
		int surf = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
		for (int y = surf - 1; y > surf - 64 && y > level.m_141937_(); --y) {
			BlockState st = level.m_8055_(m.m_122178_(x, y, z));
			// Blocks carrying any of the three excluded tags are stepped through.
			if (st.m_280555_() && !st.m_204336_(BlockTags.f_13035_) && !st.m_204336_(ModTags.OVERGROWN_LEAVES) && !st.m_204336_(BlockTags.f_13106_)) {
				// y + 1 is the top face of the block that was found.
				return y + 1;
			}
		}
		// If no block qualifies, the heightmap height itself is the floor.
		return surf;
	}

	/** 品質ティア別の粒数（上限 512）。 */
	private static int count() {
		// The tier index is capped at 2, so `counts` needs at least three entries.
		return Math.min(512, DesignData.atmosphere().dusk().counts()[Math.min(2, VisualQuality.atmosphereTier())]);
	}

	// ── 描画 ──────────────────────────────────────────────

	static void render(RenderLevelStageEvent event) {
		if (!VisualQuality.motes()) return;
		Minecraft mc = Minecraft.m_91087_();
		ShaderInstance shader = ModShaders.duskMotes();
		int baseCount = count();
		// For example, baseCount 300, shown 0.5 and underground 0 round to 150 motes.
		int slots = Math.round(baseCount * shown * (1f - ForestPresence.underground())); // 地下では粒を消す
		if (shader == null || !anyOvergrown || slots <= 0 || WindHistory.texture() < 0) return;
		AtmosphereTable.DuskParams dusk = DesignData.atmosphere().dusk();
		// The buffer is built for the full tier count rather than `slots`, so changes in
		// visibility do not rebuild it. The Clock uniform tells the shader how many motes to use.
		ensureGl(baseCount);

		// While the game is paused the partial tick is 0, so the motes stop moving.
		float frameTime = mc.m_91104_() ? 0f : event.getPartialTick();
		Vec3 camera = event.getCamera().m_90583_();
		Vector3f left = event.getCamera().m_252775_();
		Vector3f up = event.getCamera().m_253028_();
		// The box half-width is kept within 8..32 blocks, and the fourth Box component is one
		// block smaller.
		float boxXZ = Math.max(8f, Math.min(32f, Mth.m_14125_(Math.round(dusk.boxHalf() * 2f)) / 2f));

		float mod = 2048f; // カメラXZ は 2048 で折り返して float の精度を保つ
		// The integer part is wrapped at 2048 and the fraction is added back. x = 5000.25 gives
		// 904.25, and x = -1.5 gives 2046.5.
		shader.m_173356_("CamMod").m_5805_(
				(float) Math.floorMod((long) Math.floor(camera.f_82479_), (long) mod) + (float) (camera.f_82479_ - Math.floor(camera.f_82479_)),
				(float) camera.f_82480_,
				(float) Math.floorMod((long) Math.floor(camera.f_82481_), (long) mod) + (float) (camera.f_82481_ - Math.floor(camera.f_82481_)),
				0f);
		// Wrapping at 1024 keeps the tick value small enough for float precision.
		double wrappedTicks = (WindHistory.ticks() - 1 + frameTime) % 1024f;
		shader.m_173356_("Clock").m_5805_((float) Atmosphere.time(frameTime), (float) wrappedTicks, slots, dusk.size());
		shader.m_173356_("Box").m_5805_(boxXZ, dusk.heightMin(), dusk.heightMax(), boxXZ - 1f);
		float[] c1 = dusk.warmColor(), c2 = dusk.coolColor();
		shader.m_173356_("Look").m_5805_(c1[0], c1[1], c1[2], dusk.brightness());
		// Seconds are multiplied by 20 to give ticks.
		shader.m_173356_("Look2").m_5805_(c2[0], c2[1], c2[2], dusk.blinkSeconds() * 20f);
		shader.m_173356_("CamLeft").m_5805_(left.x(), left.y(), left.z(), 0f);
		shader.m_173356_("CamUp").m_5805_(up.x(), up.y(), up.z(), 0f);
		AmbientSpores.setDrift(shader, DesignData.atmosphere().spores());

		RenderSystem.enableBlend();
		// SRC_ALPHA, ONE is additive blending, so overlapping motes brighten each other. Depth
		// writes are turned off below so that motes do not hide one another.
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		MistFog.setParticleUniforms(shader, camera);

		vbo.m_85921_();
		PortRender.setDefaultUniforms(shader, VertexFormat.Mode.QUADS, PortRender.modelView(event),
				event.getProjectionMatrix(), mc.m_91268_());
		shader.m_173363_();
		MistFog.bindParticleMap(shader);
		// Uniform locations are cached per shader instance and looked up again when ModShaders
		// returns a different instance.
		if (locShader != shader) {
			locShader = shader;
			locWind = GL20.glGetUniformLocation(shader.m_108943_(), "WindHist");
			locFloor = GL20.glGetUniformLocation(shader.m_108943_(), "Floor");
		}
		// Samplers 7 and 6 must match the texture units bound just below.
		GL20.glUniform1i(locWind, 7);
		GL20.glUniform1i(locFloor, 6);
		// uploadFloor restores the previous 2D binding, so binding `floorTexture` to unit 6 still
		// has to happen afterwards.
		uploadFloor();
		// The active unit is saved so that switching to units 7 and 6 does not leak into later
		// rendering.
		int prev = GlStateManager._getActiveTexture();
		RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE7);
		org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL12.GL_TEXTURE_3D, WindHistory.texture());
		RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE6);
		org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, floorTexture);
		RenderSystem.activeTexture(prev);

		vbo.m_166882_();
		shader.m_173362_();
		MistFog.unbindParticleMap();
		// 風履歴・床テクスチャのバインド解除
		RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE7);
		org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL12.GL_TEXTURE_3D, 0);
		RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE6);
		org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0);
		RenderSystem.activeTexture(prev);
		VertexBuffer.m_85931_();
		// Restores the depth, cull and blend state changed before the draw.
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
	}

	private static void uploadFloor() {
		// clear, put and then flip leave exactly 512 floats for the upload to read.
		floorUpload.clear();
		floorUpload.put(TEXELS).flip();
		// The 2D binding is saved and restored so that whichever texture is current on the active
		// unit stays bound.
		int prevBound = GlStateManager._getInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
		GlStateManager._bindTexture(floorTexture);
		// 詰めて並べた配列をそのまま送るよう unpack 状態を既定に戻す
		org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, 0);
		org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, 0);
		org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, 0);
		// Float rows are 16 × 8 bytes, so an alignment of 4 adds no padding.
		org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 4);
		org.lwjgl.opengl.GL11.glTexSubImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, 0, 0, N, N, org.lwjgl.opengl.GL30.GL_RG, org.lwjgl.opengl.GL11.GL_FLOAT, floorUpload);
		GlStateManager._bindTexture(prevBound);
	}

	private static void ensureGl(int slots) {
		// This returns unless the buffer is missing or the mote count has changed.
		if (vbo != null && builtSlots == slots) return;
		// The texture is created only once; later rebuilds replace the vertex buffer alone.
		if (floorTexture < 0) {
			floorUpload = org.lwjgl.system.MemoryUtil.memAllocFloat(N * N * 2);
			floorTexture = org.lwjgl.opengl.GL11.glGenTextures();
			int prev = GlStateManager._getInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
			GlStateManager._bindTexture(floorTexture);
			// LINEAR filtering blends neighbouring cells, and REPEAT matches the modulo-16 cell
			// indexing in tick.
			org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
			org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
			org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL11.GL_REPEAT);
			org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL11.GL_REPEAT);
			// With MAX_LEVEL 0 the texture is complete without mipmaps.
			org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL, 0);
			// RG32F: 中身は描画ごとに uploadFloor で書き込む
			org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL30.GL_RG32F, N, N, 0, org.lwjgl.opengl.GL30.GL_RG, org.lwjgl.opengl.GL11.GL_FLOAT, (java.nio.FloatBuffer) null);
			GlStateManager._bindTexture(prev);
		}
		if (vbo != null) {
			// The old buffer is closed before it is replaced.
			vbo.close();
		}
		builtSlots = slots;
		BufferBuilder bb = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
		// Each mote is four vertices that carry only the mote index (x = i) and the corner index
		// (y = v). The shader places them.
		for (int i = 0; i < slots; ++i) {
			for (int v = 0; v < 4; ++v) {
				bb.m_5483_(i, v, 0).m_5752_();
			}
		}
		BufferBuilder.RenderedBuffer built = bb.m_231175_();
		vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
		vbo.m_85921_();
		vbo.m_231221_(built);
		VertexBuffer.m_85931_();
	}

	/**
	 * Resets only CPU state; the vertex buffer and texture stay allocated.
	 */
	static void clear() {
		java.util.Arrays.fill(TEXELS, 0f);
		anyOvergrown = false;
		scanAt = 0;
		shown = 0f;
	}
}
