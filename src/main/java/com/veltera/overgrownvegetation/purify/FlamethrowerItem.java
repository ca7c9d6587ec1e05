/*
 * A held item that sprays fire through Burning.spray while it is being used. It refuses to start
 * when experimental features are off, or when it has no fuel and no coal. Fuel is an integer data
 * component on the stack, counted in ticks. One item tagged as coal adds FUEL_PER_ITEM, and
 * FUEL_STEP is deducted every FUEL_STEP ticks of use. When player.getAbilities().f_35937_ is set,
 * fuel is neither checked nor drawn.
 */
package com.veltera.overgrownvegetation.purify;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * 火炎放射器。長押しの間だけ前方へ火を放つ手持ちの野焼き装置。
 *
 * <p>石炭系アイテムを燃料とし、1 個あたり {@link #FUEL_PER_ITEM} の燃料になる。
 * クリエイティブでは燃料を消費しない。実験的機能が有効な世界でのみ使用できる。
 */
public class FlamethrowerItem extends Item {
	/** 噴射射程（ブロック）。 */
	public static final double RANGE = 8.0D;
	/** 噴射する間隔（ティック）。 */
	public static final int SPRAY_INTERVAL = 2;
	/** 石炭系 1 個あたりの燃料（ティック）。 */
	public static final int FUEL_PER_ITEM = 200;
	/** 燃料を消費する間隔（ティック）。 */
	public static final int FUEL_STEP = 10;

	/**
	 * A long use duration keeps the use going until the player releases or stopUsingItem is
	 * called; onUseTick measures elapsed ticks from it.
	 */
	private static final int USE_DURATION = 72000;

	public FlamethrowerItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (!ExperimentalFeatures.enabled(level)) {
			if (!level.isClientSide) {
				player.displayClientMessage(
						Component.translatable("message.overgrown_vegetation.experimental_off").withStyle(ChatFormatting.RED), true);
			}
			return InteractionResultHolder.fail(stack);
		}
		// Use starts if the stack still holds fuel or a coal item is anywhere in the inventory, so
		// drawFuel can refill when the first step runs.
		if (!player.getAbilities().f_35937_ && fuel(stack) <= 0 && findFuel(player) < 0) {
			if (!level.isClientSide) {
				player.displayClientMessage(
						Component.translatable("message.overgrown_vegetation.flamethrower.no_fuel").withStyle(ChatFormatting.RED), true);
			}
			return InteractionResultHolder.fail(stack);
		}
		player.startUsingItem(hand);
		return InteractionResultHolder.consume(stack);
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return USE_DURATION;
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.NONE;
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
		if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof Player player)) return;
		// used counts up from the start of use, and the modulo checks below space out fuel, spray
		// and sounds. Because 0 passes every check, the first tick draws fuel, sprays and plays
		// the ignition sound.
		int used = getUseDuration(stack, entity) - remainingUseDuration;
		// FUEL_STEP ティックごとに燃料を消費し、切れたら噴射を止める。
		if (used % FUEL_STEP == 0 && !player.getAbilities().f_35937_ && !drawFuel(player, stack, FUEL_STEP)) {
			player.displayClientMessage(
					Component.translatable("message.overgrown_vegetation.flamethrower.no_fuel").withStyle(ChatFormatting.RED), true);
			player.stopUsingItem();
			return;
		}
		if (used % SPRAY_INTERVAL == 0) {
			Burning.spray(serverLevel, player, RANGE, true);
		}
		if (used % 8 == 0) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS,
					1.2F, 0.8F + level.random.nextFloat() * 0.3F);
		}
		if (used == 0) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6F, 0.8F);
		}
	}

	/** スタックに残っているティック数の燃料。 */
	public static int fuel(ItemStack stack) {
		// Missing or negative stored values read as 0, so callers only ever see a non-negative
		// count.
		return Math.max(0, OvItemData.getOrDefault(stack, PurifyRegistry.FLAMETHROWER_FUEL.get(), 0));
	}

	/** 燃料を {@code amount} ティック分消費する。残りが無ければ石炭系を 1 個補充する。消費できなければ false。 */
	public static boolean drawFuel(Player player, ItemStack stack, int amount) {
		int fuel = fuel(stack);
		// A refill happens only when the stack is empty, and it takes exactly one item from the
		// first coal slot. The result is clamped to zero, so a draw larger than the fuel left does
		// not store a negative value.
		if (fuel <= 0) {
			int slot = findFuel(player);
			if (slot < 0) return false;
			player.getInventory().getItem(slot).shrink(1);
			fuel += FUEL_PER_ITEM;
		}
		OvItemData.set(stack, PurifyRegistry.FLAMETHROWER_FUEL.get(), Math.max(0, fuel - amount));
		return true;
	}

	/** プレイヤーのインベントリ内にある最初の石炭系アイテムのスロット。無ければ -1。 */
	public static int findFuel(Player player) {
		var inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			// Scans slots in index order and returns the first match. ItemTags.COALS decides what
			// counts as fuel.
			if (inventory.getItem(i).is(ItemTags.COALS)) return i;
		}
		return -1;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatable("item.overgrown_vegetation.flamethrower.desc").withStyle(ChatFormatting.GRAY));
		// Rounds ticks up to whole seconds at 20 ticks per second: 200 shows 10, 15 shows 1, and
		// only 0 shows 0.
		int seconds = (fuel(stack) + 19) / 20;
		tooltip.add(Component.translatable("item.overgrown_vegetation.flamethrower.fuel", seconds)
				.withStyle(ChatFormatting.DARK_GRAY));
	}
}
