package com.veltera.overgrownvegetation.worldgen.grammar;

/**
 * タートル用の 3 次元ベクトル演算 ({@code double[3]})。どの演算も引数を変えず、新しい配列を返す。
 */
final class GrammarVec {
	private GrammarVec() {
	}

	static double[] add(double[] a, double[] b) {
		return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
	}

	static double[] scale(double[] a, double s) {
		return new double[]{a[0] * s, a[1] * s, a[2] * s};
	}

	static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static double[] cross(double[] a, double[] b) {
		return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	/** 長さ 1 に揃える。長さ 0 のベクトルはそのまま (0,0,0) を返す。 */
	static double[] norm(double[] a) {
		double len = Math.sqrt(dot(a, a));
		return len == 0 ? new double[]{0, 0, 0} : scale(a, 1.0 / len);
	}

	/** 単位軸 {@code axis} まわりに {@code angle} ラジアン回す (ロドリゲスの回転公式)。 */
	static double[] rotate(double[] v, double[] axis, double angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		double[] r = add(scale(v, cos), scale(cross(axis, v), sin));
		return add(r, scale(axis, dot(axis, v) * (1 - cos)));
	}

	/** 方向 {@code a} から {@code b} へ、割合 {@code t} だけ球面線形補間した単位ベクトル。 */
	static double[] slerp(double[] a, double[] b, double t) {
		double[] u = norm(a);
		double[] w = norm(b);
		double omega = Math.acos(Math.max(-1.0, Math.min(1.0, dot(u, w))));
		double sin = Math.sin(omega);
		// Nearly opposite directions turn about an axis perpendicular to the start direction.
		if (sin < 1e-9 && omega > 1) return norm(rotate(u, norm(cross(u, Math.abs(u[0]) < 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0})), t * omega));
		// Nearly parallel directions fall back to a straight blend, which is then normalised.
		if (sin < 1e-9) return norm(add(scale(u, 1 - t), scale(w, t)));
		return norm(add(scale(u, Math.sin((1 - t) * omega) / sin), scale(w, Math.sin(t * omega) / sin)));
	}
}
