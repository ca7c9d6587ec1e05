package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ClipeimnesEntity;
import com.veltera.overgrownvegetation.entity.SaltimnesEntity;
import com.veltera.overgrownvegetation.network.CaptorPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Captors' camera on the client: when caught, the local player's view is turned
 * toward the captor's head (a Saltimnes also forces the swimming pose); hits add a
 * short decaying shake, sign-flipped per hit; release clears the forced pose.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CaptorCamera {
    static final int SHAKE_TICKS = 6;
    static final float SALT_SHAKE_PITCH = 2.5f;
    static final float SALT_SHAKE_ROLL = 3.0f;
    static final float CLIP_SHAKE_PITCH = 2.0f;
    static final float CLIP_SHAKE_ROLL = 3.5f;
    /** Height of the Saltimnes aim point above its feet, in units of its scale. */
    static final double SALT_HEAD_UP = 1.6;
    /** Eye height above the player's feet used in the forced swimming pose. */
    static final double PRONE_EYE = 0.4;
    /** Clipeimnes aim point: this far in front and this far up, in units of its scale. */
    static final double CLIP_HEAD_FRONT = 2.5;
    static final double CLIP_HEAD_UP = 2.5;

    /**
     * Starting at Long.MIN_VALUE leaves the remaining shake time negative until the first hit, so
     * no shake is drawn.
     */
    private static long shakeUntil = Long.MIN_VALUE;
    private static float shakeSign = 1.0f;
    private static float shakePitch;
    private static float shakeRoll;

    private CaptorCamera() {}

    public static void receive(CaptorPayload msg) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) return;
        // The mob may be missing on this client. A hit then uses the Clipeimnes shake values, and
        // a catch does nothing.
        Entity entity = minecraft.f_91073_.m_6815_(msg.mob());
        // 2: released
        if (msg.event() == 2) {
            // Release only clears the forced pose; the view keeps whatever rotation it has.
            player.setForcedPose(null);
            return;
        }
        // 1: hit
        if (msg.event() == 1) {
            shakePitch = entity instanceof SaltimnesEntity ? SALT_SHAKE_PITCH : CLIP_SHAKE_PITCH;
            shakeRoll = entity instanceof SaltimnesEntity ? SALT_SHAKE_ROLL : CLIP_SHAKE_ROLL;
            // Measured in game ticks. A new hit restarts the full shake and flips the roll side,
            // so consecutive hits roll opposite ways.
            shakeUntil = minecraft.f_91073_.m_46467_() + SHAKE_TICKS;
            shakeSign = -shakeSign;
            return;
        }
        // 0: caught
        if (msg.event() != 0) return;
        Vec3 from;
        Vec3 to;
        if (entity instanceof SaltimnesEntity salt) {
            player.setForcedPose(Pose.SWIMMING);
            float yawRad = salt.m_146908_() * Mth.DEG_TO_RAD;
            double ahead = SaltimnesEntity.LEAP.bodyFront() * salt.m_6134_();
            // Minecraft's facing vector is (−sin yaw, cos yaw), so this point lies bodyFront ×
            // scale ahead of the mob along its yaw.
            from = new Vec3(salt.m_20185_() - Mth.m_14031_(yawRad) * ahead,
                salt.m_20186_() + SALT_HEAD_UP * salt.m_6134_(),
                salt.m_20189_() + Mth.m_14089_(yawRad) * ahead);
            // Feet plus PRONE_EYE stands in for the eye height of the swimming pose set just
            // above.
            to = player.m_20182_().m_82520_(0, PRONE_EYE, 0);
        } else if (entity instanceof ClipeimnesEntity clip) {
            float yawRad = clip.m_146908_() * Mth.DEG_TO_RAD;
            from = new Vec3(clip.m_20185_() - Mth.m_14031_(yawRad) * CLIP_HEAD_FRONT * clip.m_6134_(),
                clip.m_20186_() + CLIP_HEAD_UP * clip.m_6134_(),
                clip.m_20189_() + Mth.m_14089_(yawRad) * CLIP_HEAD_FRONT * clip.m_6134_());
            to = player.m_146892_();
        } else {
            return;
        }
        // From the player's viewpoint to the captor's head. Pitch is negated because positive
        // pitch looks down: a head 1 up and 1 away gives −45°. Yaw subtracts 90° so a head due +Z
        // gives yaw 0.
        Vec3 view = from.m_82546_(to);
        float pitch = (float) -(Mth.m_14136_(view.f_82480_, Math.sqrt(view.f_82479_ * view.f_82479_ + view.f_82481_ * view.f_82481_))
            * Mth.RAD_TO_DEG);
        float yaw = (float) (Mth.m_14136_(view.f_82481_, view.f_82479_) * Mth.RAD_TO_DEG) - 90.0f;
        // Set current and previous rotations alike so the view snaps without interpolating.
        player.m_146922_(yaw);
        player.m_146926_(Mth.m_14036_(pitch, -90.0f, 90.0f));
        player.f_19859_ = yaw;
        player.f_19860_ = player.m_146909_();
        // Turns the head with the body so the head does not lag behind the snapped view.
        player.m_5616_(yaw);
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        double left = shakeUntil - (minecraft.f_91073_.m_46467_() + event.getPartialTick());
        if (left <= 0.0) return;
        // A sine wobble scaled by left / SHAKE_TICKS: full strength right after a hit, fading
        // linearly to zero after 6 ticks.
        float jitter = Mth.m_14031_((float) (left * 2.6)) * (float) (left / SHAKE_TICKS);
        event.setPitch(event.getPitch() + shakePitch * jitter);
        // Only roll takes the per-hit sign; pitch shakes the same way every time.
        event.setRoll(event.getRoll() + shakeRoll * jitter * shakeSign);
    }
}
