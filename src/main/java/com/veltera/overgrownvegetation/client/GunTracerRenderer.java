/*
 * Keeps a client-side queue of cannon shell flights, each a straight segment from a firing point
 * to an impact point, and draws a shell model moving along it. add appends a Tracer whose length,
 * unit direction and yaw/pitch are computed once up front. The client tick drops entries that are
 * older than MAX_TICKS or whose distance travelled (elapsed ticks times the configured tracer
 * speed) has reached the segment length. The after-entities render pass places one scaled shell
 * model per live tracer at from + direction × travelled. The queue is shared static state and is
 * cleared when the level is gone or on logout.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.siege.CannonBallistics;

import java.util.ArrayDeque;
import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

//砲塔から着弾点へ飛ぶ砲弾モデルをクライアント側で描画する

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GunTracerRenderer {

    /** 砲弾モデルの描画倍率。*/
    private static final float SCALE = 0.35F;

    /** 表示期限（ティック）。*/
    private static final int MAX_TICKS = 60;

    /** 1発分の発射点から着弾点までの線分と、描画用の向き。*/
    public record Tracer(Vec3 from, Vec3 to, long startGameTime, double length, @Nullable Vec3 direction, // 前方向の単位ベクトル（ゼロ長ならnull）
                         float yawDegrees, float pitchDegrees) {
        
        /** 発射点と着弾点から生成する。*/
        static Tracer of(Vec3 from, Vec3 to, long startGameTime) {
            Vec3 delta = to.subtract(from);
            double length = delta.length();
            // Segments shorter than 1e-4 get a null direction and zero angles. The render pass
            // skips them with the same length test before it reads the direction.
            if (length < 1.0E-4) {
                return new Tracer(from, to, startGameTime, length, null, 0F, 0F);
            }
            Vec3 direction = delta.scale(1.0 / length);//単位方向ベクトル
            float yaw = (float) -CannonBallistics.azimuthOf(direction.x, direction.z);
            float pitch = (float) CannonBallistics.elevationOf(direction);
            return new Tracer(from, to, startGameTime, length, direction, yaw, pitch);
        }
    }

    /**
     * Kept in insertion order. add appends to it, the tick handler prunes it, and the render
     * handler reads it.
     */
    private static final ArrayDeque<Tracer> TRACERS = new ArrayDeque<>();

    /** 弾道を追加する。上限超過は先頭から捨てる*/
    public static void add(Vec3 from, Vec3 to, long startGameTime) {
        // The size check runs before adding, so the queue peaks at 513 entries. At 513, one entry
        // is dropped and one is added; at 512, nothing is dropped.
        if (TRACERS.size() > 512) {
            TRACERS.pollFirst();
        }
        TRACERS.addLast(Tracer.of(from, to, startGameTime));
    }

    //期限切れ・着弾済みの弾道を取り除く
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            TRACERS.clear();//ワールド退出で全消し。
            return;
        }
        if (TRACERS.isEmpty()) {
            return;
        }
        // A start time later than the current game time gives a negative elapsed value, which
        // passes both removal tests, so that entry waits in the queue.
        long now = minecraft.level.getGameTime();
        double speed = DesignData.defense().turretTracerSpeed();
        Iterator<Tracer> it = TRACERS.iterator();
        while (it.hasNext()) {
            Tracer tracer = it.next();
            long elapsed = now - tracer.startGameTime();
            // Example: with speed 2 per tick and a length of 30, the entry goes at elapsed 15; a
            // 200-long segment is still cut at 61 ticks by the age limit.
            if (elapsed > MAX_TICKS || elapsed * speed >= tracer.length()) {
                it.remove();
            }
        }
    }

    // ログアウト時に残りを消す。
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        TRACERS.clear();
    }

    /** エンティティ描画後に、飛行中の砲弾モデルを描く。*/
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage each frame, so only AFTER_ENTITIES does any work.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || TRACERS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        float partialTicks = event.getPartialTick();
        long now = minecraft.level.getGameTime();
        double speed = DesignData.defense().turretTracerSpeed();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType cutout = RenderType.entityCutoutNoCull(CannonShellRenderer.shellTexture());
        // A single consumer from one render type is shared by every tracer in the loop and flushed
        // once at the end.
        VertexConsumer consumer = buffers.getBuffer(cutout);
        for (Tracer tracer : TRACERS) {
            // Adding the partial tick smooths motion between ticks. Example: 10 ticks plus 0.5 at
            // speed 2 puts the shell 21 units along the segment.
            double elapsed = now - tracer.startGameTime() + partialTicks;
            if (elapsed < 0.0) {
                continue; // まだ発射前のものは描かない
            }
            double travelled = elapsed * speed;
            double length = tracer.length();
            if (length < 1.0E-4 || travelled >= length) {
                continue; // 着弾済み（期限前）の残像は出さない
            }
            Vec3 dir = tracer.direction();
            // The world position minus the camera position gives the camera-relative offset that
            // the pose stack is translated by.
            double x = tracer.from().x + dir.x * travelled - camera.x;
            double y = tracer.from().y + dir.y * travelled - camera.y;
            double z = tracer.from().z + dir.z * travelled - camera.z;

            // Push and pop keep one tracer's translate, rotations and scale from carrying over to
            // the next.
            pose.pushPose();
            pose.translate(x, y, z);
            // 砲弾モデルを進行方向へ向ける
            pose.mulPose(Axis.YP.rotationDegrees(tracer.yawDegrees()));
            // Yaw is applied before pitch, so the pitch tilts the model inside the already turned
            // frame.
            pose.mulPose(Axis.XP.rotationDegrees(tracer.pitchDegrees()));
            pose.scale(SCALE, SCALE, SCALE);
            CannonShellRenderer.shellModel().render(pose, consumer, 0x00F000F0, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Ending only this render type's batch draws the shell quads now, after all tracers have
        // been written.
        buffers.endBatch(cutout);//バッチを閉じる
    }

    private GunTracerRenderer() {
    }
}
