/*
 * Draws two additive full-screen sky overlays for world events, an aurora and a halo, at the
 * AFTER_SKY render stage. The client tick counts unpaused ticks; every 40 ticks during an aurora,
 * pickSpots chooses up to four bright forest spots into TARGET, and each tick easeSpots moves
 * SPOTS toward TARGET. drawAurora sends SPOTS to the aurora shader as Spot0 to Spot3. Each frame
 * resets lastAurora and lastHalo first, and a RuntimeException while drawing sets broken, which
 * stops all drawing for the session.
 */
package com.veltera.overgrownvegetation.client.worldevent;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.CloudHaze;
import com.veltera.overgrownvegetation.client.atmosphere.DenseFog;
import com.veltera.overgrownvegetation.client.atmosphere.ForestPresence;
import com.veltera.overgrownvegetation.client.atmosphere.GiantTrees;
import com.veltera.overgrownvegetation.client.atmosphere.SporeAir;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.client.sky.CloudInterior;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WorldEventLooks;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.worldevent.WorldEventKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * ワールドイベントの空の見た目: オーロラと日暈。
 * <p>
 * オーロラは森の明るい所（最大4か所）の上で強まる。候補は胞子の空気、鬱蒼系バイオーム、近くの巨木から選ぶ。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class WorldEventSky {

	private WorldEventSky() {}

	/**
	 * Camera x and z are wrapped modulo this value before being passed to the shader as floats, so
	 * they stay in [0, 65536); for example, x = 70000 becomes 4464.
	 */
	private static final double PERIOD = 65536.0D;
	/**
	 * Game time is wrapped modulo this value before dividing by 20, so shader time stays below
	 * 86400 seconds.
	 */
	private static final long TIME_WRAP = 1_728_000L;
	private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");
	/**
	 * Tick count of the last aurora dev log, so several frames within one tick log only once.
	 */
	private static int devLogged = -1;

	/**
	 * Set only in onRenderLevel's catch block and never cleared here.
	 */
	private static boolean broken;

	/** 今フレーム見せたオーロラの濃さ。 */
	private static float lastAurora;

	/** 今フレーム見せた日暈の濃さ。 */
	private static float lastHalo;

	/**
	 * Clamped aurora alpha from the latest AFTER_SKY frame, or 0 if that frame drew no aurora.
	 */
	public static float auroraShown() {
		return lastAurora;
	}

	/** 濃さの包絡。riseTicks で上がり、fallTicks で下がる。どちらも長さの半分までに抑える。 */
	public static float envelope(float t, float length, float riseTicks, float fallTicks) {
		// Zero outside the open interval (0, length). Rise and fall are each clamped to [1,
		// length/2]. Example: length 100, rise 80, fall 20 gives up 50 and down 20, so at t = 25
		// the result is smooth(0.5) × smooth(1).
		if (length <= 0.0F || t <= 0.0F || t >= length) {
			return 0.0F;
		}
		float up = Math.max(1.0F, Math.min(riseTicks, length * 0.5F));
		float down = Math.max(1.0F, Math.min(fallTicks, length * 0.5F));
		float in = SunLight.smooth(Mth.m_14036_(t / up, 0.0F, 1.0F));
		float out = SunLight.smooth(Mth.m_14036_((length - t) / down, 0.0F, 1.0F));
		return in * out;
	}

	/** オーロラのイベントとしての濃さ（包絡）。オーロラ以外のときは0。 */
	static float auroraEvent(float ptt) {
		// The aurora config is read before the kind check; for any other event kind the result is
		// 0.
		WorldEventLooks.Aurora a = DesignData.sky().events.aurora;
		if (!WorldEventClient.is(WorldEventKind.AURORA)) {
			return 0.0F;
		}
		return envelope(WorldEventClient.elapsedTicks(ptt), WorldEventClient.lengthTicks(), a.riseTicks, a.fallTicks);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.m_91104_()) {
			return;
		}
		// Counts only ticks that pass the guard, so the 40- and 100-tick cadences pause together
		// with spot picking and easing.
		ticks++;
		// Dev logging uses phase 50 of every 100 ticks, offset from drawAurora's phase 0.
		if (DEV_LOG && ticks % 100 == 50 && WorldEventClient.kind() != null) {
			OvergrownVegetation.LOGGER.info("{} / {} / {} / {} / {} / {} / {}", describe(), SporeRise.describe(),
					WorldEventCues.describe(), MeteorShower.describe(), Eclipse.describe(), LeyTide.describe(),
					HorizonShadow.describe() + " / " + GlowingTide.describe());
		}
		// オーロラが出ている間だけ、40ティックおきに森の明るい所を選び直す。
		if (ticks % 40 == 1 && auroraEvent(0.0F) > 0.0F) {
			pickSpots(mc.f_91063_.m_109153_().m_90583_());
		}
		// Runs on every counted tick, even without an aurora, so SPOTS keep converging on the last
		// TARGET.
		easeSpots();
	}

	/** 森の明るい所（x, z, 濃さ）。SPOTS は今の表示、TARGET は目標。 */
	private static final float[][] SPOTS = new float[4][3];
	/**
	 * Rows hold x, z and strength. Only pickSpots writes them, and a location that is kept stays
	 * in the same slot index.
	 */
	private static final float[][] TARGET = new float[4][3];
	/**
	 * Number of SPOTS rows above 0.01 after the last ease; used only by describe.
	 */
	private static int spotCount;
	private static int ticks;

	/**
	 * Gathers candidates from spore air, or from overgrown-like biomes if there is no spore air,
	 * plus nearby giant trees. It greedily picks up to four of the strongest that are spread
	 * apart, then assigns them to TARGET slots.
	 */
	private static void pickSpots(Vec3 camera) {
		List<float[]> cand = new ArrayList<>();
		// カメラの周りの64ブロック格子の中心
		double gx = Math.floor(camera.f_82479_ / 64.0D) * 64.0D + 32.0D;
		double gz = Math.floor(camera.f_82481_ / 64.0D) * 64.0D + 32.0D;
		// 胞子の空気がある格子を候補にする。
		for (int iz = -8; iz <= 8; iz++) {
			for (int ix = -8; ix <= 8; ix++) {
				double x = gx + ix * 64.0D;
				double z = gz + iz * 64.0D;
				float spore = SporeAir.levelAt(x, z);
				if (spore > 0.05F) {
					// Spore level 0.4 gives strength 0.6; levels of 2/3 or more reach the cap of
					// 1.
					cand.add(new float[]{(float) x, (float) z, Math.min(1.0F, spore * 1.5F)});
				}
			}
		}
		if (cand.isEmpty()) {
			// 胞子が無ければ、読み込み済みの鬱蒼系バイオームの格子を拾う。隣の格子も同じなら濃くする。
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			// A 9 × 9 grid at camera height. A null level skips the whole scan.
			for (int dz = -4; dz <= 4 && level != null; dz++) {
				for (int dx = -4; dx <= 4; dx++) {
					pos.m_122169_(gx + dx * 64.0D, camera.f_82480_, gz + dz * 64.0D);
					if (level.m_46805_(pos) && ModBiomes.isOvergrownLike(level.m_204166_(pos))) {
						int neighbours = 0;
						// k = 0 to 3 checks the +x, -x, +z and -z neighbours, so strength runs
						// from 0.45 to 0.85.
						for (int k = 0; k < 4; k++) {
							pos.m_122169_(gx + (dx + (k == 0 ? 1 : k == 1 ? -1 : 0)) * 64.0D, camera.f_82480_,
									gz + (dz + (k == 2 ? 1 : k == 3 ? -1 : 0)) * 64.0D);
							if (level.m_46805_(pos) && ModBiomes.isOvergrownLike(level.m_204166_(pos))) {
								neighbours++;
							}
						}
						cand.add(new float[]{(float) (gx + dx * 64.0D), (float) (gz + dz * 64.0D), 0.45F + 0.1F * neighbours});
					}
				}
			}
		}
		// 近くの巨木は最も濃い候補にする。
		for (GiantTrees.Info gt : GiantTrees.all()) {
			// Giant trees within 6000 blocks horizontally are added whichever source came before,
			// at full strength 1.0.
			double dx = gt.axisX() - camera.f_82479_, dz = gt.axisZ() - camera.f_82481_;
			if (dx * dx + dz * dz < 6000.0 * 6000.0) {
				cand.add(new float[]{(float) gt.axisX(), (float) gt.axisZ(), 1.0F});
			}
		}
		// 濃い順に選び、選んだ場所に近すぎる候補は捨てる。濃さが並ぶときは今の目標を優先する。
		float drop = DesignData.sky().events.aurora.forestRadius * 0.6F;
		// Candidates within this distance of a pick are removed. For example, forestRadius 200
		// gives 120 blocks.
		int want = 4;
		List<float[]> pick = new ArrayList<>();
		while (pick.size() < want && !cand.isEmpty()) {
			float[] best = null;
			for (float[] cd : cand) {
				// Strengths within 0.001 count as equal, and then a candidate that is already a
				// live target wins, so the aurora does not jump between equal spots.
				if (best == null || cd[2] > best[2] + 0.001F || (Math.abs(cd[2] - best[2]) <= 0.001F && isTarget(cd) && !isTarget(best))) {
					best = cd;
				}
			}
			final float[] pb = best;
			pick.add(best);
			cand.removeIf(cd -> (cd[0] - pb[0]) * (cd[0] - pb[0]) + (cd[1] - pb[1]) * (cd[1] - pb[1]) < drop * drop);
		}
		// 今の目標と同じ場所に選ばれたものは、その枠に残して濃さだけ更新する。
		boolean[] held = new boolean[want];
		for (int i = 0; i < want; i++) {
			for (float[] cd : pick) {
				if (cd[2] < 0.0F) {
					continue; // 使用済み
				}
				if (Math.abs(cd[0] - TARGET[i][0]) < 1.0F && Math.abs(cd[1] - TARGET[i][1]) < 1.0F) {
					TARGET[i][2] = cd[2];
					// 使用済みの印
					cd[2] = -1.0F;
					held[i] = true;
					break;
				}
			}
		}
		// 残った枠には、未使用の候補を選んだ順に入れる。候補が無ければ消す。
		for (int i = 0; i < want; i++) {
			if (held[i]) {
				continue;
			}
			// A slot left without a pick keeps its x and z but gets strength 0, so easeSpots fades
			// it out where it is.
			TARGET[i][2] = 0.0F;
			for (float[] cd : pick) {
				if (cd[2] >= 0.0F) {
					TARGET[i][0] = cd[0];
					TARGET[i][1] = cd[1];
					TARGET[i][2] = cd[2];
					cd[2] = -1.0F;
					break;
				}
			}
		}
	}

	/** 濃さのある目標のどれかと同じ場所か。 */
	private static boolean isTarget(float[] cd) {
		// Only slots with strength above 0 count, so cleared slots never win ties.
		for (int i = 0; i < 4; i++) {
			if (TARGET[i][2] > 0.0F && Math.abs(cd[0] - TARGET[i][0]) < 1.0F && Math.abs(cd[1] - TARGET[i][1]) < 1.0F) {
				return true;
			}
		}
		return false;
	}

	private static void easeSpots() {
		spotCount = 0;
		// 場所が変わるときは一度消してから移し、同じ場所なら目標の濃さへ少しずつ寄せる。
		for (int i = 0; i < 4; i++) {
			// A slot is moving when it differs from its target by more than 1 block on either
			// axis.
			boolean moving = Math.abs(SPOTS[i][0] - TARGET[i][0]) > 1.0F || Math.abs(SPOTS[i][1] - TARGET[i][1]) > 1.0F;
			if (moving) {
				// Fades out by 0.035 per tick: from 1.0 it takes 29 ticks to reach 0, then it
				// jumps to the target and grows from 0.
				SPOTS[i][2] -= 0.035F;
				// 一度暗くして、別の場所から灯る
				if (SPOTS[i][2] <= 0.0F) {
					SPOTS[i][0] = TARGET[i][0];
					SPOTS[i][1] = TARGET[i][1];
					SPOTS[i][2] = 0.0F;
				}
			} else {
				// Step clamped to ±0.035 per tick. For example, 0.5 toward 0.6 becomes 0.535.
				SPOTS[i][2] += Mth.m_14036_(TARGET[i][2] - SPOTS[i][2], -0.035F, 0.035F);
			}
			if (SPOTS[i][2] > 0.01F) {
				spotCount++;
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Every other stage is ignored, so both overlays are drawn once per frame, after the sky.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
			return;
		}
		// Reset before the early returns, so any frame without an aurora or halo reports 0.
		lastAurora = 0.0F;
		lastHalo = 0.0F;
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		// シェーダパック使用中、流体の中、天窓の無い次元、普通の空でない次元では描かない。
		if (broken || level == null || ShaderPacks.active() || !VisualQuality.effects() || event.getCamera().m_167685_() != FogType.NONE || !level.m_6042_().f_223549_()
				|| level.m_104583_().m_108883_() != DimensionSpecialEffects.SkyType.NORMAL) {
			return;
		}
		var ptt = event.getPartialTick();
		// If either draw throws, both stop for the session. An exception in drawAurora also skips
		// that frame's halo.
		try {
			drawAurora(event, level, ptt);
			drawHalo(event, level, ptt);
		} catch (RuntimeException e) {
			broken = true;
			OvergrownVegetation.LOGGER.error("ワールドイベントの空の見た目で例外が出たので、このセッションでは描かない", e);
		}
	}

	/** オーロラを空に加算で描く。 */
	private static void drawAurora(RenderLevelStageEvent event, ClientLevel level, float ptt) {
		WorldEventLooks.Aurora a = DesignData.sky().events.aurora;
		ShaderInstance shader = WorldEventShaders.aurora();
		// Event envelope times configured strength. This is 0 whenever the event is not an aurora.
		float presence = auroraEvent(ptt) * a.strength;
		if (shader == null || presence <= 0.001F) {
			return;
		}
		// Checking ticks against devLogged gives one log per tick even when several frames render
		// in that tick.
		if (DEV_LOG && ticks % 100 == 0 && ticks != devLogged) {
			devLogged = ticks;
			OvergrownVegetation.LOGGER.info("WorldEventSky オーロラ 出方 {} 夜 {} 雨 {} 濃霧 {} 雲の中 {} 地下 {} 森の霞 {}", presence, SunLight.night(level, ptt), level.m_46722_(ptt), DenseFog.skyFillPublic(), CloudInterior.amount(ptt), ForestPresence.underground(), CloudHaze.wall());
		}
		// 夜だけ。雨・濃霧・雲の中・地下・森の霞の壁で弱める。
		float alpha = presence * (SunLight.night(level, ptt) * (1.0F - level.m_46722_(ptt)) * (1.0F - DenseFog.skyFillPublic())
				* (1.0F - Mth.m_14036_(CloudInterior.amount(ptt) * 2.0F, 0.0F, 1.0F))
				* (1.0F - ForestPresence.underground())
				* (1.0F - Mth.m_14036_(a.hazeDim, 0.0F, 1.0F) * CloudHaze.wall()));
		if (alpha <= 0.002F) {
			return;
		}
		// Only the reported value is clamped to 1; the shader gets the raw alpha.
		lastAurora = Math.min(1.0F, alpha);
		Vec3 cam = event.getCamera().m_90583_();
		// Ticks are turned into seconds, e.g. game time 1,728,010 plus partial tick 0 gives 10 /
		// 20 = 0.5.
		double gameTime = (level.m_46467_() % TIME_WRAP + ptt) / 20.0D;
		// 幕の高さはカメラからの相対値。
		float bottomY = Math.max(200.0F, a.bottom - (float) cam.f_82480_);
		float topY = Math.max(bottomY + 200.0F, a.top - (float) cam.f_82480_);
		double drift = gameTime * a.drift;
		// Inverse of projection × pose, letting the shader map screen positions back to view
		// directions.
		shader.m_173356_("InvViewProj").m_5679_(new Matrix4f(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_()).invert());
		shader.m_173356_("Aurora").m_5805_(alpha, (float) gameTime, a.shimmer, Math.max(200.0F, a.scale));
		shader.m_173356_("Layer").m_5805_(bottomY, topY, a.base, a.forestBoost);
		// float の精度を保つため、カメラの水平位置を PERIOD で折り返して渡す。
		shader.m_173356_("Field").m_5805_((float) (cam.f_82479_ - Math.floor(cam.f_82479_ / PERIOD) * PERIOD), (float) (cam.f_82481_ - Math.floor(cam.f_82481_ / PERIOD) * PERIOD), (float) (drift * 0.8D),
				(float) (drift * 0.6D));
		shader.m_173356_("ColorLow").m_5805_(rgb(a.colorLow, 0), rgb(a.colorLow, 1), rgb(a.colorLow, 2), 1.0F);
		shader.m_173356_("ColorHigh").m_5805_(rgb(a.colorHigh, 0), rgb(a.colorHigh, 1), rgb(a.colorHigh, 2), 1.0F);
		// Each live spot gets its offset from the camera, a radius of at least 50, and its
		// strength. Empty slots get radius 1 and strength 0.
		for (int i = 0; i < 4; i++) {
			if (SPOTS[i][2] > 0.01F) {
				shader.m_173356_("Spot" + i).m_5805_((float) (SPOTS[i][0] - cam.f_82479_), (float) (SPOTS[i][1] - cam.f_82481_), Math.max(50.0F, a.forestRadius), SPOTS[i][2]);
			} else {
				shader.m_173356_("Spot" + i).m_5805_(0.0F, 0.0F, 1.0F, 0.0F);
			}
		}
		// 全画面四角形を加算で重ねる。
		fullscreenAdd(shader);
	}

	/**
	 * ハロ（日暈）を太陽の周りの空に加算で描く。
	 */
	private static void drawHalo(RenderLevelStageEvent event, ClientLevel level, float ptt) {
		// Reset here as well, so a frame without a halo event reports 0.
		lastHalo = 0.0F;
		if (!WorldEventClient.is(WorldEventKind.HALO)) {
			return;
		}
		WorldEventLooks.Halo h = DesignData.sky().events.halo;
		ShaderInstance shader = WorldEventShaders.halo();
		Vec3 sun = SunLight.sunDirection(level, ptt);
		// Sun height y scales from 0 at 0.05 to 1 at 0.30; y = 0.175 gives smooth(0.5). The haze
		// wall removes at most 60%.
		float intensity = envelope(WorldEventClient.elapsedTicks(ptt), WorldEventClient.lengthTicks(), h.riseTicks, h.fallTicks) * h.strength
				// 太陽が地平線より上にあるときだけ。
				* SunLight.smooth(Mth.m_14036_(((float) sun.f_82480_ - 0.05F) / 0.25F, 0.0F, 1.0F))
				* (1.0F - level.m_46722_(ptt)) * (1.0F - DenseFog.skyFillPublic()) * (1.0F - Mth.m_14036_(CloudInterior.amount(ptt) * 2.0F, 0.0F, 1.0F))
				* (1.0F - ForestPresence.underground())
				* (1.0F - 0.6F * CloudHaze.wall());
		// The shader null check comes after intensity is computed, so a missing shader leaves
		// lastHalo at 0.
		if (shader == null || intensity <= 0.002F) {
			return;
		}
		lastHalo = Math.min(1.0F, intensity);
		shader.m_173356_("InvViewProj").m_5679_(new Matrix4f(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_()).invert());
		// Radius is clamped to 5 to 60 degrees and width to 0.2 to 10 degrees, then both are
		// converted to radians.
		shader.m_173356_("Halo").m_5805_(intensity, (float) Math.toRadians(Mth.m_14036_(h.radiusDeg, 5.0F, 60.0F)), (float) Math.toRadians(Mth.m_14036_(h.widthDeg, 0.2F, 10.0F)), h.veil);
		shader.m_173356_("SunDir").m_5805_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_, h.dogs);
		// Fixed warm-white tint; the rainbow amount goes in alpha, clamped to 0 to 1.
		shader.m_173356_("Tint").m_5805_(1.0F, 0.98F, 0.94F, Mth.m_14036_(h.rainbow, 0.0F, 1.0F));
		fullscreenAdd(shader);
	}

	/** モデルビュー行列を描画中のポーズに置き換えて積む。 */
	static void pushSkyView(RenderLevelStageEvent event) {
		// Calls must be paired with popSkyView. It pushes, resets to identity, multiplies by the
		// event's pose, and then applies the matrix.
		PoseStack ms = RenderSystem.getModelViewStack();
		ms.m_85836_();
		ms.m_166856_();
		ms.m_252931_(event.getPoseStack().m_85850_().m_252922_());
		RenderSystem.applyModelViewMatrix();
	}

	static void popSkyView() {
		// Pops the matrix pushed by pushSkyView and applies the restored one.
		RenderSystem.getModelViewStack().m_85849_();
		RenderSystem.applyModelViewMatrix();
	}

	static float rgb(float[] rgb, int i) {
		// A null or too-short array gives 1.0 for that channel. Values are clamped to 0 to 4,
		// allowing over-bright colour.
		return rgb != null && rgb.length > i ? Mth.m_14036_(rgb[i], 0.0F, 4.0F) : 1.0F;
	}

	/** 全画面四角形を加算で上塗りする。終わったら元のシェーダに戻す。 */
	static void fullscreenAdd(ShaderInstance shader) {
		// The previous shader is put back only when one was set.
		ShaderInstance restore = RenderSystem.getShader();
		RenderSystem.setShader(() -> shader);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		// Colour is added at full weight (ONE, ONE). The alpha factors ZERO and ONE leave the
		// destination alpha unchanged.
		RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		// Position-only quad with corners at ±1 in x and y and z = 0.
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
		buffer.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
		buffer.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
		buffer.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
		buffer.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
		BufferUploader.m_231202_(buffer.m_231175_());
		// Returns blend, cull and depth state to defaults after the draw.
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
		if (restore != null) {
			RenderSystem.setShader(() -> restore);
		}
	}

	public static String describe() {
		WorldEventKind kind = WorldEventClient.kind();
		// Progress is read at partial tick 0; the aurora and halo values come from the last
		// rendered frame.
		return String.format("ワールドイベントの空: 種 %s 進み %.2f・オーロラ %.2f(森の明るい所 %d)・日暈 %.2f%s", kind == null ? "なし" : kind.id, WorldEventClient.progress(0.0F), lastAurora,
				spotCount, lastHalo, broken ? "・例外で止めた" : "");
	}
}
