/*
 * Builds one shared mist state per tick and pushes it to shaders each frame. tick reads rain,
 * thunder, time of day, spore level and wind, and moves several values part of the way toward
 * their targets. It then samples MistMap at the camera and calls colors, which rewrites the NEAR,
 * FAR, SKY and SPORE arrays in place. upload and setUniforms send these static fields as OvFog and
 * OvHaze uniforms, and setParticleUniforms and bindParticleMap reuse them for particles. All state
 * is static and shared, so getters and uniforms reflect the last tick until clear resets it and
 * drops the map.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** あの霧。範囲とおおまか・濃さ・色を共有マップから計算して GPU に送る。 */
public final class MistFog {

	private MistFog() {}

	/** 霧の状態を初期化し、霧マップを手放す。空気の中にいる印も消す。 */
	static void clear() {
		density = 0.0F;
		cameraInside = 0.0F;
		cameraAbove = Double.POSITIVE_INFINITY;
		// Both counters go back to the Long.MAX_VALUE / 2 sentinel, which tick treats as no rain
		// seen, so no after-rain mist appears until rain returns.
		sinceRain = Long.MAX_VALUE / 2;
		sinceSoaked = Long.MAX_VALUE / 2;
		MistMap.clear();
	}

	/** 嵐の強さ × カメラ位置の霧の近さ × 胞子霧の減衰。 */
	static float stormNear() {
		// The product is 0 whenever any one of storm, map nearness or spore fade is 0.
		return stormShown * cameraProx * sporeFade;
	}

	/**
	 * 見る向きが太陽に近いほど強い霧の照り返し(0〜0.8)。
	 *
	 * @param viewDir 見る向き(正規化)
	 */
	static float viewGlow(Vector3f viewDir) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null || !active()) return 0.0F;
		Vec3 sun = SunLight.sunDirection(level, 1.0F);
		// Dot product of view and sun directions; negative values are cut to zero, so looking away
		// from the sun gives no glow.
		float facing = Math.max(0.0F, (float) (viewDir.x() * sun.f_82479_ + viewDir.y() * sun.f_82480_ + viewDir.z() * sun.f_82481_));
		// (sun.y + 0.1) / 0.2 fades the glow in as the sun crosses the horizon: sun.y of -0.1
		// gives 0, 0 gives 0.5, and 0.1 or higher gives 1.
		float high = Mth.m_14036_((float) (sun.f_82480_ + 0.1D) / 0.2F, 0.0F, 1.0F);
		// facing is raised to the eighth power (squared, then that result to the fourth), which
		// keeps the glow tight around the sun: facing 0.9 gives 0.81, then about 0.43.
		float good = facing * facing;
		good = good * good * good * good;
		// The glow follows the larger of map nearness and being inside the layer, and it is capped
		// at 0.8.
		return Math.min(0.8F, 0.6F * good * DesignData.atmosphere().fog().sunGlow()
				* high * Math.max(cameraProx, cameraInside));
	}

	/** 光の柱の倍率。霧の層が濃く近いほど下げる。 */
	static float shaftScale() {
		if (!MistMarch.willDraw()) return 1.0F;
		// With shaftYield 0.5, mistLevel 1 and cameraProx 1, the shafts drop to half strength.
		return 1.0F - DesignData.atmosphere().fogMarch().shaftYield() * mistLevel * cameraProx;
	}

	/** 森の霧の届く距離の倍率(胞子の霞で伸びる)。 */
	static float forestReach() {
		// With sporeHaze 0.5 and full sporeShown, the reach grows by half before WeatherLook
		// scales it.
		return (1.0F + DesignData.atmosphere().fog().sporeHaze() * sporeShown) * WeatherLook.forestReachScale();
	}

	/** 雨上がりの霧の強さ 0〜1。 */
	static float afterRain() {
		return wetShown;
	}

	/** ずぶ濡れ後の余韻(分の長さ amt)つきのぬれ。余韻 0 は現在のぬれそのもの。 */
	static float wetAfter(float amt, float wet) {
		// A sinceSoaked at the sentinel means no soaking since the last clear, so only the current
		// wetness counts.
		if (amt <= 0.0F || sinceSoaked >= Long.MAX_VALUE / 2) return wet;
		// With amt = 2 the divisor is 2400 counts, so 1200 counts after a soaking age is 0.5. The
		// smoothed age is inverted so the linger fades from 1 to 0, and the result never drops
		// below wet.
		float age = Mth.m_14036_(sinceSoaked / (amt * 1200.0F), 0.0F, 1.0F);
		return Math.max(wet, 1.0F - SunLight.smooth(age));
	}

	/** 霧が実際に動いているか(濃さがあり、マップが用意済み)。 */
	static boolean active() {
		// Positive density alone is not enough: upload and setParticleUniforms rely on MistMap
		// also being ready.
		return density > 0.0F && MistMap.ready();
	}

	static float cameraInside() {
		return cameraInside;
	}

	/**
	 * These getters return the live final arrays, not copies, so callers see what colors rewrites
	 * each tick.
	 */
	static float[] farColor() {
		return FAR;
	}

	static float[] forestSkyColor() {
		return SKY;
	}

	static float[] sporeColor() {
		return SPORE;
	}

	static float[] nearColor() {
		return NEAR;
	}

	// 霧の濃さ / 厚さ / 雲海の重み / カメラ位置の空の明るさ
	static float density() { return density; }
	static float depth() { return depth; }
	static float seaWeight() { return seaWeight; }
	static float cameraSky() { return cameraSky; }

	/** 霧の層の上での濃さの倍率(層が濃いほど aboveBoost へ寄る)。 */
	static float boost() {
		// mistLevel 0 gives 1, mistLevel 1 gives aboveBoost, and values between blend the two.
		return Mth.m_14179_(mistLevel, 1.0F, DesignData.atmosphere().fog().aboveBoost());
	}

	/** 風で流れた霧のずれ(折り返し済み)。 */
	static double driftX() { return driftX; }
	static double driftZ() { return driftZ; }

	/**
	 * A density of zero switches the mist off through active() and upload.
	 */
	private static float density;
	private static float depth;
	private static float seaWeight;
	/**
	 * Overall mist strength, taken as the largest of morning mist, lingering after-rain mist and
	 * storm.
	 */
	private static float mistLevel;
	private static float cameraInside;
	/**
	 * Each tick, wetShown and stormShown move 5% of the way to their targets, so rain and thunder
	 * changes fade in rather than jump.
	 */
	private static float wetShown;
	private static float stormShown;
	/** カメラが森の霧の上に出るほど下がる減衰(0〜1)。 */
	static float sporeFade() {
		return sporeFade;
	}

	private static float sporeShown;
	/** カメラ位置の霧マップの近さ 0〜1。 */
	private static float cameraProx;
	private static double driftX, driftZ;

	/** 霧の層の上面からのカメラの高さ(霧がなければ無限大)。 */
	private static double cameraAbove = Double.POSITIVE_INFINITY;
	/** カメラ位置の空の明るさ(0〜1、なめらかに追う)。 */
	private static float cameraSky = 1.0F;
	private static final float[] NEAR = new float[3];
	private static final float[] FAR = {0.6F, 0.7F, 0.7F};
	private static final float[] AIR = new float[3];
	/** 森の空の色。 */
	private static final float[] SKY = {0.9F, 0.9F, 0.9F};

	/** 胞子霧の色。 */
	private static final float[] SPORE = {0.9F, 0.95F, 0.8F};

	/**
	 * Ticks since rain exceeded 0.2 and since it exceeded 0.9. Long.MAX_VALUE / 2 means never, and
	 * counting stops there, so the counters cannot overflow.
	 */
	private static long sinceRain = Long.MAX_VALUE / 2, sinceSoaked = Long.MAX_VALUE / 2;
	private static long frames;

	/** 霧マップの読み出し先。 */
	private static final double[] AT = new double[4];

	/** 開発用: 森の霧を切る。 */
	static boolean devForestOff;

	/** 開発用: 森の霧の濃さ(負なら設定値)。 */
	static float devForestDensity = -1.0F;
	private static float cameraForest;
	private static float sporeFade = 1.0F;

	/** 霧設定が切られ、片付け済みか。 */
	private static boolean switchedOff;

	/** 送ったフレームの数。 */
	static long frame() {
		return frames;
	}

	/* ---------------- 更新 ---------------- */

	/** 雨・時刻・風から霧の濃さと色を更新する。 */
	static void tick(ClientLevel level, Vec3 cam, long now) {
		// With fog turned off, switchedOff makes clear run only once. Turning fog back on resets
		// the flag, so a later switch-off clears again.
		if (!VisualQuality.fog()) {
			if (!switchedOff) {
				clear();
				switchedOff = true;
			}
			return;
		}
		switchedOff = false;
		AtmosphereTable.FogParams fp = DesignData.atmosphere().fog();
		AtmosphereTable table = DesignData.atmosphere();
		long dayTime = level.m_46468_();
		float rain = level.m_46722_(1.0F);
		// Thunder counts only in the dimension compared here; elsewhere the storm target is 0.
		float thunder = level.m_46472_() == Level.f_46428_ ? level.m_46661_(1.0F) : 0.0F;
		if (rain > 0.2F) {
			sinceRain = 0L;
		} else if (sinceRain < Long.MAX_VALUE / 2) {
			sinceRain++;
		}
		if (rain > 0.9F) {
			sinceSoaked = 0L;
		} else if (sinceSoaked < Long.MAX_VALUE / 2) {
			sinceSoaked++;
		}
		// Wetness is 0 if mistAfterRainMinutes is not positive or no rain has been seen. Otherwise
		// it fades over that many minutes at 1200 counts each and is scaled by 1 - rain, so rain
		// still falling gives little after-rain mist.
		float wet = !(fp.mistAfterRainMinutes() <= 0.0F) && sinceRain < Long.MAX_VALUE / 2
				? (1.0F - SunLight.smooth(Mth.m_14036_(sinceRain / (fp.mistAfterRainMinutes() * 1200.0F), 0.0F, 1.0F)))
						* (1.0F - rain)
				: 0.0F;
		wetShown += (wet - wetShown) * 0.05F;
		stormShown += (thunder - stormShown) * 0.05F;
		// Maps sporePercent from sporeHazeFrom..sporeHazeFull onto 0..1 with smoothing; sporeShown
		// then closes only 2% of the gap per tick.
		float spore = SunLight.smooth(Mth.m_14036_((AirHaze.sporePercent() - table.sporeHazeFrom())
				/ (table.sporeHazeFull() - table.sporeHazeFrom()), 0.0F, 1.0F));
		sporeShown += (spore - sporeShown) * 0.02F;
		float morning = (float) MistLayer.morning(dayTime) * (1.0F - rain);
		// amount is at least wetShown, so after rain the morning layer is as strong as the
		// wetness.
		float amount = Math.max((float) MistLayer.morningAmount(MistLayer.morningIndex(dayTime), fp.weakMorning()),
				wetShown);
		float morningMist = morning * amount;
		mistLevel = Math.max(morningMist, Math.max(wetShown * fp.afterRainLinger(), stormShown));
		// thick takes the larger of noon density (raised by spore haze) and mistLevel, then scales
		// by after-rain and storm factors. With afterRainDensity 3 and wetShown 0.5, the second
		// factor is 2.
		float thick = Math.max(fp.noonDensity() * (1.0F + fp.sporeHaze() * sporeShown), mistLevel)
				* (1.0F + (fp.afterRainDensity() - 1.0F) * wetShown)
				* (1.0F + (fp.stormDensity() - 1.0F) * stormShown);
		// Being fully underground (1) gives zero density.
		density = fp.density() * thick * (1.0F - ForestPresence.underground());
		// Depth blends from noonDepth toward depthMin + depthRange * amount as mistLevel rises,
		// then grows linearly with after-rain and storm.
		depth = Mth.m_14179_(mistLevel, fp.noonDepth(), fp.depthMin() + fp.depthRange() * amount)
				+ fp.afterRainDepth() * wetShown + fp.stormDepth() * stormShown;
		seaWeight = Math.max(morningMist, wetShown * fp.afterRainLinger());
		// MistMap is ticked only after density is set, because it takes the density flag.
		MistMap.tick(level, cam, now, density > 0.0F, fp);
		// 風で霧を流す(ずれは周期で折り返す)
		Wind wind = Wind.current();
		// Wind strength is capped at 1, so the drift speed stays between 0.3/20 and 1.5/20 per
		// tick.
		double speed = (0.3D + 1.2D * Math.min(1.0D, wind.strength(cam.f_82479_, cam.f_82481_, Atmosphere.time(0.0F)))) / 20.0D;
		driftX += wind.dirX() * speed;
		driftZ += wind.dirZ() * speed;
		double period = 15360.0D;
		// wrap keeps the drift in [0, period), so it stays bounded however long the wind blows.
		driftX = wrap(driftX, period);
		driftZ = wrap(driftZ, period);
		float inside = 0.0F;
		// Camera values are reset every tick, so a failed map sample leaves them at infinity and
		// zero rather than last tick's numbers.
		cameraAbove = Double.POSITIVE_INFINITY;
		cameraProx = 0.0F;
		cameraForest = 0.0F;
		if (density > 0.0F && MistMap.at(cam.f_82479_, cam.f_82481_, AT)) {
			double top = AT[0] + depth;
			// As seaWeight rises, the surface moves from the layer top toward AT[1] + seaAbove.
			// The max keeps that target from lying below the top.
			double surface = Mth.m_14139_(seaWeight, top, Math.max(top, AT[1] + fp.seaAbove()));
			cameraAbove = cam.f_82480_ - surface;
			cameraProx = (float) AT[2];
			cameraForest = (float) AT[3];
			// inside scales the softened in-layer measure by nearness and mistLevel, and drops to
			// 0 when fully underground.
			inside = (float) (MistLayer.inside(cameraAbove, fp.insideSoft()) * AT[2]) * mistLevel
					* (1.0F - ForestPresence.underground());
		}
		// This sample runs even at zero density, so sporeFade stays current for the forest fog
		// while the mist is off.
		if (MistMap.at(cam.f_82479_, cam.f_82481_, AT)) {
			double above = cam.f_82480_ - (AT[1] + fp.forestFogAbove());
			// Below the offset height sporeFade is 1; above it, the value falls exponentially. For
			// example, falloff 0.1 at 10 blocks up gives e^-1, about 0.37.
			sporeFade = above <= 0.0D ? 1.0F : (float) Math.exp(-fp.falloff() * above);
		} else {
			sporeFade = 1.0F;
		}
		// cameraInside moves toward inside by at most 0.02 per tick, so going from 0 to 1 takes 50
		// ticks.
		cameraInside = inside > cameraInside ? Math.min(inside, cameraInside + 0.02F) : Math.max(inside, cameraInside - 0.02F);
		// Sky light 0..15 is divided by 15, and cameraSky then closes 10% of the gap per tick.
		float sky = level.m_45517_(LightLayer.SKY, BlockPos.m_274446_(cam)) / 15.0F;
		cameraSky += (sky - cameraSky) * 0.1F;
		// colors runs last because it reads the mistLevel and stormShown set above.
		colors(level, fp, rain);
	}

	/** 昼夜・森・嵐から近景/遠景/空/胞子の色を作る。 */
	private static void colors(ClientLevel level, AtmosphereTable.FogParams fp, float rain) {
		// day rises from 0 above 0.2 of the m_104805_ value. It loses up to 30% in full rain and
		// is darkened toward stormDarken as stormShown grows.
		float day = Mth.m_14036_((level.m_104805_(1.0F) - 0.2F) / 0.8F, 0.0F, 1.0F) * (1.0F - 0.3F * rain)
				* Mth.m_14179_(stormShown, 1.0F, fp.stormDarken());
		Vec3 sun = SunLight.sunDirection(level, 1.0F);
		SunLight.airColor(level, sun, 1.0F, AIR);
		float[] near = fp.nearColor();
		float[] far = fp.farColor();
		float[] haze = fp.hazeColor();
		float moon = SunLight.moonHeight(level, 1.0F) * level.m_46940_() * (1.0F - 0.9F * rain);
		float night = SunLight.night(level, 1.0F);
		// NIGHT serves as scratch space. It blends from nightColor toward a moon color, which
		// moves from nightColorNew to nightColorFull with moon height times m_46940_ and less
		// rain.
		float[] nightColor = NIGHT;
		for (int i = 0; i < 3; i++) {
			nightColor[i] = Mth.m_14179_(night, fp.nightColor()[i],
					Mth.m_14179_(moon, fp.nightColorNew()[i], fp.nightColorFull()[i]));
		}
		hazeMoonWeight = SunLight.moonLight(level, 1.0F, 0.0F);
		float[] forestSky = fp.forestSkyColor();
		float[] forestDay = fp.forestFogDayColor();
		float[] forestDawn = fp.forestFogDawnColor();
		float sunUp = SunLight.smooth(Mth.m_14036_((float) (sun.f_82480_ - 0.1D) / 0.3F, 0.0F, 1.0F));
		float forestDark = Mth.m_14179_(ForestPresence.fogForest(), 1.0F, fp.forestFogDark());
		// dawn is strong only in the morning while the sun is still low; it removes the forest
		// green tints and shifts SPORE toward the dawn color.
		float dawn = (1.0F - sunUp) * (float) MistLayer.morning(level.m_46468_());
		float notDawn = 1.0F - dawn;
		float skyGreen = fp.forestSkyGreen() * notDawn;
		float hazeGreen = fp.forestHazeGreen() * notDawn * ForestPresence.fogForest();
		for (int i = 0; i < 3; i++) {
			float base = Mth.m_14179_(hazeGreen, haze[i], forestDay[i]);
			float nearMix = Mth.m_14179_(mistLevel, base, near[i]);
			float farMix = Mth.m_14179_(mistLevel, base, far[i]);
			// The blend is 0.75 + 0.25 * AIR, so an AIR channel of 0 leaves 75% of the near color.
			float lit = nearMix * Mth.m_14179_(0.25F, 1.0F, AIR[i]);
			// Each output goes from the night color at day 0 to its day mix at day 1; FAR is also
			// darkened by forestDark.
			NEAR[i] = Mth.m_14179_(day, nightColor[i], lit);
			FAR[i] = Mth.m_14179_(day, nightColor[i] * 0.9F, farMix) * forestDark;
			SKY[i] = Mth.m_14179_(day, nightColor[i], Mth.m_14179_(skyGreen, forestSky[i], forestDay[i]));
			SPORE[i] = Mth.m_14179_(day, nightColor[i], Mth.m_14179_(dawn, forestDay[i], forestDawn[i]));
		}
		hazeSunWeight = SunLight.skyTint(level, sun, 1.0F, HAZE_TINT);
		for (int i = 0; i < 3; i++) {
			// hazeTintMix sets how much of the sky tint applies, and each channel is capped at 1
			// after tinting.
			float tint = Mth.m_14179_(fp.hazeTintMix(), 1.0F, HAZE_TINT[i]);
			NEAR[i] = Math.min(1.0F, NEAR[i] * tint);
			FAR[i] = Math.min(1.0F, FAR[i] * tint);
			SKY[i] = Math.min(1.0F, SKY[i] * tint);
			SPORE[i] = Math.min(1.0F, SPORE[i] * tint);
		}
		// A full storm moves NEAR, FAR and SPORE halfway to their luminance; SKY is not greyed.
		if (stormShown > 0.001F) {
			greyen(NEAR, 0.5F * stormShown);
			greyen(FAR, 0.5F * stormShown);
			greyen(SPORE, 0.5F * stormShown);
		}
	}

	/* ---------------- 送信 ---------------- */

	/** フレームごとに霧と空気の値をシェーダーへ送る。霧がなければ濃さを 0 にする。 */
	static void upload(RenderLevelStageEvent event, boolean themeFog) {
		themeFog = themeFog && VisualQuality.fog();
		frames++;
		ShaderInstance[] shaders = {GameRenderer.m_172640_(), GameRenderer.m_172646_(),
				GameRenderer.m_172643_(), GameRenderer.m_172649_()};
		Vec3 cam = event.getCamera().m_90583_();
		// Spore-air uniforms reach every non-null shader each frame, even with the mist off; gray
		// is 0 without theme fog.
		float gray = themeFog
				? DesignData.atmosphere().sporeAir().hazeDensity() * MistView.airGate(MistView.sporeFog(), CaveLights.mix())
				: 0.0F;
		float[] fc = RenderSystem.getShaderFogColor();
		float[] air = MistView.airColor(fc[0], fc[1], fc[2]);
		for (ShaderInstance s : shaders)
			if (s != null) SporeAir.setUniforms(s, cam, gray, air);

		// MistMap.upload runs before ready is checked; a map that is still not ready takes the
		// zero-density path.
		boolean send = themeFog && density > 0.0F;
		if (send) {
			MistMap.upload();
			send = MistMap.ready();
		}
		if (!send) {
			// 霧を送らないときは濃さと森の霧の終点だけ 0 にする
			for (ShaderInstance s : shaders) {
				if (s == null) continue;
				// Only OvFogB's density slot and OvFogJ's forest end slot are zeroed; other OvFog
				// uniforms are not touched here.
				s.m_173356_("OvFogB").m_5805_(0F, 0.35F, 0F, 0F);
				s.m_173356_("OvFogJ").m_5805_(0F, 0F, 0F, 0F);
				// themeFog is passed as suns, so with theme fog off the haze light strength is
				// sent as 0.
				setHazeSun(s, themeFog);
			}
			return;
		}
		Vec3 c = event.getCamera().m_90583_();
		for (ShaderInstance s : shaders)
			if (s != null) setUniforms(s, c);
	}

	/** カメラオフセットへの変換で送る。パーティクル側でもここを流用する。 */
	static void setUniforms(ShaderInstance shader, Vec3 cam) {
		AtmosphereTable.FogParams fp = DesignData.atmosphere().fog();
		ClientLevel lvl = Minecraft.m_91087_().f_91073_;
		Vec3 sun = lvl != null ? SunLight.sunDirection(lvl, 1) : new Vec3(0, 1, 0);
		// 太陽ローブは太陽の高さで絞る
		float lobe = fp.sunLobe() * Mth.m_14036_((float) (sun.f_82480_ + 0.1D) / 0.2F, 0.0F, 1.0F);
		// Tier 2 or higher sends no noise here; tier 1 also sends noise in OvFogH's last slot.
		float noise = VisualQuality.atmosphereTier() >= 2 ? 0.0F : fp.noise();
		// ノイズの座標は風のずれを引いて流す
		float noiseX = (float) wrap((cam.f_82479_ - driftX) / fp.noiseScale(), 64.0D);
		float noiseZ = (float) wrap((cam.f_82481_ - driftZ) / fp.noiseScale(), 64.0D);
		AtmosphereTable.MarchParams march = DesignData.atmosphere().fogMarch();
		boolean marching = MistMarch.willDraw();
		shader.m_173350_("OvFogMap", MistMap.textureId());
		shader.m_173356_("OvFogA").m_5805_((float) (MistMap.originX() - cam.f_82479_), (float) (MistMap.originZ() - cam.f_82481_), 8.0F, 64.0F);
		// Density is scaled by 1 - CaveLights.mix(), reaching 0 when that value is 1.
		shader.m_173356_("OvFogB").m_5805_(density * (1.0F - CaveLights.mix()), fp.falloff(), (float) (MistMap.base() - cam.f_82480_), depth);
		shader.m_173356_("OvFogC").m_5805_(NEAR[0], NEAR[1], NEAR[2], seaWeight);
		shader.m_173356_("OvFogD").m_5805_(FAR[0], FAR[1], FAR[2], fp.colorDistance());
		shader.m_173356_("OvFogE").m_5805_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_, lobe);
		shader.m_173356_("OvFogF").m_5805_(noiseX, noiseZ, noise, fp.noiseScale());
		shader.m_173356_("OvFogG").m_5805_(fp.seaAbove(), boost(), fp.aboveRamp(), cameraSky);
		// March fade and distance are 0 when MistMarch will not draw.
		shader.m_173356_("OvFogH").m_5805_(fp.shadeFloor(), marching ? march.fadeFrom() : 0.0F, marching ? march.distance() : 0.0F,
				VisualQuality.atmosphereTier() == 1 ? fp.noise() : 0.0F);
		shader.m_173356_("OvFogI").m_5805_(fp.farDesat(), fp.desatFrom(), fp.desatTo(), fp.sunGlow());
		// 地下か開発用スイッチで森の霧を切る
		float forestCut = ForestPresence.underground() >= 0.999F || devForestOff ? 0F : fp.forestFogEnd();
		shader.m_173356_("OvFogJ").m_5805_(SPORE[0], SPORE[1], SPORE[2], forestCut);
		// OvFogL x drops to 0 fully underground and, with vanilla terrain fog, shrinks by the
		// spore fog; y is a 0/1 flag for forestDim.
		shader.m_173356_("OvFogL").m_5805_((1.0F - ForestPresence.underground()) * (MistView.vanillaTerrainFog() ? 1.0F - MistView.sporeFog() : 1.0F),
				fp.forestDim() ? 1.0F : 0.0F, 0.0F, 0.0F);
		setHazeSun(shader, true);
		// min keeps the forest start from passing its end, so a forestCut of 0 makes both 0. A
		// non-negative devForestDensity overrides the configured density.
		shader.m_173356_("OvFogK").m_5805_(Math.min(fp.forestFogStart(), forestCut), fp.forestFogAbove(), forestReach(),
				devForestDensity >= 0 ? devForestDensity : fp.forestFogDensity());
	}

	/** パーティクルのマップを結ぶテクスチャユニット。 */
	private static final int PARTICLE_UNIT = 4;

	/** 霞に当たる主光(太陽と月の強いほう)を送る。 */
	private static void setHazeSun(ShaderInstance shader, boolean suns) {
		AtmosphereTable.FogParams fp = DesignData.atmosphere().fog();
		ClientLevel lvl = Minecraft.m_91087_().f_91073_;
		Vec3 sun = lvl != null ? SunLight.sunDirection(lvl, 1) : new Vec3(0, 1, 0);
		float[] c = fp.hazeSunColor();
		float open = suns ? ForestPresence.openOvergrown() : 0F;
		// The weights come from the last colors call. The stronger light wins, and ties go to the
		// sun.
		float hs = fp.hazeSunMix() * hazeSunWeight;
		float hm = fp.hazeMoonMix() * hazeMoonWeight;
		if (hm > hs) {
			// 月は太陽の反対側
			float[] mc = fp.hazeMoonColor();
			float mb = fp.hazeMoonBright();
			shader.m_173356_("OvHazeS").m_5805_(mc[0] * mb, mc[1] * mb, mc[2] * mb, hm * open);
			shader.m_173356_("OvHazeD").m_5805_((float) -sun.f_82479_, (float) -sun.f_82480_, (float) -sun.f_82481_, fp.hazeSunReach());
		} else {
			shader.m_173356_("OvHazeS").m_5805_(c[0], c[1], c[2], hs * open);
			shader.m_173356_("OvHazeD").m_5805_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_, fp.hazeSunReach());
		}
	}

	/** パーティクル用。霧が動いていなければ濃さだけ 0 にする。 */
	static void setParticleUniforms(ShaderInstance shader, Vec3 cam) {
		// When the mist is inactive, only OvFogB is zeroed here; OvFogJ keeps whatever it last
		// held.
		if (!active()) {
			shader.m_173356_("OvFogB").m_5805_(0F, 0.35F, 0F, 0F);
			return;
		}
		setUniforms(shader, cam);
		// OvFogH is rewritten after setUniforms, so particles never receive the march fade or
		// distance.
		shader.m_173356_("OvFogH").m_5805_(DesignData.atmosphere().fog().shadeFloor(), 0.0F, 0.0F,
				VisualQuality.atmosphereTier() == 1 ? DesignData.atmosphere().fog().noise() : 0.0F);
	}

	/** 霧マップをパーティクル用のテクスチャユニットに結ぶ。 */
	static void bindParticleMap(ShaderInstance shader) {
		int location = GL20.glGetUniformLocation(shader.m_108943_(), "OvFogMap");
		// Shaders without an OvFogMap uniform are left as they are.
		if (location < 0) return;
		GL20.glUniform1i(location, PARTICLE_UNIT);
		// The active texture unit is saved and restored so binding on unit 4 does not affect later
		// binds; an inactive mist binds texture 0 instead of the map.
		int previous = GlStateManager._getActiveTexture();
		RenderSystem.activeTexture(33988); // GL_TEXTURE4
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, active() ? MistMap.textureId() : 0);
		RenderSystem.activeTexture(previous);
	}

	static void unbindParticleMap() {
		// Pairs with bindParticleMap by clearing unit 4 and restoring the active unit.
		int previous = GlStateManager._getActiveTexture();
		RenderSystem.activeTexture(33988); // GL_TEXTURE4
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		RenderSystem.activeTexture(previous);
	}

	/** 月光の霞の重み。 */
	private static float hazeMoonWeight;
	/** 太陽の霞の重み。 */
	private static float hazeSunWeight;
	/** 空の色味(霞の色付け用)。 */
	private static final float[] HAZE_TINT = {1F, 1F, 1F};

	/** 夜の色。 */
	private static final float[] NIGHT = new float[3];

	/** 輝度へ寄せて灰色にする。 */
	private static void greyen(float[] c, float w) {
		// Rec. 601 luma weights. Each channel then moves toward t by w: red (1, 0, 0) at w = 0.5
		// becomes about (0.65, 0.15, 0.15).
		float t = (0.299F * c[0] + 0.587F * c[1] + 0.114F * c[2]);
		for (int i = 0; i < 3; i++) c[i] = Mth.m_14179_(w, c[i], t);
	}

	private static double wrap(double value, double size) {
		// The result lies in [0, size) for negative input too, because floor rounds down:
		// wrap(-10, 64) = -10 + 64 = 54.
		return value - Math.floor(value / size) * size;
	}

	/** デバッグ用の一行。 */
	static String describe() {
		// When no map sample was taken, cameraAbove prints as Infinity.
		return String.format("霧 濃さ %.4f 厚さ %.1f 層 %.2f 雲海 %.2f 雨上がり %.2f 嵐 %.2f 胞子 %.2f 中 %.2f 層の上 %.1f 空 %.2f 森(地図 %.2f 頭上 %.2f%s) %s",
				density, depth, mistLevel, seaWeight, wetShown, stormShown, sporeShown, cameraInside, cameraAbove,
				cameraSky, cameraForest, MistView.sporeFog(), devForestOff ? " 止めた" : "", MistMap.describe());
	}
}
