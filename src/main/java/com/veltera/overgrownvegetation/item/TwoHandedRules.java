/*
 * Keeps the off hand idle while the main hand holds an item tagged TWO_HANDED. Off-hand
 * right-click, block, entity and use-start events are cancelled whenever blocksOffhand holds. A
 * per-tick handler stops any off-hand use that got past those events. A tooltip handler adds a
 * grey explanatory line to tagged items.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.ModTags;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import com.veltera.overgrownvegetation.port.event.tick.PlayerTickEvent;

/**
 * 双手武器规则：主手持双手武器时，副手不可用任何物品。
 *
 * <p>通过通用的 {@code PlayerInteractEvent} 与物品使用事件统一拦截副手交互，
 * 并在每 tick 停止副手的持续使用。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TwoHandedRules {
	private TwoHandedRules() {}

	/**
	 * True only when the main-hand item is tagged and the off hand actually holds something, so an
	 * empty off hand is never blocked.
	 */
	public static boolean blocksOffhand(Player player) {
		return player.getMainHandItem().is(ModTags.TWO_HANDED) && !player.getOffhandItem().isEmpty();
	}

	/** 主手持双手武器时，停止副手正在进行的使用。 */
	public static void enforce(Player player) {
		// Unlike blocksOffhand, this does not check the off-hand stack: any ongoing off-hand use
		// stops while a tagged item is in the main hand.
		if (player.isUsingItem() && player.getUsedItemHand() == InteractionHand.OFF_HAND
				&& player.getMainHandItem().is(ModTags.TWO_HANDED)) {
			player.stopUsingItem();
		}
	}

	@SubscribeEvent
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (event.getHand() == InteractionHand.OFF_HAND && blocksOffhand(event.getEntity())) {
			// Setting FAIL as the cancellation result together with cancelling stops the
			// interaction and reports it as failed rather than passed on.
			event.setCancellationResult(InteractionResult.FAIL);
			event.setCanceled(true);
			tell(event.getEntity());
		}
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (event.getHand() == InteractionHand.OFF_HAND && blocksOffhand(event.getEntity())) {
			event.setCancellationResult(InteractionResult.FAIL);
			event.setCanceled(true);
			tell(event.getEntity());
		}
	}

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		// Entity interactions are blocked the same way, but without the action-bar notice that
		// item and block clicks send.
		if (event.getHand() == InteractionHand.OFF_HAND && blocksOffhand(event.getEntity())) {
			event.setCancellationResult(InteractionResult.FAIL);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (event.getHand() == InteractionHand.OFF_HAND && blocksOffhand(event.getEntity())) {
			event.setCancellationResult(InteractionResult.FAIL);
			event.setCanceled(true);
		}
	}

	/** 阻止副手物品开始持续使用。 */
	@SubscribeEvent
	public static void onUseStart(LivingEntityUseItemEvent.Start event) {
		// Compares by reference, so only the exact stack object sitting in the off hand counts as
		// an off-hand use.
		if (event.getEntity() instanceof Player player
				&& event.getItem() == player.getOffhandItem() && blocksOffhand(player)) {
			event.setCanceled(true);
		}
	}

	/** 每 tick 收束副手使用态，兜底其它未被事件拦下的使用路径。 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		enforce(event.getEntity());
	}

	/** 第二行提示（第一行是物品名）。 */
	@SubscribeEvent
	public static void onTooltip(ItemTooltipEvent event) {
		// Inserting at index 1 places the line right after the name; the empty check prevents an
		// out-of-range insert on an empty list.
		if (event.getItemStack().is(ModTags.TWO_HANDED) && !event.getToolTip().isEmpty()) {
			event.getToolTip().add(1, Component.translatable("item.overgrown_vegetation.two_handed.tooltip")
					.withStyle(ChatFormatting.GRAY));
		}
	}

	private static void tell(Player player) {
		// Only server players get the message; passing true shows it above the hotbar rather than
		// in chat.
		if (player instanceof ServerPlayer sp) {
			sp.displayClientMessage(Component.translatable("message.overgrown_vegetation.two_handed"), true);
		}
	}
}
