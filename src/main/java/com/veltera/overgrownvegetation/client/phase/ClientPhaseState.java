package com.veltera.overgrownvegetation.client.phase;

import com.veltera.overgrownvegetation.network.PhaseStatePayload;
import com.veltera.overgrownvegetation.phase.PhaseStage;

/**
 * The server's phase state, as last synced to this client.
 */
public final class ClientPhaseState {

	/**
	 * Each field is volatile on its own, not as a group, so a reader running alongside accept can
	 * see values from two different snapshots.
	 */
	private static volatile int phase;
	/**
	 * Stays INTRO until the first snapshot arrives.
	 */
	private static volatile PhaseStage stage = PhaseStage.INTRO;
	private static volatile float progress = -1f;
	private static volatile float strength;

	private ClientPhaseState() {}

	/** Adopts a freshly received server snapshot. */
	public static void accept(PhaseStatePayload payload) {
		phase = payload.phase();
		stage = PhaseStage.byIndex(payload.stage());
		progress = payload.progress();
		strength = payload.strength();
	}

	public static int phase() {
		return phase;
	}

	public static PhaseStage stage() {
		return stage;
	}

	/** Progress of the current phase; -1 until the first snapshot arrives. */
	public static float progress() {
		return progress;
	}

	/** Phase strength; 0 until the first snapshot arrives. */
	public static float strength() {
		return strength;
	}
}
