/*
 * An immutable map from cartridge factor id to count, with a Codec for saved data and a
 * StreamCodec for the network. plus returns a new instance instead of changing this one.
 */
package com.veltera.overgrownvegetation.item;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

/**
 * 组合弹夹的内容：{@code 因子 id → 个数}。
 */
public record CartridgeContents(Map<String, Integer> counts) {
	/**
	 * Used as the default when a stack has no stored contents.
	 */
	public static final CartridgeContents EMPTY = new CartridgeContents(Map.of());

	public static final Codec<CartridgeContents> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
			.xmap(CartridgeContents::new, CartridgeContents::counts);

	/**
	 * Decodes into a HashMap, and the constructor then copies it into an immutable map.
	 */
	public static final StreamCodec<ByteBuf, CartridgeContents> STREAM_CODEC = ByteBufCodecs
			.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT)
			.map(CartridgeContents::new, CartridgeContents::counts);

	public CartridgeContents(Map<String, Integer> counts) {
		// Map.copyOf makes the map immutable and rejects null keys or values. It does not keep
		// insertion order.
		this.counts = Map.copyOf(counts);
	}

	public int count(CartridgeFactor factor) {
		// A factor that has no entry counts as 0.
		return counts.getOrDefault(factor.id(), 0);
	}

	public int total() {
		int sum = 0;
		// Sums all entries, for example impact = 2 and toxin = 3 gives 5.
		for (int n : counts.values()) {
			sum += n;
		}
		return sum;
	}

	public boolean isEmpty() {
		// Based on the total, so a map whose entries are all zero also counts as empty.
		return total() == 0;
	}

	public CartridgeContents plus(CartridgeFactor factor, int amount) {
		Map<String, Integer> next = new LinkedHashMap<>(counts);
		// Adds to any existing count, for example impact 2 plus 3 gives 5. A count that reaches 0
		// is kept as an entry.
		next.merge(factor.id(), amount, Integer::sum);
		return new CartridgeContents(next);
	}
}
