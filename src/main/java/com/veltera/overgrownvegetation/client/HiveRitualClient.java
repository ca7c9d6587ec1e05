/*
 * Client-side handling for players seated in a hive ritual. Each tick it scans riders of
 * HiveRitualSeatEntity and starts or stops a player animation on a registered layer. It also
 * switches the local rider to a rear third-person camera and restores the saved camera type
 * afterwards. updateCamera is fed the ritual entity's render matrices and stores a camera position
 * and yaw/pitch, which are exposed through wantsCamera and the getters. A GUI pass draws a black
 * overlay that fades at times derived from the ritual path. All state is static and is reset when
 * the level is gone.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.HiveRitualEntity;
import com.veltera.overgrownvegetation.entity.HiveRitualPath;
import com.veltera.overgrownvegetation.entity.HiveRitualSeatEntity;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import net.minecraftforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class HiveRitualClient {
    // 儀式用のプレイヤーアニメーションレイヤー。
    public static final ResourceLocation LAYER = OvergrownVegetation.id("hive_ritual_layer");
    // 儀式のプレイヤーアニメーションID。
    public static final ResourceLocation ANIMATION = OvergrownVegetation.id("hive_ritual");

    /** 暗転フェードの開始・終了秒。儀式パスの尺から算出する。*/
    private static float fadeInStart() { return (float) HiveRitualPath.get().strikeSeconds() + 0.4F; }
    /**
     * Fade times are recomputed from HiveRitualPath on every call. Example: strike 5 s and wake 12
     * s give a fade-in from 5.4 to 6.6 s and a fade-out from 11.8 to 13.3 s.
     */
    private static float fadeInEnd()   { return fadeInStart() + 1.2F; }
    private static float fadeOutStart(){ return (float) HiveRitualPath.get().wakeSeconds() - 0.2F; }
    private static float fadeOutEnd()  { return fadeOutStart() + 1.5F; }

    private HiveRitualClient() {
    }

    public static void registerPlayerAnimationLayer() {
        // Registers LAYER with priority 1000. Its handler always returns PlayState.STOP, and play
        // starts the ritual animation on it through triggerAnimation.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER,
                1000,
                player -> new PlayerAnimationController(player, (controller, data, setter) -> PlayState.STOP));
    }

    // 再生中のプレイヤーと、乗っている座席のID。
    // 毎ティック乗車状態を走査して、アニメ再生とカメラを切り替える。
    private static final Map<UUID, Integer> PLAYING = new HashMap<>();

    private static CameraType savedCameraType;//切り替え前のカメラタイプ
    /**
     * The flag guards savedCameraType, so the type is captured only once on entering and restored
     * only once on leaving.
     */
    private static boolean cameraTypeSaved;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            PLAYING.clear();
            restoreCamera(minecraft);
            return;
        }
        for (AbstractClientPlayer player : level.players()) {//全プレイヤーを走査する
            if (player.getVehicle() instanceof HiveRitualSeatEntity ring) {//儀式の座席に乗っているか
                // put returns the seat id stored on the last tick. One call both records the
                // current seat and tells whether the player just sat down, stayed, or switched
                // seats.
                Integer previous = PLAYING.put(player.getUUID(), ring.getId());
                // previous is an Integer; comparing it with the int id unboxes it, so the
                // comparison is by value.
                if (previous != null && previous == ring.getId()) {
                    continue; // 同じ座席に乗り続けている間は再生し直さない
                }
                if (previous != null) {
                    stop(player); // 別の座席へ乗り換え
                }
                play(player);
            } else if (PLAYING.remove(player.getUUID()) != null) {//降りた
                stop(player);
            }
        }
        PLAYING.keySet().removeIf(uuid -> level.getPlayerByUUID(uuid) == null);//ワールドにいないプレイヤーを削除

        // 乗車中は三人称（背面）カメラへ切り替え、降りたら元に戻す。
        boolean watching = minecraft.player != null
                && minecraft.player.getVehicle() instanceof HiveRitualSeatEntity;
        // The camera type is saved only on the first watching tick, so the player's own choice is
        // what comes back at the end.
        if (watching && !cameraTypeSaved) {
            savedCameraType = minecraft.options.getCameraType();
            cameraTypeSaved = true;
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        } else if (!watching) {
            restoreCamera(minecraft);
        }
    }

    private static void restoreCamera(Minecraft minecraft) {
        if (cameraTypeSaved) {
            minecraft.options.setCameraType(savedCameraType);
            cameraTypeSaved = false;
        }
        cameraEntityId = -1;
        forwardAxis = null;
    }

    private static PlayerAnimationController controller(AbstractClientPlayer player) {
        var layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, LAYER);
        // Returns null when the player has no layer under LAYER or the layer is of another type.
        return layer instanceof PlayerAnimationController c ? c : null;
    }

    private static void play(AbstractClientPlayer player) {
        PlayerAnimationController controller = controller(player);
        // A missing controller or animation is only logged. The player stays in PLAYING, so it is
        // not retried until the seat changes.
        if (controller == null) {
            OvergrownVegetation.LOGGER.warn("HiveRitual: {} に PAL レイヤーがありません", player.getName().getString());
            return;
        }
        if (!controller.triggerAnimation(ANIMATION)) {
            OvergrownVegetation.LOGGER.warn(
                    "HiveRitual: プレイヤーアニメ {} が見つかりません(player_animations/)", ANIMATION);
        }
    }

    private static void stop(AbstractClientPlayer player) {
        PlayerAnimationController controller = controller(player);
        if (controller != null) {
            controller.stop();
        }
    }

    // ===== カメラ =====
    // 儀式エンティティの描画行列から求めたカメラ位置と向き。

    private static int cameraEntityId = -1;
    /**
     * These hold the last accepted values; a rejected update leaves them as they were.
     */
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static float cameraYaw;
    private static float cameraPitch;

    // 座席の向きに最も近いモデル局所軸。同じエンティティの間は使い回す。
    private static Vector4f forwardAxis;

    // 前方軸の候補となる局所6軸。
    private static final Vector4f[] AXES = {
            new Vector4f(0, 0, -1, 0), new Vector4f(0, 0, 1, 0),
            new Vector4f(-1, 0, 0, 0), new Vector4f(1, 0, 0, 0),
            new Vector4f(0, 1, 0, 0), new Vector4f(0, -1, 0, 0),
    };

    /** 乗っている儀式エンティティの描画行列からカメラ位置と向きを更新する。 */
    public static void updateCamera(HiveRitualEntity ring,
                                    Matrix4f pose, Matrix4f rotation) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer rider = minecraft.player;
        // Only the local player riding a seat anchored to this ritual entity updates the camera;
        // calls for any other ritual return at once.
        if (rider == null || !(rider.getVehicle() instanceof HiveRitualSeatEntity seat)
                || seat.anchorId() != ring.getId()) {
            return;
        }
        // The model origin mapped through pose becomes the camera position. A non-finite result
        // keeps the previous values.
        Vector4f pivot = pose.transform(new Vector4f(0, 0, 0, 1));
        if (!Float.isFinite(pivot.x) || !Float.isFinite(pivot.y) || !Float.isFinite(pivot.z)) {
            return;
        }
        // 前方軸は、エンティティが変わったときか未決定のときだけ決め直す。
        if (forwardAxis == null || cameraEntityId != ring.getId()) {
            Vec3 seatForward = HiveRitualEntity.forward(ring.getYRot());
            Vector4f best = null;
            // Scores are cosines in -1..1, so starting at -2 lets the first non-degenerate axis
            // win. The strict comparison keeps the earlier AXES entry on ties.
            double bestScore = -2;
            for (Vector4f axis : AXES) {
                // Copying matters because JOML's transform writes its result into the vector it is
                // given, which would otherwise overwrite the shared AXES entry.
                Vector4f v = rotation.transform(new Vector4f(axis));
                double len = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
                if (len < 1.0E-4) {
                    continue;
                }
                // The horizontal dot product with the seat's forward vector is divided by the full
                // 3D length, so a tilted axis scores lower.
                double score = (v.x * seatForward.x + v.z * seatForward.z) / len;
                if (score > bestScore) {//最も一致する軸を採用
                    bestScore = score;
                    best = axis;
                }
            }
            // 0.9 corresponds to about 26°. On rejection the axis and entity id are left
            // unchanged, so calibration is tried again next frame.
            if (best == null || bestScore < 0.9) {
                return;//十分に一致する軸がなければ更新しない
            }
            forwardAxis = best;
            OvergrownVegetation.LOGGER.info("HiveRitual: camera 骨の前方軸を ({}, {}, {}) に校正(一致 {})",
                    best.x, best.y, best.z, String.format("%.2f", bestScore));
        }
        // w is 0, so pose turns the axis without translating it; the copy again protects the AXES
        // entry.
        Vector4f worldFwd = pose.transform(new Vector4f(forwardAxis));
        float length = (float) Math.sqrt(worldFwd.x * worldFwd.x
                + worldFwd.y * worldFwd.y + worldFwd.z * worldFwd.z);
        if (length < 1.0E-4F) {//長さゼロの向きは無視
            return;
        }
        // The id is set only after every check passes, so wantsCamera turns true only once a valid
        // pose has been stored.
        cameraEntityId = ring.getId();
        cameraX = pivot.x;
        cameraY = pivot.y;
        cameraZ = pivot.z;
        // 前方軸のワールド方向からヨー・ピッチを求める
        cameraYaw = (float) Math.toDegrees(Math.atan2(-worldFwd.x, worldFwd.z));
        // Examples: direction (0,0,1) gives yaw 0 and pitch 0, (-1,0,0) gives yaw 90, and y/length
        // of -0.5 gives pitch 30. The clamp keeps asin from returning NaN when rounding pushes the
        // ratio past ±1.
        cameraPitch = (float) Math.toDegrees(-Math.asin(Mth.clamp(worldFwd.y / length, -1F, 1F)));
    }

    /** カメラを儀式側の位置と向きで制御すべき対象か。 */
    public static boolean wantsCamera(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        // This stays false during the seat's intro or before updateCamera has accepted a pose for
        // that seat's anchor.
        return entity != null && entity == minecraft.player
                && entity.getVehicle() instanceof HiveRitualSeatEntity seat
                && !seat.inIntro() && seat.anchorId() == cameraEntityId;
    }

    public static double cameraX() { return cameraX; }
    public static double cameraY() { return cameraY; }
    public static double cameraZ() { return cameraZ; }
    public static float cameraYaw() { return cameraYaw; }
    public static float cameraPitch() { return cameraPitch; }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null
                || !(minecraft.player.getVehicle() instanceof HiveRitualSeatEntity seat)) {
            return;
        }
        float seconds = seat.seconds(event.getPartialTick());
        // Outside the window from fade-in start to fade-out end, nothing is drawn.
        if (seconds < fadeInStart() || seconds > fadeOutEnd()) {
            return;
        }
        float alpha;//アルファー
        if (seconds < fadeInEnd()) {
            // Example: with a fade-in from 5.4 to 6.6 s, at 6.0 s alpha = 0.6 / 1.2 = 0.5, which
            // gives a = 127.
            alpha = (seconds - fadeInStart()) / (fadeInEnd() - fadeInStart());
        } else if (seconds < fadeOutStart()) {
            alpha = 1F;
        } else {
            alpha = 1F - (seconds - fadeOutStart()) / (fadeOutEnd() - fadeOutStart());
        }
        int a = Mth.clamp((int) (alpha * 255F), 0, 255);
        GuiGraphics graphics = event.getGuiGraphics();
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 4000);//HUDより手前に描く
        // a << 24 places the alpha in the top byte with zero RGB, giving black at that opacity.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), a << 24);
        graphics.pose().popPose();
    }
}
