/*
 * Keeps, per player, a trust value and the fractional remainder of scrip payouts as saved data on
 * the overworld. FACTORY restores it through load, and save writes it back as a "players" list of
 * compound tags. gain caps each grant by both the daily cap and the total maximum. The daily tally
 * is tracked against a day number the caller passes in, and it resets when that number changes.
 * payScrip adds amounts to the carried remainder and returns whole bills.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.data.BaseTradeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * プレイヤーごとの信頼と、紙幣への両替の端数を保存する。
 *
 * <p>1日に得られる量は <c>BaseTradeConfig.trustDailyCap</c>、
 * 総量は <c>BaseTradeConfig.trustMax</c> で抑える。</p>
 */
public final class AllyTrust extends OvSavedData {

	private static final String ID = "overgrown_vegetation_ally_trust";

	/**
	 * The load lambda ignores the registry provider and reads only the tag.
	 */
	public static final OvSavedData.Factory<AllyTrust> FACTORY =
			new OvSavedData.Factory<>(AllyTrust::new, (tag, provider) -> load(tag), null);

	private static final class Entry {
		double trust;                 // 信頼
		/**
		 * Long.MIN_VALUE never equals a real day number, so a new entry's first gain always starts
		 * today's tally from zero.
		 */
		long day = Long.MIN_VALUE;    // today の日付境界
		double today;
		double scripRemainder;        // 両替の端数を繰り越す
	}

	private final Map<UUID, Entry> entries = new HashMap<>();

	private AllyTrust() {}

	public static AllyTrust get(MinecraftServer server) {
		return OvSavedData.computeIfAbsent(server.overworld().getDataStorage(),
				FACTORY, ID);
	}

	private static AllyTrust load(CompoundTag tag) {
		AllyTrust trust = new AllyTrust();
		// Type 10 selects compound-tag list entries. Entries without a uuid are skipped, so a
		// malformed record drops just that player.
		ListTag players = tag.getList("players", 10);
		for (int i = 0; i < players.size(); i++) {
			CompoundTag entry = players.getCompound(i);
			if (!entry.hasUUID("uuid")) {
				continue;
			}
			Entry e = new Entry();
			e.trust = entry.getDouble("trust");
			// A record with no day falls back to MIN_VALUE, so its stored today value counts as
			// stale.
			e.day = entry.contains("day") ? entry.getLong("day") : Long.MIN_VALUE;
			e.today = entry.getDouble("today");
			e.scripRemainder = entry.getDouble("scrip");
			trust.entries.put(entry.getUUID("uuid"), e);
		}
		return trust;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		ListTag players = new ListTag();
		for (Map.Entry<UUID, Entry> slot : entries.entrySet()) {
			CompoundTag entry = new CompoundTag();
			Entry e = slot.getValue();
			entry.putUUID("uuid", slot.getKey());
			entry.putDouble("trust", e.trust);
			entry.putLong("day", e.day);
			entry.putDouble("today", e.today);
			entry.putDouble("scrip", e.scripRemainder);
			players.add(entry);
		}
		tag.put("players", players);
		return tag;
	}

	private Entry entry(UUID player) {
		// Creates an entry on demand. Read-only queries use entries.get instead, so asking about a
		// player never adds a record.
		return entries.computeIfAbsent(player, id -> new Entry());
	}

	public double trust(UUID player) {
		Entry e = entries.get(player);
		return e == null ? 0 : e.trust;
	}

	/** 今日あといくら得られるか(上限から今日の分を引いた残り) */
	public double todayLeft(UUID player, long day, BaseTradeConfig config) {
		Entry e = entries.get(player);
		// With a cap of 10 and today = 4 on the same day, 6 is left. If the stored day differs,
		// the full 10 is left.
		double earned = e == null || e.day != day ? 0 : e.today;
		return Math.max(0, config.trustDailyCap - earned);
	}

	/**
	 * 信頼を加える。日次上限と最大を超えない分だけ入れ、実際に入った
	 * 分を返す。
	 */
	public double gain(UUID player, double amount, long day, BaseTradeConfig config) {
		if (amount <= 0) {
			return 0;
		}
		Entry e = entry(player);
		if (e.day != day) {
			e.day = day;
			e.today = 0;
		}
		// Both limits apply together. With cap 10, today 7, max 100, trust 98 and amount 5, room
		// is 3, headroom is 2 and granted is 2. Nothing is marked dirty when granted is 0, even if
		// the day was reset just above.
		double room = Math.max(0, config.trustDailyCap - e.today);
		double headroom = Math.max(0, config.trustMax - e.trust);
		double granted = Math.min(amount, Math.min(room, headroom));
		if (granted > 0) {
			e.trust += granted;
			e.today += granted;
			setDirty();
		}
		return granted;
	}

	/** 紙幣が何枚出るか。端数は繰り越す */
	public int payScrip(UUID player, double amount) {
		if (amount <= 0) {
			return 0;
		}
		Entry e = entry(player);
		double pending = e.scripRemainder + amount;
		// The tiny epsilon lets sums that land just under a whole number, through floating-point
		// error, still pay that bill. With remainder 0.4 and amount 1.7, pending is 2.1, so 2
		// bills are paid and about 0.1 is carried.
		int bills = (int) Math.floor(pending + 1.0e-9);
		// Clamps the small negative that the epsilon can leave when pending was just under a whole
		// number.
		e.scripRemainder = Math.max(0, pending - bills);
		setDirty();
		return bills;
	}

	public double scripRemainder(UUID player) {
		Entry e = entries.get(player);
		return e == null ? 0 : e.scripRemainder;
	}

	/** 信頼を設定する。0〜最大に収め、今日の分を0に戻す */
	public void set(UUID player, double value, BaseTradeConfig config) {
		Entry e = entry(player);
		// Clamps to 0..trustMax and zeroes today, but leaves day unchanged.
		e.trust = Math.max(0, Math.min(config.trustMax, value));
		e.today = 0;
		setDirty();
	}

	public void forget(UUID player) {
		// Marks dirty only when an entry actually existed.
		if (entries.remove(player) != null) {
			setDirty();
		}
	}
}
