/*
 * Carries one client-to-server request: the client asks to open the belt pouch, and the server
 * checks the worn leggings and opens BeltPouchMenu. The pouch size is sent with the open-screen
 * packet, so the client menu builds the same number of slots as the server.
 */
package com.veltera.overgrownvegetation.gear.attach;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.registry.ModArmorAttach;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

/** Armor attachment payloads: a client request to open the belt pouch on the worn leggings. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AttachNetwork {

    private AttachNetwork() {
    }

    /**
     * A payload with no fields; the request itself is the whole message.
     */
    public record OpenBelt() implements CustomPacketPayload {
        public static final OpenBelt INSTANCE = new OpenBelt();
        public static final CustomPacketPayload.Type<OpenBelt> TYPE = new CustomPacketPayload.Type<>(OvergrownVegetation.id("open_belt_pouch"));
        /**
         * The unit codec writes no bytes and always decodes to INSTANCE.
         */
        public static final StreamCodec<ByteBuf, OpenBelt> STREAM_CODEC = StreamCodec.unit(INSTANCE);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Only a client-to-server handler is registered on this channel, so the server never sends
        // this payload.
        event.registrar("armor-attach-1").playToServer(
                OpenBelt.TYPE, OpenBelt.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    // enqueueWork runs the open on the main thread instead of the network thread;
                    // a context whose player is not a ServerPlayer is dropped silently.
                    if (ctx.player() instanceof ServerPlayer sp) openBelt(sp);
                }));
    }

    /** Opens the belt pouch for the player. False when it couldn't be opened. */
    public static boolean openBelt(ServerPlayer player) {
        // not for spectators, and only from the player's own inventory, never inside another menu
        if (player.m_5833_() || player.f_36096_ != player.f_36095_) return false;
        ItemStack legs = player.m_6844_(EquipmentSlot.LEGS);
        // A count of zero means no storage belt on the leggings, and empty leggings have none
        // either, so the player gets the action-bar message instead of a menu.
        if (ArmorAttachments.count(legs, ModArmorAttach.STORAGE_BELT.get()) <= 0) {
            player.m_5661_(Component.m_237115_(
                    "armor_attachment.overgrown_vegetation.no_belt"), true);
            return false;
        }
        // Read once and used for the buffer below; BeltPouchMenu.server computes the same
        // configuredSize, and BeltPouchMenu.client reads this value back, so both sides get the
        // same row length.
        int size = BeltPouchMenu.configuredSize();
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, inv, pl) -> BeltPouchMenu.server(id, inv, pl),
                        Component.m_237115_("container.overgrown_vegetation.belt_pouch")),
                buf -> buf.m_130130_(size));
        return true;
    }
}
