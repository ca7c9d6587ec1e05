/*
 * Runs a ventilator that stores received energy and spends a fixed amount per tick while a usable
 * filter is present. It fouls that filter in proportion to the spores that a sweep reports through
 * onExtracted. Filter stock lives in a VentStock that three item ports expose, picked by face.
 * Each stock change goes through stockChanged, which writes energy, meter readings and stock into
 * an AbsentWards machine record. While the chunk is unloaded that record is marked away; on the
 * next tick or item access, settle reads back the record's remaining energy, and any stock whose
 * revision differs, before the stock is used.
 */
package com.veltera.overgrownvegetation.survival.vent;

import com.veltera.overgrownvegetation.corruption.pushback.AbsentWards;
import com.veltera.overgrownvegetation.corruption.pushback.AwayMeter;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.data.VentSpec;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.ley.LeyText;
import com.veltera.overgrownvegetation.registry.ModVent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 換気機。電力と濾紙で動き、掃引が引いた胞子量に応じて濾紙が汚れる。
 *
 * <p>濾紙の在庫は内部にあり、下面=詰まった濾紙の取出・他の面=予備濾紙の投入・
 * 面の指定なし=両方。
 */
public class VentBlockEntity extends BlockEntity implements GeoBlockEntity {
	/** 動作中に流す回転アニメ。 */
	private static final RawAnimation RUN = RawAnimation.begin()
			.thenLoop("animation.ley_ventilator.run");

	private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

	/** 動作猶予 tick。最後に電力を消費した tick からこの幅の間は回転を続ける。 */
	static final int RUNNING_GRACE_TICKS = 20;

	/**
	 * Stored energy, held between 0 and the spec buffer by receiveEnergy; settle can lower it to
	 * the away record's remaining amount.
	 */
	private int energy;
	/**
	 * Replaced by a different object in settle and in load, so a reference obtained from stock()
	 * can go stale after either call.
	 */
	private VentStock stock = new VentStock();
	/** 最後に電力を消費した tick。 */
	private long lastRunTick = Long.MIN_VALUE;
	/** 濾紙へ移しきれていない端数負荷。整数分だけを濾紙へ移す。 */
	private double loadCarry;
	/**
	 * Average concentration of the last pull, as a percent of fullAt. It stays NaN until the first
	 * onExtracted with a positive area, and info shows NaN as "-".
	 */
	private double lastPulledPercent = Double.NaN;

	/** 部位の補完を一度だけ行う。 */
	private boolean partsChecked;

	/** ロード中の電力収支の計量。 */
	private final AwayMeter meter = new AwayMeter();
	/** 最後に機械辞書へ写した tick。 */
	private long lastMirror = Long.MIN_VALUE;
	/** 最後に取り込んだ機械辞書側の在庫の代。 */
	private int seenRevision;

	/**
	 * Receive-only energy capability. The accepted amount is clamped to the free buffer space:
	 * with a buffer of 1000 and energy 800, a request of 500 accepts 200, and a negative request
	 * accepts 0.
	 */
	private final IEnergyStorage port = new IEnergyStorage() {
		@Override
		public int receiveEnergy(int amount, boolean simulate) {
			int accepted = Math.max(0, Math.min(amount,
					spec().energyBuffer() - energy));
			if (!simulate && accepted > 0) {
				energy += accepted;
				// Inflow recorded here is what mirror later reports as inflowPerTick.
				meter.received(accepted);
				m_6596_();
			}
			return accepted;
		}

		/* 抜き取り口は持たない。 */
		@Override
		public int extractEnergy(int amount, boolean simulate) {
			return 0;
		}

		@Override
		public int getEnergyStored() {
			return energy;
		}

		@Override
		public int getMaxEnergyStored() {
			return spec().energyBuffer();
		}

		@Override
		public boolean canExtract() {
			return false;
		}

		@Override
		public boolean canReceive() {
			return true;
		}
	};

	public VentBlockEntity(BlockPos pos, BlockState blockState) {
		super(ModVent.VENTILATOR_BE.get(), pos, blockState);
	}

	/**
	 * Reads the spec from DesignData on every call, so the cost and the buffer follow the table
	 * that is currently loaded.
	 */
	static VentSpec spec() {
		return DesignData.sporeField().vent();
	}

	/** 1 tick の必要電力。 */
	public static int feNeeded() {
		return spec().fePerTick();
	}

	public IEnergyStorage energyPort() {
		return port;
	}

	/** 投入口（下以外の面）は濾紙だけを受ける。取出口（下）は詰まった濾紙だけを出す。 */
	private final ItemPort insertPort = new ItemPort(true, false);
	private final ItemPort extractPort = new ItemPort(false, true);
	/**
	 * Unsided access combines both views, with the spare slots first and then the clogged slots.
	 */
	private final ItemPort allPort = new ItemPort(true, true);

	/**
	 * Slot layout: when ins is set, the first spares.length slots are the spares; after them, when
	 * ext is set, come the clogged slots. With 4 spares and 2 clogged slots, allPort numbers the
	 * clogged ones 4-5, while extractPort numbers them 0-1.
	 */
	private final class ItemPort implements IItemHandler {
		private final boolean ins;
		private final boolean ext;

		ItemPort(boolean ins, boolean ext) {
			this.ins = ins;
			this.ext = ext;
		}

		private int spareSlots() { return ins ? stock.spares.length : 0; }

		@Override
		public int getSlots() {
			return spareSlots() + (ext ? stock.clogged.length : 0);
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			int off = spareSlots();
			if (slot < 0) {
				return ItemStack.f_41583_;
			} else if (slot < off) {
				return stock.spares[slot];
			} else if (ext && slot - off < stock.clogged.length) {
				return stock.clogged[slot - off];
			} else {
				return ItemStack.f_41583_;
			}
		}

		@Override
		public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
			// isItemValid rejects any slot outside the spare range, which keeps the spares index
			// below in bounds.
			if (stack.m_41619_() || !isItemValid(slot, stack)) {
				return stack;
			}
			// Settling first means any stock taken over from the away period is in place before
			// the slot is checked.
			if (!simulate) settleIfAway();
			if (!stock.spares[slot].m_41619_()) {
				return stack;
			}
			if (!simulate) {
				stock.spares[slot] = stack.m_255036_(1);
				stockChanged();
			}
			// Each slot holds one filter, so the remainder is the input count minus one: a stack
			// of 3 returns 2.
			return stack.m_255036_(stack.m_41613_() - 1);
		}

		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			int off = spareSlots();
			// Spare slots and out-of-range indexes yield nothing, so extraction only removes
			// clogged filters.
			if (amount <= 0 || !ext || slot < off || slot - off >= stock.clogged.length) {
				return ItemStack.f_41583_;
			}
			if (!simulate) settleIfAway();
			ItemStack stack = stock.clogged[slot - off];
			if (stack.m_41619_()) {
				return ItemStack.f_41583_;
			} else if (simulate) {
				return stack.m_41777_();
			} else {
				stock.clogged[slot - off] = ItemStack.f_41583_;
				stockChanged();
				return stack;
			}
		}

		@Override
		public int getSlotLimit(int slot) {
			return 1;
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return slot >= 0 && slot < spareSlots() && AirFilters.isFilter(stack)
					&& !AirFilters.clogged(stack);
		}
	}

	/**
	 * A null face gets both views; DOWN gets the extract-only port, and every other face gets the
	 * insert-only port.
	 */
	public IItemHandler itemPort(@Nullable Direction face) {
		if (face == null) return allPort;
		return face == Direction.DOWN ? extractPort : insertPort;
	}

	public int energy() {
		return energy;
	}

	/* ---- 濾紙在庫 ---- */

	public ItemStack filter() {
		return stock.filter;
	}

	public VentStock stock() {
		return stock;
	}

	/** 濾紙を差し替え、端数負荷を捨てる。 */
	public void setFilter(ItemStack newFilter) {
		stock.filter = newFilter;
		loadCarry = 0;
		stockChanged();
	}

	/** 手渡しで予備濾紙を足す。入らなければ false を返す。 */
	public boolean addSpareByHand(ItemStack stack) {
		if (!stock.addSpare(stack)) return false;
		stockChanged();
		return true;
	}

	/**
	 * 手渡しの取り外し。詰まった濾紙をすべて、なければ使用中の濾紙、
	 * それもなければ最後に詰めた予備を 1 枚返す。
	 */
	public List<ItemStack> takeByHand() {
		List<ItemStack> out = new ArrayList<>();
		for (int i = 0; i < stock.clogged.length; i++) {
			if (!stock.clogged[i].m_41619_()) {
				out.add(stock.clogged[i]);
				stock.clogged[i] = ItemStack.f_41583_;
			}
		}
		if (out.isEmpty() && !stock.filter.m_41619_()) {
			out.add(stock.filter);
			stock.filter = ItemStack.f_41583_;
			// The carried fraction belonged to the removed filter, so it is dropped, as setFilter
			// does.
			loadCarry = 0;
		}
		if (out.isEmpty()) {
			// Only one spare leaves per call: the loop stops at the highest-index filled slot.
			for (int i = stock.spares.length - 1; i >= 0; i--) {
				if (!stock.spares[i].m_41619_()) {
					out.add(stock.spares[i]);
					stock.spares[i] = ItemStack.f_41583_;
					break;
				}
			}
		}
		if (!out.isEmpty()) stockChanged();
		return out;
	}

	/* ---- 動作 ---- */

	/** 濾紙が使えて電力が足りるか。 */
	public boolean canRun() {
		return !stock.filter.m_41619_()
				&& !AirFilters.clogged(stock.filter)
				&& energy >= spec().fePerTick();
	}

	/**
	 * 回転の状態。最後に電力を消費した tick から {@link #RUNNING_GRACE_TICKS} 未満で、
	 * 濾紙が使えるなら動作中とみなす。
	 */
	public boolean running() {
		// Uses game time, so with lastRunTick 100 the machine reads as running through tick 119
		// and stops at 120.
		return f_58857_ != null
				&& lastRunTick != Long.MIN_VALUE
				&& f_58857_.m_46467_() - lastRunTick < RUNNING_GRACE_TICKS
				&& !stock.filter.m_41619_()
				&& !AirFilters.clogged(stock.filter);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (f_58857_ instanceof ServerLevel serverLevel) {
			Ventilators.add(serverLevel, this);
		}
	}

	@Override
	public void m_7651_() {
		super.m_7651_();
		if (f_58857_ instanceof ServerLevel serverLevel) {
			Ventilators.remove(serverLevel, this);
		}
	}

	/** チャンク解除時に機械辞書へ状態を写し、不在扱いにする。 */
	@Override
	public void onChunkUnloaded() {
		super.onChunkUnloaded();
		if (f_58857_ instanceof ServerLevel serverLevel) {
			AbsentWards.Machine machine = AbsentWards.find(serverLevel, f_58858_, true);
			// An already-away record is not overwritten, and it is marked away only after this
			// snapshot.
			if (machine != null && !machine.isAway(serverLevel.m_46467_())) {
				mirror(serverLevel, machine, serverLevel.m_46467_());
			}
			AbsentWards.markAway(serverLevel, f_58858_, true);
			Ventilators.remove(serverLevel, this);
		}
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, VentBlockEntity be) {
		// 初回 tick で欠けた部位を補う
		if (!be.partsChecked) {
			be.partsChecked = true;
			VentBlock.repairParts(level, pos, state);
		}
		be.tickOnce();
	}

	/** 1 tick 分の処理。電力を消費して動いたら true を返す。 */
	public boolean tickOnce() {
		if (f_58857_ instanceof ServerLevel serverLevel) {
			// awayTick runs first so that an away period is settled into energy and stock before
			// this tick spends them.
			Ventilators.add(serverLevel, this);
			awayTick(serverLevel);
		}
		/* 在庫が回ったら反映する。 */
		if (stock.rotate()) {
			stockChanged();
		}
		boolean active = false;
		// Energy is spent only when a whole tick's cost is stored; below fePerTick nothing is
		// taken, and running lapses after the grace window.
		if (canRun()) {
			energy -= spec().fePerTick();
			lastRunTick = f_58857_.m_46467_();
			active = true;
			m_6596_();
		}
		boolean nowRunning = running();
		// 動作状態が変わったときだけブロック状態を書き換える
		BlockState stateNow = m_58900_();
		if (stateNow.m_61138_(VentBlock.RUNNING)
				&& stateNow.m_61143_(VentBlock.RUNNING) != nowRunning) {
			f_58857_.m_7731_(f_58858_,
					stateNow.m_61124_(VentBlock.RUNNING, nowRunning), 2);
		}
		return active;
	}

	private void awayTick(ServerLevel level) {
		long gameTime = level.m_46467_();
		meter.tick(level, energy, spec().energyBuffer(),
				2 * spec().fePerTick(), f_58858_,
				f_58858_.m_7494_(), f_58858_.m_6630_(2));
		AbsentWards.Machine machine = AbsentWards.touch(level, f_58858_, true);
		// settle is always evaluated first. Otherwise the record is refreshed on the first tick,
		// and then at most once per 20 game ticks.
		if (settle(level, machine, gameTime) || lastMirror == Long.MIN_VALUE
				|| gameTime - lastMirror >= 20L) {
			mirror(level, machine, gameTime);
		}
	}

	/** 在庫操作の前に、不在期間をこの機械だけ確定する。 */
	public void settleIfAway() {
		if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
		AbsentWards.Machine machine = AbsentWards.find(serverLevel, f_58858_, true);
		// find can return null when no record exists, and then there is nothing to settle.
		if (machine != null && settle(serverLevel, machine, serverLevel.m_46467_())) {
			mirror(serverLevel, machine, serverLevel.m_46467_());
		}
	}

	/**
	 * Energy can only fall here: with 900 stored and 400 remaining, the entity keeps 400. Stock is
	 * taken only when the record's revision differs from the last one taken, and seenRevision then
	 * catches up so the same stock is not applied again.
	 */
	private boolean settle(ServerLevel level, AbsentWards.Machine machine, long gameTime) {
		if (!machine.isAway(gameTime)) return false;
		int remaining = machine.energyAt(gameTime);
		energy = Math.min(energy, remaining);
		if (machine.revision != seenRevision && machine.stock != null) {
			stock = machine.stock.copy();
			loadCarry = machine.loadCarry;
			seenRevision = machine.revision;
		}
		meter.reset();
		m_6596_();
		return true;
	}

	/**
	 * Snapshots drain, inflow, supply state, stock and carried load, writing seenRevision as the
	 * revision that settle compares against. Setting lastMirror restarts the 20-tick refresh
	 * window.
	 */
	private void mirror(ServerLevel level, AbsentWards.Machine machine, long gameTime) {
		machine.energy = energy;
		machine.drainPerTick = spec().fePerTick();
		machine.inflowPerTick = meter.inflow(gameTime);
		machine.producerLinked = meter.linked();
		machine.supplied = meter.supplied(energy, spec().energyBuffer(),
				2 * spec().fePerTick());
		machine.stock = stock.copy();
		machine.loadCarry = loadCarry;
		machine.revision = seenRevision;
		AbsentWards.mirrored(level, machine);
		lastMirror = gameTime;
	}

	private void stockChanged() {
		m_6596_();
		if (f_58857_ instanceof ServerLevel serverLevel) {
			AbsentWards.Machine machine = AbsentWards.touch(serverLevel, f_58858_, true);
			// Skipped while away, so the away-period state is not replaced before settle reads it
			// back.
			if (!machine.isAway(serverLevel.m_46467_())) {
				mirror(serverLevel, machine, serverLevel.m_46467_());
			}
		}
	}

	public void mirrorForTests() {
		if (f_58857_ instanceof ServerLevel serverLevel) {
			// Mirrors even while the record is away, unlike stockChanged.
			mirror(serverLevel, AbsentWards.touch(serverLevel, f_58858_, true), serverLevel.m_46467_());
		}
	}

	/* ---- 掃引からの参照面 ---- */

	/** この更新で引ける胞子量の上限。濾紙が無ければ 0。 */
	public double budgetUnits(int interval, SporeFieldTable table) {
		if (stock.filter.m_41619_()) {
			return 0;
		}
		// The pull is capped at the smaller of the per-update capacity and the filter life. With
		// capPerUpdate 5 and interval 4 the cap is 20; a filter with 30 left at 0.5 load per unit
		// allows 60; so the budget is 20. A non-positive load per unit leaves the filter life
		// unlimited.
		double perUnit = loadPerUnit(table);
		double life = perUnit <= 0 ? Double.POSITIVE_INFINITY
				: AirFilters.remaining(stock.filter) / perUnit;
		return Math.min(table.vent().capPerUpdate() * interval, life);
	}

	/** 胞子量1単位が濾紙をどれだけ汚染するか。 */
	public static double loadPerUnit(SporeFieldTable table) {
		// Load is 100/fullAt × update seconds × filterLoadFactor ÷ pushbackEfficiency. With fullAt
		// 1000, updateTicks 40, factor 1 and efficiency 1, that is 0.1 × 2 = 0.2 per unit.
		return 100.0 / table.fullAt() * (table.updateTicks() / 20.0) * table.vent().filterLoadFactor()
				/ WorldDifficultyData.pushbackEfficiency();
	}

	/** 掃引から。引いた胞子量 pull の平均濃度を記録し、濾紙があれば汚す。 */
	public void onExtracted(double pull, int area, SporeFieldTable table) {
		// A non-positive area returns before the division and leaves lastPulledPercent as it was.
		if (area <= 0) {
			return;
		}
		// Pulling 500 over an area of 10 with fullAt 1000 gives 5%.
		lastPulledPercent = pull / area / table.fullAt() * 100.0;
		if (!stock.filter.m_41619_() && pull > 0.0) {
			// Only whole load units reach the filter: a pull of 7 at 0.2 per unit adds 1.4, so 1
			// is absorbed and 0.4 carries to the next call.
			loadCarry += pull * loadPerUnit(table);
			int worth = (int) loadCarry;
			loadCarry -= worth;
			AirFilters.absorb(stock.filter, worth);
			stock.rotate();
			stockChanged();
		}
		m_6596_();
	}

	/** 状態表示の文面。 */
	public Component info() {
		ItemStack filter = stock.filter;
		// The first matching case wins, in the order running, no filter, clogged, short of one
		// tick's energy, and otherwise idle.
		Component status = Component.m_237115_(
				"message.overgrown_vegetation.ley_ventilator." + (running() ? "running"
						: filter.m_41619_() ? "no_filter"
						: AirFilters.clogged(filter) ? "clogged"
						: energy < spec().fePerTick() ? "no_power" : "idle"));
		String filterPercent = filter.m_41619_() ? "-"
				: String.valueOf(AirFilters.percentLeft(filter));
		String pull = Double.isNaN(lastPulledPercent) ? "-" : LeyText.one(lastPulledPercent);
		return status.m_6881_().m_7220_(Component.m_237110_(
				"message.overgrown_vegetation.ley_ventilator.info",
				filterPercent, LeyText.fe(energy), LeyText.fe(spec().energyBuffer()), pull))
				.m_7220_(Component.m_237110_(
						"message.overgrown_vegetation.ley_ventilator.stock",
						stock.spareFilled(), stock.spares.length,
						stock.cloggedFilled(), stock.clogged.length));
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		// lastRunTick, lastPulledPercent, lastMirror and partsChecked are not saved. After a load
		// the machine reads as not running until it next pays for a tick, and the parts are
		// checked again.
		tag.m_128405_("energy", energy);
		stock.save(tag);
		tag.m_128347_("loadCarry", loadCarry);
		tag.m_128405_("seenRevision", seenRevision);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// Negative stored energy is clamped to 0, and the stock is rebuilt from a fresh VentStock.
		energy = Math.max(0, tag.m_128451_("energy"));
		stock = new VentStock();
		stock.load(tag);
		loadCarry = tag.m_128459_("loadCarry");
		seenRevision = tag.m_128451_("seenRevision");
	}

	/* ---- GeckoLibアニメーション ---- */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
		// A transition time of 0 switches the loop on and off immediately.
		registrar.add(new AnimationController<>(this, "bellows", 0, state -> {
			// ブロック状態の RUNNING だけを見る
			BlockState bs = m_58900_();
			if (bs.m_61138_(VentBlock.RUNNING) && bs.m_61143_(VentBlock.RUNNING)) {
				return state.setAndContinue(RUN);
			}
			return PlayState.STOP;
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return geoCache;
	}
}
