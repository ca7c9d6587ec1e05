/*
 * Makes wakes glow in water at night during the GLOWING_TIDE event. Each unpaused client tick
 * keeps up to four position stamps of the player or their vehicle. Every second tick it also finds
 * the two nearest moving swimmers around the camera. The AFTER_SKY render handler turns all of
 * these into camera-relative uniforms on the shader returned by GameRenderer.m_172649_(). amount
 * supplies the event fade times the night factor, and ticks, which advances only while unpaused,
 * ages the stamps in both handlers.
 */
package com.veltera.overgrownvegetation.client.worldevent;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WorldEventLooks;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.worldevent.WorldEventKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 光る潮: 夜、水の中を動くものの跡を光らせる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class GlowingTide {

    /** 同時に残す航跡の数 */
    private static final int TRAIL = 4;

    private GlowingTide() {
    }

    /**
     * Holds a horizontal position and the value of ticks when it was recorded, not the game time.
     */
    private record Stamp(double x, double z, long tick) {
    }

    /** 自分の航跡。位置と時刻だけ */
    private static final List<Stamp> STAMPS = new ArrayList<>();

    /** 近くの他の泳者 2 体 (x, z, 有効なら 1) */
    private static final double[][] OTHERS = new double[2][3];
    /**
     * Counts unpaused client ticks; stamps age against this counter, so pausing freezes the wakes.
     */
    private static long ticks;
    /**
     * The last strength sent to the shader, kept only for describe.
     */
    private static float lastShown;

    public static float amount(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !WorldEventClient.is(WorldEventKind.GLOWING_TIDE)) {
            return 0f;
        }
        // Passes 600-tick fade lengths to WorldEventSky.envelope, and multiplying by the night
        // factor keeps the effect at zero in daytime.
        return WorldEventSky.envelope(WorldEventClient.elapsedTicks(partialTick),
                WorldEventClient.lengthTicks(), 600f, 600f) * SunLight.night(level, partialTick);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            // Losing the level or the player wipes the wake. OTHERS is left as it is, but it is
            // cleared on the next tick before any search.
            STAMPS.clear();
            return;
        }
        final boolean paused = minecraft.m_91104_();
        /** ポーズ中は経過も航跡も止める */
        if (paused) {
            return;
        }
        ticks++;
        /** wakeSeconds の変更が即効くよう tick ごとに換算し、期限切れの跡を落とす */
        long wake = Math.max(20L,
                (long) (DesignData.sky().events.tide.wakeSeconds * 20f));
        // For example, wakeSeconds 3 gives 60 ticks, and anything under one second is raised to
        // 20. A stamp is kept while its age is at most wake ticks.
        STAMPS.removeIf(s -> ticks - s.tick > wake);
        /** 他の泳者は毎 tick 一旦消す */
        OTHERS[0][2] = 0d;
        OTHERS[1][2] = 0d;
        // While the event shows nothing, stamps still expire, but no new stamps are added and no
        // swimmers are searched.
        if (amount(0f) <= 0f) {
            return;
        }
        // When the player is riding, the ridden entity's position is stamped instead of the
        // player's.
        Entity ridden = minecraft.f_91074_.m_20202_() != null
                ? minecraft.f_91074_.m_20202_() : minecraft.f_91074_;
        /** 水に入っている時だけ跡を残す */
        if (wet(level, ridden)) {
            /** 直前のスタンプから一定以上動いた時だけ追加する */
            Stamp last = STAMPS.isEmpty() ? null : STAMPS.get(STAMPS.size() - 1);
            // 1.44 is 1.2 squared, so a stamp is added only after moving more than 1.2 blocks
            // horizontally. While standing still, the old stamps just age out.
            if (last == null || sq(last.x - ridden.m_20185_(), last.z - ridden.m_20189_()) > 1.44) {
                STAMPS.add(new Stamp(ridden.m_20185_(), ridden.m_20189_(), ticks));
                if (STAMPS.size() > TRAIL) {
                    // The oldest stamp sits at index 0, which is the order the render loop uses
                    // for its slots.
                    STAMPS.remove(0);
                }
            }
        }

        /** 2 tick ごとに、カメラに近い他の泳者を 2 体まで拾う */
        if (ticks % 2L == 0L) {
            Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
            // The search covers 40 blocks horizontally from the camera and compares squared
            // distances.
            double near = 40.0d * 40.0d;
            double second = near;
            for (Entity entity : level.m_104735_()) {
                if (entity == ridden || entity == minecraft.f_91074_ || !wet(level, entity) || !moved(entity)) {
                    continue;
                }
                double sq = sq(entity.m_20185_() - eye.f_82479_, entity.m_20189_() - eye.f_82481_);
                if (sq < near) {
                    // A new nearest swimmer pushes the old nearest into slot 1. For example,
                    // swimmers at squared distances 100, then 50, then 70 end with 50 in slot 0
                    // and 70 in slot 1.
                    second = near;
                    OTHERS[1][0] = OTHERS[0][0];
                    OTHERS[1][1] = OTHERS[0][1];
                    OTHERS[1][2] = OTHERS[0][2];
                    near = sq;
                    OTHERS[0][0] = entity.m_20185_();
                    OTHERS[0][1] = entity.m_20189_();
                    OTHERS[0][2] = 1d;
                } else if (sq < second) {
                    second = sq;
                    OTHERS[1][0] = entity.m_20185_();
                    OTHERS[1][1] = entity.m_20189_();
                    OTHERS[1][2] = 1d;
                }
            }
        }
    }

    private static boolean wet(ClientLevel level, Entity entity) {
        // An entity is wet if it reports being in water, or if the fluid at 0.2 above its y
        // matches FluidTags.f_13131_.
        return entity.m_20069_()
                || level.m_6425_(BlockPos.m_274561_(entity.m_20185_(),
                        entity.m_20186_() + 0.2d, entity.m_20189_())).m_205070_(FluidTags.f_13131_);
    }

    /** 動いている相手だけ (前 tick からの位置差分) */
    private static boolean moved(Entity entity) {
        // The thresholds are a squared horizontal change of 0.0004 (0.02 blocks) or a vertical
        // change of 0.02 since the previous tick, so still entities leave no wake.
        return sq(entity.m_20185_() - entity.xOld, entity.m_20189_() - entity.zOld) > 0.0004
                || Math.abs(entity.m_20186_() - entity.yOld) > 0.02d;
    }

    private static double sq(double dx, double dz) {
        return dx * dx + dz * dz;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The tick handler also clears the stamps whenever the level or player is missing.
        STAMPS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        ShaderInstance shader = GameRenderer.m_172649_();
        if (shader == null) {
            return;
        }
        float pt = event.getPartialTick();
        WorldEventLooks.Tide look = DesignData.sky().events.tide;
        // Shader packs and disabled effects force the strength to zero.
        float show = ShaderPacks.active() || !VisualQuality.effects() ? 0f : amount(pt) * look.strength;
        lastShown = show;
        if (show <= 0.001f) {
            // Zeroing OvTide switches the effect off; the stamp uniforms keep whatever they were
            // last set to.
            shader.m_173356_("OvTide").m_5805_(0f, 0f, 0f, 0f);
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        shader.m_173356_("OvTide").m_5805_(WorldEventSky.rgb(look.color, 0), WorldEventSky.rgb(look.color, 1),
                WorldEventSky.rgb(look.color, 2), show);
        /** 時刻は 12000 tick ごとに巻き戻して大きな値を避ける */
        Vec3 cameraPos = event.getCamera().m_90583_();
        ClientLevel clientLevel = minecraft.f_91073_;
        // Dividing by 20 turns ticks into seconds, so the value runs from 0 up to 600 before it
        // wraps.
        float time = clientLevel == null ? 0f : (float) ((clientLevel.m_46467_() % 12000L + pt) / 20d);
        shader.m_173356_("OvTideB").m_5805_(look.shore, look.sparks, time, look.wake);

        float lifetime = Math.max(20f, look.wakeSeconds * 20f);
        for (int i = 0; i < TRAIL; i++) {
            if (i < STAMPS.size()) {
                Stamp stamp = STAMPS.get(i);
                /** 広がりながら消える: 経過で半径を伸ばし、鮮度を落とす */
                float age = (ticks - stamp.tick + pt) / lifetime;
                // Positions are sent relative to the camera. For example, with a lifetime of 60, a
                // stamp 30 ticks old has age 0.5, which gives a radius of 1.4 × wakeRadius and a
                // freshness of 0.5.
                shader.m_173356_("OvTideP" + i).m_5805_((float) (stamp.x - cameraPos.f_82479_),
                        (float) (stamp.z - cameraPos.f_82481_), look.wakeRadius * (1f + age * 0.8f),
                        Math.max(0f, 1f - age));
            } else {
                // Empty slots get radius 1 and freshness 0.
                shader.m_173356_("OvTideP" + i).m_5805_(0f, 0f, 1f, 0f);
            }
        }
        /** 続く 2 スロットへ近くの泳者を送る (位置・半径だけ、鮮度一定) */
        for (int i = 0; i < 2; i++) {
            // Swimmers fill slots OvTideP4 and OvTideP5 with a fixed freshness of 0.8 when valid,
            // and 0 when their flag is cleared.
            shader.m_173356_("OvTideP" + (TRAIL + i)).m_5805_(
                    (float) (OTHERS[i][0] - cameraPos.f_82479_), (float) (OTHERS[i][1] - cameraPos.f_82481_),
                    look.wakeRadius * 0.9f, (float) OTHERS[i][2] * 0.8f);
        }
    }

    public static String describe() {
        // Reports the strength from the last render and the current number of stamps.
        return String.format("光る潮: %.2f・跡 %d", lastShown, STAMPS.size());
    }
}
