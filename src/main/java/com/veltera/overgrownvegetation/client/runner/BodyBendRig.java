package com.veltera.overgrownvegetation.client.runner;

import com.veltera.overgrownvegetation.entity.runner.LongBodyRunner;

import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Applies the runner's spine bend to a GeckoLib model -- rotating the
 * front-half and back-half bones (and their seam inserts) about Y.
 * A no-op while the spine is straight and was not bent.
 */
public final class BodyBendRig {

	/** Front-half bones, one per bend step. */
	private final String[] front;
	/** Front seam-insert bones, indexed by bend step (null where absent). */
	private final String[] frontSeam;
	private final String[] back;
	private final String[] backSeam;

	/**
	 * Filled by the runner's bend each frame. Slots 0-3 are the front steps and 4-7 the back
	 * steps.
	 */
	private final float[] angles = new float[8];

	public BodyBendRig(String[] front, String[] frontSeam, String[] back, String[] backSeam) {
		this.front = front;
		this.frontSeam = frontSeam;
		this.back = back;
		this.backSeam = backSeam;
	}

	public void apply(GeoModel<?> model, LongBodyRunner runner, float partialTick) {
		if (!runner.bend().bent() && !runner.bend().wasBent()) return;
		runner.bend().angles(partialTick, angles);
		float prev = 0f;
		// The angles are cumulative along the chain, so each bone gets only the step from its
		// predecessor. For example, angles 10, 25, 30 give bone turns of 10, 15, 5.
		for (int i = 0; i < 4; i++) {
			float delta = angles[i] - prev;
			yaw(model, front[i], delta, true);
			// The seam insert bridges both neighbours -- half the local turn.
			if (frontSeam[i] != null) yaw(model, frontSeam[i], delta * 0.5f, true);
			prev = angles[i];
		}
		// The back half starts again from zero rather than continuing from the front's last angle.
		prev = 0f;
		for (int i = 0; i < 4; i++) {
			float delta = angles[4 + i] - prev;
			yaw(model, back[i], delta, false);
			if (backSeam[i] != null) yaw(model, backSeam[i], delta * 0.5f, false);
			prev = angles[4 + i];
		}
	}

	/** Adds the angle, in degrees, to the named bone's Y rotation; back bones turn the other way. */
	private static void yaw(GeoModel<?> model, String name, float angle, boolean front) {
		// A zero turn, or a seam slot with no bone, is skipped.
		if (angle == 0f || name == null) return;
		GeoBone bone = (GeoBone) model.getAnimationProcessor().getBone(name);
		if (bone == null) return;
		float sign = front ? 1f : -1f;
		// Degrees to radians.
		bone.setRotY(bone.getRotY() + sign * angle * Mth.DEG_TO_RAD);
		bone.resetStateChanges();
	}
}
