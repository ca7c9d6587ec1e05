/*
 * Plays one faint, far-off sound to the player's side or behind them, but only in dense overgrowth
 * while the player is wary. Every 20 ticks onClientTick reads the config, computes density and
 * wariness, and rolls a chance scaled by density; play then picks a file, places an Instance
 * around the player and records the result. The static fields lastAt, played, lastWhat and
 * lastState are shared by the tick, by force and by describe. Instance streams the chosen ogg file
 * itself through getStream rather than through a registered sound event.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.mojang.blaze3d.audio.OggAudioStream;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.atmosphere.ForestPresence;
import com.veltera.overgrownvegetation.client.atmosphere.SporeAir;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.data.AtmosphereScary;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 遠くの気配音。
 *
 * 森が濃く、暗いかしゃがんでいて、プレイヤーが警戒しているときだけ、
 * 左右の方向と少し遠い距離から音を1つだけ鳴らす。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class FarPresenceSound {
    /** 地上の気配音。 */
    private static final String[] SURFACE = {"far_crawl", "far_branch", "far_steps"};
    /** 地中の気配音。 */
    private static final String[] CAVE = {"far_pebbles"};

    /**
     * At 20 ticks per second this gap is one minute between plays.
     */
    private static final long MIN_GAP = 20 * 60;        // 鳴らす最短間隔（tick）

    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Starting at half of Long.MIN_VALUE makes "time - lastAt" huge without overflowing, so the
     * first check always passes the gap; Long.MIN_VALUE itself would wrap negative.
     */
    private static long lastAt = Long.MIN_VALUE / 2;
    private static int played;
    /**
     * lastWhat and lastState are only read by describe, for reporting.
     */
    private static String lastWhat = "";
    private static String lastState = "";

    private FarPresenceSound() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        if (level == null || player == null || mc.m_91104_()) return; // ポーズ中は発火しない
        if (level.m_46467_() % 20 != 0) return; // 判定は1秒に1回

        AtmosphereScary.FarSound cfg = DesignData.atmosphere().scary().farSound();
        if (!cfg.enabled()) {
            lastState = "切";
            return;
        }
        float density = density(level, player);
        boolean wary = wary(level, player, cfg);
        lastState = String.format("汚染 %.2f・警戒 %s", density, wary ? "している" : "していない");
        // If the clock went backwards, the gap check would otherwise block until the clock caught
        // up with the old lastAt.
        if (level.m_46467_() < lastAt) lastAt = Long.MIN_VALUE / 2; // 別ワールドなどで時刻が戻った
        if (density <= 0.0F || !wary || level.m_46467_() - lastAt < MIN_GAP) return;

        // 密度が濃いほど平均間隔（秒）が短くなる。1秒あたりの発生確率に換算する。
        float every = Mth.m_14179_(density, cfg.everySeconds(), cfg.denseEverySeconds());
        // Example: everySeconds 120, denseEverySeconds 30, density 0.5 gives every 75, so a 1/75
        // chance per check. Max 1 keeps the chance at or below 1 and avoids dividing by zero or a
        // negative value.
        if (RANDOM.m_188501_() < 1.0F / Math.max(1.0F, every)) play(level, player, cfg, null);
    }

    /** 胞子の空気と森の気配の濃さ。繁茂系バイオーム内では 0.1 を下限にする。 */
    private static float density(ClientLevel level, LocalPlayer player) {
        // The stronger of the two sources wins.
        float shown = Math.max(SporeAir.levelAt(player.m_20185_(), player.m_20189_()), ForestPresence.overgrown());
        if (shown < 0.1F && ModBiomes.isOvergrownLike(level.m_204166_(player.m_20183_()))) shown = 0.1F;
        return shown < 0.02F ? 0.0F : Mth.m_14036_(shown, 0.0F, 1.0F);
    }

    /** 警戒しているか。走らず、乗り物に乗らず、観戦者でもなく、しゃがんでいるか暗いこと。 */
    private static boolean wary(ClientLevel level, LocalPlayer player, AtmosphereScary.FarSound cfg) {
        if (player.m_20142_() || player.m_20159_() || player.m_5833_()) return false;
        BlockPos at = BlockPos.m_274446_(player.m_146892_());
        int blockLight = level.m_45517_(LightLayer.BLOCK, at);
        float night = SunLight.night(level, 1.0F);
        // Sky light is dimmed by up to 75% at full night: sky light 15 at night 1.0 counts as
        // 3.75.
        float sky = level.m_45517_(LightLayer.SKY, at) * (1.0F - 0.75F * night);
        return player.m_6047_() || Math.max(blockLight, sky) <= cfg.darkLight();
    }

    /**
     * 音を1つすぐに鳴らす。
     *
     * @param what 鳴らす音の名前。null か空なら地形に合う音から選ぶ
     * @return 鳴らした音の説明（ファイルが無ければその旨）と現在の状態
     */
    public static String force(String what) {
        Minecraft mc = mc();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return "ワールドの中で";
        AtmosphereScary.FarSound cfg = DesignData.atmosphere().scary().farSound();
        // force skips the enabled, density, wariness and gap checks. A successful play still sets
        // lastAt, so it restarts the gap for natural plays.
        return play(mc.f_91073_, mc.f_91074_, cfg, what == null || what.isEmpty() ? null : what) + " / " + describe();
    }

    /** 現在の設定（入/切）とこれまでの発火回数・最後の音・状態（密度と警戒）。 */
    public static String describe() {
        AtmosphereScary.FarSound cfg = DesignData.atmosphere().scary().farSound();
        return String.format("遠くの音 %s(これまで %d 回・最後 %s・%s)",
                cfg.enabled() ? "入" : "切(既定)", played, lastWhat.isEmpty() ? "なし" : lastWhat, lastState);
    }

    private static String play(ClientLevel level, LocalPlayer player, AtmosphereScary.FarSound cfg, String pinWhat) {
        boolean underground = ForestPresence.underground() > 0.5F; // 地中なら洞窟の音
        String[] pool = underground ? CAVE : SURFACE;
        // A pinned name is used as given, even when it is in neither pool.
        String what = pinWhat != null ? pinWhat : pool[RANDOM.m_188503_(pool.length)];
        // 音のファイルが無ければ鳴らさずに終える。
        ResourceLocation path = OvergrownVegetation.id("sounds/scary/" + what + ".ogg");
        // A missing file returns early, so lastAt and played are left unchanged.
        if (mc().m_91098_().m_213713_(path).isEmpty()) {
            lastWhat = what + "(ファイルが無い)";
            return lastWhat;
        }

        double azimuth = 70.0 + RANDOM.m_188500_() * 110.0; // 70°〜180°を左右どちらか
        azimuth *= RANDOM.m_188499_() ? 1.0 : -1.0;
        // Adding 90 to the player's yaw makes cos and sin give the facing direction when azimuth
        // is 0. So 70 to 180 places the sound from beside the player to directly behind.
        double yaw = Math.toRadians(player.m_146908_() + 90.0 + azimuth);
        // If maxDistance is below minDistance, the range collapses to minDistance.
        double distance = Mth.m_14139_(RANDOM.m_188500_(), cfg.minDistance(), Math.max(cfg.minDistance(), cfg.maxDistance()));
        double sx = player.m_20185_() + Math.cos(yaw) * distance;
        double sz = player.m_20189_() + Math.sin(yaw) * distance;
        // 高さ：地上なら目線の少し下、地中なら目線の上下に散らす。
        double sy = player.m_20188_() + (underground ? (RANDOM.m_188500_() - 0.5) * 6.0 : -1.0);
        float sound = (float) ((distance - cfg.minDistance()) / Math.max(1.0, cfg.maxDistance() - cfg.minDistance()));
        float volume = cfg.volume() * Mth.m_14179_(sound, 1.0F, 0.55F); // 近いほど大きく、遠いほど小さく

        mc().m_91106_().m_120367_(new Instance(path, volume, sx, sy, sz));
        lastAt = level.m_46467_();
        played++;
        lastWhat = String.format("%s 距離 %.0f 向き %+.0f°", what, distance, azimuth);
        return lastWhat;
    }

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    /**
     * 一度きりの位置つき音。実際のファイルは getStream で直接開く。
     */
    private static final class Instance extends AbstractSoundInstance {
        private final ResourceLocation file;

        Instance(ResourceLocation file, float volume, double x, double y, double z) {
            super(SoundEvent.m_262824_(OvergrownVegetation.id("far_presence")), SoundSource.AMBIENT, SoundInstance.m_235150_());
            this.file = file;
            // Plays once, with no delay.
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119573_ = volume;
            this.f_119582_ = false; // プレイヤー基準の相対位置にしない
            this.f_119575_ = x;
            this.f_119576_ = y;
            this.f_119577_ = z;
            this.f_119580_ = SoundInstance.Attenuation.NONE; // 距離による減衰は音量で計算済み
        }

        /**
         * The returned WeighedSoundEvents has no subtitle. The Sound set here is marked as a
         * stream, so the file is read through getStream.
         */
        @Override
        public WeighedSoundEvents m_6775_(SoundManager soundManager) {
            // テンプレートの Sound をストリーム再生として設定する。
            ResourceLocation templatePath = OvergrownVegetation.id("far_presence");
            this.f_119570_ = new Sound(templatePath.toString(),
                    ConstantFloat.m_146458_(1.0F), ConstantFloat.m_146458_(1.0F),
                    1, Sound.Type.FILE, true, false, 16);
            return new WeighedSoundEvents(templatePath, null);
        }

        /**
         * The file is looked up again and opened off the calling thread. A missing resource throws
         * NoSuchElementException, which is a RuntimeException; like an IOException, it is wrapped
         * so the future completes exceptionally.
         */
        public CompletableFuture<AudioStream> getStream(
                SoundBufferLibrary loader, Sound sound, boolean looping) {
            // 保持しているファイルを直接開いて Ogg ストリームとして渡す。
            return CompletableFuture.supplyAsync(() -> {
                Optional<Resource> resource =
                        Minecraft.m_91087_().m_91098_().m_213713_(file);
                try {
                    return (AudioStream) new OggAudioStream(
                            resource.orElseThrow().m_215507_());
                } catch (IOException | RuntimeException e) {
                    throw new CompletionException(e);
                }
            });
        }
    }
}
