/*
 * Orchestrates research. state derives DONE, AVAILABLE or LOCKED from the tree and a done
 * predicate. whyNot checks start conditions in a fixed order, and start then takes specimens from
 * the inventory, stores an Active entry in ResearchData and resets the bench clock. cancel refunds
 * the paid stacks, while complete hands the node to open, which marks it done and sends its
 * recipes. The VIEWERS map records which bench each player has open. broadcastState and a sweep on
 * every tenth tick push ResearchStatePayload to those viewers and drop stale entries.
 */
package com.veltera.overgrownvegetation.research;

import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.network.ResearchStatePayload;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 研究的状态判定、样本花费、开始/完成/取消的编排。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Research {

	private Research() {
	}

	/** 三态:已完成 / 可开始 / 未解锁。前置未全完成即未解锁。 */
	public enum State {
		DONE, AVAILABLE, LOCKED
	}

	public static State state(ResearchTree tree, Predicate<String> done, String node) {
		// Done is tested first, so a node that is done but missing from the tree still reports
		// DONE.
		if (done.test(node))
			return State.DONE;
		ResearchTree.Node n = tree.node(node);
		if (n == null)
			return State.LOCKED;
		// A node with an empty requires list is AVAILABLE, because allMatch over an empty stream
		// is true.
		return n.requires().stream().allMatch(done) ? State.AVAILABLE : State.LOCKED;
	}

	public static State state(MinecraftServer server, String node) {
		ResearchTree tree = ResearchTree.get();
		ResearchData data = ResearchData.get(server);
		return state(tree, n -> data.isDone(tree, n), node);
	}

	// ── 配方开闭 ──

	/**
	 * Research is inert while experimental.research is off. Recipes keep the old
	 * unconditional gate instead of consulting the tree.
	 */
	public static boolean recipeLocked(MinecraftServer server, ResourceLocation recipe) {
		// With research off, every recipe in GEAR_RECIPES stays locked no matter what progress
		// exists, and every other recipe is open.
		if (!ExperimentalFeatures.enabled(server, ExperimentalFeatures.Feature.RESEARCH))
			return ResearchGate.GEAR_RECIPES.contains(recipe);

		// 没被任何节点锁住的配方照常可用。
		ResearchTree tree = ResearchTree.get();
		String node = tree.lockedBy(recipe);
		if (node == null)
			return false;

		// A gated recipe stays locked until its gating node is done.
		return !ResearchData.get(server).isDone(tree, node);
	}

	// ── 仪器:研究台附近的仪器方块 ──

	/**
	 * 这一阶的全部仪器是否都在 radius 内。该阶没有仪器时恒真。
	 */
	public static boolean instrumentsPresent(Level level, BlockPos bench, int stage) {
		ResearchTree tree = ResearchTree.get();
		List<ResourceLocation> ids = tree.tier(stage).instruments();
		if (ids.isEmpty())
			return true;

		// 逐个仪器在球形范围内搜索,找到即停。
		int r = (int) Math.ceil(tree.instrumentRadius());
		double r2 = tree.instrumentRadius() * tree.instrumentRadius();
		for (ResourceLocation id : ids) {
			Block want = BuiltInRegistries.f_256975_.m_7745_(id);
			boolean found = false;
			BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
			// Each missing instrument costs up to (2r+1)^3 block reads, for example 1331 when r =
			// 5. Each instrument stops its search at the first hit.
			for (int x = -r; x <= r && !found; x++)
				for (int y = -r; y <= r && !found; y++)
					for (int z = -r; z <= r && !found; z++) {
						if (x * x + y * y + z * z > r2)
							continue;
						cur.m_122154_(bench, x, y, z);
						if (level.m_8055_(cur).m_60713_(want))
							found = true;
					}
			// One missing instrument fails the whole tier.
			if (!found)
				return false;
		}
		return true;
	}

	/** bit0=二阶仪器齐全,bit1=三阶仪器齐全 */
	public static int instrumentMask(Level level, BlockPos bench) {
		// For example, both tiers complete gives 3, and only tier 3 complete gives 2.
		return (instrumentsPresent(level, bench, 2) ? 1 : 0)
				| (instrumentsPresent(level, bench, 3) ? 2 : 0);
	}

	// ── 样本计数 ──

	/** 背包里这个物品的总数(按物品,不看 NBT) */
	public static int count(Player player, Item item) {
		int n = 0;
		Inventory inv = player.m_150109_();
		for (int i = 0; i < inv.m_6643_(); i++) {
			ItemStack s = inv.m_8020_(i);
			// Adds the stack sizes from every slot that holds the item.
			if (s.m_150930_(item))
				n += s.m_41613_();
		}
		return n;
	}

	/** 取走 n 个,返回取走的物品堆(不够时只拿走已有的) */
	private static List<ItemStack> take(Player player, Item item, int n) {
		List<ItemStack> paid = new ArrayList<>();
		Inventory inv = player.m_150109_();
		// Walks slots in index order. The split-off part of each matching stack goes into paid,
		// and the loop stops once n reaches zero.
		for (int i = 0; i < inv.m_6643_() && n > 0; i++) {
			ItemStack s = inv.m_8020_(i);
			if (!s.m_150930_(item))
				continue;
			int got = Math.min(n, s.m_41613_());
			paid.add(s.m_41620_(got));
			n -= got;
		}
		inv.m_6596_();
		return paid;
	}

	// ── 开始条件检查 ──

	/** 开始这项研究差什么:null 即可开始 */
	@Nullable
	public static Component whyNot(ServerLevel level, BlockPos bench, Player player, String node) {

		ResearchTree tree = ResearchTree.get();
		ResearchData data = ResearchData.get(level.m_7654_());
		ResearchTree.Node n = tree.node(node);
		// Root nodes are never startable.
		if (n == null || n.isRoot())
			return Component.m_237115_("research.overgrown_vegetation.why.unknown");
		if (!ResearchGate.on(level.m_7654_()))
			return Component.m_237115_("research.overgrown_vegetation.experimental_off");
		// ResearchData holds a single active slot, so only one research can run on the server at a
		// time.
		if (data.active() != null)
			return Component.m_237115_("research.overgrown_vegetation.why.busy");
		// The checks run in the order unknown, experimental off, busy, done, locked, no specimen,
		// instruments, short count, and the first failure is reported.
		State s = Research.state(tree, other -> data.isDone(tree, other), node);
		if (s == State.DONE)
			return Component.m_237115_("research.overgrown_vegetation.why.done");
		if (s == State.LOCKED)
			return Component.m_237115_("research.overgrown_vegetation.why.requires");
		if (!n.specimensExist())
			return Component.m_237115_("research.overgrown_vegetation.why.no_specimen");
		if (!instrumentsPresent(level, bench, n.instrumentTier()))
			return Component.m_237115_("research.overgrown_vegetation.why.instruments");
		for (ResearchTree.Specimen sp : n.specimens()) {
			int have = count(player, sp.asItem());
			// For example, needing 8 and having 3 reports the item with 5 missing. Only the first
			// short specimen is named.
			if (have < sp.count())
				return Component.m_237110_("research.overgrown_vegetation.why.short",
						sp.asItem().m_41466_(), sp.count() - have);
		}
		return null;
	}

	// ── 开始 ──

	/** 开始一项研究:校验、扣样本、占线。null 即成功 */
	@Nullable
	public static Component start(ServerPlayer player, BlockPos bench, String node) {

		ServerLevel level = player.m_284548_();
		Component why = whyNot(level, bench, player, node);
		if (why != null)
			return why;
		// Not null here, because whyNot returns null only after finding the node.
		ResearchTree.Node n = ResearchTree.get().node(node);

		List<ItemStack> paid = new ArrayList<>();
		for (ResearchTree.Specimen sp : n.specimens())
			paid.addAll(take(player, sp.asItem(), sp.count()));
		// Progress starts at 0. The paid stacks are kept so that cancel can refund them.
		ResearchData.get(level.m_7654_())
				.setActive(new ResearchData.Active(node, GlobalPos.m_122643_(level.m_46472_(), bench), paid, 0));
		// 新研究从本刻开始计时
		if (level.m_7702_(bench) instanceof ResearchBenchBlockEntity be)
			be.resetClock();
		// Lets open screens see the new active research immediately.
		broadcastState(level.m_7654_());
		return null;
	}

	// ── 取消 ──

	/** 取消当前研究,把已付样本退给玩家;背包放不下的掉在玩家身边。没有进行中的研究时返回 false。 */
	public static boolean cancel(MinecraftServer server, @Nullable ServerPlayer player) {
		return cancel(server, player, null, null);
	}

	/**
	 * 研究台处的取消分支:没有玩家,退还的样本掉落在研究台上方。
	 */
	public static boolean cancelOnBench(MinecraftServer server, ServerLevel withdrawnLevel, BlockPos bench) {
		return cancel(server, null, withdrawnLevel, bench);
	}

	private static boolean cancel(MinecraftServer server, @Nullable ServerPlayer player,
			@Nullable ServerLevel withdrawnLevel, @Nullable BlockPos withdrawnBench) {

		ResearchData data = ResearchData.get(server);
		ResearchData.Active a = data.active();
		if (a == null)
			return false;
		// The slot is freed before refunding, so the research counts as cancelled even if some
		// refund cannot be placed.
		data.setActive(null);
		ServerLevel withdrawLevel = server.m_129880_(a.bench.m_122640_());
		BlockPos withdrawBlock = a.bench.m_122646_();
		// 原研究台的世界或区块未加载时,改用传入的位置
		if (withdrawnLevel != null && withdrawnBench != null
				&& (withdrawLevel == null
						|| withdrawLevel.m_7726_().m_7131_(withdrawBlock.m_123341_() >> 4, withdrawBlock.m_123343_() >> 4) == null)) {
			withdrawLevel = withdrawnLevel;
			withdrawBlock = withdrawnBench;
		}
		for (ItemStack s : a.paid) {
			ItemStack rest = s.m_41777_();
			// 有玩家时先放进背包
			if (player != null) {
				player.m_150109_().m_36054_(rest);
			}
			// rest now holds whatever the inventory did not take, and that leftover is handed to
			// the player or dropped at the bench.
			if (!rest.m_41619_()) {
				if (player != null)
					player.m_36176_(rest, false);
				else if (withdrawLevel != null)
					// 无玩家:掉落在研究台上方
					Containers.m_18992_(withdrawLevel, withdrawBlock.m_123341_() + 0.5, withdrawBlock.m_123342_() + 1.0,
							withdrawBlock.m_123343_() + 0.5, rest);
			}
		}
		broadcastState(server);
		return true;
	}

	// ── 完成 ──

	/** 一项研究走完了:清除占线并解锁 */
	static void complete(MinecraftServer server) {

		ResearchData data = ResearchData.get(server);
		ResearchData.Active a = data.active();
		if (a == null)
			return;
		data.setActive(null);
		// Completion goes through open with announce set, so it shares the done marking and recipe
		// push used elsewhere.
		open(server, a.node, true);
	}

	/**
	 * 标记节点完成,把它解锁的配方发给在线玩家。
	 *
	 * announce 时向每位在线玩家发送完成消息。
	 */
	public static void open(MinecraftServer server, String node, boolean announce) {

		ResearchTree.Node n = ResearchTree.get().node(node);
		// An unknown node is not marked done and sends nothing.
		if (n == null)
			return;
		ResearchData.get(server).markDone(node);

		List<Recipe<?>> recipes = new ArrayList<>();
		for (ResourceLocation id : n.unlocks())
			server.m_129894_().m_44043_(id).ifPresent(recipes::add);

		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			if (!recipes.isEmpty())
				p.m_7281_(recipes);
			if (announce)
				p.m_213846_(Component.m_237110_("research.overgrown_vegetation.done",
						Research.nodeName(node)));
		}
		broadcastState(server);
	}

	/**
	 * 登录时补发所有已完成节点解锁的配方。
	 */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p))
			return;
		MinecraftServer server = p.f_8924_;
		ResearchTree tree = ResearchTree.get();
		List<Recipe<?>> recipes = new ArrayList<>();
		// Resends recipes from every done node, because open reaches only the players online at
		// that moment.
		for (String nodeId : ResearchData.get(server).done()) {
			ResearchTree.Node n = tree.node(nodeId);
			if (n == null)
				continue;
			for (ResourceLocation id : n.unlocks())
				server.m_129894_().m_44043_(id).ifPresent(recipes::add);
		}
		if (!recipes.isEmpty())
			p.m_7281_(recipes);
	}

	/** id → 显示名(语言文件里给齐) */
	public static Component nodeName(String node) {
		// For example, node "x" becomes the key research.overgrown_vegetation.x.name.
		return Component.m_237115_("research.overgrown_vegetation." + node + ".name");
	}

	// ── 看客 ──

	/**
	 * 谁正开着哪台研究台的界面。
	 */
	private static final Map<UUID, GlobalPos> VIEWERS = new HashMap<>();
	private static final double VIEW_RANGE_SQ = 10.0 * 10.0;

	public static void openScreen(ServerPlayer player, BlockPos bench) {
		// The first send after opening is full, with the tree JSON; later sends carry state only.
		VIEWERS.put(player.m_20148_(), GlobalPos.m_122643_(player.m_9236_().m_46472_(), bench));
		send(player, bench, true);
	}

	public static void closeScreen(ServerPlayer player) {
		VIEWERS.remove(player.m_20148_());
	}

	// ── 服务端 → 看客 ──

	/** full 时附带研究树 JSON;否则只刷新状态 */
	static void send(ServerPlayer player, BlockPos bench, boolean full) {

		ServerLevel level = player.m_284548_();
		ResearchTree tree = ResearchTree.get();
		ResearchData data = ResearchData.get(level.m_7654_());
		ResearchData.Active a = data.active();
		// Reports zero energy when no bench block entity is at the position.
		int energy = level.m_7702_(bench) instanceof ResearchBenchBlockEntity be ? be.energy() : 0;
		// here tells the client whether the running research belongs to this bench rather than
		// another.
		boolean here = a != null && a.bench.equals(GlobalPos.m_122643_(level.m_46472_(), bench));
		PacketDistributor.sendToPlayer(player,
				new ResearchStatePayload(full, bench,
						full ? tree.json() : "",
						new ArrayList<>(data.done()),
						a == null ? "" : a.node,
						a == null ? 0 : a.progress,
						here, energy,
						tree.benchBuffer(), instrumentMask(level, bench)));
	}

	/**
	 * 向所有与所看研究台同维度的看客推送状态。
	 */
	public static void broadcastState(MinecraftServer server) {
		for (var e : VIEWERS.entrySet()) {
			ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
			// Only the dimension is checked here; distance and bench presence are left to the tick
			// sweep, which removes entries.
			if (p != null && p.m_9236_().m_46472_().equals(e.getValue().m_122640_()))
				send(p, e.getValue().m_122646_(), false);
		}
	}

	// ── 看客巡检(每 10 tick 一回)──

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		VIEWERS.clear();
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Runs only when the value is a multiple of 10, for example 20 and 30 but not 25, so
		// viewers refresh even without other events.
		if (server.m_129921_() % 10 != 0 || VIEWERS.isEmpty())
			return;
		// 离线、换维度、走远或研究台已不在的看客移除,其余刷新
		for (var it = VIEWERS.entrySet().iterator(); it.hasNext();) {
			var e = it.next();
			ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
			if (p == null || !p.m_9236_().m_46472_().equals(e.getValue().m_122640_())
					|| p.m_20238_(e.getValue().m_122646_().m_252807_()) > VIEW_RANGE_SQ
					|| !(p.m_9236_().m_7702_(e.getValue().m_122646_()) instanceof ResearchBenchBlockEntity)) {
				// Removing through the iterator keeps the map walk valid while entries are
				// dropped.
				it.remove();
				continue;
			}
			send(p, e.getValue().m_122646_(), false);
		}
	}

	/** 所有看客正在看的研究台位置 */
	static Collection<GlobalPos> viewers() {
		// Returns the live values of the map, not a snapshot.
		return VIEWERS.values();
	}
}
