package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.defense.RepellentLamps;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Makes a Velophyll bomb the nearest active repellent lamp within {@code lampVelophyllDetectRange}
 * ({@link VelophyllEntity}).
 */
public class VelophyllLampBombGoal extends VelophyllBombGoal {

	private final VelophyllEntity velophyll;
	/** The lamp being bombed, or {@code null} when there is none. */
	@Nullable
	private BlockPos lamp;

	public VelophyllLampBombGoal(VelophyllEntity velophyll) {
		super(velophyll);
		this.velophyll = velophyll;
	}

	/** The nearest active lamp this Velophyll may bomb, or {@code null}. */
	@Nullable
	private BlockPos findLamp() {
		double range = DesignData.defense().lampVelophyllDetectRange();
		if (range <= 0)
			return null; // a non-positive range disables lamp bombing
		return RepellentLamps.nearestActive(velophyll.level(), velophyll.position(), range);
	}

	@Override
	public boolean canUse() {
		if (velophyll.isInWater())
			return false;
		// Stores the lamp as a side effect. Because canContinueToUse calls this, a nearer lamp can
		// replace the current one mid-run.
		this.lamp = findLamp();
		return lamp != null;
	}

	@Override
	public boolean canContinueToUse() {
		// Re-read the lamp every pass: it may have been switched off.
		return canUse();
	}

	@Override
	protected boolean hasAim() {
		return lamp != null;
	}

	@Override
	protected Vec3 aimPos() {
		// With no lamp, the aim falls back to the Velophyll's own position.
		return lamp != null ? Vec3.atCenterOf(lamp) : velophyll.position();
	}

	@Override
	protected boolean aimVisible() {
		if (lamp == null)
			return false;
		// Visible if nothing is hit, or the first block hit is the lamp itself.
		var start = velophyll.getEyePosition();
		var end = Vec3.atCenterOf(lamp);
		// Fluid.NONE lets the ray pass through water and lava, so only block colliders hide the
		// lamp.
		var hit = velophyll.level().clip(
				new net.minecraft.world.level.ClipContext(start, end,
						net.minecraft.world.level.ClipContext.Block.COLLIDER,
						net.minecraft.world.level.ClipContext.Fluid.NONE, velophyll));
		return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
				|| hit.getBlockPos().equals(lamp);
	}

	@Override
	protected void lookAtAim() {
		if (lamp != null) {
			var c = Vec3.atCenterOf(lamp);
			// 30, 30 caps how many degrees the head turns per tick on each axis.
			velophyll.getLookControl().setLookAt(c.x, c.y, c.z, 30, 30);
		}
	}
}
