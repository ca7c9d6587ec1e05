/*
 * Connects the creeping wall state to client events. Each client tick runs
 * ClientCreepingWall.tick, and sounds are filtered while the quiet window is open. Attacks aimed
 * at growing cells become hit packets to the server. At the entity render stage, all views go to
 * the current renderer. The renderer field is read on every frame, so replacing it takes effect on
 * the next render.
 */
package com.veltera.overgrownvegetation.client.wall;

import com.veltera.overgrownvegetation.network.CreepingWallHitPayload;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端事件粘合层：每 tick 更新爬行状态、静音期间屏蔽环境音、
 * 把对爬行格子的攻击发送给服务器，并委托渲染器绘制。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class CreepingWallRendering {

    /** 可插拔：其他渲染实现可替换此实例。 */
    public static CreepingWallRenderer renderer = new TorrentCreepingWallRenderer();

    private CreepingWallRendering() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post ev) {
        ClientCreepingWall.tick();
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent ev) {
        // Nothing is filtered outside the quiet window.
        if (ev.getSound() == null || !ClientCreepingWall.isQuiet()) return;
        String path = ev.getSound().m_7904_().m_135815_();
        // AMBIENT 类别，或以下路径的声音，均被静音。
        if (ev.getSound().m_8070_() != SoundSource.AMBIENT
                && !path.startsWith("block.pointed_dripstone.drip")
                && !path.equals("block.water.ambient")
                && !path.startsWith("ambient.")) return;
        // Setting the sound to null stops it from playing.
        ev.setSound(null);
    }

    /** 攻击时若视线在触及范围内命中未停止的爬行格子，则向服务器发送击打并取消原版攻击。 */
    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered ev) {
        if (!ev.isAttack() || ClientCreepingWall.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        double reach = mc.f_91074_.getBlockReach();
        // When vanilla picking hit something, reach is cut to just past that hit, so cells behind
        // the targeted block or entity are not struck; for example, reach 4.5 with a block hit 2.0
        // away gives 2.05.
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() != HitResult.Type.MISS)
            reach = Math.min(reach, mc.f_91077_.m_82450_().m_82554_(mc.f_91074_.m_146892_()) + 0.05);
        BlockPos b = ClientCreepingWall.raycast(mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_(), reach);
        if (b == null) return;
        PacketDistributor.sendToServer(new CreepingWallHitPayload(b));
        ev.setCanceled(true);           // 取消原版攻击
        ev.setSwingHand(true);          // 仍然挥动手臂
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent ev) {
        // Drawn once per frame at the after-entities stage, and skipped when there are no walls.
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ClientCreepingWall.isEmpty())
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Adds the partial tick so growth progress moves smoothly between ticks; for example, tick
        // 1200 with partial 0.25 gives 1200.25.
        float gameTime = mc.f_91073_.m_46467_() + ev.getPartialTick();
        renderer.render(ev, mc.f_91073_, ev.getCamera(), ClientCreepingWall.views(), gameTime);
    }
}
