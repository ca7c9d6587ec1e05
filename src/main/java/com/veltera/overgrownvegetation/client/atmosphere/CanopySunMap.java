/*
 * Bakes, off the render thread, a 96×96 map of what lies along the sun or moon direction near the
 * camera, and feeds it with related tint, moon and sky values to up to four shaders. tick, called
 * with the level and a tick counter, drops the map when it would have no effect, collects a
 * finished build and starts at most one new build per 64 ticks on ScanThread.EXECUTOR. upload,
 * called from a render stage event, writes the uniforms each frame and copies a newly finished map
 * into a DynamicTexture. Both share static state (building, shown, uploadPending, broken), and
 * broken, once set, turns the map off for the rest of the session. Each pixel packs the top solid
 * and foliage heights, a crown count and a biome flag, which debugAt unpacks.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 太陽の向きに沿って焼いた林冠の影の地図。
 */
public final class CanopySunMap {
	/**
	 * Side of the square map in pixels; one pixel per block column in the plane the map is
	 * projected onto.
	 */
	private static final int SIZE = 96;
	/**
	 * The map's floor is this far below the ground height chosen in tick, and its ceiling is ABOVE
	 * blocks over the camera's block y.
	 */
	private static final int BELOW = 24;
	private static final int ABOVE = 72;
	/**
	 * Minimum tick gap between the starts of two builds.
	 */
	private static final int REBUILD_TICKS = 64;
	/**
	 * Lights lower than this drop the map, which also keeps every division by sunY in trace,
	 * upload and debugAt away from zero.
	 */
	private static final float MIN_SUN_Y = 0.2F;
	/**
	 * Scales the projected camera position before wrap64 gives the fleck offset.
	 */
	private static final double FLECK_SCALE = 1.7;

	/**
	 * One finished build: where it sits in the projected plane, the vertical range that was swept
	 * and the light direction it was swept along. The pixels are filled by the worker and are only
	 * read afterwards.
	 */
	private static final class Map {
		final int originU;
		final int originV;
		final int baseY;
		final int topY;
		final double sunX;
		final double sunY;
		final double sunZ;
		final int camY;
		final int[] pixels = new int[SIZE * SIZE];

		/**
		 * tick passes the chosen ground height, not the camera's y, as the camY argument.
		 */
		Map(int originU, int originV, int baseY, int topY, Vec3 sun, int camY) {
			this.originU = originU;
			this.originV = originV;
			this.baseY = baseY;
			this.topY = topY;
			this.sunX = sun.f_82479_;
			this.sunY = sun.f_82480_;
			this.sunZ = sun.f_82481_;
			this.camY = camY;
		}
	}

	/**
	 * The build in flight; while it is not null, tick starts no other build.
	 */
	@Nullable
	private static CompletableFuture<Map> building;
	/**
	 * Starts far in the past so the first eligible tick builds at once; clear resets it for the
	 * same reason.
	 */
	private static long buildStartTick = -1_000_000L;
	/**
	 * Consecutive failures, counted on the worker thread and reset by tick when a build succeeds.
	 */
	private static volatile int buildFailures;
	@Nullable
	private static Map shown;
	/**
	 * Set when shown changes, so the pixels are copied to the texture only once per build.
	 */
	private static boolean uploadPending;
	@Nullable
	private static DynamicTexture texture;
	private static boolean broken;
	/**
	 * Scratch array that hue fills inside upload.
	 */
	private static final float[] RGB = new float[3];
	private CanopySunMap() {
	}

	/**
	 * True only with a finished map, a supported terrain renderer and no earlier failure.
	 */
	static boolean active() {
		return !SodiumTerrain.unsupported() && !broken && shown != null;
	}

	/** 木陰の色味と明るさを rgb に掛ける。 */
	static void shadeColor(float[] rgb) {
		float level = shadeLevel();
		hue(rgb);
		rgb[0] *= level;
		rgb[1] *= level;
		rgb[2] *= level;
	}

	/** 木陰の明るさ係数。 */
	private static float shadeLevel() {
		var atmo = DesignData.atmosphere();
		return Mth.m_14179_(SunLight.backlight(), atmo.shade(), atmo.shadeBacklit());
	}

	/** 影の中の色味。 */
	private static void hue(float[] rgb) {
		var atmo = DesignData.atmosphere();
		float tint = atmo.shadeTint();
		float sunH = sunHeight();
		float[] dusk = atmo.duskTint();
		float[] day = atmo.shadeHue();
		float r;
		float g;
		float b;
		// A sun height of 0.05 gives t = 0 and 0.4 gives (0.4 − 0.05) / 0.35 = 1 before the range
		// limit and smoothing.
		if (sunH >= 0.0F) {
			// 日中: 夕方の色から昼の色へ。
			float t = SunLight.smooth(Mth.m_14036_((sunH - 0.05F) / 0.35F, 0.0F, 1.0F));
			r = Mth.m_14179_(t, dusk[0], day[0]);
			g = Mth.m_14179_(t, dusk[1], day[1]);
			b = Mth.m_14179_(t, dusk[2], day[2]);
		} else {
			// 日没から夜の色へ寄せる。
			float[] nightTint = atmo.nightTint();
			float night = nightWeight();
			r = Mth.m_14179_(night, dusk[0], nightTint[0]);
			g = Mth.m_14179_(night, dusk[1], nightTint[1]);
			b = Mth.m_14179_(night, dusk[2], nightTint[2]);
		}
		rgb[0] = Mth.m_14179_(tint, 1.0F, r);
		rgb[1] = Mth.m_14179_(tint, 1.0F, g);
		rgb[2] = Mth.m_14179_(tint, 1.0F, b);
	}

	/** 太陽の高さ (向きの y)。ワールドが無ければ 1。 */
	private static float sunHeight() {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		// Uses the full-tick light direction, so the value changes only between ticks.
		return level == null ? 1.0F : (float) SunLight.sunDirection(level, 1.0F).f_82480_;
	}

	/**
	 * Zero while the sun is at or above the horizon; at h = −0.1 the weight is 0.1 / 0.2 = 0.5
	 * before smoothing.
	 */
	private static float nightWeight() {
		float h = sunHeight();
		return h >= 0.0F ? 0.0F : SunLight.smooth(Mth.m_14036_(-h / 0.2F, 0.0F, 1.0F));
	}

	/**
	 * 月明かりにも地図の影を乗せる強さ (0〜)。月の明るさ・高さと雨で弱める。
	 */
	static float moonMap(ClientLevel level, float partialTick) {
		var atmo = DesignData.atmosphere();
		float min = atmo.moonMapPhaseMin();
		float phaseGate = SunLight.smooth(Mth.m_14036_(
				(level.m_46940_() - min) / (1.0F - min), 0.0F, 1.0F));
		return SunLight.night(level, partialTick) * SunLight.moonHeight(level, partialTick)
				* phaseGate * (1.0F - 0.9F * level.m_46722_(partialTick));
	}

	/**
	 * Dropping the future does not cancel it; its result is simply never collected. The texture,
	 * uploadPending and broken are left untouched.
	 */
	static void clear() {
		building = null;
		buildStartTick = -1_000_000L;
		shown = null;
	}

	static void tick(ClientLevel level, long tick) {
		if (SodiumTerrain.unsupported() || broken) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// 太陽が出ていれば太陽、夜なら月の向き。
		Vec3 sun = SunLight.lightDirection(level, 1.0F);
		boolean moonOut = SunLight.isMoonlight(level, 1.0F);
		// 影を焼いても効かない間は地図を捨てる。
		if (DesignData.atmosphere().surfaceShade() <= 0.0F
				|| (sun.f_82480_ < MIN_SUN_Y)
				|| (ForestPresence.openCover() <= 0.001F && !(!moonOut && terrainShadowOn()))
				|| (moonOut && moonMap(level, 1.0F) <= 0.01F)) {
			clear();
			return;
		}
		// A finished build is collected here on the tick thread; a failed build completes with
		// null, so the old map stays shown.
		if (building != null) {
			if (!building.isDone()) {
				return;
			}
			Map done = building.getNow(null);
			building = null;
			if (done != null) {
				shown = done;
				buildFailures = 0;
				uploadPending = true;
			}
		}
		// Runs even after a build was just collected, so builds start no closer together than
		// REBUILD_TICKS.
		if (tick - buildStartTick < REBUILD_TICKS) {
			return;
		}
		buildStartTick = tick;
		var camera = mc.f_91063_.m_109153_().m_90583_();
		int camY = Mth.m_14107_(camera.f_82480_);
		// The ground height is the lower of the camera's block y and the MOTION_BLOCKING height of
		// its column, but never more than 100 below the camera.
		int top = Math.min(camY,
				level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(camera.f_82479_), Mth.m_14107_(camera.f_82481_)));
		// 地表がカメラより 100 ブロック以上下なら、そこで止める。
		top = Math.max(top, camY - 100);
		// 太陽の向きに沿って y = 0 の面へ写した位置を地図の中心にする。
		double dx = camera.f_82479_ - top * sun.f_82479_ / sun.f_82480_;
		double dz = camera.f_82481_ - top * sun.f_82481_ / sun.f_82480_;
		var map = new Map(Mth.m_14107_(dx) - SIZE / 2, Mth.m_14107_(dz) - SIZE / 2,
				top - BELOW, camY + ABOVE, sun, top);
		// Pixel i is traced at u = i % SIZE, v = i / SIZE, the same row order upload uses to copy
		// it.
		building = CompletableFuture.supplyAsync(() -> {
			long start = System.nanoTime();
			for (int i = 0; i < map.pixels.length; i++) {
				map.pixels[i] = trace(level, map, i % SIZE, i / SIZE);
			}
			lastBuildMicros = (System.nanoTime() - start) / 1_000L;
			if (++builds % 20 == 1) {
				OvergrownVegetation.LOGGER.info("林冠の地図(裏のスレッド、{}): 1 回 {} µs",
						map.sunY > 0.0 && SunLight.isMoonlight(level, 1.0F) ? "月" : "太陽",
						lastBuildMicros);
			}
			return map;
		}, ScanThread.EXECUTOR).exceptionally(e -> {
			if (++buildFailures >= 3) {
				broken = true;
				OvergrownVegetation.LOGGER.error(
						"林冠の日向の地図を 3 回続けて作れなかったので、このセッションでは使わない(地面の影だけに戻す)", e);
			} else {
				OvergrownVegetation.LOGGER.warn("林冠の日向の地図を作れなかった(次の回にもう一度): {}", e.toString());
			}
			return null;
		});
	}

	/** ワーカースレッド。1 画素ぶん太陽の方向へ掃き、固い物と葉の上端、葉の層の重みを詰めて返す。 */
	private static int trace(ClientLevel level, Map map, int u, int v) {
		double ox = map.originU + u + 0.5;
		double oz = map.originV + v + 0.5;
		double sx = map.sunX / map.sunY;
		double sz = map.sunZ / map.sunY;
		// 地図の中心の高さで通る位置のバイオームで、画素の a を決める。
		boolean overgrownLike = ModBiomes.isOvergrownLike(level.m_204166_(BlockPos.m_274561_(ox + map.camY * sx,
				map.camY, oz + map.camY * sz)));
		double px = ox + map.baseY * sx;
		double py = (double) map.baseY;
		double pz = oz + map.baseY * sz;
		double stepX = map.sunX * 0.5;
		double stepY = map.sunY * 0.5;
		double stepZ = map.sunZ * 0.5;
		int solidMax = 0;
		int foliageMax = 0;
		int crowns = 0;
		int run = 0;
		double foliageTopY = Double.NEGATIVE_INFINITY;
		// Each step climbs 0.5·sunY, so a vertical gap over 1.5·sunY between foliage hits means
		// more than three empty steps.
		double danglingGap = 1.5 * map.sunY;
		long lastPos = Long.MIN_VALUE;
		long lastColumn = Long.MIN_VALUE;
		int colHeight = 0;
		long lastSection = Long.MIN_VALUE;
		boolean sectionEmpty = false;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		while (py < map.topY) {
			px += stepX;
			py += stepY;
			pz += stepZ;
			int ix = Mth.m_14107_(px);
			int iy = Mth.m_14107_(py);
			int iz = Mth.m_14107_(pz);
			// Packs both ints into one key; the mask keeps a negative iz from sign-extending over
			// the ix bits.
			long column = (long) ix << 32 | iz & 0xFFFFFFFFL;
			if (column != lastColumn) {
				lastColumn = column;
				colHeight = level.m_6924_(Heightmap.Types.WORLD_SURFACE, ix, iz);
			}
			// Points above the column's WORLD_SURFACE height hold no blocks; the height is cached
			// until the column changes.
			if (iy >= colHeight) {
				continue;
			}
			long pos = BlockPos.m_121882_(ix, iy, iz);
			// Half steps often land in the same block twice, so repeats are skipped.
			if (pos == lastPos) {
				continue;
			}
			lastPos = pos;
			// The per-section air test is cached until the sweep enters another section.
			long section = SectionPos.m_123209_(ix >> 4, iy >> 4, iz >> 4);
			if (section != lastSection) {
				lastSection = section;
				sectionEmpty = SunTrace.sectionIsAir(level, ix, iy, iz);
			}
			if (sectionEmpty) {
				continue;
			}
			var state = level.m_8055_(cursor.m_122178_(ix, iy, iz));
			// States rejected by these two tests are passed over and do not count as hits.
			if (state.m_60795_() || state.m_60812_(level, cursor).m_83281_()) {
				continue;
			}
			// 地図の底からの高さ (0..255)。
			int alpha = Mth.m_14045_(1 + iy - map.baseY, 0, 255);
			// States passing m_60815_ raise the solid top; every other hit counts as foliage.
			if (state.m_60815_()) {
				solidMax = Math.max(solidMax, alpha);
			} else {
				foliageMax = Math.max(foliageMax, alpha);
				// 間が空いたら別の葉の層として数える。
				if (run > 0 && py - foliageTopY > danglingGap) {
					crowns += SunTrace.crownWeight(run);
					run = 0;
				}
				run++;
				foliageTopY = py;
			}
		}
		// Closes the last foliage run, which never meets a later gap.
		if (run > 0) {
			crowns += SunTrace.crownWeight(run);
		}
		// Layout from the top byte: 0xFF or 128 for the biome flag, crowns capped at 15 and scaled
		// by 17 to fill 0 to 255 (2 crowns give 34), foliage top, solid top. A zero height byte
		// means nothing was hit, since a hit at baseY already gives 1.
		return (overgrownLike ? 0xFF : 128) << 24 | Math.min(crowns, 15) * 17 << 16
				| foliageMax << 8 | solidMax;
	}

	/**
	 * Holds the texture's m_117963_ value only while the map is bound this frame, and −1
	 * otherwise.
	 */
	static int sporeTexture = -1;
	/** upload() 用の作業領域。 */
	private static final float[] SKY_TINT = {1F, 1F, 1F};
	/** OvSunA / OvMapA と同じ値の写し。 */
	static final float[] SPORE_SUN_A = new float[4];
	static final float[] SPORE_MAP_A = new float[4];

	/**
	 * Sets the same uniforms on three GameRenderer shaders and the liana canopy shader; null
	 * entries are skipped throughout.
	 */
	static void upload(RenderLevelStageEvent event, boolean gateMapping) {
		sporeTexture = -1;
		var quads = new ArrayList<ShaderInstance>(4);
		quads.add(GameRenderer.m_172640_());
		quads.add(GameRenderer.m_172646_());
		quads.add(GameRenderer.m_172643_());
		quads.add(ModShaders.lianaCanopyLit());
		try {
			Minecraft mc = Minecraft.m_91087_();
			// With gateMapping false, or once broken, no map is used and the later branch switches
			// shadow and flecks off.
			Map map = (!broken && gateMapping) ? shown : null;
			float openGate = 0.0F;
			float skyUnder = 0.0F;
			Vec3 sun = null;
			float partialTick = event.getPartialTick();
			float nightV = 0.0F;
			float moonV = 0.0F;
			if (mc.f_91073_ != null) {
				nightV = SunLight.night(mc.f_91073_, partialTick);
				moonV = moonMap(mc.f_91073_, partialTick);
			}
			// Under moonlight skyUnder stays 0, so openGate then depends on the moon map weight
			// instead.
			if (map != null && mc.f_91073_ != null) {
				sun = SunLight.lightDirection(mc.f_91073_, partialTick);
				boolean moonOut = SunLight.isMoonlight(mc.f_91073_, partialTick);
				skyUnder = moonOut ? 0.0F : SunLight.daylight(mc.f_91073_, sun, partialTick);
				if (VisualQuality.canopyLight()) {
					openGate = DesignData.atmosphere().surfaceShade() * (moonOut ? moonV : skyUnder)
							* ForestPresence.openCover();
				}
			}
			// OvTint.a = 森の色味の強さ
			hue(RGB);
			float tintA = gateMapping && mc.f_91073_ != null && VisualQuality.canopyLight()
					? ForestPresence.overgrown() * DesignData.atmosphere().forestTint()
							* Mth.m_14179_(nightWeight(), 1.0F, DesignData.atmosphere().nightTintStrength())
					: 0.0F;
			float skyA = 0.0F;
			if (gateMapping && mc.f_91073_ != null && VisualQuality.canopyLight()) {
				SunLight.skyTint(mc.f_91073_, SunLight.sunDirection(mc.f_91073_, partialTick), partialTick, SKY_TINT);
				skyA = ForestPresence.sky() * DesignData.atmosphere().skyTintStrength();
			}
			var atmo = DesignData.atmosphere();
			Vec3 moonLightDir = new Vec3(0, 1, 0);
			float moonTintA = 0.0F;
			float moonShadeA = 0.0F;
			float skyDim = 0.0F;
			if (gateMapping && mc.f_91073_ != null && VisualQuality.canopyLight()) {
				float sky = ForestPresence.sky();
				moonTintA = nightV * sky;
				moonShadeA = atmo.moonShadeStrength()
						* SunLight.moonLight(mc.f_91073_, partialTick, 0.3F) * sky;
				skyDim = SunLight.moonLight(mc.f_91073_, partialTick, 0.0F);
				moonLightDir = SunLight.lightDirection(mc.f_91073_, partialTick);
			}
			float[] mm = atmo.moonMapColor();
			float warmA = gateMapping && mc.f_91073_ != null && VisualQuality.canopyLight()
					? ForestPresence.overgrown()
					: 0.0F;
			// Runs before the loop so GiantTreeLight.set has its values for each shader.
			GiantTreeLight.prepare(mc.f_91073_, mc.f_91063_.m_109153_().m_90583_(), gateMapping, nightV);
			// These uniforms are written whether or not a map is used; OvSunDir gets the light
			// direction, or straight up when the canopy terms are off, and is overwritten below
			// when the map is bound.
			for (ShaderInstance s : quads) {
				if (s != null) {
					s.m_173356_("OvSunDir").m_5805_((float) moonLightDir.f_82479_, (float) moonLightDir.f_82480_,
							(float) moonLightDir.f_82481_, 1.0F - nightV);
					s.m_173356_("OvMoon").m_5805_(moonTintA, moonShadeA, atmo.nightDesaturate(), skyDim);
					s.m_173356_("OvMoonB").m_5805_(atmo.moonShadeSide(), atmo.moonShadeBack(), atmo.moonShadeDown(), 0.0F);
					s.m_173356_("OvMoonC").m_5805_(mm[0], mm[1], mm[2], moonV);
					s.m_173356_("OvTint").m_5805_(RGB[0], RGB[1], RGB[2], tintA);
					s.m_173356_("OvSkyTint").m_5805_(SKY_TINT[0], SKY_TINT[1], SKY_TINT[2], skyA);
					s.m_173356_("OvSkyTintB").m_5805_(DesignData.atmosphere().skyTintShade(), 0.0F, 0.0F, 0.0F);
					GiantTreeLight.set(s);
					s.m_173356_("OvLift").m_5805_(CanopyLift.skyLift(), CanopyLift.skyLiftDark(), nightV,
							(float) mc.f_91066_.m_231927_().m_231551_().doubleValue());
					// 幹の影はここでは切っておき、地図を使う時だけ下で強さを入れる。
					s.m_173356_("OvTrunk")
							.m_5805_(0.0F, atmo.terrainShadowReach(), atmo.trunkShadowSoft(), 0.0F);
					float[] warm = DesignData.atmosphere().sunWarm();
					s.m_173356_("OvSunTint").m_5805_(warm[0], warm[1], warm[2],
							DesignData.atmosphere().sunWarmStrength() * (1.0F - nightV) * warmA);
				}
			}
			// Trunk shadow needs sky light, so it never turns on under moonlight, where skyUnder
			// is 0.
			boolean leavesOn = map != null && sun != null && skyUnder > 0.0F && terrainShadowOn();
			if (sun == null || (openGate <= 0.0F && !leavesOn)) {
				// 地図を使わない時は影と木漏れ日を消す。
				for (ShaderInstance s : quads) {
					if (s != null) {
						s.m_173356_("OvSunA").m_5805_(0.0F, 0.0F, 0.0F, 0.0F);
						s.m_173356_("OvFleck").m_5805_(0.0F, 0.0F, 0.0F, 0.0F);
					}
				}
				return;
			}

			// Created on first use and kept for the session.
			if (texture == null) {
				texture = new DynamicTexture(SIZE, SIZE, false);
			}
			if (uploadPending) {
				NativeImage image = texture.m_117991_();
				if (image != null) {
					for (int v = 0; v < SIZE; v++) {
						for (int u = 0; u < SIZE; u++) {
							image.m_84988_(u, v, map.pixels[v * SIZE + u]);
						}
					}
					texture.m_117985_();
				}
				uploadPending = false;
			}

			Vec3 camera = event.getCamera().m_90583_();
			double sx = map.sunX / map.sunY;
			double sz = map.sunZ / map.sunY;
			// カメラを太陽の向きに沿って y = 0 の面へ写した位置。
			double camU = camera.f_82479_ - camera.f_82480_ * sx;
			double camV = camera.f_82481_ - camera.f_82480_ * sz;
			/*
			 * 木漏れ日を風で揺らす。
			 */
			Wind wind = Wind.current();
			double windTime = Atmosphere.time(partialTick);
			// The shift grows with wind strength, capped at 1 before scaling, and is shaped by
			// Wind.branch.
			double area = (0.02 + 0.22 * Math.min(1.0, wind.strength(camera.f_82479_, camera.f_82481_, windTime)))
					* Wind.branch(windTime, 0.0);
			// Wrapping keeps the fleck offsets small however far the camera is from the origin.
			double uLocal = wrap64((camU + area * wind.dirX()) * FLECK_SCALE);
			double vLocal = wrap64((camV + area * wind.dirZ()) * FLECK_SCALE);
			// The modulo keeps the time under 1000 in magnitude, where a float still has fine
			// steps.
			float fleckTime = (float) (windTime / 20.0 % 1000.0);
			// Blends the daytime shade level with the moon map's leftover brightness by the night
			// weight.
			float addLocal = Mth.m_14179_(nightV, shadeLevel(), 1.0F - DesignData.atmosphere().moonMapStrength());
			// The same values are also kept in the static fields for code that reads them outside
			// these shaders.
			sporeTexture = texture.m_117963_();
			SPORE_SUN_A[0] = (float) sx;
			SPORE_SUN_A[1] = (float) sz;
			SPORE_SUN_A[2] = openGate;
			SPORE_SUN_A[3] = skyUnder;
			SPORE_MAP_A[0] = (float) (map.originU - camU);
			SPORE_MAP_A[1] = (float) (map.originV - camV);
			SPORE_MAP_A[2] = SIZE;
			SPORE_MAP_A[3] = (float) (map.baseY - camera.f_82480_);
			for (ShaderInstance s : quads) {
				if (s != null) {
					s.m_173350_("OvSunMap", texture.m_117963_());
					s.m_173356_("OvSunA").m_5805_((float) sx, (float) sz, openGate, skyUnder);
					s.m_173356_("OvSunDir").m_5805_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_,
							1.0F - nightV);
					// 地図の置き場 (原点 + 底)
					s.m_173356_("OvMapA").m_5805_((float) (map.originU - camU), (float) (map.originV - camV),
							SIZE, (float) (map.baseY - camera.f_82480_));
					s.m_173356_("OvShadeColor").m_5805_(addLocal, addLocal, addLocal, 1.0F);
					if (leavesOn) {
						float g = VisualQuality.atmosphereTier() >= 2 ? 2.0F : 1.0F;
						s.m_173356_("OvTrunk")
								.m_5805_(atmo.trunkShadow() * skyUnder, atmo.terrainShadowReach(),
										atmo.trunkShadowSoft(), g);
					}
					s.m_173356_("OvFleck")
							.m_5805_((float) uLocal, (float) vLocal, fleckTime,
									VisualQuality.canopyDapple() ? 1.0F : 0.0F);
				}
			}
		} catch (RuntimeException e) {
			broken = true;
			sporeTexture = -1;
			for (ShaderInstance s : quads) {
				if (s != null) {
					s.m_173356_("OvSunA").m_5805_(0.0F, 0.0F, 0.0F, 0.0F);
					s.m_173356_("OvTint").m_5805_(1F, 1F, 1F, 0F);
				}
			}
			OvergrownVegetation.LOGGER.error(
					"林冠の影の地図で例外が出たので、このセッションでは使わない(地面の影だけに戻す)", e);
		}
	}

	/** 幹と地形の影を使うか。 */
	private static boolean terrainShadowOn() {
		// Also off when ForestPresence.underground reaches 0.5.
		return VisualQuality.canopyLight()
				&& DesignData.atmosphere().trunkShadow() > 0.0F
				&& ForestPresence.underground() < 0.5F;
	}

	/** 64 ブロック周期に折り返す。 */
	private static double wrap64(double c) {
		// Result lies in [0, 64); for example −10 becomes −10 + 64 = 54.
		return c - Math.floor(c / 64.0) * 64.0;
	}

	/**
	 * Written by the worker thread after each successful build.
	 */
	static volatile long lastBuildMicros;
	/**
	 * Incremented on worker threads; builds 1, 21, 41 and so on are logged.
	 */
	private static int builds;

	/** デバッグ表示用: その位置に当たる地図の画素の中身。 */
	static String debugAt(double x, double y, double z) {
		Map map = shown;
		if (map == null || map.sunY <= 0.0) {
			return "太陽の地図 なし";
		}
		double dx = x - y * map.sunX / map.sunY;
		double dz = z - y * map.sunZ / map.sunY;
		int u = Mth.m_14107_(dx - map.originU);
		int v = Mth.m_14107_(dz - map.originV);
		if (u < 0 || v < 0 || u >= SIZE || v >= SIZE) {
			return "太陽の地図の外 (" + u + ", " + v + ")";
		}
		int packed = map.pixels[v * SIZE + u];
		int solid = packed & 0xFF;
		int leaf = packed >> 8 & 0xFF;
		int crowns = packed >> 16 & 0xFF;
		int area = packed >>> 24;
		double d = y - map.baseY;
		// A solid top byte of s marks the block at baseY + s − 1, so the point counts as under
		// solid cover when it is over 1.5 below that value.
		boolean hard = solid > 0 && d < solid - 1.5;
		// The last figure is the pixel's distance to the nearest edge, for example 3 at (3, 50).
		return String.format(
				"太陽の地図 (%d, %d) 固い上端 %d 葉の上端 %d 層 %d a %d 高さ %.1f 固いの陰 %s 上の葉 %.1f 縁まで %d",
				u, v, solid, leaf, crowns, area, d, hard, Math.min(crowns / 17.0, leaf - d),
				Math.min(Math.min(u, v), Math.min(SIZE - 1 - u, SIZE - 1 - v)));
	}
}
