package com.veltera.overgrownvegetation.worldgen.grammar;

/**
 * xoroshiro128++（128bit状態）による決定的PRNG。
 *
 * すべての演算 ({@code long} + 回転 + xor) は2の補数演算で JVM・OS をまたいでビット一致する。
 */
public final class GrammarPrng {
	/** 状態がすべて0になった場合の代替値。 */
	private static final long SILVER = 0x6A09E667F3BCC909L;
	/** 黄金比由来の定数 (SplitMix64 の gamma と同値)。 */
	private static final long GOLDEN = 0x9E3779B97F4A7C15L;

	private long lo;
	private long hi;

	/** {@link #nextLong()} の呼び出し回数カウンタ。 */
	public long draws;

	/** 単一のseedから2つの64bit状態を導出する。 */
	public GrammarPrng(long seed) {
		long s = seed ^ 0x6A09E667F3BCC909L;
		long t = s + GOLDEN;
		this.lo = mixStafford13(s);
		this.hi = mixStafford13(t);
		// An all-zero xoroshiro state outputs zero forever, so it is replaced with two fixed
		// non-zero words.
		if ((lo | hi) == 0L) {
			lo = GOLDEN;
			hi = SILVER;
		}
	}

	/** Stafford variant 13。xor とシフトと long 乗算のみからなるmix。 */
	private static long mixStafford13(long z) {
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	/** xoroshiro128++ のコア関数 (Blackman / Vigna)。 */
	public long nextLong() {
		draws++;
		long l = lo;
		long h = hi;
		long result = Long.rotateLeft(l + h, 17) + l;
		h ^= l;
		lo = Long.rotateLeft(l, 49) ^ h ^ (h << 21);
		hi = Long.rotateLeft(h, 28);
		return result;
	}

	/** {@link #nextLong()} を1回消費して [0, 1) の一様な {@code double} に写す。 */
	public double nextUnit() {
		// Keeps the top 53 bits and scales by 2^-53, so the largest result is 1 - 2^-53 and 1.0 is
		// never returned.
		return (nextLong() >>> 11) * (1.0 / (1L << 53));
	}

	/**
	 * Lemire "Fast Random Integer Generation in an Interval"。
	 * [0, bound) の一様な整数を剰余バイアス無しで返す。
	 */
	public int nextIntBounded(int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("nextIntBounded: bound must be > 0, got " + bound);
		}
		long b = bound;
		// The high 32 bits of the product are the result, and the low 32 bits decide rejection.
		// draws also counts the redrawn values.
		long m = (nextLong() & 0xFFFFFFFFL) * b;
		long leftover = m & 0xFFFFFFFFL;
		if (leftover < b) {
			// Equals 2^32 mod bound. For bound 3 the threshold is 1, so only leftover 0 is
			// redrawn. Because the threshold is always below b, the test at the line above skips
			// this modulo.
			long threshold = ((-b) & 0xFFFFFFFFL) % b;
			while (leftover < threshold) {
				m = (nextLong() & 0xFFFFFFFFL) * b;
				leftover = m & 0xFFFFFFFFL;
			}
		}
		return (int) (m >>> 32);
	}
}
