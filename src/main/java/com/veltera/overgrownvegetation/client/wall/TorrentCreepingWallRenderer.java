/*
 * Draws creeping-wall growth as animated geometry over block faces near the camera. Each frame,
 * `render` first calls `collect`. `collect` reuses or rebuilds a cached face list from the views,
 * drops faces that are out of range, turned away or outside the frustum, and stores per-face
 * position, growth progress, light, detail level and a grid of surface heights. Several passes
 * then read those parallel arrays to emit the wavy root, vine and vein sheets, the edge skirts,
 * and the tubes, sacs, tentacles, limbs and limb covers. The current pose, camera position, time
 * `t` and `beat` are instance or static fields that `render` must set before any drawing helper
 * runs.
 */
package com.veltera.overgrownvegetation.client.wall;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.registry.ModParticles;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 這い壁の描画（B 案）。面ごとに格子を波打たせて根・蔓・脈を重ね、
 * 近い面には管・食腔・触手・肢を載せる。
 */
public final class TorrentCreepingWallRenderer implements CreepingWallRenderer {

	/**
	 * Tuning for one look. `amp` scales the surface bulge, and `flowU`/`flowV` scroll the textures
	 * per tick. `limbChance`, `sacChance` and `tentacleChance` split one shared per-face roll into
	 * adjacent ranges. `sacCluster` caps the sacs per face, `arcChance` and `arcKind` control
	 * tubes, `veinBase`/`veinPulse` set vein brightness, `minBlockLight` sets a light floor, and
	 * the `tint` values multiply the surface colour.
	 */
	public record Style(
			String name, ResourceLocation base,
			float amp, float flowU, float flowV, float waveSpeed,
			float limbChance, float sacChance, int sacCluster,
			float arcChance, int arcKind,
			float veinBase, float veinPulse, int minBlockLight,
			float tintR, float tintG, float tintB,
			float tentacleChance) {
	}

	/**
	 * Builds a mod texture path, for example "wall_veins" becomes
	 * textures/entity/creeping_wall/wall_veins.png in the overgrown_vegetation namespace.
	 */
	private static ResourceLocation tex(String name) {
		return ResourceLocation.fromNamespaceAndPath("overgrown_vegetation",
				"textures/entity/creeping_wall/" + name + ".png");
	}

	private static final ResourceLocation ROOTS_FINE = tex("wall_roots_fine");
	private static final ResourceLocation VINES = tex("wall_vines");
	private static final ResourceLocation COVER = tex("wall_cover");
	private static final ResourceLocation VEINS = tex("wall_veins");
	private static final ResourceLocation PARTS = tex("wall_parts");
	private static final ResourceLocation PARTS_GLOW = tex("wall_parts_glow");

	/** B 案の既定値。 */
	public static final Style STYLE_B = new Style("b",
			ROOTS_FINE, 0.24F, 0.008F, 0.016F, 0.8F, 0.2F, 0.07F, 2, 0.08F, 2, 0.16F, 0.6F, 5,
			0.95F, 1.0F, 0.95F, 0.14F);

	/**
	 * Can be swapped at runtime. `render` reads it once per frame, so a frame never mixes two
	 * styles. Because the cache compares styles by reference, assigning a new instance forces a
	 * full recollect.
	 */
	public static volatile Style style = STYLE_B;

	// ── 描画範囲・詳細度の距離・寸法 ──
	private static final double RADIUS = 40.0;
	/**
	 * Caps how many faces are drawn per frame. It also sizes every per-face array and, times 3,
	 * caps the cached candidate list.
	 */
	private static final int MAX_FACES = 8000;
	/**
	 * Distance thresholds in blocks for detail levels 0–2. Anything beyond 26 blocks is level 3.
	 */
	private static final double L0 = 7.0, L1 = 13.0, L2 = 26.0;
	private static final float PX = 1.0F / 16.0F;
	private static final float TILE = 4.0F;

	/**
	 * Per-frame arrays of visible faces, valid for indexes below `faceCount`: block position,
	 * direction ordinal, detail level, growth offset, squared camera distance, packed light, start
	 * of that face's heights, front tick and owning view.
	 */
	private final int[] fx = new int[MAX_FACES], fy = new int[MAX_FACES], fz = new int[MAX_FACES];
	private final byte[] fdir = new byte[MAX_FACES], flod = new byte[MAX_FACES];
	private final float[] fprog = new float[MAX_FACES];
	private final float[] fd2 = new float[MAX_FACES];
	private final int[] flight = new int[MAX_FACES];
	private final int[] fh = new int[MAX_FACES];
	private final long[] ftick = new long[MAX_FACES];
	private final ClientCreepingWall.View[] fview = new ClientCreepingWall.View[MAX_FACES];
	/**
	 * Shared height-grid pool. A level-0 face needs a 5×5 grid, which is 25 floats, so
	 * MAX_FACES*25 covers the worst case. `fh` gives each face's start offset.
	 */
	private final float[] heights = new float[MAX_FACES * 25];
	private int faceCount, heightCount;

	private MultiBufferSource.BufferSource buffers;
	/**
	 * `t` is the animation time in ticks. `lastT` is the previous frame's `t` and stays NaN until
	 * the first frame ends. `beat` is the shared pulse.
	 */
	private float t, lastT = Float.NaN, beat, partial;
	private double camX, camY, camZ;
	private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

	/**
	 * Frame-timing statistics, exposed for display and logged every 200 frames.
	 */
	public static long lastNanos, maxNanos;
	public static int lastFaces, lastNear;
	private static long sumNanos, sumFaces, sumNear;
	private static int frames;

	/**
	 * Runs one frame. It caches camera and time state, gathers visible faces, then fills the
	 * render buffers pass by pass before recording stats. Passes are ordered from the base sheet
	 * outward, with the full-bright vein and sac-glow layers last.
	 */
	@Override
	public void render(RenderLevelStageEvent event, ClientLevel level, Camera camera,
			Iterable<ClientCreepingWall.View> views, float partial) {
		long t0 = System.nanoTime();
		// Created lazily on first use with a 2 MiB (1<<21 bytes) builder. This buffer source is
		// private to the renderer rather than the shared one.
		if (buffers == null) buffers = MultiBufferSource.m_109898_(new BufferBuilder(1 << 21));
		Style s = style;
		// `vtx` reads this static pose for every vertex, so it must be set before any pass draws.
		TorrentCreepingWallRenderer.view = event.getPoseStack().m_85850_();
		Vec3 cam = camera.m_90583_();
		camX = cam.f_82479_; camY = cam.f_82480_; camZ = cam.f_82481_;
		this.partial = event.getPartialTick();

		// Game time is reduced modulo 72000 before adding the partial tick, which keeps the float
		// small enough to keep sub-tick precision.
		t = (level.m_46467_() % 72000L) + event.getPartialTick();
		// 24 tick 周期の鼓動
		float w = Math.max(0.0F, Mth.m_14031_(t * 0.2617994F));
		// Cubing the clamped wave keeps `beat` in a sharp peak near its crest and at 0 for the
		// half cycle where the wave is negative.
		beat = w * w * w;

		// Must run before the passes: it fills `faceCount` and all the per-face arrays they index.
		collect(event.getFrustum(), level, views, partial, s);

		int near = 0;
		// Counts faces at detail level 0 or 1, which is under 13 blocks. This count decides
		// whether the limb and cover passes run and feeds the stats.
		for (int i = 0; i < faceCount; i++) if (flod[i] <= 1) near++;

		// 【パス1】根（style.base）＋裾
		VertexConsumer roots = buffers.m_6299_(RenderType.m_110458_(s.base));
		// Every visible face gets the root sheet. Skirts are only added on near faces, whose
		// height grid has the 3×3 or 5×5 size that `drawSkirts` expects.
		for (int i = 0; i < faceCount; i++) {
			drawSurface(roots, i, s, 0);
			if (flod[i] <= 1) drawSkirts(roots, level, i, s);
		}
		// 【パス1b】蔓
		VertexConsumer vines = buffers.m_6299_(RenderType.m_110458_(VINES));
		// Vines stop at detail level 2, so faces beyond 26 blocks show only roots and veins.
		for (int i = 0; i < faceCount; i++) if (flod[i] <= 2) drawSurface(vines, i, s, 1);

		// 【パス1c】器官
		VertexConsumer tube = buffers.m_6299_(RenderType.m_110458_(PARTS));
		// Organs have their own distance limits: tubes within 10 blocks (d² < 100), sacs at detail
		// level 1 or better, and tentacles within 12 blocks.
		for (int i = 0; i < faceCount; i++) {
			if (fd2[i] < 100.0F) drawArc(tube, i, s);       // 管
			if (flod[i] <= 1) {
				drawSacs(tube, level, i, s, false);     // 食腔
				if (fd2[i] < 144.0F) drawTentacle(tube, i, s); // 伸縮触手
			}
		}
		if (near > 0) {
			// 肢：テクスチャごとにまとめて描く
			for (int tex = 0; tex < LIMB_TEX.length; tex++) {
				// Limbs are drawn one texture at a time, so each texture's buffer is requested
				// once. A buffer is only requested when at least one near face actually rolls a
				// limb using that texture.
				VertexConsumer vc = null;
				for (int i = 0; i < faceCount; i++) {
					if (flod[i] > 1) continue;
					int kind = limbKind(i, s);
					if (kind < 0 || LIMBS[kind][0] != tex) continue;
					if (vc == null) vc = buffers.m_6299_(RenderType.m_110458_(LIMB_TEX[tex]));
					drawLimb(vc, i, kind, false);
				}
			}
			// 被膜：肢を一回り大きな箱で覆う
			VertexConsumer cover = buffers.m_6299_(RenderType.m_110458_(COVER));
			for (int i = 0; i < faceCount; i++) {
				// The cover is limited to 10 blocks, which is tighter than the 13-block limb
				// range. Limbs between 10 and 13 blocks are therefore drawn bare.
				if (fd2[i] >= 100.0F) continue;
				int kind = limbKind(i, s);
				if (kind >= 0) drawLimb(cover, i, kind, true);
			}
		}

		// 【パス2】脈（発光）
		VertexConsumer veins = buffers.m_6299_(RenderType.m_110488_(VEINS));
		// Veins are drawn on every face regardless of detail, always at full brightness (see
		// `drawSurface` layer 2).
		for (int i = 0; i < faceCount; i++) drawSurface(veins, i, s, 2);

		// 【パス2b】食腔の発光
		VertexConsumer glow = buffers.m_6299_(RenderType.m_110488_(PARTS_GLOW));
		// The glow pass repeats the sac geometry, slightly enlarged and full-bright, using the
		// same face filter as the base sac pass.
		for (int i = 0; i < faceCount; i++) if (flod[i] <= 1) drawSacs(glow, level, i, s, true);

		buffers.m_109911_();

		// Stored here so the next frame's `drawSacs` can detect a sac cycle crossing between
		// frames.
		lastT = t;
		lastFaces = faceCount;
		lastNear = near;
		lastNanos = System.nanoTime() - t0;
		maxNanos = Math.max(maxNanos, lastNanos);
		sumNanos += lastNanos; sumFaces += faceCount; sumNear += near;
		// Every 200 frames it logs the averages and the maximum, then resets every accumulator
		// including `maxNanos`.
		if (++frames >= 200) {
			OvergrownVegetation.LOGGER.info(
					"[creeping_wall] 案 {} 描画 平均 {} ms・最大 {} ms・面 平均 {}(近く {})・FPS {}",
					s.name, String.format("%.3f", sumNanos / 1e6 / frames),
					String.format("%.3f", maxNanos / 1e6),
					sumFaces / frames, sumNear / frames,
					Minecraft.m_91087_().m_260875_());
			frames = 0; sumNanos = sumFaces = sumNear = 0; maxNanos = 0;
		}
	}

	// ════════════════════════════════════ 面の集計＋キャッシュ ════════════════════════════════════

	private int[] kx = new int[2048], ky = new int[2048], kz = new int[2048];
	/**
	 * Cached candidate faces from the last recollect. They start at 2048 entries and grow by
	 * doubling. `kTime`, `kCamX`–`kCamZ` and `kStyle` record what the cache was built for.
	 */
	private int[] klight = new int[2048];
	private byte[] kdir = new byte[2048];
	private long[] ktick = new long[2048];
	private float[] kprog = new float[2048];
	private ClientCreepingWall.View[] kview = new ClientCreepingWall.View[2048];
	private int kCount;
	private long kTime = Long.MIN_VALUE;
	private double kCamX, kCamY, kCamZ;
	private Style kStyle;

	/**
	 * Rebuilds the candidate cache by letting each view report its faces within RADIUS+6. The
	 * 6-block margin exceeds the 4-block camera drift that `collect` tolerates before rebuilding,
	 * so no face within RADIUS is missed between rebuilds.
	 */
	private void recollect(ClientLevel level, Iterable<ClientCreepingWall.View> views, float partial, Style s) {
		kCount = 0;
		for (ClientCreepingWall.View view : views) {
			view.collectFaces(level, camX, camY, camZ, RADIUS + 6.0, partial, face -> {
				// Hard limit of 24000 cached faces (MAX_FACES*3). Further faces reported by any
				// view are ignored.
				if (kCount >= MAX_FACES * 3) return;
				// All eight parallel arrays grow together so they keep the same length as `kx`.
				// For example, 2048 becomes 4096.
				if (kCount == kx.length) {
					int n = kx.length * 2;
					kx = Arrays.copyOf(kx, n); ky = Arrays.copyOf(ky, n); kz = Arrays.copyOf(kz, n);
					klight = Arrays.copyOf(klight, n); kdir = Arrays.copyOf(kdir, n);
					ktick = Arrays.copyOf(ktick, n); kprog = Arrays.copyOf(kprog, n);
					kview = Arrays.copyOf(kview, n);
				}
				long cell = face.cell();
				int i = kCount++, d = face.dir().ordinal();
				kx[i] = BlockPos.m_121983_(cell); ky[i] = BlockPos.m_122008_(cell); kz[i] = BlockPos.m_122015_(cell);
				kdir[i] = (byte) d;
				// The tick stored for this cell in the view's front map. It is later used for
				// growth progress and to tell whether neighbouring cells belong to the same sheet.
				ktick[i] = view.front.get(cell);
				kprog[i] = face.progress();
				kview[i] = view;
				// Light is sampled in the block the face points into (cell + normal), not in the
				// cell itself.
				scratch.m_122178_(kx[i] + N[d][0], ky[i] + N[d][1], kz[i] + N[d][2]);
				// Packed light keeps block light in the low 16 bits as value<<4. With
				// `minBlockLight` 5 the floor is 80: a low half of 32 becomes 80, while sky light
				// in the high bits is kept unchanged.
				int light = LevelRenderer.m_109541_(level, scratch);
				// ブロック光だけ style.minBlockLight まで底上げする
				klight[i] = light & ~0xffff | Math.max(light & 0xffff, s.minBlockLight << 4);
			});
		}
		// Records what this cache was built for, so `collect` can tell when it goes stale.
		kTime = level.m_46467_(); kCamX = camX; kCamY = camY; kCamZ = camZ; kStyle = s;
	}

	/**
	 * Fills the per-frame face arrays from the cache. It rebuilds the cache first if the game tick
	 * changed, the style instance changed, or the camera moved more than 4 blocks (distance² >
	 * 16).
	 */
	private void collect(Frustum frustum, ClientLevel level, Iterable<ClientCreepingWall.View> views,
			float partial, Style s) {
		double mx = camX - kCamX, my = camY - kCamY, mz = camZ - kCamZ;
		if (kTime != level.m_46467_() || kStyle != s || mx * mx + my * my + mz * mz > 16.0) {
			recollect(level, views, partial, s);
		}
		faceCount = 0;
		heightCount = 0;
		// Uses the partial tick read at the top of `render`. This is the event's value, not the
		// `partial` parameter.
		float now = level.m_46467_() + this.partial;
		for (int k = 0; k < kCount && faceCount < MAX_FACES; k++) {
			int x = kx[k], y = ky[k], z = kz[k], d = kdir[k];
			double cx = x + 0.5 - camX, cy = y + 0.5 - camY, cz = z + 0.5 - camZ;
			double d2 = cx * cx + cy * cy + cz * cz;
			// The radius test uses the cell centre. The next test takes the vector from the camera
			// to the face plane's centre and dots it with the normal: for an UP face with the
			// camera above, y+1−camY is negative, so the face is kept. A result above 0.1 means
			// the camera is behind the plane.
			if (d2 > RADIUS * RADIUS) continue;
			// カメラに背を向けた面は捨てる
			if ((cx + N[d][0] * 0.5) * N[d][0] + (cy + N[d][1] * 0.5) * N[d][1]
					+ (cz + N[d][2] * 0.5) * N[d][2] > 0.1) continue;
			// The box is padded 0.6 beyond the block on every side, so bulges and organs that
			// stick out of the cell are not clipped while the cell itself is off-screen.
			if (frustum != null && !frustum.m_113029_(new AABB(x - 0.6, y - 0.6, z - 0.6, x + 1.6, y + 1.6, z + 1.6))) continue;
			ClientCreepingWall.View view = kview[k];
			int i = faceCount++;
			fx[i] = x; fy[i] = y; fz[i] = z; fdir[i] = (byte) d;
			ftick[i] = ktick[k];
			// A moving front grows from its tick: 10 ticks after the tick at 0.05 blocks per tick
			// gives 0.5. The value is clamped to 0..1.2. A stopped view keeps the progress it
			// reported.
			fprog[i] = view.isStopped() ? kprog[k] : Mth.m_14036_((now - ktick[k]) * view.blocksPerTick, 0.0F, 1.2F);
			fview[i] = view;
			// Example: 10 blocks away gives d² = 100. That is not below 49 but is below 169, so
			// the detail level is 1 and the grid is 2×2 quads with 9 heights.
			int lod = d2 < L0 * L0 ? 0 : d2 < L1 * L1 ? 1 : d2 < L2 * L2 ? 2 : 3;
			flod[i] = (byte) lod;
			flight[i] = klight[k];
			fd2[i] = (float) d2;
			// Grid resolution per side (4, 2 or 1 quads). `drawSurface` and `drawSkirts` must use
			// the same value to index `heights` correctly.
			int grid = lod == 0 ? 4 : lod == 1 ? 2 : 1;
			fh[i] = heightCount;
			// World coordinates projected onto the face's in-plane axes. Neighbouring faces with
			// the same direction get continuous u/v, so the wave is seamless across them.
			int u0 = x * U[d][0] + y * U[d][1] + z * U[d][2];
			int v0 = x * W[d][0] + y * W[d][1] + z * W[d][2];
			// Samples (grid+1)² points row by row (v outer, u inner), matching the `gv*(n+1)+gu`
			// lookup used when drawing.
			for (int vv = 0; vv <= grid; vv++) {
				for (int uu = 0; uu <= grid; uu++) {
					heights[heightCount++] = height(u0 + (float) uu / grid, v0 + (float) vv / grid, d, s);
				}
			}
		}
	}

	// ════════════════════════════════════ 描画プリミティブ ════════════════════════════════════

	private static PoseStack.Pose view;

	/**
	 * Emits one vertex with position and normal transformed by the current static pose. Colour
	 * channels above 1 are clamped, and alpha is always 1.
	 */
	private static void vtx(VertexConsumer vc, float x, float y, float z,
			float r, float g, float b, float u, float v, int light, float nx, float ny, float nz) {
		vc.m_252986_(view.m_252922_(), x, y, z)
				.m_85950_(Math.min(1F, r), Math.min(1F, g), Math.min(1F, b), 1.0F)
				.m_7421_(u, v)
				.m_86008_(OverlayTexture.f_118083_)
				.m_85969_(light)
				.m_252939_(view.m_252943_(), nx, ny, nz)
				.m_5752_();
	}

	/** 面上の座標 (u, v) での盛り上がり。64 ブロックごとに繰り返す。 */
	private float height(float u, float v, int dir, Style s) {
		// A per-direction phase, so faces of different directions at the same u/v do not bulge
		// identically.
		float ph = dir * 1.7F;
		float tt = t * s.waveSpeed;
		// Reduces u and v into [0, 64) before the wave terms, keeping the arguments small and
		// making the pattern repeat.
		float uw = u - TILE * 16 * Mth.m_14143_(u / (TILE * 16));
		float vw = v - TILE * 16 * Mth.m_14143_(v / (TILE * 16));
		float wave = 0.52F
				+ 0.26F * Mth.m_14031_(uw * 1.9635F + tt * 0.07F + ph
						+ 1.3F * Mth.m_14031_(vw * 1.0799F - tt * 0.045F))
				+ 0.20F * Mth.m_14031_(vw * 2.2580F - tt * 0.06F + ph * 0.7F
						+ 1.1F * Mth.m_14031_(uw * 0.7854F + tt * 0.035F))
				+ 0.10F * Mth.m_14031_((uw + vw) * 4.1233F + tt * 0.16F)
				+ 0.22F * beat;
		// The wave sum is scaled by `amp`. `drawSurface` shades using `h` relative to `amp*1.1`.
		return s.amp * wave;
	}

	/**
	 * Draws one face as a grid of displaced quads. Layer 0 is roots, 1 is vines and 2 is glowing
	 * veins. Each corner is pushed along the normal by growth progress plus the cached height, so
	 * all layers share the same undulation.
	 */
	private void drawSurface(VertexConsumer vc, int i, Style s, int layer) {
		int d = fdir[i];
		int lod = flod[i];
		// Must match the `grid` used for this face in `collect`, because the heights are indexed
		// with stride n+1.
		int n = lod == 0 ? 4 : lod == 1 ? 2 : 1;
		int span = 1;
		// On level-0 faces the vine layer steps two grid cells per quad: 2×2 quads still land on
		// the 5×5 height points, giving a coarser vine sheet.
		if (layer == 1 && n == 4) span = 2;
		int[] nt = N[d], tt = U[d], bt = W[d];
		float ox = (float) (fx[i] + 0.5 + nt[0] * 0.5 - camX);
		float oy = (float) (fy[i] + 0.5 + nt[1] * 0.5 - camY);
		float oz = (float) (fz[i] + 0.5 + nt[2] * 0.5 - camZ);
		int tu0 = fx[i] * tt[0] + fy[i] * tt[1] + fz[i] * tt[2];
		int tv0 = fx[i] * bt[0] + fy[i] * bt[1] + fz[i] * bt[2];
		// Which 1-block slot this face occupies inside the 4-block texture tile. For example, u =
		// −3 gives floorMod = 1, so the texture repeats every 4 blocks.
		float offU = Math.floorMod(tu0, (int) TILE);
		float offV = Math.floorMod(tv0, (int) TILE);

		float st, sv, prog;
		// Vines scroll in a different direction, speed and phase from roots and veins. They also
		// sit 1 px further out, and veins 0.012 above roots, so the layers do not z-fight.
		if (layer == 1) {
			st = wrap(-s.flowU * 0.7F * t + 1.7F);
			sv = wrap(s.flowV * 1.5F * t + 0.9F);
			prog = fprog[i] + PX * 1.0F;
		} else {
			st = wrap(s.flowU * t);
			sv = wrap(s.flowV * t);
			prog = fprog[i] + (layer == 2 ? 0.012F : 0.0F);
		}
		// Veins use the full-bright packed value 0xF000F0, while the other layers use the sampled
		// face light.
		int light = layer == 2 ? 0xF000F0 : flight[i];
		// For UP, NORTH and EAST (ordinals 1, 2, 5), U×W points against the normal. The vein
		// layer's corner order (0,3,2,1) is reversed there so its winding agrees with the normal.
		boolean flip = layer == 2 && (d == 1 || d == 2 || d == 5);

		int hb = fh[i];
		for (int iv = 0; iv < n; iv += span) {
			for (int iu = 0; iu < n; iu += span) {
				for (int corner = 0; corner < 4; corner++) {
					// `c` walks the quad corners 0..3 as (iu,iv), (iu+span,iv), (iu+span,iv+span),
					// (iu,iv+span), or in reverse when flipped.
					int c = flip ? (4 - corner) & 3 : corner;
					int gu = iu + ((c == 1 || c == 2) ? span : 0);
					int gv = iv + (c >= 2 ? span : 0);
					float u01 = (float) gu / n - 0.5F;
					float v01 = (float) gv / n - 0.5F;
					// The same height value serves adjacent quads, so shared edges meet exactly.
					float h = heights[hb + gv * (n + 1) + gu];
					float off = prog + h;
					float px = ox + tt[0] * u01 + bt[0] * v01 + nt[0] * off;
					float py = oy + tt[1] * u01 + bt[1] * v01 + nt[1] * off;
					float pz = oz + tt[2] * u01 + bt[2] * v01 + nt[2] * off;
					float su = (offU + u01 + 0.5F + st) / TILE;
					float sv2 = (offV + v01 + 0.5F + sv) / TILE;
					if (layer == 2) {
						float vu = tu0 + u01 + 0.5F;
						float vw = tv0 + v01 + 0.5F;
						float veinS = Math.max(0.0F,
								Mth.m_14031_(Math.floorMod(tu0, 64) * 0.9F + (u01 + 0.5F) * 0.9F
										+ (Math.floorMod(tv0, 64) + v01 + 0.5F) * 0.6F - t * 0.21F + d));
						float cval = Math.min(1.0F, s.veinBase + s.veinPulse * (0.55F * veinS * veinS + 0.45F * beat));
						vtx(vc, px, py, pz, cval, cval, cval, su, sv2, light, nt[0], nt[1], nt[2]);
					} else {
						// Shading maps h from 0..amp*1.1 onto 0.5..1, so troughs are darker. Vines
						// compress this range to 0.875..1.
						float shade = 0.5F + 0.5F * Mth.m_14036_(h / (s.amp * 1.1F), 0.0F, 1.0F);
						if (layer == 1) shade = 0.75F + 0.25F * shade;
						vtx(vc, px, py, pz, s.tintR * shade, s.tintG * shade, s.tintB * shade,
								su, sv2, light, nt[0], nt[1], nt[2]);
					}
				}
			}
		}
	}

	/**
	 * Keeps a scroll offset in [0, 4), one texture tile, so UVs stay small as `t` grows. For
	 * example, 9.5 becomes 1.5.
	 */
	private static float wrap(float value) {
		return value - TILE * Mth.m_14143_(value / TILE);
	}

	/** 隣に同じ波面が続かない縁へ、面まで垂れ下がる裾を張る。 */
	private void drawSkirts(VertexConsumer vc, ClientLevel level, int i, Style s) {
		// Hangs a strip from each open edge of a near face down to slightly below the block plane,
		// so the raised sheet does not look hollow from the side. The grid size and height lookup
		// match the face's detail level 0 or 1.
		int d = fdir[i];
		int n = flod[i] == 0 ? 4 : 2;
		int[] nt = N[d], tt = U[d], bt = W[d];
		int x = fx[i], y = fy[i], z = fz[i];
		float ox = (float) (x + 0.5 + nt[0] * 0.5 - camX);
		float oy = (float) (y + 0.5 + nt[1] * 0.5 - camY);
		float oz = (float) (z + 0.5 + nt[2] * 0.5 - camZ);
		int tu0 = x * tt[0] + y * tt[1] + z * tt[2];
		int tv0 = x * bt[0] + y * bt[1] + z * bt[2];
		float offU = Math.floorMod(tu0, (int) TILE);
		float offV = Math.floorMod(tv0, (int) TILE);
		float st = wrap(s.flowU * t);
		float sv = wrap(s.flowV * t);
		int hb = fh[i];
		int light = flight[i];
		ClientCreepingWall.View view = fview[i];
		// Edges 0/1 are the −U/+U sides and edges 2/3 are the −W/+W sides. `ax`/`sgn` give the
		// outward edge direction, which is also the strip's normal.
		for (int dir = 0; dir < 4; dir++) {
			int[] ax = dir < 2 ? tt : bt;
			int sgn = (dir & 1) == 0 ? -1 : 1;
			int nx = x + ax[0] * sgn, ny = y + ax[1] * sgn, nz = z + ax[2] * sgn;
			long key = BlockPos.m_121882_(nx, ny, nz);
			// No skirt where the neighbour cell is in the same view's front with the same tick,
			// because the sheet continues there at the same height.
			if (view.front.containsKey(key) && view.front.get(key) == ftick[i]) continue;
			scratch.m_122178_(nx + nt[0], ny + nt[1], nz + nt[2]);
			BlockState st2 = level.m_8055_(scratch);
			// No skirt where the block in front of the neighbour cell is a non-air block that
			// passes the solidity check, since that block would hide the strip.
			if (!st2.m_60795_() && st2.m_60804_(level, scratch)) continue;
			for (int iv = 0; iv < n; iv++) {
				for (int q = 0; q < 4; q++) {
					int gi = iv + ((q == 1 || q == 2) ? 1 : 0);
					int gj = q >= 2 ? 1 : 0;
					int gu, gv;
					// Walks the n grid points along the chosen edge. `gu` or `gv` is pinned to 0
					// or n, so the top of the strip follows the surface heights exactly.
					if (dir < 2) { gu = sgn < 0 ? 0 : n; gv = gi; } else { gu = gi; gv = sgn < 0 ? 0 : n; }
					float u01 = (float) gu / n - 0.5F;
					float v01 = (float) gv / n - 0.5F;
					float h = heights[hb + gv * (n + 1) + gu];
					// Top vertices sit on the displaced surface. Bottom vertices sit 0.05 below
					// the face plane, so the strip overlaps the block face.
					float off = gj != 0 ? -0.05F : fprog[i] + h;
					float px = ox + tt[0] * u01 + bt[0] * v01 + nt[0] * off;
					float py = oy + tt[1] * u01 + bt[1] * v01 + nt[1] * off;
					float pz = oz + tt[2] * u01 + bt[2] * v01 + nt[2] * off;
					// Bottom vertices shift their UV along the edge axis by the strip's height, so
					// the texture continues down the strip instead of being squashed.
					float shadow = gj != 0 ? fprog[i] + h + 0.05F : 0.0F;
					float su = (offU + u01 + 0.5F + st + (dir < 2 ? sgn * shadow : 0.0F)) / TILE;
					float sv2 = (offV + v01 + 0.5F + sv + (dir >= 2 ? sgn * shadow : 0.0F)) / TILE;
					float light01 = gj != 0 ? 0.35F : 0.6F;
					vtx(vc, px, py, pz, s.tintR * light01, s.tintG * light01, s.tintB * light01,
							su, sv2, light, ax[0] * sgn, ax[1] * sgn, ax[2] * sgn);
				}
			}
		}
	}

	// ════════════════════════════════════ 器官 ════════════════════════════════════

	/** 面の位置・向き・用途ごとに決まる擬似乱数。 */
	private int key(int i, int extra) {
		// Mixes the face's in-plane coordinates, direction and an `extra` salt into a
		// well-scrambled int. The same face and salt always give the same value, so organ choices
		// are stable between frames. Salt 21 is shared by limbs, sacs and tentacles so that they
		// exclude each other.
		int d = fdir[i];
		int h = (fx[i] * U[d][0] + fy[i] * U[d][1] + fz[i] * U[d][2]) * 73856093
				^ (fx[i] * W[d][0] + fy[i] * W[d][1] + fz[i] * W[d][2]) * 19349663
				^ (d + 1) * 83492791
				^ (extra * 0x9E3779B9);
		// Integer multiplication overflow is intended here: xor-shift and multiply steps spread
		// every input bit across the result.
		h = (h ^ (h >>> 16)) * 0x7FEB352D;
		h = (h ^ (h >>> 15)) * 0x846CA68B;
		return h ^ (h >>> 16);
	}

	/**
	 * Low 24 bits divided by 2^24 gives [0, 1). For example, 0x800000 gives 0.5.
	 */
	private static float frac(int h) {
		return (h & 16777215) / 16777216.0F;
	}

	/** 面の中心から offU/offW ずらし、波面から法線方向へ offN 浮かせた点を out へ（カメラ相対、単位はブロック）。 */
	private void anchor(int i, float offU, float offW, float offN, float[] out) {
		int d = fdir[i];
		int[] nt = N[d], tt = U[d], bt = W[d];
		int tu0 = fx[i] * tt[0] + fy[i] * tt[1] + fz[i] * tt[2];
		int tv0 = fx[i] * bt[0] + fy[i] * bt[1] + fz[i] * bt[2];
		// Recomputes the height at the exact offset point rather than the cached grid, so organs
		// sit on the surface between grid points.
		float off = fprog[i] + height(tu0 + offU + 0.5F, tv0 + offW + 0.5F, d, style) + offN;
		float ox = (float) (fx[i] + 0.5 + nt[0] * 0.5 - camX);
		float oy = (float) (fy[i] + 0.5 + nt[1] * 0.5 - camY);
		float oz = (float) (fz[i] + 0.5 + nt[2] * 0.5 - camZ);
		out[0] = ox + tt[0] * offU + bt[0] * offW + nt[0] * off;
		out[1] = oy + tt[1] * offU + bt[1] * offW + nt[1] * off;
		out[2] = oz + tt[2] * offU + bt[2] * offW + nt[2] * off;
	}

	/** 箱の原点と三軸（単位ベクトル）。 */
	private final float[] boneOrigin = new float[3], boneA = new float[3], boneB = new float[3], boneCross = new float[3];
	/** 管の一節の始点と終点。 */
	private final float[] segStart = new float[3], segEnd = new float[3];

	/** 【管】面から出て面へ戻る半円を 5 節の箱でつなぐ。径は律動と鼓動で伸び縮みする。 */
	private void drawArc(VertexConsumer vc, int i, Style s) {
		// Salts 11 and 12 make the tube roll independent of the shared limb/sac/tentacle roll, so
		// a tube can appear together with any of them.
		int key = key(i, 11);
		if (frac(key) >= s.arcChance) return;
		int d = fdir[i];
		int[] nt = N[d], tt = U[d], bt = W[d];
		int key2 = key(i, 12);
		float theta = frac(key2) * Mth.TWO_PI;
		float ct = Mth.m_14089_(theta), st = Mth.m_14031_(theta);
		float sx = tt[0] * ct + bt[0] * st, sy = tt[1] * ct + bt[1] * st, sz = tt[2] * ct + bt[2] * st;
		// Tube thickness in px. `arcKind` 1 gives 4 or 3 (even odds). Otherwise it is 3 when two
		// hash bits are both zero (1 in 4) and 2 otherwise. `upx` picks the matching texture row.
		int n = s.arcKind == 1 ? ((key2 >>> 8) & 1) == 0 ? 4 : 3 : ((key2 >>> 8) & 3) == 0 ? 3 : 2;
		int upx = n == 4 ? 8 : n == 3 ? 0 : 18;
		// Half-span of the arch: 6–10 px in the face plane, 25% wider for `arcKind` 1.
		float aX = (6.0F + frac(key2 >>> 3) * 4.0F) * PX * (s.arcKind == 1 ? 1.25F : 1.0F);
		float pulse = Mth.m_14031_(t * 0.05F * s.waveSpeed + frac(key) * 6.28F);
		float aY = (3.5F + frac(key2 >>> 5) * 3.0F) * PX * (0.85F + 0.25F * pulse + 0.3F * beat);
		float wave = pulse * 2.5F * PX;
		// The base is jittered up to ±0.15 blocks from the face centre and sunk 1.5 px, so both
		// ends of the arch start inside the surface.
		anchor(i, (frac(key >>> 4) - 0.5F) * 0.3F, (frac(key >>> 9) - 0.5F) * 0.3F, -PX * 1.5F, boneOrigin);
		int segs = 5;
		for (int m = 0; m < segs; m++) {
			// Splits the half circle from angle 0 to π into 5 chords. Each chord becomes one box
			// from its start to its end point.
			float a0 = Mth.PI * m / segs, a1 = Mth.PI * (m + 1) / segs;
			float x0 = Mth.m_14089_(a0) * aX + wave, y0 = Mth.m_14031_(a0) * aY;
			float x1 = Mth.m_14089_(a1) * aX + wave, y1 = Mth.m_14031_(a1) * aY;
			segStart[0] = boneOrigin[0] + sx * x0 + nt[0] * y0;
			segStart[1] = boneOrigin[1] + sy * x0 + nt[1] * y0;
			segStart[2] = boneOrigin[2] + sz * x0 + nt[2] * y0;
			segEnd[0] = boneOrigin[0] + sx * x1 + nt[0] * y1;
			segEnd[1] = boneOrigin[1] + sy * x1 + nt[1] * y1;
			segEnd[2] = boneOrigin[2] + sz * x1 + nt[2] * y1;
			float ddx = segEnd[0] - segStart[0], ddy = segEnd[1] - segStart[1], ddz = segEnd[2] - segStart[2];
			float len = Mth.m_14116_(ddx * ddx + ddy * ddy + ddz * ddz);
			if (len < 0.0001F) continue;
			boneA[0] = ddx / len; boneA[1] = ddy / len; boneA[2] = ddz / len;
			// `boneB` is the normal with its component along the segment removed (Gram–Schmidt),
			// so the box's cross-section faces the wall.
			float dot = nt[0] * boneA[0] + nt[1] * boneA[1] + nt[2] * boneA[2];
			boneB[0] = nt[0] - boneA[0] * dot; boneB[1] = nt[1] - boneA[1] * dot; boneB[2] = nt[2] - boneA[2] * dot;
			float lb = Mth.m_14116_(boneB[0] * boneB[0] + boneB[1] * boneB[1] + boneB[2] * boneB[2]);
			// When a segment runs almost along the normal, the projection vanishes, so the
			// in-plane arch direction is used instead.
			if (lb < 0.001F) { boneB[0] = sx; boneB[1] = sy; boneB[2] = sz; lb = 1; }
			boneB[0] /= lb; boneB[1] /= lb; boneB[2] /= lb;
			cross(boneA, boneB, boneCross);
			float c = 0.85F;
			// Length runs from −0.4 px to len+0.4 px, so consecutive segments overlap by 0.8 px
			// and leave no gaps at the joints.
			box(vc, segStart, boneA, boneB, boneCross, -0.4F, len / PX + 0.8F - 0.4F, -n * 0.5F, n * 0.5F, -n * 0.5F, n * 0.5F,
					0, upx, 6, n, n, 64, 64, c, c, c, flight[i]);
		}
	}

	/**
	 * Standard 3D cross product a×b, written into `out`.
	 */
	private static void cross(float[] a, float[] b, float[] out) {
		out[0] = a[1] * b[2] - a[2] * b[1];
		out[1] = a[2] * b[0] - a[0] * b[2];
		out[2] = a[0] * b[1] - a[1] * b[0];
	}

	/** 伸縮触手：周期的に伸び出てうねり、縮んで面へ戻る（出現率は tentacleChance）。 */
	private void drawTentacle(VertexConsumer vc, int i, Style s) {
		// Takes the slot right after limbs and sacs in the shared roll. With STYLE_B that is
		// [0.27, 0.41).
		float roll = frac(key(i, 21));
		if (roll < s.limbChance + s.sacChance || roll >= s.limbChance + s.sacChance + s.tentacleChance) return;
		int d = fdir[i];
		int[] nt = N[d], tt = U[d], bt = W[d];
		int key = key(i, 41);
		// Each tentacle gets its own period of 150–320 ticks and a random phase, so neighbours do
		// not move in step.
		float period = 150.0F + frac(key) * 170.0F;
		float phase = frac(key >>> 5) * period;
		float cyc = (t + phase) / period;
		cyc -= Mth.m_14143_(cyc);
		// 伸縮：22% までで伸び、62% まで保ち、80% までで縮み、残りは引っ込んだまま
		float env;
		if (cyc < 0.22F) env = cyc / 0.22F;
		else if (cyc < 0.62F) env = 1.0F;
		else if (cyc < 0.80F) env = 1.0F - (cyc - 0.62F) / 0.18F;
		else env = 0.0F;
		// Smoothstep eases the envelope. For example, cyc 0.11 gives a linear 0.5, and
		// 0.5·0.5·(3−1) is still 0.5.
		env = env * env * (3.0F - 2.0F * env);
		// Full length is 16–23 px. At env 0.5 with 20 px this rounds to 10, drawn as segments of
		// 4, 4 and 2 px. Fewer than 1 px draws nothing.
		int units = Math.round(env * (16 + ((key >>> 9) & 7)));
		if (units < 1) return;
		anchor(i, (frac(key >>> 12) - 0.5F) * 0.4F, (frac(key >>> 17) - 0.5F) * 0.4F, -PX * 1.0F, boneOrigin);
		segStart[0] = boneOrigin[0]; segStart[1] = boneOrigin[1]; segStart[2] = boneOrigin[2];
		// 節ごとに曲げ角を足してうねらせる
		float ph = frac(key >>> 3) * 6.28F;
		float pu = (frac(key >>> 7) - 0.5F) * 0.5F, pv = (frac(key >>> 14) - 0.5F) * 0.5F;
		// The first two segments are 4 px thick and up to 4 long, the next two 3 px thick, the
		// rest 2 px thick and up to 3 long. At most 7 segments are drawn.
		for (int seg = 0; seg < 7 && units > 0; seg++) {
			int w = seg < 2 ? 4 : seg < 4 ? 3 : 2;
			int len = Math.min(units, seg < 2 ? 4 : 3);
			units -= len;
			pu += 0.3F * Mth.m_14031_(t * 0.11F + ph + seg * 0.9F);
			pv += 0.3F * Mth.m_14031_(t * 0.083F + ph * 1.7F + seg * 1.1F);
			float su = Mth.m_14031_(pu), cu = Mth.m_14089_(pu), sv = Mth.m_14031_(pv), cv = Mth.m_14089_(pv);
			float lenSq = 0.0F;
			for (int k = 0; k < 3; k++) {
				// `pu`/`pv` accumulate a bend per segment, so each segment's direction is the
				// normal tilted toward `tt` and `bt`. The chain then sways progressively more
				// toward the tip.
				boneA[k] = nt[k] * cu * cv + tt[k] * su + bt[k] * sv * cu;
				lenSq += boneA[k] * boneA[k];
			}
			float inv = 1.0F / Mth.m_14116_(Math.max(lenSq, 0.000001F));
			float dotT = 0.0F;
			for (int k = 0; k < 3; k++) { boneA[k] *= inv; dotT += tt[k] * boneA[k]; }
			lenSq = 0.0F;
			// The side axis is `tt` made perpendicular to the segment direction, or `bt` when the
			// segment is nearly parallel to `tt`.
			for (int k = 0; k < 3; k++) { boneB[k] = tt[k] - boneA[k] * dotT; lenSq += boneB[k] * boneB[k]; }
			if (lenSq < 0.001F) {
				lenSq = 0.0F;
				float dotB = bt[0] * boneA[0] + bt[1] * boneA[1] + bt[2] * boneA[2];
				for (int k = 0; k < 3; k++) { boneB[k] = bt[k] - boneA[k] * dotB; lenSq += boneB[k] * boneB[k]; }
			}
			inv = 1.0F / Mth.m_14116_(Math.max(lenSq, 0.000001F));
			for (int k = 0; k < 3; k++) boneB[k] *= inv;
			cross(boneA, boneB, boneCross);
			float c = 1.0F;
			// The texture offset depends on thickness: 4 px uses (24,0), 3 px uses (24,8) and 2 px
			// uses (0,18) in the 64×64 parts texture.
			box(vc, segStart, boneA, boneB, boneCross, 0.0F, len, -w * 0.5F, w * 0.5F, -w * 0.5F, w * 0.5F,
					w == 2 ? 0 : 24, w == 2 ? 18 : w == 3 ? 8 : 0, len, w, w, 64, 64, c, c, c, flight[i]);
			// The next segment starts where this one ends (len px along `boneA`), which keeps the
			// chain connected.
			segStart[0] += boneA[0] * len * PX; segStart[1] += boneA[1] * len * PX; segStart[2] += boneA[2] * len * PX;
		}
	}

	/** 【食腔】蕾→閉じたまま→膨らむ周期を繰り返し、周期の変わり目で胞子を噴く。glow は発光パス。 */
	private void drawSacs(VertexConsumer vc, ClientLevel level, int i, Style s, boolean glow) {
		// Sacs take the shared roll range just after limbs. With STYLE_B that is [0.2, 0.27).
		int key = key(i, 21);
		float roll = frac(key);
		if (roll < s.limbChance || roll >= s.limbChance + s.sacChance) return;
		int d = fdir[i];
		int[] nt = N[d], tt = U[d], bt = W[d];
		// Gives 1 to `sacCluster` sacs. With STYLE_B (2) a face has one or two sacs.
		int cluster = 1 + (s.sacCluster > 1 ? Math.floorMod(key >>> 6, s.sacCluster) : 0);
		for (int j = 0; j < cluster; j++) {
			int key3 = key(i, 22 + j);
			float oU = (frac(key3) - 0.5F) * 0.62F;
			float oW = (frac(key3 >>> 5) - 0.5F) * 0.62F;
			// 周期 170〜430 tick
			float period = 170.0F + frac(key3 >>> 9) * 260.0F;
			float phase = frac(key3 >>> 3) * period;
			float turns = (t + phase) / period;
			float cyc = turns - Mth.m_14143_(turns);
			// Peak size is 6 px when two hash bits are zero (1 in 4) and 8 px otherwise.
			int dmax = ((key3 >>> 13) & 3) == 0 ? 6 : 8;
			int size;
			float lift;
			if (cyc < 0.03F) {
				// 噴いた直後：小さく、明るさが急に落ちる
				size = 2;
				lift = 1.0F - (cyc / 0.03F) * 0.8F;
			} else if (cyc < 0.30F) {
				size = cyc < 0.12F ? 2 : 4;
				lift = 0.2F;
			} else {
				// 膨らむ：脈打ちが次第に速くなり、最後に一瞬強く光る
				float ot = (cyc - 0.30F) / 0.70F;
				float h = Mth.m_14031_(t * (0.18F + 0.50F * ot * ot) + phase);
				size = ot < 0.55F ? 6 : dmax;
				lift = 0.25F + 0.55F * ot * ot + 0.20F * Math.max(0.0F, h) + (ot > 0.96F ? 0.6F : 0.0F);
			}
			anchor(i, oU, oW, -PX, boneOrigin);
			// `lastT == lastT` is false only for NaN, which is the first frame. Spores fire only
			// in the base pass, when time moved forward by under 4 ticks and the whole-cycle count
			// changed since the last frame. Each wrap therefore bursts once, and jumps or the
			// 72000 wrap are skipped.
			if (!glow && lastT == lastT && t > lastT && t - lastT < 4.0F
					&& Mth.m_14143_((lastT + phase) / period) != Mth.m_14143_(turns)) {
				burst(level, boneOrigin, nt, key3);
			}
			for (int k = 0; k < 3; k++) {
				boneA[k] = tt[k]; boneB[k] = nt[k]; boneCross[k] = bt[k];
			}
			float c = 1.0F;
			int light = flight[i];
			if (glow) {
				// Glow brightness follows `lift`. With STYLE_B the factor is 0.6+0.4·0.76/1.7+0.3
				// ≈ 1.079, so a freshly burst sac at lift 0.2 glows at about 0.216.
				c = Math.min(1.0F, lift * (0.6F + 0.4F * (s.veinBase + s.veinPulse) / 1.7F + 0.3F));
				light = 0xF000F0;
			}
			// Glow boxes are 0.2 px larger on each side than the body, so they wrap it without
			// z-fighting.
			float grow = glow ? 0.2F : 0.0F;
			int half = size / 2;
			int top = size - 1;
			if (!glow && size >= 4) {
				// 根元の台座
				box(vc, boneOrigin, boneA, boneB, boneCross, -half - 1, half + 1, 0.0F, 2.0F, -half - 1, half + 1,
						0, 48, size + 2, 2, size + 2, 64, 64, c, c, c, light);
			}
			// 本体
			box(vc, boneOrigin, boneA, boneB, boneCross, -half - grow, half + grow, 0.0F, top + grow,
					-half - grow, half + grow, 0, 32, size, top, size, 64, 64, c, c, c, light);
			if (size >= 4) {
				// 先端
				box(vc, boneOrigin, boneA, boneB, boneCross, -half + 1 - grow, half - 1 + grow, top, top + 2 + grow + grow,
						-half + 1 - grow, half - 1 + grow, 32, 32, size - 2, 2, size - 2, 64, 64, c, c, c, light);
			}
		}
	}

	/** 食腔の位置から法線方向へ胞子を噴き出す。 */
	private void burst(ClientLevel level, float[] at, int[] nt, int seed) {
		// `at` is camera-relative, so the camera position is added back to get world coordinates.
		// The spawn point is pushed 0.35 blocks out along the normal.
		double x = at[0] + camX + nt[0] * 0.35;
		double y = at[1] + camY + nt[1] * 0.35;
		double z = at[2] + camZ + nt[2] * 0.35;
		// Seeded from the sac's hash and the current time, so each burst scatters its 12 particles
		// differently.
		Random random = new Random(seed ^ Float.floatToIntBits(t));
		for (int k = 0; k < 12; k++) {
			double speed = 0.05 + random.nextDouble() * 0.1;
			level.m_7106_(ModParticles.SPORE_JET.get(), x, y, z,
					nt[0] * speed + (random.nextDouble() - 0.5) * 0.08,
					nt[1] * speed + (random.nextDouble() - 0.5) * 0.08 + 0.01,
					nt[2] * speed + (random.nextDouble() - 0.5) * 0.08);
		}
	}

	/** 肢に使うバニラのテクスチャ（LIMBS の先頭列はこの添え字）。 */
	private static final ResourceLocation[] LIMB_TEX = {
			ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"),
			ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png"),
			ResourceLocation.withDefaultNamespace("textures/entity/cow/cow.png"),
			ResourceLocation.withDefaultNamespace("textures/entity/pig/pig.png"),
			ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper.png"),
			ResourceLocation.withDefaultNamespace("textures/entity/spider/spider.png"),
			ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"),
	};

	/** 肢の種別（LIMBS の 9 列目）。 */
	private static final int HEAD = 0, ARM = 1, LEGS = 2;
	/** {tex, texW, texH, u, v, w, h, d, 種別, 重み}（寸法は px）。 */
	private static final int[][] LIMBS = {
			{0, 64, 64, 0, 0, 8, 8, 8, 0, 5},
			{0, 64, 64, 40, 16, 4, 12, 4, 1, 6},
			{1, 64, 32, 0, 0, 8, 8, 8, 0, 3},
			{1, 64, 32, 40, 16, 2, 12, 2, 1, 4},
			{2, 64, 32, 0, 0, 8, 8, 6, 0, 3},
			{3, 64, 32, 0, 0, 8, 8, 8, 0, 2},
			{4, 64, 32, 0, 0, 8, 8, 8, 0, 2},
			{5, 64, 32, 18, 0, 16, 2, 2, 2, 4},
			{6, 64, 64, 0, 0, 8, 8, 8, 0, 2},
			{6, 64, 64, 40, 16, 4, 12, 4, 1, 2},
			{0, 64, 64, 0, 16, 4, 12, 4, 1, 4},
			{0, 64, 64, 16, 16, 8, 12, 4, 0, 4},
			{1, 64, 32, 0, 16, 2, 12, 2, 1, 3},
			{1, 64, 32, 16, 16, 8, 12, 4, 0, 2},
			{6, 64, 64, 0, 16, 4, 12, 4, 1, 1},
			{6, 64, 64, 16, 16, 8, 12, 4, 0, 2},
			{4, 64, 32, 16, 16, 8, 12, 4, 0, 2},
	};
	/** 重みの合計。 */
	private static final int LIMB_WEIGHT;
	static {
		// The weights in column 9 sum to 51.
		int w = 0;
		for (int[] l : LIMBS) w += l[9];
		LIMB_WEIGHT = w;
	}

	/**
	 * Returns −1 unless the shared roll falls below `limbChance`. Otherwise it picks a row in
	 * proportion to its weight. For example, r = 7 passes row 0 (weight 5, leaving 2) and stops at
	 * row 1 (weight 6), an arm.
	 */
	private int limbKind(int i, Style s) {
		if (frac(key(i, 21)) >= s.limbChance) return -1;
		int r = Math.floorMod(key(i, 31), LIMB_WEIGHT);
		for (int k = 0; k < LIMBS.length; k++) {
			r -= LIMBS[k][9];
			if (r < 0) return k;
		}
		// Unreachable while r < LIMB_WEIGHT, since the loop subtracts exactly that total.
		return 0;
	}

	/**
	 * 肢を面から生やし、ゆっくり揺らす。cover は被膜パスで、一回り大きな箱を
	 * COVER テクスチャのランダムな位置で貼る。
	 */
	private void drawLimb(VertexConsumer vc, int i, int kind, boolean cover) {
		int[] l = LIMBS[kind];
		int d = fdir[i];
		int[] nt = N[d], tt = U[d], bt = W[d];
		// Salts 32 and 33 give placement and orientation values that stay the same in the limb
		// pass and the cover pass, so the cover lines up with its limb.
		int key = key(i, 32), key2 = key(i, 33);
		float oU = (frac(key) - 0.5F) * 0.4F;
		float oW = (frac(key >>> 7) - 0.5F) * 0.4F;
		float phase = frac(key >>> 11) * 6.28F;
		float spin = Mth.m_14031_(t * 0.07F + phase);
		float tilt = Mth.m_14031_(t * 0.045F + phase * 1.7F);
		// ときどき小刻みに痙攣する
		float flex = Mth.m_14031_(t * 0.021F + phase * 0.6F) > 0.93F
				? Mth.m_14031_(t * 1.9F) * 0.5F : 0.0F;
		float wink = 0.5F + 0.5F * Mth.m_14031_(t * 0.03F + phase * 2.3F);
		int type = l[8];
		int w = l[5], h = l[6], dep = l[7];
		// Limbs 10 blocks or more away are tinted darker and browner. In the cover pass all
		// colours are a flat 0.95.
		boolean far = fd2[i] >= 100.0F;
		float cr = cover ? 0.95F : far ? 0.5F : 0.8F;
		float cg = cover ? 0.95F : far ? 0.68F : 0.88F;
		float cb = cover ? 0.95F : far ? 0.42F : 0.7F;
		// The cover box is grown by 0.5 px on each side to enclose the limb.
		float gr = cover ? 0.5F : 0.0F;
		// The cover picks a random 0–31 px UV origin in the 64×64 cover texture. A bare limb uses
		// the row's own UV and texture size.
		int u = cover ? key2 >>> 4 & 0x1f : l[3];
		int vv = cover ? key2 >>> 10 & 0x1f : l[4];
		int texW = cover ? 64 : l[1];
		int texH = cover ? 64 : l[2];
		int light = flight[i];
		// LEGS rows draw a mirrored pair, one for each value of `side`. Other types draw once.
		int count = type == LEGS ? 2 : 1;
		for (int p = 0; p < count; p++) {
			if (type == HEAD) {
				float fx = (frac(key2) - 0.5F) * 1.0F + spin * 0.14F + flex * 0.2F;
				float fz = (frac(key2 >>> 6) - 0.35F) * 0.8F + tilt * 0.1F;
				float fn = (frac(key2 >>> 12) - 0.5F) * 0.9F + tilt * 0.06F;
				// 面からの突き出し量
				float n0 = dep * (0.35F + 0.25F * wink);
				// The head box is centred in U/W and spans n0−dep to n0 along its third axis. The
				// `wink` term moves n0 between 0.35 and 0.6 of the depth, so the head bobs in and
				// out.
				triad(tt, bt, nt, fx, fz, fn);
				anchor(i, oU, oW, 0.0F, boneOrigin);
				box(vc, boneOrigin, boneA, boneB, boneCross, -w * 0.5F - gr, w * 0.5F + gr,
						-h * 0.5F - gr, h * 0.5F + gr, n0 - dep - gr, n0 + gr, u, vv, w, h, dep, texW, texH, cr, cg, cb, light);
			} else if (type == ARM) {
				float rx = (frac(key2) - 0.5F) * 0.9F + spin * 0.22F + flex * 0.5F;
				float ry = (frac(key2 >>> 6) - 0.5F) * 0.9F + tilt * 0.2F + flex * 0.3F;
				float rz = frac(key2 >>> 12) * 6.28F;
				// The arm box spans −drop to h−drop along its length, so 5–8 px of it is sunk
				// below the anchor.
				float drop = 5.0F + 3.0F * wink;
				triadArm(tt, bt, nt, rx, ry, rz);
				anchor(i, oU, oW, 0.0F, boneOrigin);
				box(vc, boneOrigin, boneA, boneB, boneCross, -w * 0.5F - gr, w * 0.5F + gr,
						-drop - gr, (h - drop) + gr, -dep * 0.5F - gr, dep * 0.5F + gr, u, vv, w, h, dep, texW, texH, cr, cg, cb, light);
			} else { // 左右一対
				float side = p == 0 ? 1.0F : -1.0F;
				// Each leg leans away from the centre on its own side, and both legs twitch
				// together.
				float lx = side * (0.35F + frac(key2 >>> (p * 5)) * 0.5F) + spin * 0.18F * side + flex * 0.6F;
				float lz = (frac(key2 >>> (6 + p * 3)) - 0.5F) * 0.7F + tilt * 0.2F;
				float stem = 7.0F + 4.0F * wink;
				triadLeg(tt, bt, nt, lx, lz);
				anchor(i, oU + side * 0.12F, oW, 0.0F, boneOrigin);
				box(vc, boneOrigin, boneA, boneB, boneCross, stem - w - gr, stem + gr,
						-h * 0.5F - gr, h * 0.5F + gr, -dep * 0.5F - gr, dep * 0.5F + gr, u, vv, w, h, dep, texW, texH, cr, cg, cb, light);
			}
		}
	}

	/** 頭の向き：三つの角で回した軸を boneA/boneB/boneCross へ。 */
	private void triad(int[] tt, int[] bt, int[] nt, float lx, float lz, float ln) {
		// Rotates the face frame in three steps: around `bt` by lx (mixing `tt` and `nt`), then
		// around the rotated U axis by lz, then around the resulting third axis by ln. The results
		// go into the shared bone arrays.
		float cl = Mth.m_14089_(lx), sl = Mth.m_14031_(lx), cz = Mth.m_14089_(lz), sz = Mth.m_14031_(lz),
				cn = Mth.m_14089_(ln), sn = Mth.m_14031_(ln);
		for (int k = 0; k < 3; k++) {
			float mx = tt[k] * cl - nt[k] * sl;
			float my = tt[k] * sl + nt[k] * cl;
			float ax = bt[k] * cz + my * sz;
			float az = -bt[k] * sz + my * cz;
			boneA[k] = mx * cn + ax * sn;
			boneB[k] = -mx * sn + ax * cn;
			boneCross[k] = az;
		}
	}

	/** 腕の向き：面内で ra 回してから rx・ry で振る。 */
	private void triadArm(int[] tt, int[] bt, int[] nt, float rx, float ry, float ra) {
		// Starts from the in-plane axes rotated by ra and the inward normal (−nt), then applies rx
		// and ry. `boneA`, `boneB` and `boneCross` receive the final axes for `box`.
		float cla = Mth.m_14089_(ra), sla = Mth.m_14031_(ra), cx = Mth.m_14089_(rx), sx = Mth.m_14031_(rx),
				cy = Mth.m_14089_(ry), sy = Mth.m_14031_(ry);
		for (int k = 0; k < 3; k++) {
			float jx = tt[k] * cla + bt[k] * sla;
			float jy = -tt[k] * sla + bt[k] * cla;
			float jz = -nt[k];
			float lx = jx * cx + jz * sx;
			float lz = -jx * sx + jz * cx;
			float ly = jy * cy + lz * sy;
			boneA[k] = lx;
			boneB[k] = -jy * sy + lz * cy;
			boneCross[k] = ly;
		}
	}

	/** 脚の向き：法線と tt の間で lx、さらに bt 側へ lz 傾ける。 */
	private void triadLeg(int[] tt, int[] bt, int[] nt, float lx, float lz) {
		// Rotates the normal toward `tt` by lx, then tips that direction toward `bt` by lz. The
		// leg's length axis (`boneA`) therefore starts out along the normal.
		float cl = Mth.m_14089_(lx), sl = Mth.m_14031_(lx), cz = Mth.m_14089_(lz), sz = Mth.m_14031_(lz);
		for (int k = 0; k < 3; k++) {
			float bx = nt[k] * cl + tt[k] * sl;
			float by = -nt[k] * sl + tt[k] * cl;
			float ax = bx * cz + bt[k] * sz;
			float az = -bx * sz + bt[k] * cz;
			boneA[k] = ax;
			boneB[k] = az;
			boneCross[k] = by;
		}
	}

	/**
	 * Scratch corners shared by `box` and `quad`. The corner index bits are bit 0 for x1, bit 1
	 * for y1 and bit 2 for z1.
	 */
	private final float[] cornerX = new float[8], cornerY = new float[8], cornerZ = new float[8];

	/**
	 * origin から三軸 ax/ay/az に沿った直方体（範囲は px）を、エンティティモデルと同じ
	 * UV 展開（u, v 起点、幅 w・高さ h・奥行 d）で描く。
	 */
	private void box(VertexConsumer vc, float[] origin, float[] ax, float[] ay, float[] az,
			float x0, float x1, float y0, float y1, float z0, float z1,
			int u, int v, int w, int h, int d, int texW, int texH, float r, float g, float b, int light) {
		// Builds the 8 corners from pixel ranges scaled by 1/16 and laid out along the three axes
		// from `origin`.
		for (int c = 0; c < 8; c++) {
			float lx = ((c & 1) == 0 ? x0 : x1) * PX;
			float ly = ((c & 2) == 0 ? y0 : y1) * PX;
			float lz = ((c & 4) == 0 ? z0 : z1) * PX;
			cornerX[c] = origin[0] + ax[0] * lx + ay[0] * ly + az[0] * lz;
			cornerY[c] = origin[1] + ax[1] * lx + ay[1] * ly + az[1] * lz;
			cornerZ[c] = origin[2] + ax[2] * lx + ay[2] * ly + az[2] * lz;
		}
		// UVs follow the entity-cube layout. For a zombie head (u 0, v 0, w 8, h 8, d 8, 64×64)
		// the +az face spans (8,8) to (16,16) px, which is 0.125 to 0.25.
		float su = 1.0F / texW;
		float sv = 1.0F / texH;
		// The six faces are +az, −az, +ax, −ax, +ay and −ay. Each passes its outward normal, so
		// `quad` can cull it and check its winding.
		quad(vc, 6, 7, 5, 4, (u + d) * su, (v + d) * sv, (u + d + w) * su, (v + d + h) * sv,
				az[0], az[1], az[2], r, g, b, light);
		quad(vc, 3, 2, 0, 1, (u + 2 * d + w) * su, (v + d) * sv, (u + 2 * d + 2 * w) * su, (v + d + h) * sv,
				-az[0], -az[1], -az[2], r, g, b, light);
		quad(vc, 7, 3, 1, 5, (u + d + w) * su, (v + d) * sv, (u + 2 * d + w) * su, (v + d + h) * sv,
				ax[0], ax[1], ax[2], r, g, b, light);
		quad(vc, 2, 6, 4, 0, u * su, (v + d) * sv, (u + d) * su, (v + d + h) * sv,
				-ax[0], -ax[1], -ax[2], r, g, b, light);
		quad(vc, 2, 3, 7, 6, (u + d) * su, v * sv, (u + d + w) * su, (v + d) * sv,
				ay[0], ay[1], ay[2], r, g, b, light);
		quad(vc, 4, 5, 1, 0, (u + d + w) * su, v * sv, (u + d + 2 * w) * su, (v + d) * sv,
				-ay[0], -ay[1], -ay[2], r, g, b, light);
	}

	private void quad(VertexConsumer vc, int c0, int c1, int c2, int c3, float u0, float v0, float u1, float v1,
			float nx, float ny, float nz, float r, float g, float b, int light) {
		// 座標はカメラ相対なので、法線がカメラから離れる向きの面は描かない
		if (nx * cornerX[c0] + ny * cornerY[c0] + nz * cornerZ[c0] > 0.0F) return;
		float ex = cornerX[c1] - cornerX[c0];
		float ey = cornerY[c1] - cornerY[c0];
		float ez = cornerZ[c1] - cornerZ[c0];
		float fx = cornerX[c3] - cornerX[c0];
		float fy = cornerY[c3] - cornerY[c0];
		float fz = cornerZ[c3] - cornerZ[c0];
		// (e×f)·n is the winding direction of c0→c1→c3 relative to the normal. A negative value
		// means the listed corner order runs backwards, so the vertices are emitted reversed with
		// UVs still on the right corners.
		if ((ey * fz - ez * fy) * nx + (ez * fx - ex * fz) * ny + (ex * fy - ey * fx) * nz < 0.0F) {
			// 巻き順が法線と逆向きなら c1 と c3 を入れ替える
			vtx(vc, cornerX[c0], cornerY[c0], cornerZ[c0], r, g, b, u0, v0, light, nx, ny, nz);
			vtx(vc, cornerX[c3], cornerY[c3], cornerZ[c3], r, g, b, u0, v1, light, nx, ny, nz);
			vtx(vc, cornerX[c2], cornerY[c2], cornerZ[c2], r, g, b, u1, v1, light, nx, ny, nz);
			vtx(vc, cornerX[c1], cornerY[c1], cornerZ[c1], r, g, b, u1, v0, light, nx, ny, nz);
			return;
		}
		vtx(vc, cornerX[c0], cornerY[c0], cornerZ[c0], r, g, b, u0, v0, light, nx, ny, nz);
		vtx(vc, cornerX[c1], cornerY[c1], cornerZ[c1], r, g, b, u1, v0, light, nx, ny, nz);
		vtx(vc, cornerX[c2], cornerY[c2], cornerZ[c2], r, g, b, u1, v1, light, nx, ny, nz);
		vtx(vc, cornerX[c3], cornerY[c3], cornerZ[c3], r, g, b, u0, v1, light, nx, ny, nz);
	}

	/**
	 * Per-direction axes indexed by ordinal: N is the outward normal, and U and W are fixed
	 * in-plane axes. All face placement, wave coordinates and organ orientation are built from
	 * these.
	 */
	private static final Direction[] DIRS = Direction.values();
	private static final int[][] N = new int[6][3];
	private static final int[][] U = new int[6][3];
	private static final int[][] W = new int[6][3];

	static {
		for (Direction d : DIRS) {
			int o = d.ordinal();
			N[o] = new int[]{d.m_122429_(), d.m_122430_(), d.m_122431_()};
			// Y faces use x and z in the plane, X faces use z and y, and Z faces use x and y.
			// Opposite faces share the same U/W, which is why some directions need the winding
			// flip in `drawSurface`.
			if (d.m_122434_() == Direction.Axis.Y) {
				U[o] = new int[]{1, 0, 0};
				W[o] = new int[]{0, 0, 1};
			} else if (d.m_122434_() == Direction.Axis.X) {
				U[o] = new int[]{0, 0, 1};
				W[o] = new int[]{0, 1, 0};
			} else {
				U[o] = new int[]{1, 0, 0};
				W[o] = new int[]{0, 1, 0};
			}
		}
	}
}
