package com.veltera.overgrownvegetation.worldgen.grammar;

/**
 * 地形からの問い合わせに応える、ミニマルなY関数インターフェイス。
 */
public interface GrammarTerrain {
	/** {@code (x, z)} の柱について、地面が占有している最も高いY。 */
	int groundY(int x, int z);

	/** {@code y <= groundY(x, z)} の場合に solid。 */
	default boolean isSolid(int x, int y, int z) {
		// isSolid and isReplaceable are complements: every y in a column is exactly one of them.
		return y <= groundY(x, z);
	}

	/** {@code y > groundY(x, z)} の場合に置き換え可能。 */
	default boolean isReplaceable(int x, int y, int z) {
		return y > groundY(x, z);
	}

	/** {@code flat} プリセット: すべてのXZのgroundY = 0。 */
	GrammarTerrain FLAT = (x, z) -> 0;

	/**
	 * 名前から簡易プリセットを解決する (null や未知の名前は flat)。
	 * 三角関数は {@code StrictMath} を用い、環境をまたいで結果を一致させる。
	 */
	static GrammarTerrain preset(String name) {
		return switch (name == null ? "flat" : name) {
			// At x = 0, z = 0 this gives round(0 + 2) = 2.
			case "hill" -> (x, z) -> (int) Math.round(3 * StrictMath.sin(x / 7.0) + 2 * StrictMath.cos(z / 5.0));
			// Math.round rounds halves upward: x = 10 gives round(2.5) = 3, and x = -10 gives
			// round(-2.5) = -2.
			case "slope" -> (x, z) -> (int) Math.round(x / 4.0);
			case "cliff" -> (x, z) -> x < 0 ? 0 : 7;
			default -> FLAT;
		};
	}
}
