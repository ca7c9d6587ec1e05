package com.veltera.overgrownvegetation.gear.attach;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.gear.FilterMask;
import com.veltera.overgrownvegetation.item.ProtectiveMaskItem;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.port.event.tick.PlayerTickEvent;
import com.veltera.overgrownvegetation.survival.vent.AirFilters;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.GrindstoneEvent;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.ItemStackedOnOtherEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Wires the attachment lists to the rest of the mod:
 *
 * <ul>
 *   <li>armor attachments add an armor modifier to the piece they sit on;</li>
 *   <li>right-clicking a piece carrying a mouth cloth with an unclogged filter swaps the filter;</li>
 *   <li>every 40 ticks, attachments over the limit are given back to the player;</li>
 *   <li>anvil, grindstone and crafting results keep attachments, the rest goes back to the player.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AttachEffects {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private AttachEffects() {
    }

    @SubscribeEvent
    public static void onItemAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // The bonus only goes on armor items. The worn-slot check below keeps it from counting
        // while the piece is held or sits in another slot.
        if (stack.m_41720_() instanceof ArmorItem armor) {
            // only for the slot the armor piece is worn in
            if (event.getSlotType() != armor.m_40402_()) return;

            double bonus = ArmorAttachments.armorBonus(stack);
            String slot = ArmorAttachments.partOf(stack);
            // A zero bonus or a piece with no part name adds no modifier at all.
            if (bonus == 0.0 || slot == null) return;

            // The modifier id carries the part name, e.g. "armor_attachment.legs". Each armor part
            // gets its own id, so the four worn pieces don't collide.
            event.addModifier(Attributes.f_22284_, OvModifiers.create(
                    OvergrownVegetation.id("armor_attachment." + slot),
                    bonus, AttributeModifier.Operation.ADDITION));
        }
    }

    /** Right-click a piece carrying a mouth cloth with an unclogged filter — swap the filter. */
    @SubscribeEvent
    public static void onStackedOn(ItemStackedOnOtherEvent event) {
        ItemStack mask = event.getStackedOnItem();
        ItemStack filter = event.getCarriedItem();
        // Only right-clicks swap; a left-click leaves vanilla stacking alone.
        if (event.getClickAction() != ClickAction.SECONDARY) return;
        // filter masks handle the swap themselves
        if (mask.m_41720_() instanceof FilterMask) return;
        if (!ArmorAttachments.hasMouthCloth(mask)) return;
        // A clogged filter is never swapped in and stays in the hand.
        if (!AirFilters.isFilter(filter) || AirFilters.clogged(filter)) return;
        // The clicked slot must pass its player check, the same gate the mouth cloth's own click
        // handler uses.
        if (!event.getSlot().m_150651_(event.getPlayer())) return;

        ProtectiveMaskItem.swapFilter(mask, filter, event.getPlayer(), event.getCarriedSlotAccess());
        event.getPlayer().m_5496_(SoundEvents.f_11678_, 0.8F, 1.2F);
        // Cancelling ends the click here, so the carried filter isn't also stacked or placed by
        // the normal handling.
        event.setCanceled(true);
    }

    /** Over the limit: every 40 ticks, force the surplus out and give it back. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Client-side levels are skipped, and the rest runs on ticks divisible by 40: tick 80
        // runs, tick 81 does not.
        if (player.m_9236_().f_46443_ || player.f_19797_ % 40 != 0) return;

        Inventory inv = player.m_150109_();
        // Every slot the inventory reports is scanned, not only the worn pieces.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!ArmorAttachments.hasAny(stack)) continue;
            // The surplus is taken off the stack before it is given back, so the next pass finds
            // nothing to remove.
            List<ItemStack> excess = ArmorAttachments.takeOverflow(stack);
            if (!excess.isEmpty()) ArmorAttachments.giveBack(player, excess);
        }
    }

    /** Attachments of the anvil inputs that don't carry over onto the result go back to the player. */
    @SubscribeEvent
    public static void onAnvilTake(AnvilRepairEvent event) {
        // Attachments are carried onto the output itself. Whatever carryOver returns as not
        // fitting goes to the player.
        ItemStack kept = event.getOutput();
        ArmorAttachments.giveBack(event.getEntity(),
                ArmorAttachments.carryOver(kept, event.getLeft(), event.getRight()));
    }

    /** Same rule for the grindstone; the user is found through the open grindstone menu. */
    @SubscribeEvent
    public static void onGrindstoneTake(GrindstoneEvent.OnTakeItem event) {
        ItemStack top = event.getTopItem();
        ItemStack bottom = event.getBottomItem();
        // The result is a copy of the top item, or of the bottom when the top is empty, so it keeps
        // that input's attachments. The other input is used up, and all of its attachments go back.
        ItemStack spent = top.m_41619_() ? ItemStack.f_41583_ : bottom;
        Player user = grindstoneUser(top, bottom);
        // Without a matching user nothing is given back.
        if (user == null) return;
        ArmorAttachments.giveBack(user, ArmorAttachments.carryOver(ItemStack.f_41583_, spent));
    }

    /**
     * The event names no player, so the server's players are searched for an open grindstone menu.
     * Its slots 0 and 1 must hold these exact stack objects. An equal but distinct stack does not
     * match; no server or no match gives null.
     */
    private static @Nullable Player grindstoneUser(ItemStack top, ItemStack bottom) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.f_36096_ instanceof GrindstoneMenu g
                    && g.m_38853_(0).m_7993_() == top && g.m_38853_(1).m_7993_() == bottom) {
                return p;
            }
        }
        return null;
    }

    /** Crafting from several attachment holders carries their attachments onto the result. */
    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        Container grid = event.getInventory();
        List<ItemStack> donors = new ArrayList<>();
        boolean any = false;
        for (int i = 0; i < grid.m_6643_(); i++) {
            ItemStack s = grid.m_8020_(i);
            // Only stacks that can hold attachments count as donors.
            if (!ArmorAttachments.canHold(s)) continue;
            donors.add(s);
            any |= ArmorAttachments.hasAny(s);
        }
        // A single holder is not a merge, so nothing is redistributed.
        if (donors.size() < 2 || !any) return;  // needs two holders, at least one with attachments
        ArmorAttachments.giveBack(event.getEntity(),
                ArmorAttachments.carryOver(event.getCrafting(), donors.toArray(ItemStack[]::new)));
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!ArmorAttachments.canHold(stack)) return;

        List<Component> lines = event.getToolTip();
        List<ItemStack> list = ArmorAttachments.list(stack);
        // The list can contain empty entries; only occupied ones are counted and listed.
        int occupied = (int) list.stream().filter(s -> !s.m_41619_()).count();
        if (occupied == 0) return;

        // The block goes right after the first line (the name), or at the start of an empty
        // tooltip.
        int at = Math.min(lines.size(), 1);
        List<Component> add = new ArrayList<>();
        add.add(Component.m_237110_("armor_attachment.overgrown_vegetation.slots",
                occupied, ArmorAttachments.slotCount()).m_130940_(ChatFormatting.DARK_GRAY));
        for (ItemStack s : list) {
            if (!s.m_41619_()) add.add(Component.m_237113_(" ・").m_7220_(s.m_41786_())
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (ArmorAttachments.hasMouthCloth(stack)) {
            MouthClothItem.filterLine(stack, add);
            add.add(Component.m_237115_("item.overgrown_vegetation.protective_mask.swap_hint")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Added in one block so the slot count, entries and filter lines stay together in order.
        lines.addAll(at, add);
    }
}
