/*
 * Wires up the client side of the attachment feature. During client setup it registers screens for
 * the bench menu and the belt menu, registers the belt-pouch key, and adds an AttachmentLayer to
 * every living-entity player skin renderer and to the armor stand renderer. The nested Keys class
 * listens on the Forge bus. Each client tick it reads presses from the same OPEN_BELT mapping and
 * sends an OpenBelt packet to the server.
 */
package com.veltera.overgrownvegetation.client.attach;

import com.mojang.blaze3d.platform.InputConstants;
import com.veltera.overgrownvegetation.gear.attach.AttachNetwork;
import com.veltera.overgrownvegetation.registry.ModArmorAttach;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * 客户端绑定：菜单→屏幕工厂、玩家与盔甲架渲染器的挂件特征层、
 * 快捷包按键（默认 B）与客户端按键驱动。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AttachClient {

    private AttachClient() {
    }

    /** 快捷包按键（默认 B，可在按键设置重新分配）。 */
    public static final KeyMapping OPEN_BELT = new KeyMapping(
            "key.overgrown_vegetation.belt_pouch",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            "key.categories.overgrown_vegetation");

    /** 绑定两只菜单的屏幕工厂。 */
    @SubscribeEvent
    public static void onScreens(FMLClientSetupEvent event) {
        // enqueueWork runs each MenuScreens.register call on the main thread after parallel mod
        // setup, so the shared menu-to-screen map is not written from worker threads.
        event.enqueueWork(() -> MenuScreens.register(ModArmorAttach.BENCH_MENU.get(), AttachBenchScreen::new));
        event.enqueueWork(() -> MenuScreens.register(ModArmorAttach.BELT_MENU.get(), BeltPouchScreen::new));
    }

    /** 注册快捷包按键。 */
    @SubscribeEvent
    public static void onKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_BELT);
    }

    /** 给玩家皮肤渲染器与盔甲架渲染器挂上挂件特征层。 */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            // The cast to Object lets the pattern match against the raw LivingEntityRenderer type,
            // which is why the raw and unchecked warnings are suppressed. A skin renderer that is
            // not a LivingEntityRenderer is skipped.
            if ((Object) event.getSkin(skin) instanceof LivingEntityRenderer r) {
                r.addLayer(new AttachmentLayer<>(r));
            }
        }
        // If the armor stand renderer is missing or is not a LivingEntityRenderer, the test fails
        // and no layer is added.
        if ((Object) event.getRenderer(EntityType.ARMOR_STAND) instanceof LivingEntityRenderer stand) {
            stand.addLayer(new AttachmentLayer<>(stand));
        }
    }

    /** 快捷包按键驱动：在世界里按下（无屏）即向服端请求开包。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Keys {

        private Keys() {
        }

        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // The loop drains every click queued since the last tick, so three quick presses send
            // up to three packets. Presses made while a screen is open or with no player are still
            // consumed and dropped, so they do not fire later when the screen closes.
            while (OPEN_BELT.consumeClick()) {
                if (mc.player != null && mc.screen == null) {
                    PacketDistributor.sendToServer(AttachNetwork.OpenBelt.INSTANCE);
                }
            }
        }
    }
}
