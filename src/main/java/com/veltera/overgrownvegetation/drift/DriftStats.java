/*
 * Process-wide counters and timing totals for seeks, swell steps and ledger steps. Each
 * package-private recorder bumps a count, adds elapsed nanoseconds to a running total and raises
 * the stored maximum. line() derives millisecond averages only when the summary is built, and all
 * fields are static, so callers share one set until reset() zeroes it.
 */
package com.veltera.overgrownvegetation.drift;

import java.util.Locale;

/**
 * 漂流の計測器。島探し・島を育てる仕事・帳面の仕事の件数と経過時間(ns)を記録する。
 * 経過時間は long にため込み、平均(ミリ秒)は読むときだけ計算する。最大値(ns)は別に残す。
 */
public final class DriftStats {

	/** 島探しの数。 */
	public static volatile long seeks;
	/** 島探しにかかった経過ナノ秒の合計。 */
	public static volatile long seekNanos;
	/** 島探しの最大ナノ秒。 */
	public static volatile long seekMaxNanos;

	/** 島を育てる仕事の数。 */
	public static volatile long swellSteps;
	/** 島を育てる仕事にかかった経過ナノ秒の合計。 */
	public static volatile long swellNanos;
	/** 島を育てる仕事の最大ナノ秒。 */
	public static volatile long swellMaxNanos;
	/** 島を育てる仕事で積んだマスの数。 */
	public static volatile long swellBlocks;

	/** 帳面の仕事の数。 */
	public static volatile long ledgerSteps;
	/** 帳面の仕事にかかった経過ナノ秒の合計。 */
	public static volatile long ledgerNanos;
	/** 帳面の仕事の最大ナノ秒。 */
	public static volatile long ledgerMaxNanos;
	/** 根付いた回数。 */
	public static volatile int rooted;
	/** 断られた回数。 */
	public static volatile int refused;
	/** 島を流した回数。 */
	public static volatile int launched;
	/** 運んだ回数。 */
	public static volatile int ferried;
	/** 外へ出た回数。 */
	public static volatile int wentVirtual;
	/** 戻った回数。 */
	public static volatile int cameBack;
	/** 沈んだ回数。 */
	public static volatile int lost;
	public static volatile int bursts;

	private DriftStats() {
	}

	/**
	 * Called once per seek with its elapsed time; swell and ledger below follow the same count,
	 * total and maximum steps.
	 */
	static void seek(long nanos) {
		seeks++;
		seekNanos += nanos;
		// The comparison is strict, so an equal sample leaves the maximum alone; after reset the
		// maximum is 0, so the first positive sample becomes it.
		if (nanos > seekMaxNanos) {
			seekMaxNanos = nanos;
		}
	}

	/**
	 * Besides time, this adds the step's placed block count to swellBlocks.
	 */
	static void swell(long nanos, int blocks) {
		swellSteps++;
		swellNanos += nanos;
		swellBlocks += blocks;
		if (nanos > swellMaxNanos) {
			swellMaxNanos = nanos;
		}
	}

	static void ledger(long nanos) {
		ledgerSteps++;
		ledgerNanos += nanos;
		if (nanos > ledgerMaxNanos) {
			ledgerMaxNanos = nanos;
		}
	}

	/** 1行サマリ。 */
	public static String line() {
		// A zero count yields 0.0 instead of dividing by zero; for example, 3,000,000 ns over 2
		// seeks gives 3,000,000 / 1e6 / 2 = 1.5 ms.
		double avgS = seeks == 0 ? 0.0 : seekNanos / 1.0e6 / seeks;
		double avgW = swellSteps == 0 ? 0.0 : swellNanos / 1.0e6 / swellSteps;
		double avgL = ledgerSteps == 0 ? 0.0 : ledgerNanos / 1.0e6 / ledgerSteps;
		// Locale.ROOT keeps the decimal separator a dot whatever the JVM default locale is.
		return String.format(Locale.ROOT,
			"岸探し %d 回 平均 %.3f ms 最大 %.3f ms"
				+ " / 島の育ち %d 回 %d マス 平均 %.3f ms 最大 %.3f ms"
				+ " / 帳面 %d 回 平均 %.3f ms 最大 %.3f ms"
				+ " / 流した %d・運んだ %d・根付いた %d・断られた %d・外へ %d・戻った %d・沈んだ %d",
			seeks, avgS, seekMaxNanos / 1.0e6,
			swellSteps, swellBlocks, avgW, swellMaxNanos / 1.0e6,
			ledgerSteps, avgL, ledgerMaxNanos / 1.0e6,
			launched, ferried, rooted, refused, wentVirtual, cameBack, lost);
	}

	/** すべての計測値を 0 に戻す。 */
	public static void reset() {
		seeks = 0;
		seekNanos = 0;
		seekMaxNanos = 0;
		swellSteps = 0;
		swellNanos = 0;
		swellMaxNanos = 0;
		swellBlocks = 0;
		ledgerSteps = 0;
		ledgerNanos = 0;
		ledgerMaxNanos = 0;
		rooted = 0;
		refused = 0;
		launched = 0;
		ferried = 0;
		wentVirtual = 0;
		cameBack = 0;
		lost = 0;
		bursts = 0;
	}

}
