/*
 * When Distant Horizons is present, its fog settings are adjusted each client tick to match this
 * mod's fog. On the first ticks, init uses reflection to find DH's config value objects, keeping
 * only those DH allows the API to override, and retries until DH's config root exists. Each tick
 * then reads mist, forest spore fog and cave light, applies hysteresis to the forest and cave
 * readings, and passes a wanted on/off state to send. send writes to DH only when that state
 * differs from the last one recorded. Any reflection failure sets failed, which stops all further
 * work.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Distant Horizons との共存。霧の中・森・洞窟にいるあいだは DH のふつうの霧を有効にし、
 * 遠景の霧を最も濃くして遠景を隠す。設定はリフレクションで、状態が変わった時だけ書く。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class DistantHorizonsFog {
    private DistantHorizonsFog() {
    }

    /**
     * Checked once, when the class loads.
     */
    private static final boolean LOADED = ModList.get().isLoaded("distanthorizons");
    /**
     * Set by the system property ov.devbridge; when true, every write to DH is logged.
     */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");
    /** 遠景を隠すときに DH の遠景の霧の濃さへ書く値。 */
    private static final Float HIDDEN_FAR_FOG = 1f;

    private static boolean ready;
    /**
     * Once true, onClientTick returns straight away for the rest of the session.
     */
    private static boolean failed;
    /**
     * These stay null when DH forbids overriding them; send then records the wanted state without
     * writing.
     */
    private static Object vanillaFogValue;
    private static Object farFogMinValue;
    private static Object farFogMaxValue;
    private static Method setValue;
    private static Method clearValue;
    // 最後に送った状態（1 上書き・0 元に戻した）。-1 は未送信で、初回は必ず書く。
    private static int fogSent = -1;
    private static int farFogMinSent = -1;
    private static int farFogMaxSent = -1;
    // ヒステリシス付きの森・洞窟の判定。
    private static boolean inForest;
    private static boolean inCave;

    static boolean loaded() {
        return LOADED;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!LOADED || failed) {
            return;
        }
        if (!ready && !init()) {
            return;
        }
        boolean playing = Minecraft.m_91087_().f_91073_ != null && VisualQuality.fog();
        float outdoor = playing ? MistFog.cameraInside() : 0.0f;
        float forested = playing ? MistView.sporeFog() : 0.0f;
        // Enters forest at 0.6 and leaves only below 0.4. A reading of 0.5 keeps whichever state
        // it had before, which stops the setting from flickering near one threshold.
        inForest = inForest ? forested > 0.4f : forested >= 0.6f;
        // Cave light counts only when its quality option is on and CaveLights.devHalfRoof is off.
        // Entry is at 0.5 and exit at 0.3.
        float hollow = playing && VisualQuality.caveLight() && !CaveLights.devHalfRoof ? CaveLights.mix() : 0.0f;
        inCave = inCave ? hollow > 0.3f : hollow >= 0.5f;
        // Vanilla fog turns on with even a trace of mist. The far fog is hidden only once the mist
        // is above 0.5.
        fogSent = send("ふつうの霧", vanillaFogValue, outdoor > 0.001f || inForest || inCave, Boolean.TRUE, fogSent);
        boolean outdoorPlace = outdoor > 0.5f || inForest || inCave;
        farFogMinSent = send("遠景の霧(薄い所)", farFogMinValue, outdoorPlace, HIDDEN_FAR_FOG, farFogMinSent);
        farFogMaxSent = send("遠景の霧(濃い所)", farFogMaxValue, outdoorPlace, HIDDEN_FAR_FOG, farFogMaxSent);
    }

    /** Writes the value when the wanted state changed and returns the wanted on/off state. */
    private static int send(String label, Object value, boolean wantOverride, Object onValue, int sent) {
        int want = wantOverride ? 1 : 0;
        // The wanted state is returned even when nothing is written, so a value DH will not allow
        // to be overridden is not retried every tick.
        if (want == sent || value == null) {
            return want;
        }
        try {
            if (wantOverride) {
                // With sent at -1 on the first call, both outcomes write once. For example, a
                // wanted state of 0 calls clearValue and returns 0.
                setValue.invoke(value, onValue);
            } else {
                clearValue.invoke(value);
            }
            if (DEV_LOG) {
                OvergrownVegetation.LOGGER.info(
                        "Distant Horizons: {} を{}", label,
                        wantOverride ? " " + onValue + " に上書き" : "元に戻した");
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Even after a failure the wanted state is returned; failed then stops any further
            // tick from getting here.
            failed = true;
            OvergrownVegetation.LOGGER.warn("Distant Horizons の設定を上書きできなかった(霧の手当てをやめる): {}", e.toString());
        }
        return want;
    }

    private static boolean init() {
        try {
            Class<?> delayedApi = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayedApi.getField("configs").get(null);
            // A null configs means DH has not finished starting. Returning false without setting
            // failed lets the next tick try again.
            if (configs == null) {
                return false; // Not ready yet; retried on a later tick.
            }
            String cfg = "com.seibel.distanthorizons.api.interfaces.config.";
            Object api = call(configs, cfg + "IDhApiConfig", "graphics");
            Object fog = call(api, cfg + "client.IDhApiGraphicsConfig", "fog");
            Class<?> valueIface = Class.forName(cfg + "IDhApiConfigValue");
            // Looked up once on the value interface and reused for all three config values.
            setValue = valueIface.getMethod("setValue", Object.class);
            clearValue = valueIface.getMethod("clearValue");
            Method canOverride = valueIface.getMethod("getCanBeOverrodeByApi");
            vanillaFogValue = overridable(call(fog, cfg + "client.IDhApiFogConfig", "enableVanillaFog"), canOverride);
            Object farFog = call(fog, cfg + "client.IDhApiFogConfig", "farFog");
            farFogMinValue = overridable(call(farFog, cfg + "client.IDhApiFarFogConfig", "farFogMinThickness"), canOverride);
            farFogMaxValue = overridable(call(farFog, cfg + "client.IDhApiFarFogConfig", "farFogMaxThickness"), canOverride);
            ready = true;
            OvergrownVegetation.LOGGER.info("Distant Horizons の霧の手当てを始めた(朝霧の中はふつうの霧を有効に・遠景を霧で隠す)");
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            OvergrownVegetation.LOGGER.warn("Distant Horizons の API を使えない(霧の手当てをしない): {}", e.toString());
            return false;
        }
    }

    private static Object call(Object target, String type, String method) throws ReflectiveOperationException {
        // Resolves a no-argument method on the named interface and calls it on target.
        return Class.forName(type).getMethod(method).invoke(target);
    }

    /** The config value, but only when DH lets the API override it. */
    private static Object overridable(Object value, Method canOverride) throws ReflectiveOperationException {
        // A null value, and any answer other than Boolean.TRUE, both give null.
        return value != null && Boolean.TRUE.equals(canOverride.invoke(value)) ? value : null;
    }
}
