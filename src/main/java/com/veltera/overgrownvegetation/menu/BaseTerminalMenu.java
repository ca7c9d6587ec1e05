/*
 * Backs the base terminal screen on both sides. open builds one Snapshot on the server, hands it
 * to the server-side menu and writes it into the open packet, where the buffer constructor reads
 * it back in the same field order. Live numbers sit in the values array. Before every broadcast,
 * refresh fills it from the site, the trust store and the current preview, and Packed exposes each
 * key to vanilla data sync as two halves. Button clicks run donate, sell, buy or upgrade on the
 * server only, each gated by the current tab, and record the outcome in the D_LAST keys.
 */
package com.veltera.overgrownvegetation.menu;

import com.veltera.overgrownvegetation.base.BaseBlocks;
import com.veltera.overgrownvegetation.base.BaseTerminalBlock;
import com.veltera.overgrownvegetation.base.build.AllyTrust;
import com.veltera.overgrownvegetation.base.build.BaseEconomy;
import com.veltera.overgrownvegetation.base.build.BaseGarrison;
import com.veltera.overgrownvegetation.base.build.BaseSite;
import com.veltera.overgrownvegetation.base.build.BaseSites;
import com.veltera.overgrownvegetation.base.build.BaseTrade;
import com.veltera.overgrownvegetation.base.build.BaseUpkeep;
import com.veltera.overgrownvegetation.base.road.BaseRoads;
import com.veltera.overgrownvegetation.data.BaseTradeConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 据点终端的同步容器：状态描述与购货货架随开屏快照一起下发，实时数值经 DataSlot
 * 同步。捐赠、出售、购买走 {@link BaseTrade}，升级走
 * {@link com.veltera.overgrownvegetation.base.BaseTerminalBlock}。小数值以十分位整数
 * 传输，每个键拆成两个 16 位半槽（共 30 槽）。
 */
public class BaseTerminalMenu extends AbstractContainerMenu {
	/**
	 * Button ids 0 to 2 double as tab selections and 10 to 12 are actions. Any id from 100 to 199
	 * buys the offer at index id − 100, so button 137 buys offer 37.
	 */
	public static final int TAB_STATUS = 0, TAB_DONATE = 1, TAB_TRADE = 2, TAB_COUNT = 3;
	public static final int BUTTON_DONATE = 10, BUTTON_SELL = 11, BUTTON_UPGRADE = 12, BUTTON_BUY = 100;
	/**
	 * Caps the snapshot's offer list so every offer index fits within the 100 buy button ids.
	 */
	private static final int MAX_OFFERS = 100;

	// 版式常量
	public static final int WIDTH = 256, HEIGHT = 238;
	public static final int GIVE_X = 186, GIVE_Y = 42;
	public static final int INV_X = 48, INV_Y = 156, HOTBAR_Y = 214;
	public static final int SLOT = 18;
	/**
	 * Menu slot indices: 0–26 are the main inventory, 27–35 the hotbar and 36–44 the give slots,
	 * which holds only because the constructor adds the slots in that order.
	 */
	private static final int INV_END = 36, HOTBAR_START = 27;
	public static final int GIVE_START = 36, GIVE_END = 45; // 9 格

	// 同步数据键
	public static final int D_TRUST = 0, D_TODAY = 1, D_STOCK = 2, D_CAP = 3;
	/**
	 * Keys index values. Trust, today's allowance and the preview and outcome amounts are stored
	 * in tenths, so 4.5 is kept as 45.
	 */
	public static final int D_P_VALUE = 4, D_P_TRUST = 5, D_P_THANKS = 6, D_P_SELL = 7;
	public static final int D_LAST_CODE = 8, D_LAST_VALUE = 9, D_LAST_TRUST = 10, D_LAST_SCRIP = 11, D_LAST_SEQ = 12;
	public static final int D_LEVEL = 13, D_FLAGS = 14, D_COUNT = 15;

	/** 终局操作码（D_LAST_CODE = action·16 + 结果码），供客户端映射提示文。 */
	public static final int ACTION_DONATE = 1, ACTION_SELL = 2, ACTION_BUY = 3, ACTION_UPGRADE = 4;
	/**
	 * Bits of D_FLAGS; a site that is both building and fallen reads 1 | 4 = 5.
	 */
	public static final int FLAG_BUILDING = 1, FLAG_OUTDATED = 2, FLAG_FALLEN = 4;

	private final ContainerLevelAccess access; // 打开时锚定终端方块，stillValid 复验距离
	private final Player player;
	/**
	 * Only the id is kept; site() looks the site up again on each use, so a removed site yields
	 * null instead of a stale object.
	 */
	private final int siteId;
	public final Snapshot snapshot; // 打开瞬间的快照，供屏幕渲染

	/**
	 * Registered through addDataSlot so the tab chosen on the server reaches the client.
	 */
	private final DataSlot tab = DataSlot.standalone();
	private final int[] values = new int[D_COUNT];
	/**
	 * Nine give slots. Overriding setChanged routes every content change through slotsChanged, so
	 * the server-side preview is recomputed.
	 */
	private final SimpleContainer give = new SimpleContainer(GIVE_END - GIVE_START) {
		@Override
		public void setChanged() {
			super.setChanged();
			slotsChanged(this);
		}
	};

	/**
	 * Last computed give-slot preview; it starts as NONE and is only replaced on the server.
	 */
	private BaseTrade.Preview preview = BaseTrade.Preview.NONE;

	// ---------- 快照（权威态，开屏时刻） ----------

	public record OfferView(ItemStack stack, int cost, int minTrust) {}

	/**
	 * Immutable open-time view. discounts maps a whole trust level to the discount fraction that
	 * applies from that level upward.
	 */
	public record Snapshot(int siteId, String typeLabel, List<Component> status, List<OfferView> offers,
			int scripValue, double markup, NavigableMap<Integer, Double> discounts,
			int trustTrade, int trustGoods, double trustMax, double dailyCap) {

		public static Snapshot of(MinecraftServer server, BaseSite site) {
			BaseTradeConfig cfg = DesignData.defense().baseTrade();
			List<Component> status = new ArrayList<>();
			status.add(BaseEconomy.describe(server, site));
			status.add(BaseRoads.describe(server, site));
			status.add(BaseGarrison.describe(site));
			status.add(BaseUpkeep.describe(site));
			List<OfferView> offers = new ArrayList<>();
			for (BaseTradeConfig.Offer o : BaseTrade.offers(site, cfg)) {
				ItemStack stack = BaseTrade.stackOf(o);
				// The cap keeps offer indices below 100, matching the buy button range.
				if (offers.size() >= MAX_OFFERS) {
					break;
				}
				// Empty stacks get cost 0. The required trust is never below the config's general
				// trade threshold: trustTrade 3 with an offer minTrust of 1 gives 3.
				offers.add(new OfferView(stack, stack.isEmpty() ? 0 : BaseTrade.cost(o, stack, cfg),
						Math.max(cfg.trustTrade, o.minTrust())));
			}
			return new Snapshot(site.id, site.type.label, status, offers, cfg.scripValue, cfg.buyMarkup,
					cfg.discounts, cfg.trustTrade, cfg.trustGoods, cfg.trustMax, cfg.trustDailyCap);
		}

		/**
		 * Field order here must match read exactly, because the buffer carries no field tags.
		 */
		void write(RegistryFriendlyByteBuf buf) {
			buf.writeVarInt(siteId);
			buf.writeUtf(typeLabel);
			buf.writeVarInt(status.size());
			for (Component c : status) {
				ByteBufCodecs.COMPONENT.encode(buf, c);
			}
			buf.writeVarInt(offers.size());
			for (OfferView o : offers) {
				ByteBufCodecs.OPTIONAL_ITEM_STACK.encode(buf, o.stack());
				buf.writeVarInt(o.cost());
				buf.writeVarInt(o.minTrust());
			}
			buf.writeVarInt(scripValue);
			buf.writeDouble(markup);
			buf.writeVarInt(discounts.size());
			for (var e : discounts.entrySet()) {
				buf.writeVarInt(e.getKey());
				buf.writeDouble(e.getValue());
			}
			buf.writeVarInt(trustTrade);
			buf.writeVarInt(trustGoods);
			buf.writeDouble(trustMax);
			buf.writeDouble(dailyCap);
		}

		static Snapshot read(RegistryFriendlyByteBuf buf) {
			int siteId = buf.readVarInt();
			String label = buf.readUtf();
			int n = buf.readVarInt();
			List<Component> status = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				status.add(ByteBufCodecs.COMPONENT.decode(buf));
			}
			int m = buf.readVarInt();
			List<OfferView> offers = new ArrayList<>();
			for (int i = 0; i < m; i++) {
				ItemStack stack = ByteBufCodecs.OPTIONAL_ITEM_STACK.decode(buf);
				offers.add(new OfferView(stack, buf.readVarInt(), buf.readVarInt()));
			}
			int scrip = buf.readVarInt();
			double markup = buf.readDouble();
			int k = buf.readVarInt();
			// A TreeMap restores the ordered floorEntry lookups that price and discount rely on.
			NavigableMap<Integer, Double> disc = new TreeMap<>();
			for (int i = 0; i < k; i++) {
				disc.put(buf.readVarInt(), buf.readDouble());
			}
			// The four trailing reads rely on Java's left-to-right argument evaluation to match
			// the write order trustTrade, trustGoods, trustMax, dailyCap.
			return new Snapshot(siteId, label, status, offers, scrip, markup, disc,
					buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble());
		}

		/** 按加价与信任折扣折算成本币的价格，至少为 1。 */
		public int price(int base, double trust) {
			// Takes the discount at the highest key not above the floored trust; the 1e-9 lets
			// 2.9999999999 count as 3. Below the lowest key, no discount applies.
			var e = discounts.floorEntry((int) Math.floor(trust + 1.0e-9));
			double disc = e != null ? e.getValue() : 0.0;
			// Example: base 20, markup 1.5, discount 0.2 and scripValue 4 give 20·1.5·0.8/4 = 6.0.
			// Subtracting 1e-9 before ceil stops float noise just above 6 from charging 7, and the
			// result is never below 1.
			return Math.max(1, (int) Math.ceil(base * markup * (1.0 - disc) / scripValue - 1.0e-9));
		}

		/** 当前信任对应的折扣。 */
		public double discount(double trust) {
			var e = discounts.floorEntry((int) Math.floor(trust + 1.0e-9));
			return e != null ? e.getValue() : 0.0;
		}
	}

	/** 客户端构造：从开屏封包读出权威快照。 */
	public BaseTerminalMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		// With ContainerLevelAccess.NULL, execute never runs on the client and the block check in
		// stillValid passes by default.
		this(id, inv, ContainerLevelAccess.NULL, Snapshot.read(buf));
	}

	/** 服务端构造：以终端方块位置与开屏快照创建。 */
	public BaseTerminalMenu(int id, Inventory inv, ContainerLevelAccess access, Snapshot snapshot) {
		super(ModMenus.BASE_TERMINAL.get(), id);
		this.access = access;
		this.player = inv.player;
		this.siteId = snapshot.siteId();
		this.snapshot = snapshot;

		// Data slots come first. The 27 main inventory slots, 9 hotbar slots and 9 give slots then
		// receive menu indices 0–44 in that order, which INV_END, HOTBAR_START and GIVE_START
		// assume.
		addDataSlot(tab);
		addDataSlots(new Packed());

		// 玩家背包（主 27）
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 9; c++) {
				// Inventory indices 9–35 form the main grid, shifted past the hotbar's 0–8.
				addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * SLOT, INV_Y + r * SLOT));
			}
		}
		for (int c = 0; c < 9; c++) {
			addSlot(new Slot(inv, c, INV_X + c * SLOT, HOTBAR_Y));
		}
		// 寄存格：捐赠/出售用；状态页隐藏
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				addSlot(new Slot(give, c + r * 3, GIVE_X + c * SLOT, GIVE_Y + r * SLOT) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return BaseTrade.accepts(stack);
					}

					@Override
					public boolean isActive() {
						// Give slots are hidden while the status tab is shown, so they cannot be
						// clicked there.
						return BaseTerminalMenu.this.tab() != TAB_STATUS;
					}
				});
			}
		}
		// Fills values on the server so the first broadcast already carries real data.
		if (!player.level().isClientSide) {
			refresh();
		}
	}

	public static void open(ServerPlayer player, ServerLevel level, BlockPos pos, BaseSite site) {
		// One snapshot instance serves both the server menu and the packet, so both sides start
		// from the same data.
		Snapshot snapshot = Snapshot.of(level.getServer(), site);
		SimpleMenuProvider provider = new SimpleMenuProvider(
				(id, inv, p) -> new BaseTerminalMenu(id, inv, ContainerLevelAccess.create(level, pos), snapshot),
				Component.translatable("container.overgrown_vegetation.base_terminal", site.id, site.type.label));
		// The extra-data writer wraps the raw buffer together with the level's registry access
		// before serialising the snapshot.
		net.minecraftforge.network.NetworkHooks.openScreen(player, provider,
				buf -> snapshot.write(new RegistryFriendlyByteBuf(buf, () -> level.registryAccess())));
	}

	public int tab() {
		// Clamped so an out-of-range synced value still maps to a real tab.
		return Mth.clamp(tab.get(), TAB_STATUS, TAB_TRADE);
	}

	/**
	 * Returns the raw synced value; for keys kept in tenths the caller must divide by 10, as
	 * trust() does.
	 */
	public int get(int key) {
		return values[key];
	}

	/**
	 * A stored 45 reads as 4.5.
	 */
	public double trust() {
		return values[D_TRUST] / 10.0;
	}

	/** 整数值的 DataSlot 打包（30 槽 = 15 键 × 2 个 16 位半槽）。 */
	private final class Packed implements ContainerData {
		@Override
		public int get(int index) {
			int v = values[index >> 1];
			return (index & 1) == 0 ? (v & 0xFFFF) : (v >>> 16 & 0xFFFF);
		}

		@Override
		public void set(int index, int value) {
			int i = index >> 1;
			int old = values[i];
			// Each write keeps the other half unchanged, so the halves may arrive in either order.
			// A negative value such as −1 also survives as two 0xFFFF halves.
			values[i] = (index & 1) == 0 ? (old & 0xFFFF0000 | (value & 0xFFFF))
					: (old & 0x0000FFFF | (value & 0xFFFF) << 16);
		}

		@Override
		public int getCount() {
			return D_COUNT * 2;
		}
	}

	/**
	 * Null on the client, where there is no server, and once the id no longer resolves.
	 */
	private BaseSite site() {
		MinecraftServer server = player.getServer();
		return server != null ? BaseSites.get(server).byId(siteId) : null;
	}

	/** 把权威态写入同步槽，每次广播前调用。 */
	private void refresh() {
		MinecraftServer server = player.getServer();
		BaseSite site = site();
		// Returns early and leaves the previous values in place.
		if (server == null || site == null) {
			return;
		}
		BaseTradeConfig cfg = DesignData.defense().baseTrade();
		AllyTrust trust = AllyTrust.get(server);
		// Rounded to tenths, so trust 2.46 becomes 25.
		values[D_TRUST] = (int) Math.round(trust.trust(player.getUUID()) * 10);
		values[D_TODAY] = (int) Math.round(trust.todayLeft(player.getUUID(), BaseEconomy.today(server), cfg) * 10);
		values[D_STOCK] = site.stock();
		values[D_CAP] = DesignData.defense().baseStockCap(site.level());
		values[D_P_VALUE] = (int) Math.round(preview.value() * 10);
		values[D_P_TRUST] = (int) Math.round(preview.trustGain() * 10);
		values[D_P_THANKS] = (int) Math.round(preview.thanks() * 10);
		values[D_P_SELL] = (int) Math.round(preview.sell() * 10);
		values[D_LEVEL] = site.level();
		values[D_FLAGS] = (site.building() ? FLAG_BUILDING : 0) | (site.outdated() ? FLAG_OUTDATED : 0)
				| (site.fallen() ? FLAG_FALLEN : 0);
	}

	@Override
	public void broadcastChanges() {
		// Refreshes first so super.broadcastChanges compares and sends the current values.
		if (!player.level().isClientSide) {
			refresh();
		}
		super.broadcastChanges();
	}

	@Override
	public void slotsChanged(Container container) {
		super.slotsChanged(container);
		MinecraftServer server = player.getServer();
		// Only give-slot changes on the server recompute the preview; client-side changes and
		// inventory slot changes are ignored.
		if (container == give && server != null && !player.level().isClientSide) {
			preview = BaseTrade.preview(server, player, give);
		}
	}

	// ---------- 按钮 ----------

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// Tab switches are accepted on both sides without checking any server state.
		if (id >= TAB_STATUS && id <= TAB_TRADE) {
			tab.set(id);
			return true;
		}
		if (player.level().isClientSide) {
			// On the client this only reports whether the id is a known action; the effect happens
			// when the server runs this method.
			return id == BUTTON_DONATE || id == BUTTON_SELL || id == BUTTON_UPGRADE
					|| (id >= BUTTON_BUY && id < BUTTON_BUY + 100);
		}
		MinecraftServer server = player.getServer();
		BaseSite site = site();
		if (server == null || site == null) {
			return false;
		}
		// Each action runs only from its own tab: donate from the donate tab, sell and buy from
		// trade, upgrade from status. Any other combination returns false.
		if (id == BUTTON_DONATE && tab() == TAB_DONATE) {
			report(ACTION_DONATE, BaseTrade.donate(server, site, player, give));
		} else if (id == BUTTON_SELL && tab() == TAB_TRADE) {
			report(ACTION_SELL, BaseTrade.sell(server, site, player, give));
		} else if (id >= BUTTON_BUY && id < BUTTON_BUY + 100 && tab() == TAB_TRADE) {
			report(ACTION_BUY, BaseTrade.buy(server, site, player, id - BUTTON_BUY));
		} else if (id == BUTTON_UPGRADE && tab() == TAB_STATUS) {
			// Runs only with a real level position. The result is written directly rather than
			// through report, so D_LAST_VALUE, D_LAST_TRUST and D_LAST_SCRIP keep their values
			// from the previous action.
			access.execute((level, pos) -> {
				BaseTerminalBlock.UpgradeResult result = BaseTerminalBlock.upgrade(
						(ServerLevel) level, pos, player, BaseSites.get(server), site, false);
				values[D_LAST_CODE] = ACTION_UPGRADE * 16 + result.ordinal();
				values[D_LAST_SEQ]++;
				if (result == BaseTerminalBlock.UpgradeResult.STARTED) {
					player.closeContainer(); // 开工后关闭界面
				}
			});
		} else {
			return false;
		}
		// The preview is recomputed because the action may have consumed give-slot contents;
		// refresh then pushes the new numbers.
		preview = BaseTrade.preview(server, player, give);
		refresh();
		return true;
	}

	/**
	 * Packs the action and result as action·16 + ordinal, so a sell whose result ordinal is 3
	 * gives 35. D_LAST_SEQ increments so that a repeat of the same outcome still changes a synced
	 * value.
	 */
	private void report(int action, BaseTrade.Outcome o) {
		values[D_LAST_CODE] = action * 16 + o.result().ordinal();
		values[D_LAST_VALUE] = (int) Math.round(o.value() * 10);
		values[D_LAST_TRUST] = (int) Math.round(o.trust() * 10);
		values[D_LAST_SCRIP] = o.scrip();
		values[D_LAST_SEQ]++;
		// Only successful outcomes play a sound: villager approval for buys, the orb pickup sound
		// otherwise, pitched up to 1.2 for donations.
		if (o.ok()) {
			player.playNotifySound(action == ACTION_BUY ? SoundEvents.VILLAGER_YES : SoundEvents.EXPERIENCE_ORB_PICKUP,
					SoundSource.PLAYERS, 0.6f, action == ACTION_DONATE ? 1.2f : 1.0f);
		}
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		if (slot == null || !slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		// Items shift-clicked out of the give slots go back into the player's slots 0–35, filled
		// from the end.
		if (index >= INV_END) {
			if (!moveItemStackTo(stack, 0, INV_END, true)) {
				return ItemStack.EMPTY;
			}
		} else if (tab() == TAB_STATUS || !BaseTrade.accepts(stack)
				|| !moveItemStackTo(stack, INV_END, GIVE_END, false)) {
			// Reached when the status tab is shown, the item is not accepted, or none of it fits
			// in the give slots. Main inventory items then go to the hotbar, and hotbar items to
			// the main inventory.
			if (index < HOTBAR_START) {
				if (!moveItemStackTo(stack, HOTBAR_START, INV_END, false)) {
					return ItemStack.EMPTY;
				}
			} else if (!moveItemStackTo(stack, 0, HOTBAR_START, false)) {
				return ItemStack.EMPTY;
			}
		}
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		// Returning EMPTY when nothing moved tells the vanilla shift-click loop to stop.
		if (stack.getCount() == copy.getCount()) {
			return ItemStack.EMPTY;
		}
		slot.onTake(player, stack);
		return copy;
	}

	public Container giveSlots() {
		return give;
	}

	@Override
	public boolean stillValid(Player player) {
		// Checks the block and distance first. On the server the site must also still exist and
		// not have fallen; the client skips that check because site() is null there.
		if (!AbstractContainerMenu.stillValid(access, player, BaseBlocks.BASE_TERMINAL.get())) {
			return false;
		}
		BaseSite site = site();
		return player.level().isClientSide || site != null && !site.fallen();
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// Give-slot contents are handed back to the player when the menu closes; with the client's
		// NULL access this does nothing.
		access.execute((level, pos) -> clearContainer(player, give));
	}
}
