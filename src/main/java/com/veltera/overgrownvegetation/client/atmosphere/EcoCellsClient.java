/*
 * Keeps the latest ecosystem payload from the server and answers per-point prey and hunter levels
 * from it, falling back to 1 when there is no data. A debug override in 0..1 replaces both answers
 * until it is cleared, and logging out resets all of this state.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.network.EcoCellsPayload;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@link com.veltera.overgrownvegetation.network.EcoCellsPayload} の置き場。
 * ログアウト時に last=NONE と各フラグを初期状態に戻す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class EcoCellsClient {
	private EcoCellsClient() {}

	/**
	 * The field is volatile so that a payload swapped in by accept is visible to readers on other
	 * threads. Each reader copies it into a local before use.
	 */
	private static volatile EcoCellsPayload last = EcoCellsPayload.NONE;
	/** サーバーから一度でも届いたか — NONE と区別できないので別に持つ。 */
	private static boolean received;
	/** 最後に受信したときのゲーム時刻。 */
	private static long lastTick;
	/**
	 * デバッグ乗っ取り値（0..1、負=通常値）。last とは別に持つので受信しても消えない。
	 * 適用されるのは prey/hunter だけ。
	 */
	private static volatile float override = -1f;

	/** サーバーから届いた帳簿を適用する。 */
	public static void accept(EcoCellsPayload payload) {
		last = payload;
		received = true;
		Minecraft mc = Minecraft.m_91087_();
		// Without a loaded level the receive time is recorded as 0.
		lastTick = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
	}

	/** 生態系のリッチさ 0..1（被食者と捕食者の平均）。 */
	public static float liveliness(double x, double z) {
		// While an override is set, prey and hunter both return it, so the average equals the
		// override.
		return (prey(x, z) + hunter(x, z)) * 0.5f;
	}

	/** 点を含むセルの被食者 0..1。未受信/空/範囲外は 1。 */
	public static float prey(double x, double z) {
		// A single read of the volatile field keeps the check and the return consistent.
		float forced = override;
		if (forced >= 0f) return forced;
		EcoCellsPayload p = last;
		int i = index(p, x, z);
		// -1 means empty or outside the range, and gives full liveliness (1).
		return i < 0 ? 1f : EcoCellsPayload.unpack(p.prey()[i]);
	}

	/** 点を含むセルの捕食者 0..1。未受信/空/範囲外は 1。 */
	public static float hunter(double x, double z) {
		float forced = override;
		if (forced >= 0f) return forced;
		EcoCellsPayload p = last;
		int i = index(p, x, z);
		return i < 0 ? 1f : EcoCellsPayload.unpack(p.hunter()[i]);
	}

	/** 点→セルindex（空/範囲外は -1）— prey/hunter の共通経路。 */
	private static int index(final EcoCellsPayload p, double x, double z) {
		if (p.empty()) return -1;
		// A cell is 2^(4+shift) blocks wide. With shift 1, x = 70 gives 70 >> 5 = 2, and the
		// arithmetic shift maps x = -1 to cell -1.
		int cellBits = 4 + p.shift();
		return p.index((int) Math.floor(x) >> cellBits, (int) Math.floor(z) >> cellBits);
	}

	/** 一度でも受信済みか。 */
	public static boolean received() { return received; }

	public static long lastTick() { return lastTick; }

	/** 最後に受信した帳簿（表示・検証用）。 */
	public static EcoCellsPayload last() { return last; }

	/** デバッグ乗っ取り値を設定する（0..1 に丸める）。 */
	public static void debugOverride(float value) {
		// Any value is clamped into 0..1, so a non-negative value always takes effect.
		override = Math.max(0f, Math.min(1f, value));
	}

	public static void clearDebugOverride() { override = -1f; }

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		last = EcoCellsPayload.NONE;
		received = false;
		lastTick = 0L;
		override = -1f;
	}
}
