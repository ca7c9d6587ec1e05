package com.veltera.overgrownvegetation.worldgen.grammar;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * タートル状態。位置・2つの正規直交基底ベクトル (heading, up)・太さ・色度と、push/pop用のスタック。
 */
final class GrammarTurtle {
	private static final double DEG = Math.PI / 180.0;

	double[] pos = {0, 0, 0};
	double[] heading = {0, 1, 0};   // 前方 (+Y)
	double[] up = {0, 0, 1};        // 上方基準 (+Z)
	double width = 0;               // 現在の太さ
	double widthTarget = 0;         // 目標の太さ
	double tint = 0;

	private final Deque<double[]> stack = new ArrayDeque<>();

	double[] right() {
		return GrammarVec.norm(GrammarVec.cross(heading, up));
	}

	/** heading を正規化し、up を heading に直交化する。*/
	private void reortho() {
		heading = GrammarVec.norm(heading);
		// right = heading × up, then up = right × heading, so up ends up perpendicular to heading
		// and normalised.
		up = GrammarVec.norm(GrammarVec.cross(GrammarVec.norm(GrammarVec.cross(heading, up)), heading));
	}

	/** yaw は {@code up} 軸まわり、pitch は {@code right} 軸まわり、roll は {@code heading} 軸まわり (度)。 */
	void turn(double yaw, double pitch, double roll) {
		// Applied in order yaw, pitch, roll. Yaw moves only heading, pitch moves both vectors, and
		// roll moves only up.
		if (yaw != 0) {
			double[] a = GrammarVec.norm(up);
			heading = GrammarVec.rotate(heading, a, yaw * DEG);
		}
		if (pitch != 0) {
			double[] a = right();
			heading = GrammarVec.rotate(heading, a, pitch * DEG);
			up = GrammarVec.rotate(up, a, pitch * DEG);
		}
		if (roll != 0) {
			double[] a = GrammarVec.norm(heading);
			up = GrammarVec.rotate(up, a, roll * DEG);
		}
		reortho();
	}

	/** {@code t} (0〜1に制限) の割合で {@code heading} を {@code target} 方向へslerpする。 */
	void growToward(double[] target, double t) {
		// t outside 0..1 is clamped, so 1.5 acts as 1.
		heading = GrammarVec.slerp(heading, target, Math.min(Math.max(t, 0.0), 1.0));
		reortho();
	}

	void push() {
		// Snapshot layout is pos 0-2, heading 3-5, up 6-8, then width, widthTarget and tint. pop()
		// reads the same indices.
		stack.push(new double[]{pos[0], pos[1], pos[2],
				heading[0], heading[1], heading[2],
				up[0], up[1], up[2], width, widthTarget, tint});
	}

	void pop() {
		// An unbalanced pop throws instead of leaving the turtle unchanged.
		double[] s = stack.poll();
		if (s == null) throw new IllegalStateException("pop: スタックが空です");
		// Fresh arrays keep the restored vectors separate from the popped snapshot.
		pos = new double[]{s[0], s[1], s[2]};
		heading = new double[]{s[3], s[4], s[5]};
		up = new double[]{s[6], s[7], s[8]};
		width = s[9];
		widthTarget = s[10];
		tint = s[11];
	}
}
