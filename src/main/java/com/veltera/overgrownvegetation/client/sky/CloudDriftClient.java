/*
 * Receives the server's cloud drift and cloud settings, installs the settings into CloudField,
 * CloudShape and CloudWeather, and then registers itself as CloudField's drift. Between packets x
 * and z extrapolate linearly from the last received offset and velocity, capped at MAX_AHEAD
 * ticks. Any gap between that prediction and a new packet is kept as an error that decays to zero
 * over BLEND ticks, unless it exceeds SNAP. Before the first packet, or after logout clears the
 * state, x and z fall back to CloudField's legacy offsets. Instance methods synchronize on the
 * single instance, while the static methods synchronize on the class.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.veltera.overgrownvegetation.network.CloudDriftPayload;
import com.veltera.overgrownvegetation.sky.CloudField;
import com.veltera.overgrownvegetation.sky.CloudShape;
import com.veltera.overgrownvegetation.sky.CloudWeather;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * サーバの雲の流れをクライアントへ写す受け口。
 * <p>
 * 受領した位置と速さから線形に予測し、受領時の予測誤差は BLEND ティックかけて解消する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class CloudDriftClient implements CloudField.Drift {

    /**
     * The one drift object that accept() installs and clear() uninstalls.
     */
    static final CloudDriftClient INSTANCE = new CloudDriftClient();

    /** 受領誤差(予測位置と受領位置の差)をこのティック数で解消する。 */
    static final double BLEND = 60.0;

    /** 予測が受領から進みすぎないように頭打ちにするティック数。 */
    static final double MAX_AHEAD = 400.0;

    /** 予測と受領がこれ以上ズレたら補正せず、受領位置へ飛ぶ。 */
    static final double SNAP = 256.0;

    /**
     * The level the last packet arrived in; error is carried over only while it stays the same.
     */
    private ClientLevel level;
    private long baseTime;
    private double baseX;
    private double baseZ;
    private double velX;
    private double velZ;
    private double errX;
    private double errZ;
    private boolean has;

    /** サーバからの流れと雲の設定を受け取る。 */
    public static void accept(CloudDriftPayload payload) {
        // Seed and settings are applied before the drift is installed, so nothing reads the new
        // drift with old settings.
        CloudField.setSeed(payload.seed());
        CloudShape.setOverride(new CloudShape(
                payload.style(), payload.coverage(), payload.floorThickness(),
                payload.floorFlatness(), payload.storms(), payload.stormChance(),
                payload.giantChance(), payload.footScale(), payload.syncRain(),
                payload.rainDays(), payload.thunderShare(), payload.preRainTicks(),
                payload.realistic(), payload.stormShare(), payload.big(), payload.nest()));
        CloudWeather.setClientActive(payload.weatherActive());
        INSTANCE.receive(payload);
        CloudField.setDrift(INSTANCE);
    }

    private synchronized void receive(CloudDriftPayload payload) {
        ClientLevel now = Minecraft.m_91087_().f_91073_;
        // Carries the error only between packets in the same ClientLevel; the first packet or a
        // world change starts from the received position exactly.
        if (this.has && now == this.level) {
            // 予測位置と受領位置の差を残し、新しい区間の頭で細く解消する(跳ねを防ぐ)。
            double predX = rawX(payload.gameTime()) + errAt(this.errX, payload.gameTime());
            double predZ = rawZ(payload.gameTime()) + errAt(this.errZ, payload.gameTime());
            double newX = predX - payload.offsetX();
            double newZ = predZ - payload.offsetZ();
            // A gap over 256 in either axis drops the error and jumps straight to the received
            // position.
            if (Math.abs(newX) > SNAP || Math.abs(newZ) > SNAP) {
                // ズレが大きすぎるときは補正しない
                newX = 0.0;
                newZ = 0.0;
            }
            this.errX = newX;
            this.errZ = newZ;
        } else {
            this.errX = 0.0;
            this.errZ = 0.0;
        }
        this.level = now;
        this.baseTime = payload.gameTime();
        this.baseX = payload.offsetX();
        this.baseZ = payload.offsetZ();
        this.velX = payload.velX();
        this.velZ = payload.velZ();
        this.has = true;
    }

    private double ahead(double time) {
        // Clamps elapsed ticks to ±400, so clouds stop moving if packets stop. For example, velX
        // 0.05 with 1000 ticks elapsed moves only 20 units past the base.
        return Math.max(-MAX_AHEAD, Math.min(MAX_AHEAD, time - this.baseTime));
    }

    private double rawX(double time) {
        return this.baseX + this.velX * ahead(time);
    }

    private double rawZ(double time) {
        return this.baseZ + this.velZ * ahead(time);
    }

    /** 受領時の誤差を BLEND ティックかけて 0 へ減らす。 */
    private double errAt(double err, double time) {
        // Times before baseTime keep the full error; 60 or more ticks after it leave none.
        double f = Math.max(0.0, Math.min(1.0, (time - this.baseTime) / BLEND));
        return err * (1.0 - f);
    }

    @Override
    public synchronized double x(double time) {
        // Falls back to CloudField.legacyOffsetX(time) until a packet arrives.
        return this.has
                ? rawX(time) + errAt(this.errX, time)
                : CloudField.legacyOffsetX(time);
    }

    @Override
    public synchronized double z(double time) {
        return this.has
                ? rawZ(time) + errAt(this.errZ, time)
                : CloudField.legacyOffsetZ(time);
    }

    /** 受領した流れの素の速さ(補正を含まない)。未受領なら NaN。 */
    static synchronized double velX() {
        // NaN lets callers tell no data apart from zero velocity.
        return INSTANCE.has ? INSTANCE.velX : Double.NaN;
    }

    static synchronized double velZ() {
        return INSTANCE.has ? INSTANCE.velZ : Double.NaN;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** ワールドを抜けたら受領した流れと差し替えを外し、種を既定へ戻す。 */
    static synchronized void clear() {
        // Besides dropping the drift, this resets the seed to its fixed default and clears the
        // shape override and the client weather flag, so the next world doesn't inherit this
        // server's clouds.
        INSTANCE.has = false;
        INSTANCE.level = null;
        CloudField.setDrift(null);
        CloudField.setSeed(3238878957L);
        CloudShape.setOverride(null);
        CloudWeather.setClientActive(false);
    }

    private CloudDriftClient() {
    }
}
