/*
 * Runs the client's atmosphere effects and ambient sounds from Forge client events. Each client
 * tick advances a fixed, ordered list of effects, each through run(), and the render-stage and fog
 * events then draw them. run() skips names in DEV_MUTE and permanently disables any name that
 * throws, so one failing effect does not stop the others. Three static fields carry state between
 * events: the tick counter drives time(), lastLevel detects a world change, and wasEnabled lets
 * clearAll() fire once when effects switch off. Logging out also forgets data that arrived from
 * the server.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.PortStageView;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.sound.CaveSound;
import com.veltera.overgrownvegetation.client.atmosphere.sound.ForestInsectSound;
import com.veltera.overgrownvegetation.client.atmosphere.sound.ForestWaterSound;
import com.veltera.overgrownvegetation.client.atmosphere.sound.ForestWindSound;
import com.veltera.overgrownvegetation.client.atmosphere.sound.GiantTreeCreakSound;
import com.veltera.overgrownvegetation.client.atmosphere.sound.UnderwaterSound;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.client.shader.TerrainShaderSwitch;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * 雰囲気の演出と環境音のまとめ役。クライアントのティックごとに各演出を進め、
 * 描画の段ごとに各演出を描く。ワールドを出るか移ると、みな捨てる。
 *
 * <ul>
 *   <li>{@code AFTER_SKY} — 空の光の具合を決め、地形・水・葉のシェーダーへ値を送る。</li>
 *   <li>{@code AFTER_SOLID_BLOCKS} — 不透明なもの(遠くの巨大樹の影・アーク雲)。</li>
 *   <li>{@code AFTER_PARTICLES} — 半透明の粒と、生き物の三角形、加算の光。</li>
 *   <li>{@code AFTER_LEVEL} — 霧の細部と、画面全体の補正(にじみ・目の慣れ)。</li>
 * </ul>
 *
 * 演出は名前(クラス名)で呼び分ける。{@link #DEV_MUTE} に入れた名前は止め、
 * 例外を出したものはこのセッションでは止める。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class Atmosphere {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Atmosphere() {
    }

    /** 開発用: ここに入れた名前の演出は進めも描きもしない({@code WX amute <名前>})。 */
    static final Set<String> DEV_MUTE = new HashSet<>();

    /** 例外を出したので止めた演出の名前。 */
    private static final Set<String> BROKEN = new HashSet<>();

    /** ポーズ中を除いて数えたクライアントのティック。描画用の時計。 */
    private static long ticks;
    /** 前のティックのワールド。変わったら演出を捨てる。 */
    private static ClientLevel lastLevel;
    /** 前のティックで演出が有効だったか。切れた時に一度だけ捨てる。 */
    private static boolean wasEnabled;

    /**
     * 描画用の時計(ティック)。ポーズ中は進まず、ワールドの時刻({@code /time})とは別に進む。
     */
    public static double time(float partialTick) {
        // The clock is the count of unpaused ticks plus the frame's partial tick. For example, 120
        // counted ticks with partialTick 0.25 give 120.25.
        return ticks + partialTick;
    }

    /**
     * 雰囲気の演出を出すか。設定で切られているか、シェーダーパックの使用中で
     * 併用が許されていなければ出さない。
     */
    public static boolean enabled(Level level) {
        // A null level always yields false, so callers can pass the client's current level without
        // checking it first. With a shader pack active, the effects run only if
        // ShaderPacks.ownEffects() allows it.
        return level != null && VisualQuality.atmosphere()
                && (!ShaderPacks.active() || ShaderPacks.ownEffects());
    }

    // ===== ティック =====

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The steps run in a fixed order: clear when there is no world, clear on a world change,
        // stop while paused, advance the clock, tick the sounds, check enabled(), then tick the
        // visual effects.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        if (level == null || player == null) {
            // Clearing happens only once after leaving a world, because lastLevel becomes null and
            // later ticks with no level skip this branch.
            if (lastLevel != null) {
                clearAll();
                lastLevel = null;
            }
            return;
        }
        // Moving to another dimension drops every effect, so nothing from the old world is drawn
        // in the new one.
        if (level != lastLevel) {
            clearAll();
            // On the first tick in any world, lastLevel is still null, so that world also starts
            // with a clearAll().
            lastLevel = level;
        }
        // ポーズ中は進めない
        if (mc.m_91104_()) {
            // Returning here also stops ticks, so time() does not move while paused; the
            // world-change check above still runs when paused.
            return;
        }
        // The counter is advanced before now is read, so the first counted tick gives now = 1.0
        // and every effect this tick sees the same value.
        ticks++;
        final double now = time(0.0F);
        // 環境音は見た目と別に、各自の設定(ambient*)で鳴らし分けて止める。シェーダーパックでは止めない。
        run("CaveSound", () -> CaveSound.tick(mc, level, player));
        run("ForestInsectSound", () -> ForestInsectSound.tick(mc, level, player));
        run("ForestWaterSound", () -> ForestWaterSound.tick(mc, level, player));
        run("ForestWindSound", () -> ForestWindSound.tick(mc, level, player, now));
        run("GiantTreeCreakSound", () -> GiantTreeCreakSound.tick(mc, level, player, now));
        run("UnderwaterSound", () -> UnderwaterSound.tick(mc, level, player));
        // The sounds above run before this check, so they keep ticking even when the visual
        // effects are off.
        if (!enabled(level)) {
            // Because wasEnabled is reset here, clearAll runs only on the tick when effects switch
            // from on to off, not on every disabled tick.
            if (wasEnabled) {
                clearAll();
                wasEnabled = false;
            }
            return;
        }
        wasEnabled = true;
        // The camera position, game time and counter are copied into final locals so the lambdas
        // below can capture them, and all effects read the same values.
        final Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        final long gameTime = level.m_46467_();
        final long tick = ticks;

        // 風が先: 下の演出はみな今のティックの風を読む。
        run("GustField", () -> {
            // Parameters and the prevailing wind are set before the field is ticked at the
            // player's x and z. Wind.use comes last, after the update. If any line here throws,
            // the whole GustField entry is disabled for the session.
            GustField.INSTANCE.setParams(DesignData.atmosphere().wind());
            GustField.INSTANCE.setPrevailing(PrevailingWindClient.angle(level), PrevailingWindClient.strength(level));
            GustField.INSTANCE.tick(now, player.m_20185_(), player.m_20189_());
            Wind.use(GustField.INSTANCE);
        });
        run("WindGate", () -> WindGate.tick(cam.f_82479_, cam.f_82480_, cam.f_82481_));
        run("WaterCurrent", () -> WaterCurrent.tick(level));
        // 天気の見た目は遠くの稲妻・胞子の雲・St. Elmo・アーク雲も進める。
        run("WeatherLook", () -> WeatherLook.tick(mc, level, player, now));
        // 雲のかげの地図を作ってから、その切れ目の光の柱と光る胞子の夜を進める。
        run("CloudShadows", () -> CloudShadows.tick(level, cam));
        run("CrepuscularRays", () -> CrepuscularRays.tick(level));
        run("GlowNight", () -> GlowNight.tick(level, player));
        run("CanopySunMap", () -> CanopySunMap.tick(level, tick));
        run("MistFog", () -> MistFog.tick(level, cam, tick));
        run("AirHaze", () -> AirHaze.tick(level));
        run("CaveLights", () -> CaveLights.tick(level, cam, gameTime));
        run("EyeAdaptation", () -> EyeAdaptation.tick(level, cam));
        run("ShaftMotes", () -> ShaftMotes.tick(cam));
        run("AmbientSpores", () -> AmbientSpores.tick(level, player));
        run("DuskMotes", () -> DuskMotes.tick(level, player));
        run("SporeColumns", () -> SporeColumns.tick(level));
        run("SporeGale", () -> SporeGale.tick(level, player));
        run("SporePools", () -> SporePools.tick(level, player, tick));
        run("SteamWisps", () -> SteamWisps.tick(level, player));
        run("CanopyDapple", () -> CanopyDapple.tick(level, player));
        run("CanopyShade", () -> CanopyShade.tick(level, player));
        run("CanopyGnats", () -> CanopyGnats.tick(level, player));
        run("LightShafts", () -> LightShafts.tick(level, player));
        run("GiantSilhouettes", () -> GiantSilhouettes.tick(level, player));
        run("FallingLeaves", () -> FallingLeaves.tick(mc, level, player));
        run("FloatingLeaves", () -> FloatingLeaves.tick(level));
        run("RainDrops", () -> RainDrops.tick(level, player));
        run("TrunkRivulets", () -> TrunkRivulets.tick(level, player));
        run("GnatSwarms", () -> GnatSwarms.tick(level, player));
        run("SmallCritters", () -> SmallCritters.tick(level, player));
        run("FogHalos", () -> FogHalos.tick(level, cam, tick));
        run("CaveBreath", () -> CaveBreath.tick(level, player));
        run("CaveCrickets", () -> CaveCrickets.tick(level, player));
        run("CaveGlowworms", () -> CaveGlowworms.tick(level, player));
        run("CaveShafts", () -> CaveShafts.tick(level, player));
        run("WaterDepth", () -> WaterDepth.tick(level, gameTime));
        run("WaterCaustics", () -> WaterCaustics.tick(level, tick));
        run("FilmWakes", () -> FilmWakes.tick(level));
        run("WaterSigns", () -> WaterSigns.tick(level, player));
        run("WaterMotes", () -> WaterMotes.tick(level));
        run("GlowAlgae", () -> GlowAlgae.tick(level, player));
        run("UnderwaterMotes", () -> UnderwaterMotes.tick(level));
        run("UnderwaterCritters", () -> UnderwaterCritters.tick(level));
        run("UnderwaterShafts", () -> UnderwaterShafts.tick(level));

    }

    // ===== 描画 =====

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        RenderLevelStageEvent.Stage stage = event.getStage();
        // AFTER_SKY is handled before the enabled() check because beforeTerrain must also upload
        // the "off" values when effects are disabled.
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            beforeTerrain(event, level);
            return;
        }
        // All later stages draw nothing when effects are disabled.
        if (!enabled(level)) {
            return;
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            // The terrain has been drawn with this frame's fog by now.
            run("MistView", MistView::noteTerrainFog);
            // The silhouettes are drawn after MistView has recorded this frame's terrain fog.
            run("GiantSilhouettes", () -> GiantSilhouettes.render(event));
            run("WeatherLook", () -> WeatherLook.renderOpaque(event));
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            afterParticles(event, level);
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // In this last stage, EyeAdaptation's post pass runs after MistMarch and GlowBloom.
            run("MistMarch", () -> MistMarch.render(event));
            run("GlowBloom", GlowBloom::renderPost);
            run("EyeAdaptation", EyeAdaptation::renderPost);
        }
    }

    /**
     * 地形の前に、空の光を決めてシェーダーへ値を送る。演出が切れていても送り、
     * 各シェーダーの効果を切った値にしておく。
     */
    private static void beforeTerrain(RenderLevelStageEvent event, ClientLevel level) {
        // SunLight is updated before any upload in this stage.
        run("SunLight", () -> SunLight.update(event));
        boolean on = enabled(level);
        // Our terrain, leaf and water shaders are replaced only without a shader pack and when the
        // quality tier has not stripped them.
        boolean shaders = on && !ShaderPacks.active() && !TerrainShaderSwitch.stripped();
        // The sky flag needs both the effects switch and the dimension-type flag that
        // VoxelClouds.render also checks before drawing.
        boolean sky = on && level.m_6042_().f_223549_();
        // Every upload receives the shaders flag even when it is false, so each one runs every
        // frame. MistMarch.prepare receives on instead, so it does not depend on the shader pack
        // or the quality tier.
        run("CaveLights", () -> CaveLights.upload(event, shaders));
        run("CloudShadows", () -> CloudShadows.upload(event, shaders));
        run("MistFog", () -> MistFog.upload(event, shaders));
        run("LeafSway", () -> LeafSway.upload(event, shaders));
        run("LeafTones", () -> LeafTones.upload(shaders));
        run("WetSheen", () -> WetSheen.upload(shaders));
        run("FilmWakes", () -> FilmWakes.upload(shaders));
        run("WaterDepth", () -> WaterDepth.upload(shaders));
        run("WaterGlint", () -> WaterGlint.upload(shaders));
        run("WaterCaustics", () -> WaterCaustics.upload(event, shaders));
        run("RainLook", () -> RainLook.upload(sky));
        run("MistMarch", () -> MistMarch.prepare(on));
    }

    /** 粒のあとに、半透明のもの・生き物・加算の光の順で描く。 */
    private static void afterParticles(RenderLevelStageEvent event, ClientLevel level) {
        // The partial tick, camera position and camera axes are read once and shared by every
        // billboard effect below.
        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        // The camera's left axis serves as "right" for the billboards, as StElmo does; the sign
        // does not matter for a two-sided quad.
        Vector3f right = event.getCamera().m_252775_();
        Vector3f up = event.getCamera().m_253028_();
        Vector3f look = event.getCamera().m_253058_();

        // 半透明(シェーダーで置く粒と、板)。
        run("AmbientSpores", () -> AmbientSpores.render(event));
        run("DuskMotes", () -> DuskMotes.render(event));
        run("ShaftMotes", () -> ShaftMotes.render(event));
        run("WaterMotes", () -> WaterMotes.render(event));
        run("SporeColumns", () -> SporeColumns.render(event));
        run("CanopyShade", () -> CanopyShade.render(event));
        run("CanopyDrips", () -> CanopyDrips.render(event));
        run("TrunkRivulets", () -> TrunkRivulets.render(event));
        run("UnderwaterShafts", () -> UnderwaterShafts.render(event));
        run("WeatherLook", () -> WeatherLook.render(event));

        // 生き物と粒の三角形は一束にまとめて描く。
        LifeSprites.begin(event);
        try {
            run("CaveBreath", () -> CaveBreath.render(level, pt, right, up, cam.f_82479_, cam.f_82480_, cam.f_82481_));
            run("CaveCrickets", () -> CaveCrickets.render(level, pt));
            run("CaveGlowworms", () -> CaveGlowworms.render(pt, cam.f_82479_, cam.f_82480_, cam.f_82481_, right, up));
            run("GlowAlgae", () -> GlowAlgae.render(level, pt, right, up));
            run("GlowNight", () -> GlowNight.render(level, pt, cam, right, up));
            run("GnatSwarms", () -> GnatSwarms.render(pt, right, up));
            run("CanopyGnats", () -> CanopyGnats.render(pt, cam, right, up));
            run("HollowDwellers", () -> HollowDwellers.render(right, up));
            run("SmallCritters", () -> SmallCritters.render(level, pt, cam, right, up));
            run("SporeGale", () -> SporeGale.render(level, pt, cam, right, up));
            run("SporePools", () -> SporePools.render(level, pt, look, right, cam.f_82479_, cam.f_82480_, cam.f_82481_));
            run("SteamWisps", () -> SteamWisps.render(level, pt, right, up));
            run("WaterSigns", () -> WaterSigns.render(level, pt, up, right));
        } finally {
            LifeSprites.end();
        }

        // 光るものは加算で、霧で薄めずに描く。光るものが無ければ束を開かない。
        if (CanopyGnats.glowing() || SmallCritters.glowing() || HollowDwellers.hasEyes() || SporeGale.active()) {
            // This second batch is opened only when at least one of the four glow sources reports
            // something to draw.
            LifeSprites.beginGlowNoFog(event);
            try {
                run("CanopyGnats", () -> CanopyGnats.renderGlow(pt, cam, right, up));
                run("SmallCritters", () -> SmallCritters.renderGlow(level, pt, cam, right, up));
                run("HollowDwellers", () -> HollowDwellers.renderGlow(right, up));
                run("SporeGale", () -> SporeGale.renderGlow(level, pt, cam, right, up));
            } finally {
                LifeSprites.end();
            }
        }

        // 加算の光は主画面へ、イベントの姿勢で描く。各自が自分の束を閉じる。
        boolean main = AddLight.drawToMainTarget();
        boolean pushed = PortStageView.push(event);
        try {
            // Each of these draws closes its own batch, so their order decides which light lands
            // over which.
            run("DenseFog", () -> DenseFog.renderSun(event));
            run("CanopyDapple", () -> CanopyDapple.render(event));
            run("LightShafts", () -> LightShafts.render(event));
            run("CrepuscularRays", () -> CrepuscularRays.render(event));
            run("CaveShafts", () -> CaveShafts.render(event));
            run("FogHalos", () -> FogHalos.render(event));
            run("LeyPulses", () -> LeyPulses.render(event));
            run("StormStrikes", () -> StormStrikes.render(event));
            run("WeatherLook", () -> WeatherLook.renderGlow(event));
        } finally {
            PortStageView.pop(pushed);
            AddLight.restoreTarget(main);
        }
    }

    // ===== 霧 =====

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        // enabled() accepts the client's level directly, including null when no world is loaded.
        if (enabled(Minecraft.m_91087_().f_91073_)) {
            run("MistView", () -> MistView.computeFogColor(event));
        }
    }

    /**
     * This hook uses the same guard as the fog colour hook and the same MistView name, so a throw
     * in either disables both.
     */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (enabled(Minecraft.m_91087_().f_91073_)) {
            run("MistView", () -> MistView.renderFog(event));
        }
    }

    // ===== 捨てる =====

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Besides the per-effect state, this forgets the server-sent trees, veins and prevailing
        // wind, the wind history and the gust field, none of which clearAll touches. Resetting
        // lastLevel and wasEnabled makes the next world start as if fresh.
        clearAll();
        // サーバーから届いた地図や木も捨てる(次のワールドで届き直す)。
        GiantSilhouettes.forget();
        GiantTrees.forget();
        LeyVeins.forget();
        PrevailingWindClient.forget();
        WindHistory.reset();
        GustField.INSTANCE.reset();
        lastLevel = null;
        wasEnabled = false;
    }

    /** 演出の状態をみな捨てる。 */
    private static void clearAll() {
        // clearAll is called on leaving a world, on a world change, on effects switching off, and
        // on logout. It leaves data that came from the server untouched.
        WeatherLook.clear();
        CloudShadows.clear();
        CrepuscularRays.clear();
        GlowNight.clear();
        CanopySunMap.clear();
        MistFog.clear();
        AirHaze.clear();
        CaveLights.clear();
        EyeAdaptation.clear();
        AmbientSpores.clear();
        DuskMotes.clear();
        SporeGale.clear();
        SporePools.clear();
        SteamWisps.clear();
        CanopyDapple.clear();
        CanopyShade.clear();
        CanopyDrips.clear();
        CanopyGnats.clear();
        LightShafts.clear();
        GiantSilhouettes.clear();
        FallingLeaves.clear();
        RainDrops.clear();
        TrunkRivulets.clear();
        GnatSwarms.clear();
        SmallCritters.clear();
        HollowDwellers.clear();
        FogHalos.clear();
        CaveBreath.clear();
        CaveCrickets.clear();
        CaveGlowworms.clear();
        CaveShafts.clear();
        WaterDepth.clear();
        WaterCaustics.clear();
        FilmWakes.clear();
        WaterSigns.clear();
        WaterMotes.clear();
        GlowAlgae.clear();
        UnderwaterCritters.clear();
        UnderwaterShafts.clear();
        WindGate.clear();
    }

    /**
     * 名前つきで演出を一つ動かす。止めた名前なら動かさず、例外を出したら以後は止める。
     */
    private static void run(String name, Runnable effect) {
        // DEV_MUTE is checked on every call, so adding or removing a name takes effect on the next
        // tick or frame.
        if (DEV_MUTE.contains(name) || BROKEN.contains(name)) {
            return;
        }
        try {
            effect.run();
        } catch (RuntimeException e) {
            // The name is shared between tick and render calls, so a throw in one stops all of
            // them. For example, an exception in WeatherLook.renderGlow also stops
            // WeatherLook.tick, render and renderOpaque. BROKEN is never cleared, not even on
            // logout, so the effect stays off until the client restarts.
            BROKEN.add(name);
            // Since later calls return early for this name, the error is logged only once per
            // effect.
            OvergrownVegetation.LOGGER.error("{} で例外が出たので、このセッションでは止める", name, e);
        }
    }
}
