/*
 * Drives the forest insect ambience on the client each tick. It uses the time of day, rain, wind,
 * forest density and the volume settings to decide which sources should sound, places them around
 * the player and registers an InsectSoundInstance for each Voice. Crickets are long-lived voices
 * in CRICKETS: they are added one per second toward a drawn target count and retired with a
 * wind-down. Spot calls live in CALLS; each Caller spawns them on its own random timer, and they
 * are dropped when finished. Both lists share the maxVoices cap and the seed counter, and stop()
 * resets all static state so the next tick starts fresh.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.Atmosphere;
import com.veltera.overgrownvegetation.client.atmosphere.CaveLights;
import com.veltera.overgrownvegetation.client.atmosphere.ForestPresence;
import com.veltera.overgrownvegetation.client.atmosphere.GustField;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 森の虫の音 … コオロギ {@link InsectSynth.Cricket}（歌う/休むの繰り返し）とスポット音 {@link InsectSynth.Call}
 * （ゲッコー・コーラス・キリギリス（歌と間奏）・茂みのカサコソ・樹皮の爬虫類・
 * 頭上の木揺れ・小枝スナップ）を同時に鳴らす。
 * すべて森の濃さで出入りし、雨ではコオロギと dry 指定のスポット音が鳴かない。
 * 設定で虫の音がオフなら何も鳴らさず、再生中の音も止める。
 */
public final class ForestInsectSound {

    /** 開発ログ（-Dov.devbridge=true）。 */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /**
     * Shared random source for cricket counts, spawn positions, call intervals and per-call
     * variation; rhythm draws use the separate RHYTHM generator instead.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** 歌うリズムの抽選専用の乱数。 */
    private static final Random RHYTHM = new Random();

    /** 全コオロギとキリギリスが黙る間合い。 */
    private static final SongRhythm.Lull LULL = new SongRhythm.Lull();

    /** 直近 tick の間合い状態。 */
    private static boolean lull;

    /** 1 匹ぶんの発声系音源。ティック処理と SoundInstance が同じ個体を共有する。 */
    static final class Voice {
        /**
         * Exactly one of cricket and call is set: crickets carry a Cricket synth, and spot calls
         * carry a Call with cricket left null, which ensurePlaying uses to decide re-registration.
         */
        final InsectSynth.Cricket cricket;   // null なら CALLS 行きのスポット音
        final InsectSynth.Call call;
        /**
         * Compared by countKind against the Caller's maxSame limit, so the string must match the
         * Caller's kind exactly.
         */
        final String kind;                   // 種別（多重数の集計用）
        final int range;                     // 聞こえる距離
        /**
         * Fixed world position chosen at spawn; the cricket loop measures player distance to it
         * for muting and retirement.
         */
        final double x;
        final double y;
        final double z;

        // ---- 以下は可変（volatile はティックと音の更新スレッドが触る） ----
        volatile float volume;
        volatile boolean singing = true;
        /**
         * Set by stopVoice before the instance is stopped, so the update side can see the voice is
         * gone.
         */
        volatile boolean removed;            // tick が外した → 更新スレッドを終わらせる
        InsectSoundInstance sound;           // null なら未登録
        /**
         * Tick count until which a cricket stays silent after the player came within the quiet
         * distance; 0 means no mute.
         */
        long mutedUntil;                     // プレイヤー接近によるミュート
        /** 歌う/休むの循環（コオロギのみ使用）。 */
        final SongRhythm.Bouts bouts = new SongRhythm.Bouts();
        // キリギリスの歌の停止予約（-1 は予約なし）
        long stopAt = -1L;
        // 経過ティック（コオロギは後退開始からの経過。-1 は稼働中）
        int retireTicks = -1;

        /**
         * Position and identity are final; only the mutable fields below change after
         * construction.
         */
        Voice(InsectSynth.Cricket cricket, InsectSynth.Call call,
              String kind, int range, double x, double y, double z) {
            this.cricket = cricket; this.call = call;
            this.kind = kind; this.range = range;
            this.x = x; this.y = y; this.z = z;
        }
    }

    /** スポット音を置く場所 */
    enum Spot { FLOOR, TRUNK, FAR, CANOPY }

    /** スポット音（虫種）の設定。 */
    static final class Caller {
        /**
         * Used as the Voice kind and for the per-kind cap; the log strips a leading "forest_"
         * prefix from it.
         */
        final String kind;
        final int range;
        final boolean dry;       // 雨で止む
        final boolean calmOnly;  // 凪の時だけ
        final boolean bouts;     // 歌と間奏（キリギリス）。間合いで止める
        final Spot spot;
        /**
         * Selects this caller's hour window, distance, interval and volume from the insect
         * parameters, which are reread every tick.
         */
        final Function<AtmosphereTable.InsectsParams, AtmosphereTable.CallParams> params;
        final ToIntFunction<AtmosphereTable.InsectsParams> maxSame;
        final Maker make;
        /**
         * -1 means not scheduled; the first active tick sets a delay instead of calling at once,
         * so callers that turn on together do not all sound on the same tick.
         */
        long next = -1;          // 次回鳴動のティック（-1 は未抽選）
        int calls;               // 鳴いた回数（動作ログ用）
        Caller(String kind, int range, boolean dry, boolean calmOnly, Spot spot,
               Function<AtmosphereTable.InsectsParams, AtmosphereTable.CallParams> params,
               ToIntFunction<AtmosphereTable.InsectsParams> maxSame, Maker make) {
            this.kind = kind; this.range = range; this.dry = dry; this.calmOnly = calmOnly;
            // Only the katydid caller gets song-and-interlude handling, which covers stop
            // scheduling, lull obedience and the next-call delay in startCall.
            this.bouts = kind.equals("forest_katydid");
            this.spot = spot; this.params = params; this.maxSame = maxSame; this.make = make;
        }
    }
    /**
     * Builds the synth for one call from a seed, the parameters and the listener distance; only
     * the twig maker uses the distance.
     */
    interface Maker { InsectSynth.Call make(int seedBase, AtmosphereTable.InsectsParams p, double dist); }

    /**
     * Per-kind limits: the gecko allows 6 at once, the katydid reads its limit from the
     * parameters, and every other kind allows 1.
     */
    private static final List<Caller> CALLERS = List.of(
            new Caller("forest_gecko", 24, false, false, Spot.TRUNK,
                    AtmosphereTable.InsectsParams::gecko, p -> 6,
                    (s, p, d) -> new InsectSynth.Gecko(s, p.geckoClicksMin()
                            + RANDOM.m_188503_(p.geckoClicksMax() - p.geckoClicksMin() + 1))),
            new Caller("forest_chorus", 96, true, false, Spot.FAR,
                    AtmosphereTable.InsectsParams::chorus, p -> 1,
                    (s, p, d) -> new InsectSynth.Chorus(s, 2 + RANDOM.m_188503_(2))),
            // キリギリス — 歌と間奏を繰り返す
            new Caller("forest_katydid", 36, true, false, Spot.FLOOR,
                    AtmosphereTable.InsectsParams::katydid,
                    AtmosphereTable.InsectsParams::katydidVoicesMax,
                    (s, p, d) -> new InsectSynth.Katydid(s, p.katydidPhrasesMin()
                            + RANDOM.m_188503_(p.katydidPhrasesMax() - p.katydidPhrasesMin() + 1))),
            new Caller("forest_rustle", 14, true, false, Spot.FLOOR,
                    AtmosphereTable.InsectsParams::rustle, p -> 1,
                    (s, p, d) -> new InsectSynth.Rustle(s, 0.6 + 0.9 * RANDOM.m_188500_())),
            // 樹皮の爬虫類
            new Caller("forest_reptile", 24, true, false, Spot.TRUNK,
                    AtmosphereTable.InsectsParams::reptile, p -> 1,
                    (s, p, d) -> new InsectSynth.Reptile(s)),
            // 頭上の木が揺れる — 凪でだけ
            new Caller("forest_canopy", 32, true, true, Spot.CANOPY,
                    AtmosphereTable.InsectsParams::canopy, p -> 1,
                    (s, p, d) -> new InsectSynth.CanopyShake(s)),
            // 小枝が折れる — 距離を音に渡す
            new Caller("forest_twig", 32, true, false, Spot.FLOOR,
                    AtmosphereTable.InsectsParams::twig, p -> 1,
                    (s, p, d) -> new InsectSynth.TwigSnap(s, d)));

    private static final List<Voice> CRICKETS = new ArrayList<>();
    private static final List<Voice> CALLS = new ArrayList<>();
    /**
     * Drawn once when crickets are first wanted and cleared only after all crickets are gone, so
     * the count stays stable across a session.
     */
    private static int wantCrickets = -1;   // 目標匹数（-1 は未抽選）
    /**
     * Moves 2% of the way toward 1 or 0 each tick, e.g. 0, 0.02, 0.0396, ..., so crickets swell
     * and fade over a few seconds.
     */
    private static float cricketFade;       // 0..1（フェードイン・フェードアウト）
    private static long ticks;              // ティック計数
    /**
     * Shared by crickets and calls; each new Voice takes the next value, so no two voices get the
     * same synth seed.
     */
    private static int seeds = 1;           // Voice のノイズ種
    /** 直近 tick に黙っていた匹数（ログ用）。 */
    private static int cricketsMuted;

    private ForestInsectSound() {}

    /** 即停止 */
    public static void stop() {
        // Each voice is stopped before the lists are cleared, so no registered sound is left
        // playing without a Voice tracking it.
        for (Voice v : CRICKETS) stopVoice(v);
        for (Voice v : CALLS) stopVoice(v);
        CRICKETS.clear();
        CALLS.clear();
        wantCrickets = -1;
        cricketFade = 0f;
        LULL.reset();
        lull = false;
        // Clearing next makes each caller draw a fresh delay when it becomes active again.
        for (Caller c : CALLERS) c.next = -1;
    }

    private static void stopVoice(Voice v) {
        v.removed = true;
        if (v.sound != null) {
            // Removes the instance from the client sound manager; the null assignment below lets
            // ensurePlaying register a new one later.
            net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120399_(v.sound);
            v.sound = null;
        }
    }

    /**
     * クライアントティック処理。
     * リスナー位置は player.m_20185_()/m_20188_()/m_20189_()、時刻は世界時ティック。
     */
    public static void tick(net.minecraft.client.Minecraft mc, ClientLevel level, LocalPlayer player) {
        // When the setting is off, everything is torn down every tick, so turning it back on
        // starts from an empty state.
        if (!VisualQuality.ambientInsects()) {
            if (DEV_LOG && CRICKETS.size() + CALLS.size() > 0) {
                OvergrownVegetation.LOGGER.info("ForestInsectSound 設定でオフ: 音源 {} を止める",
                        CRICKETS.size() + CALLS.size());
            }
            stop();
            return;
        }
        ticks++;
        AtmosphereTable.InsectsParams ip = DesignData.atmosphere().insects();
        // 環境音かマスターが 0 なら鳴らさない（DEV_LOG 時は常に通す）
        boolean audible = DEV_LOG || (mc.f_91066_.m_92147_(SoundSource.AMBIENT) > 0f
                && mc.f_91066_.m_92147_(SoundSource.MASTER) > 0f);

        // Converts the level's value, reduced modulo 24000, into hours shifted by 6: 0 gives 6.0,
        // 6000 gives 12.0 and 18000 gives 0.0.
        float hour = (float) (Math.floorMod(level.m_46468_(), 24000L) / 1000.0 + 6.0) % 24f;
        // 間合い（全員が黙る時間帯）
        lull = LULL.tick(ticks, RHYTHM, ip.lullIntervalMin(), ip.lullIntervalMax(),
                ip.lullMin(), ip.lullMax());
        // The threshold gate and the fade both use this density: at minForest plus 0.1 the fade is
        // 0.5, and being inside a cave scales it down further.
        float forest = ForestPresence.overgrown();
        boolean forestOk = forest >= ip.minForest();
        boolean audibleHere = audible && forestOk && !hushed(level, player, ip.hushRadius())
                && !player.m_5842_();
        // 森の濃さのフェード × 洞窟に入った分の減衰
        float forestFade = Mth.m_14036_((forest - ip.minForest()) / 0.2f, 0f, 1f)
                * (1f - CaveLights.soundMix());

        // ---- コオロギ: [cricketFromHour, cricketToHour) の森・雨でない時に生える ----
        boolean want = audibleHere
                && inHours(hour, ip.cricketFromHour(), ip.cricketToHour())
                && level.m_46722_(1f) < 0.2f;
        // Runs every tick whether or not crickets exist, so the fade is already partly up when the
        // first cricket is added.
        cricketFade += ((want ? 1f : 0f) - cricketFade) * 0.02f;
        if (want && wantCrickets < 0) {
            // The target is cricketVoicesMin plus a random draw with bound max minus min plus 1.
            wantCrickets = ip.cricketVoicesMin()
                    + RANDOM.m_188503_(ip.cricketVoicesMax() - ip.cricketVoicesMin() + 1);
        } else if (!want && CRICKETS.isEmpty()) {
            wantCrickets = -1;
        }

        // The 12-block margin past the spawn range keeps crickets from retiring as soon as the
        // player steps slightly away.
        double maxRange = ip.cricketDistanceMax() + 12;
        cricketsMuted = 0;
        // Iterates backwards so removing the current index does not skip the next voice.
        for (int i = CRICKETS.size() - 1; i >= 0; i--) {
            Voice v = CRICKETS.get(i);
            double dist = Math.sqrt(player.m_20275_(v.x, v.y, v.z));
            // Retirement is one-way: a retiring cricket is never revived, and a new one is added
            // later if still wanted.
            if (v.retireTicks < 0 && (!want || dist > maxRange)) {
                // 停止 or 圏外: 歌をやめて後退
                v.singing = false;
                v.retireTicks = 0;
            }
            if (v.retireTicks >= 0) {
                v.retireTicks++;
                // 鳴き途中なら区切りまで待つ（最大 100 tick）
                if ((v.retireTicks > 30 && !v.cricket.inChirp()) || v.retireTicks > 100) {
                    stopVoice(v);
                    CRICKETS.remove(i);
                }
            } else {
                // 近づかれたらしばらく黙る
                if (dist < ip.cricketQuietDistance()) {
                    // The mute window is refreshed every tick while the player stays close, so it
                    // only counts down after they leave; for example 5 seconds gives 100 ticks.
                    v.mutedUntil = ticks + (long) (ip.cricketResumeSeconds() * 20);
                }
                boolean bout = v.bouts.tick(ticks, RHYTHM, ip.cricketSingMin(),
                        ip.cricketSingMax(), ip.cricketRestMin(), ip.cricketRestMax());
                // A cricket sings only when its own bout is on, its mute window has passed and no
                // global lull is active.
                v.singing = ticks >= v.mutedUntil && bout && !lull;
                if (!v.singing) cricketsMuted++;
                v.volume = ip.cricketVolume() * forestFade * cricketFade;
                ensurePlaying(mc, v);
            }
        }
        // 1 秒ごとに 1 匹ずつ足す
        if (want && countLive(CRICKETS) < wantCrickets
                && countLive(CRICKETS) + CALLS.size() < ip.maxVoices()
                && ticks % 20 == 0) {
            BlockPos spot = floorSpot(level, player, ip.cricketDistanceMin(), ip.cricketDistanceMax());
            if (spot != null) {
                // The seed is derived from the shared counter, so each cricket gets a distinct
                // synth noise.
                Voice v = new Voice(new InsectSynth.Cricket(0x51C00000 + (seeds++ * 7919)), null,
                        "forest_cricket", 32, spot.m_123341_() + 0.5, spot.m_123342_() + 0.3,
                        spot.m_123343_() + 0.5);
                v.volume = 0f;   // 音量は次 tick から設定する
                CRICKETS.add(v);
                ensurePlaying(mc, v);
                if (DEV_LOG) OvergrownVegetation.LOGGER.info(
                        "ForestInsectSound コオロギを置く 位置 {} {} {}", spot.m_123341_(), spot.m_123342_(), spot.m_123343_());
            }
        }

        // ---- スポット音 ----
        // キリギリスの歌の停止予約（期限到来か間合いで止める）
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            Voice v = CALLS.get(i);
            // The lull check here makes katydid songs end early when all insects fall silent.
            if (v.stopAt >= 0 && (ticks >= v.stopAt || lull)
                    && v.call instanceof InsectSynth.Katydid k) {
                k.requestStop();
                v.stopAt = -1;
            }
        }
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            Voice v = CALLS.get(i);
            // A call whose instance has not started yet gets the shorter 200-tick limit, so a
            // sound that never begins is cleared after 10 seconds.
            boolean started = v.sound != null && v.sound.started;
            // 鳴き終わり・再生終了・寿命切れで外す
            if (v.call.done() || (started && !mc.m_91106_().m_120403_(v.sound))
                    || ++v.retireTicks > (started ? 2400 : 200)) {   // 120s / 10s
                stopVoice(v);
                CALLS.remove(i);
            }
        }

        // Uses the same 0.2 threshold as the cricket condition, so crickets and dry callers stop
        // together.
        boolean rainy = level.m_46722_(1f) >= 0.2f;
        boolean calm = GustField.INSTANCE.strength(
                player.m_20185_(), player.m_20189_(), Atmosphere.time(1f))
                < DesignData.atmosphere().sound().calmThreshold();
        // 動作ログ用の作文（DEV_LOG かつ 100 tick ごとだけビルド）
        StringBuilder roster = DEV_LOG && ticks % 100 == 0 ? new StringBuilder() : null;
        for (Caller c : CALLERS) {
            AtmosphereTable.CallParams p = c.params.apply(ip);
            // Losing any of these conditions clears the schedule below, so a caller never fires on
            // a stale timer after conditions return.
            boolean active = audibleHere
                    && inHours(hour, p.fromHour(), p.toHour())
                    && (!c.dry || !rainy)
                    && (calm || !c.calmOnly)
                    && (!c.bouts || !lull);   // キリギリスは間合いに従う
            if (!active) {
                c.next = -1;
            } else if (c.next < 0) {
                // 開始時点から抽選（一斉スタートをずらす）
                c.next = ticks + interval(p);
            } else if (ticks >= c.next) {
                // Retiring crickets are not counted, matching the cricket add check.
                if (countLive(CRICKETS) + CALLS.size() >= ip.maxVoices()
                        || countKind(c.kind) >= c.maxSame.applyAsInt(ip)) {
                    // 枠いっぱい — 10 秒後に再試行
                    c.next = ticks + 200;
                } else {
                    // Scheduled before startCall, so a failed spot search still waits a full
                    // interval before the next try.
                    c.next = ticks + interval(p);
                    startCall(mc, level, player, c, p, ip, forestFade);
                }
            }
            if (roster != null) {
                roster.append(String.format(" / %s 鳴いた %d 回・次まで %d 秒",
                        c.kind.substring("forest_".length()), c.calls,
                        c.next < 0 ? -1 : (c.next - ticks) / 20));
            }
        }

        if (roster != null) {
            OvergrownVegetation.LOGGER.info(
                    "ForestInsectSound {}時 森 {} コオロギ {} 匹(黙っている {}・鳴っている音源 {})大きさ {}{} / 1 回きりの声 {} 個{}",
                    String.format("%.1f", hour),
                    String.format("%.2f", forest),
                    countLive(CRICKETS), cricketsMuted, countActive(mc, CRICKETS),
                    String.format("%.3f", ip.cricketVolume() * forestFade * cricketFade),
                    lull ? "(凪)" : "",
                    CALLS.size(), roster);
        }
    }

    /**
     * Places one spot call and registers its Voice; FAR and CANOPY calls float in the air on a
     * ring around the player, while the other spots snap to a trunk or floor block.
     */
    private static void startCall(net.minecraft.client.Minecraft mc, ClientLevel level, LocalPlayer player,
                                  Caller c, AtmosphereTable.CallParams p, AtmosphereTable.InsectsParams ip,
                                  float forestFade) {
        double x, y, z;
        if (c.spot == Spot.FAR || c.spot == Spot.CANOPY) {
            double ang = RANDOM.m_188500_() * Math.PI * 2;
            double dist = p.distanceMin() + RANDOM.m_188500_() * (p.distanceMax() - p.distanceMin());
            x = player.m_20185_() + Math.cos(ang) * dist;
            // far: 目線より少し上。canopy: 頭上
            y = player.m_20188_() + (c.spot == Spot.FAR ? 4 : 8 + 6 * RANDOM.m_188500_());
            z = player.m_20189_() + Math.sin(ang) * dist;
        } else {
            BlockPos pos = c.spot == Spot.TRUNK
                    ? trunkSpot(level, player, p.distanceMin(), p.distanceMax())
                    : floorSpot(level, player, p.distanceMin(), p.distanceMax());
            // No usable block means no call this time; the caller's next time was already
            // advanced, and calls is not incremented.
            if (pos == null) return;
            x = pos.m_123341_() + 0.5; y = pos.m_123342_() + (c.spot == Spot.TRUNK ? 0.5 : 0.3); z = pos.m_123343_() + 0.5;
        }
        Voice v = new Voice(null, c.make.make(0x6E000000 + (seeds++ * 104729),
                ip, Math.sqrt(player.m_20275_(x, y, z))),
                c.kind, c.range, x, y, z);
        // Fixed when the call starts; later changes in forest density do not affect a call that is
        // already playing.
        v.volume = p.volume() * forestFade;
        CALLS.add(v);
        if (c.bouts) {
            // 歌の長さを抽選し、次の歌はその後の間奏を空けてから
            v.stopAt = ticks + (long) (SongRhythm.span(RHYTHM,
                    ip.katydidSingMin(), ip.katydidSingMax()) * 20);
            // Overrides the interval set by the tick loop, so the next katydid song starts only
            // after this song plus an interlude.
            c.next = v.stopAt + interval(p);
        }
        ensurePlaying(mc, v);
        c.calls++;
        if (DEV_LOG) OvergrownVegetation.LOGGER.info(
                "ForestInsectSound {} が鳴く 位置 {} {} {} 距離 {}", c.kind,
                String.format("%.1f", x), String.format("%.1f", y), String.format("%.1f", z),
                String.format("%.1f", Math.sqrt(player.m_20275_(x, y, z))));
    }

    /**
     * Counts all voices of a kind in CALLS, including those whose sound has not started yet.
     */
    private static int countKind(String kind) {
        int n = 0;
        for (Voice v : CALLS) if (v.kind.equals(kind)) n++;
        return n;
    }

    /** 虫の音を静める場所か（現状は常に false）。 */
    static boolean hushed(ClientLevel level, LocalPlayer player, float ignored) {
        return false;
    }

    /**
     * SoundInstance を（必要に応じて）登録する。コオロギは再生が途切れていたら登録し直す。
     */
    private static void ensurePlaying(net.minecraft.client.Minecraft mc, Voice v) {
        // Only crickets are re-registered when their started instance stops playing; a finished
        // spot call is instead removed by the tick loop.
        if (v.sound == null || (!mc.m_91106_().m_120403_(v.sound) && v.sound.started && v.cricket != null)) {
            v.sound = new InsectSoundInstance(v);
            mc.m_91106_().m_120367_(v.sound);
        }
    }

    /**
     * Counts voices that are not retiring; a negative retireTicks marks a live cricket.
     */
    private static int countLive(List<Voice> voices) {
        int n = 0;
        for (Voice v : voices) {
            if (v.retireTicks < 0) n++;
        }
        return n;
    }

    /**
     * Counts voices whose instance the sound manager still reports as playing; used only by the
     * debug log.
     */
    private static int countActive(Minecraft mc, List<Voice> voices) {
        int n = 0;
        for (Voice v : voices) {
            if (v.sound != null && mc.m_91106_().m_120403_(v.sound)) n++;
        }
        return n;
    }

    private static long interval(AtmosphereTable.CallParams p) {
        // The interval is intervalMin plus a random share of the span; for example, 10 to 30
        // seconds with a draw of 0.5 gives 20 seconds, which is 400 ticks.
        float sec = p.intervalMin() + RANDOM.m_188501_() * (p.intervalMax() - p.intervalMin());
        return (long) (sec * 20);
    }

    /** 時刻が [from, to) に入っているか（真夜中またぎ対応） */
    static boolean inHours(float hour, float from, float to) {
        // When from is greater than to, the window wraps past midnight: from 20 to 5, hours 23 and
        // 3 match but 12 does not.
        return from <= to ? (hour >= from && hour < to) : (hour >= from || hour < to);
    }

    /** 葉や原木以外の固い足場の上の 1 点を引く。該当なしなら null */
    private static BlockPos floorSpot(ClientLevel level, LocalPlayer player, float rMin, float rMax) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int eyeY = Mth.m_14107_(player.m_20188_());
        // Tries up to 8 random points in the ring between rMin and rMax and returns the first that
        // has a valid floor.
        for (int attempt = 0; attempt < 8; attempt++) {
            double ang = RANDOM.m_188500_() * Math.PI * 2;
            double dist = rMin + RANDOM.m_188500_() * (rMax - rMin);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(ang) * dist);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(ang) * dist);
            // Columns that fail the level check at eye height are skipped without scanning.
            if (!level.m_46805_(m.m_122178_(x, eyeY, z))) continue;
            int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Scans down from just under the heightmap top, capped 12 blocks above the eyes, to 12
            // blocks below; the first matching block ends the scan.
            for (int y = Math.min(topY - 1, eyeY + 12); y >= eyeY - 12; y--) {
                BlockState bs = level.m_8055_(m.m_122178_(x, y, z));
                if (bs.m_280555_() && !bs.m_204336_(BlockTags.f_13035_) && !bs.m_204336_(BlockTags.f_13106_)) {
                    if (y + 1 > eyeY - 12) {
                        // Returns the air position on top of the block, so the sound sits on the
                        // ground surface.
                        return new BlockPos(x, y + 1, z);
                    }
                    break;
                }
            }
        }
        return null;
    }

    /** 顔の高さ付近の幹（原木）を 1 点引く */
    private static BlockPos trunkSpot(ClientLevel level, LocalPlayer player, float rMin, float rMax) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int eyeY = Mth.m_14107_(player.m_20188_());
        // Gets 12 attempts, more than floorSpot's 8, and only checks a band from 4 blocks above to
        // 6 blocks below eye level.
        for (int attempt = 0; attempt < 12; attempt++) {
            double ang = RANDOM.m_188500_() * Math.PI * 2;
            double dist = rMin + RANDOM.m_188500_() * (rMax - rMin);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(ang) * dist);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(ang) * dist);
            for (int y = eyeY + 4; y >= eyeY - 6; y--) {
                if (level.m_8055_(m.m_122178_(x, y, z)).m_204336_(BlockTags.f_13106_)) {
                    return m.m_7949_();
                }
            }
        }
        // Uses the same distance ring for the fallback, so trunk callers still sound from the
        // floor where no trunk is nearby.
        return floorSpot(level, player, rMin, rMax); // 原木なければ地表へ退避
    }
}
