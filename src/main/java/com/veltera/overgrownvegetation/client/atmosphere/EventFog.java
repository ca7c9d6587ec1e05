/*
 * Gives the visibility fraction left after fog, computed as one minus MistView fog.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

/** 霧を通して見えが残る割合。 */
public final class EventFog {
	private EventFog() {}

	public static float keep(float dist) {
		return 1f - MistView.fogAmount(dist);
	}
}
