package com.veltera.overgrownvegetation.drift;

import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 漂流島を押す風の読み口。
 */
final class DriftWind {

	private DriftWind() {
	}

	/**
	 * 風の (x, z) 成分を windXZ へ書く。bridge が与えられればその x・z をそのまま使い、
	 * 無ければいまの卓越風の向きに地表の強さを掛けた値を使う。風が読めなければ 0。
	 */
	static void now(ServerLevel level, @Nullable Vec3 forcedWind, double[] windXZ) {
		// A forced wind vector replaces the level wind completely. Its y component is ignored.
		if (forcedWind != null) {
			windXZ[0] = forcedWind.f_82479_;
			windXZ[1] = forcedWind.f_82481_;
			return;
		}
		PrevailingWind.Sample s = SporeFieldServer.windNow(level);
		// Every path writes both slots, so the caller never reads values left over from an earlier
		// call.
		if (s == null) {
			windXZ[0] = windXZ[1] = 0;
			return;
		}
		double g = s.ground();
		windXZ[0] = s.dirX * g;
		windXZ[1] = s.dirZ * g;
	}

}
