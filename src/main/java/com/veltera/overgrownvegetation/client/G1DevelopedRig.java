package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1Developed;
import com.veltera.overgrownvegetation.entity.g1.skill.G1Move;

import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

/**
 * Client-side pose tweaks for developed G.1 minions.
 */
final class G1DevelopedRig {
	private G1DevelopedRig() {}

	/**
	 * Creeper pods: while the pods are hidden, shrink the {@code pods} group and shrink and tilt
	 * {@code pods_tip}, blended by how far the pods are hidden.
	 */
	private static final float PODS_X = 0.55f;
	private static final float PODS_Y = 0.47f;
	private static final float PODS_Z = 0.55f;
	private static final float TIP_SCALE = 0.52f;
	private static final float TIP_ROT_X = 20f;
	private static final float TIP_ROT_Z = 8f;

	/** Anchored skeleton: tilt both anchor branches out to the sides (degrees) and lower the root. */
	private static final float ANCHOR_ROT_Z = 100f;
	private static final float ANCHOR_SINK = -0.36f;

	/** Ticks over which the pose eases in from the bind pose after evolving. */
	private static final float EVOLVE_BLEND_TICKS = 12f;

	/**
	 * Blends every registered bone from its bind pose toward the current animated pose: t of 0
	 * shows the bind pose, 1 the animation untouched.
	 */
	private static void blendEvolveStart(GeoModel<?> model, DevelopedParasitized dev, AnimationState<?> state) {
		float age = dev.evolveClientTicks(state.getPartialTick());
		// Past 12 ticks the animation is left alone.
		if (age >= EVOLVE_BLEND_TICKS) return;
		float t = Mth.m_14036_(age / EVOLVE_BLEND_TICKS, 0f, 1f);
		// Smoothstep eases both ends: age 3 gives t 0.25 and eased 0.156, age 6 gives 0.5 and
		// stays 0.5.
		t = t * t * (3f - 2f * t); // smoothstep ease-in
		for (GeoBone bone : PortGeoBones.registered(model.getAnimationProcessor())) {
			BoneSnapshot bind = bone.getInitialSnapshot();
			bone.setRotX(Mth.m_14179_(t, bind.getRotX(), bone.getRotX()));
			bone.setRotY(Mth.m_14179_(t, bind.getRotY(), bone.getRotY()));
			bone.setRotZ(Mth.m_14179_(t, bind.getRotZ(), bone.getRotZ()));
			bone.setPosX(Mth.m_14179_(t, bind.getOffsetX(), bone.getPosX()));
			bone.setPosY(Mth.m_14179_(t, bind.getOffsetY(), bone.getPosY()));
			bone.setPosZ(Mth.m_14179_(t, bind.getOffsetZ(), bone.getPosZ()));
			bone.resetStateChanges();
		}
	}

	/**
	 * Only the creeper and an anchored skeleton mid-shot are altered; every other developed mob
	 * keeps its animated pose.
	 */
	static void apply(GeoModel<?> model, DevelopedParasitized dev, AnimationState<?> state) {
		if (dev.dev() == G1Developed.CREEPER) {
			// podsShown is inverted, so this value grows as the pods hide; 1 means fully hidden.
			float shown = 1f - dev.podsShown(state.getPartialTick());
			// Pods fully out leave the animation untouched.
			if (shown <= 0.001f) return;
			GeoBone pods = (GeoBone) model.getAnimationProcessor().getBone("pods");
			if (pods != null) {
				// Scales multiply on top of the animated scale; fully hidden pods end at 0.55 by
				// 0.47 by 0.55 of it.
				pods.setScaleX(pods.getScaleX() * Mth.m_14179_(shown, 1f, PODS_X));
				pods.setScaleY(pods.getScaleY() * Mth.m_14179_(shown, 1f, PODS_Y));
				pods.setScaleZ(pods.getScaleZ() * Mth.m_14179_(shown, 1f, PODS_Z));
				pods.resetStateChanges();
			}
			GeoBone tip = (GeoBone) model.getAnimationProcessor().getBone("pods_tip");
			if (tip != null) {
				float k = Mth.m_14179_(shown, 1f, TIP_SCALE);
				tip.setScaleX(tip.getScaleX() * k);
				tip.setScaleY(tip.getScaleY() * k);
				tip.setScaleZ(tip.getScaleZ() * k);
				// Mth.DEG_TO_RAD turns degrees into radians; fully hidden, the tip tilts -20 degrees
				// on X and +8 on Z relative to its animated rotation.
				tip.setRotX(tip.getRotX() - shown * TIP_ROT_X * Mth.DEG_TO_RAD);
				tip.setRotZ(tip.getRotZ() + shown * TIP_ROT_Z * Mth.DEG_TO_RAD);
				tip.resetStateChanges();
			}
			return;
		}
		// Anchored skeleton: spread the anchor branches and sink the root through the whole shot
		// (windup, shot and recovery).
		if (dev.dev() != G1Developed.SKELETON || !dev.anchored()) return;
		int action = dev.action();
		if (action != G1Move.SHOOT_WINDUP.id() && action != G1Move.SHOOT.id() && action != G1Move.SHOOT_RECOVER.id()) return;
		GeoBone al = (GeoBone) model.getAnimationProcessor().getBone("anchor_l");
		GeoBone ar = (GeoBone) model.getAnimationProcessor().getBone("anchor_r");
		GeoBone core = (GeoBone) model.getAnimationProcessor().getBone("root");
		if (al != null) {
			// These values replace the animated ones instead of adding to them; the two branches
			// are mirrored at plus and minus 100 degrees.
			al.setRotZ(ANCHOR_ROT_Z * Mth.DEG_TO_RAD);
			al.resetStateChanges();
		}
		if (ar != null) {
			ar.setRotZ(-ANCHOR_ROT_Z * Mth.DEG_TO_RAD);
			ar.resetStateChanges();
		}
		if (core != null) {
			// Sets an absolute height, overriding whatever the animation placed there.
			core.setPosY(ANCHOR_SINK);
			core.resetStateChanges();
		}
	}
}
